// Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which is not served here.
// Callbacks of IndicatorSeekBar: every value change, and the start and end of a drag.
package com.warkiz.widget

interface OnSeekChangeListener {

    fun onSeeking(seekParams: SeekParams)

    fun onStartTrackingTouch(seekBar: IndicatorSeekBar)

    fun onStopTrackingTouch(seekBar: IndicatorSeekBar)
}
