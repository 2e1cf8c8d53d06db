// Stand-in for the ScalingImageView library (de.markusfisch.android.scalingimageview), which is not
// served here. An ImageView that first fits its image as the scale type says, then lets the user
// pinch to zoom (up to 4 times the fitted size) and drag to pan, through the image matrix.
package de.markusfisch.android.scalingimageview.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class ScalingImageView : AppCompatImageView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    // The super constructor may already call setScaleType and setImageDrawable, before these
    // fields exist. fitType has no initializer so that a value set then is not overwritten, and
    // ready tells the overrides whether the fields below can be used yet.
    private lateinit var fitType: ScaleType
    private var ready = false

    private val zoomMatrix = Matrix()
    private val bounds = RectF()
    private var minScale = 1f
    private var maxScale = 1f

    private val scaleDetector = ScaleGestureDetector(context,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val current = currentScale()
                val factor = (current * detector.scaleFactor).coerceIn(minScale, maxScale) / current
                zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
                showMatrix()
                return true
            }
        })

    private val panDetector = GestureDetector(context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                zoomMatrix.postTranslate(-distanceX, -distanceY)
                showMatrix()
                return true
            }
        })

    init {
        if (!::fitType.isInitialized) fitType = ScaleType.FIT_CENTER
        super.setScaleType(ScaleType.MATRIX)
        ready = true
        fitImage()
    }

    /**
     * Sets how the image is fitted before any zooming: CENTER_CROP fills the view, CENTER shows
     * it unscaled, CENTER_INSIDE shrinks it only if too big, and the others fit it centred. The
     * view itself always draws through the image matrix.
     */
    override fun setScaleType(scaleType: ScaleType) {
        fitType = scaleType
        super.setScaleType(ScaleType.MATRIX)
        if (ready) fitImage()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        panDetector.onTouchEvent(event)
        return true
    }

    private fun viewWidth() = (width - paddingLeft - paddingRight).toFloat()

    private fun viewHeight() = (height - paddingTop - paddingBottom).toFloat()

    private fun currentScale(): Float {
        val values = FloatArray(9)
        zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    /**
     * Resets the matrix to the fitted, centred image. Does nothing until both the view and the
     * image have a size.
     */
    private fun fitImage() {
        val image = drawable ?: return
        val imageWidth = image.intrinsicWidth.toFloat()
        val imageHeight = image.intrinsicHeight.toFloat()
        val viewWidth = viewWidth()
        val viewHeight = viewHeight()
        if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return
        val scaleX = viewWidth / imageWidth
        val scaleY = viewHeight / imageHeight
        minScale = when (fitType) {
            ScaleType.CENTER_CROP -> Math.max(scaleX, scaleY)
            ScaleType.CENTER -> 1f
            ScaleType.CENTER_INSIDE -> Math.min(1f, Math.min(scaleX, scaleY))
            else -> Math.min(scaleX, scaleY)
        }
        maxScale = minScale * MAX_ZOOM
        zoomMatrix.setScale(minScale, minScale)
        zoomMatrix.postTranslate(
            (viewWidth - imageWidth * minScale) / 2,
            (viewHeight - imageHeight * minScale) / 2
        )
        showMatrix()
    }

    /**
     * Keeps the image in view before showing the matrix: a side smaller than the view is centred
     * and a larger side may not leave a gap at either edge.
     */
    private fun showMatrix() {
        val image = drawable ?: return
        bounds.set(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
        zoomMatrix.mapRect(bounds)
        val viewWidth = viewWidth()
        val viewHeight = viewHeight()
        val dx = when {
            bounds.width() <= viewWidth -> viewWidth / 2 - bounds.centerX()
            bounds.left > 0 -> -bounds.left
            bounds.right < viewWidth -> viewWidth - bounds.right
            else -> 0f
        }
        val dy = when {
            bounds.height() <= viewHeight -> viewHeight / 2 - bounds.centerY()
            bounds.top > 0 -> -bounds.top
            bounds.bottom < viewHeight -> viewHeight - bounds.bottom
            else -> 0f
        }
        zoomMatrix.postTranslate(dx, dy)
        imageMatrix = zoomMatrix
    }

    private companion object {
        const val MAX_ZOOM = 4f
    }
}
