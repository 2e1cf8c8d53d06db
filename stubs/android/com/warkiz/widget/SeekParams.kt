// Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which is not served here.
// The state passed to OnSeekChangeListener.onSeeking when an IndicatorSeekBar's value changes.
package com.warkiz.widget

class SeekParams(
    val seekBar: IndicatorSeekBar,
    val progress: Int,
    val progressFloat: Float,
    val fromUser: Boolean
)
