// Stand-in for the DrawerBehavior library (com.infideap.drawerbehavior), which is not served here.
// A DrawerLayout that, while a drawer slides, shrinks the content view towards a set scale, moves
// it aside along with the drawer and raises its elevation, per drawer gravity.
package com.infideap.drawerbehavior

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class AdvanceDrawerLayout : DrawerLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    private class Effect {
        var scale = 1f
        var elevation = 0f
    }

    /**
     * Effects keyed by the gravity they were set for, as given (Gravity.START, Gravity.LEFT...).
     */
    private val effects = HashMap<Int, Effect>()

    init {
        addDrawerListener(object : SimpleDrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                applyEffect(drawerView, slideOffset)
            }

            override fun onDrawerOpened(drawerView: View) {
                applyEffect(drawerView, 1f)
            }

            override fun onDrawerClosed(drawerView: View) {
                applyEffect(drawerView, 0f)
            }
        })
    }

    /**
     * Scale of the content view while the drawer at gravity is fully open, e.g. 0.9f for 90%.
     */
    fun setViewScale(gravity: Int, percentage: Float) {
        effectFor(gravity).scale = percentage
    }

    /**
     * Elevation, in pixels, of the content view while the drawer at gravity is fully open.
     */
    fun setViewElevation(gravity: Int, elevation: Float) {
        effectFor(gravity).elevation = elevation
    }

    private fun effectFor(gravity: Int): Effect = effects.getOrPut(gravity) { Effect() }

    /**
     * Left or right for a gravity, resolving start and end by this layout's direction.
     */
    private fun absoluteSide(gravity: Int): Int =
        Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK

    /**
     * Puts the content view offset of the way (0 closed, 1 open) towards the effect set for the
     * drawer's side. Drawers without an effect leave the content as it is.
     */
    private fun applyEffect(drawerView: View, offset: Float) {
        val side = absoluteSide((drawerView.layoutParams as LayoutParams).gravity)
        val effect = effects.entries.firstOrNull { absoluteSide(it.key) == side }?.value ?: return
        val content = contentView() ?: return
        val fromLeft = side == Gravity.LEFT
        val scale = 1f - (1f - effect.scale) * offset
        // Scaled about the edge next to the drawer, which is moved along with the drawer's edge
        // so the content stays beside the drawer instead of under it.
        content.pivotX = if (fromLeft) 0f else content.width.toFloat()
        content.pivotY = content.height / 2f
        content.scaleX = scale
        content.scaleY = scale
        content.translationX = drawerView.width * offset * (if (fromLeft) 1 else -1)
        content.elevation = effect.elevation * offset
    }

    /**
     * The child that is not a drawer, i.e. the one without a layout_gravity.
     */
    private fun contentView(): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if ((child.layoutParams as LayoutParams).gravity == Gravity.NO_GRAVITY) return child
        }
        return null
    }
}
