// Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which is not served
// here. Its first child lies underneath and its second child lies on top; dragging the top child
// sideways moves it off the first one, which it then leaves revealed (open) or covers again (closed).
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

class SwipeRevealLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * True once the main layer has been sent (or is on its way) to the open position.
     */
    var isOpened = false
        private set

    /**
     * Told when the open state changes. Set by ViewBinderHelper.
     */
    internal var onOpenChanged: ((Boolean) -> Unit)? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startTranslation = 0f
    private var dragging = false

    private val mainLayer: View?
        get() = if (childCount > 1) getChildAt(1) else null

    fun open(animate: Boolean) {
        moveTo(true, animate)
    }

    fun close(animate: Boolean) {
        moveTo(false, animate)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The open position depends on the layout, so it is applied again when the layout changes,
        // which also covers open() being called before the first layout.
        if (changed && !dragging) mainLayer?.translationX = if (isOpened) openTranslation() else 0f
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        val main = mainLayer ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startGesture(event, main)
            MotionEvent.ACTION_MOVE -> checkDragStart(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val main = mainLayer ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startGesture(event, main)
            MotionEvent.ACTION_MOVE -> {
                checkDragStart(event)
                if (dragging) {
                    val open = openTranslation()
                    val target = startTranslation + event.x - downX
                    main.translationX =
                        target.coerceIn(Math.min(0f, open), Math.max(0f, open))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // Released past half way it opens, otherwise it falls back closed.
                moveTo(Math.abs(main.translationX) > Math.abs(openTranslation()) / 2, true)
            }
        }
        return true
    }

    private fun startGesture(event: MotionEvent, main: View) {
        main.animate().cancel()
        downX = event.x
        downY = event.y
        startTranslation = main.translationX
        dragging = false
    }

    /**
     * A drag starts once the finger has moved past the touch slop more sideways than up or down.
     * From then on the parent (for example a RecyclerView) may not take the gesture.
     */
    private fun checkDragStart(event: MotionEvent) {
        val dx = Math.abs(event.x - downX)
        if (!dragging && dx > touchSlop && dx > Math.abs(event.y - downY)) {
            dragging = true
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    }

    /**
     * The main layer's translation when open: far enough to uncover the secondary layer, towards
     * the side away from it. A secondary layer in the left half is uncovered by moving right.
     */
    private fun openTranslation(): Float {
        if (childCount < 2) return 0f
        val secondary = getChildAt(0)
        return if (secondary.left + secondary.right < width) secondary.right.toFloat()
        else (secondary.left - width).toFloat()
    }

    private fun moveTo(open: Boolean, animate: Boolean) {
        val main = mainLayer
        if (main != null) {
            val target = if (open) openTranslation() else 0f
            main.animate().cancel()
            if (animate) main.animate().translationX(target).setDuration(SETTLE_DURATION).start()
            else main.translationX = target
        }
        if (open != isOpened) {
            isOpened = open
            onOpenChanged?.invoke(open)
        }
    }

    private companion object {
        const val SETTLE_DURATION = 200L
    }
}
