// Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which is not served here.
// A SeekBar that moves in whole steps from min to max, with the current value shown above it.
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

class IndicatorSeekBar : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    private val seekBar = SeekBar(context)
    private val indicator = TextView(context)
    private var min = 0f
    private var max = 100f
    private var value = 0f
    private var listener: OnSeekChangeListener? = null

    /**
     * The current value, rounded to a whole number.
     */
    val progress: Int
        get() = Math.round(value)

    init {
        orientation = VERTICAL
        indicator.gravity = Gravity.CENTER_HORIZONTAL
        addView(indicator, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, barProgress: Int, fromUser: Boolean) {
                // Changes made by setMin/setMax/setProgress are handled in update itself.
                if (fromUser) update(min + barProgress, true)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                listener?.onStartTrackingTouch(this@IndicatorSeekBar)
            }

            override fun onStopTrackingTouch(bar: SeekBar) {
                listener?.onStopTrackingTouch(this@IndicatorSeekBar)
            }
        })
        update(value, false)
    }

    fun setMin(min: Float) {
        this.min = min
        update(value, false)
    }

    fun setMax(max: Float) {
        this.max = max
        update(value, false)
    }

    /**
     * Values outside min..max are clamped to the nearer end.
     */
    fun setProgress(progress: Float) {
        update(progress, false)
    }

    fun setOnSeekChangeListener(listener: OnSeekChangeListener?) {
        this.listener = listener
    }

    /**
     * Clamps the new value into min..max, moves the bar and the indicator to it, and tells the
     * listener when the value changed.
     */
    private fun update(newValue: Float, fromUser: Boolean) {
        val oldValue = value
        value = if (newValue > max) max else newValue
        if (value < min) value = min
        seekBar.max = Math.ceil((max - min).toDouble()).toInt().coerceAtLeast(0)
        seekBar.progress = Math.round(value - min)
        indicator.text = progress.toString()
        if (value != oldValue) {
            listener?.onSeeking(SeekParams(this, progress, value, fromUser))
        }
    }
}
