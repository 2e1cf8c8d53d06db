// Stand-in for the PinView library (com.chaos.view), which is not served here.
// An EditText for a PIN: digits only, no longer than the item count (4).
package com.chaos.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class PinView : AppCompatEditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // Non-digits and characters past the item count are dropped, whether typed, pasted or set
        // from code.
        filters = filters + DigitsKeyListener.getInstance("0123456789") +
                InputFilter.LengthFilter(ITEM_COUNT)
    }

    private companion object {
        const val ITEM_COUNT = 4
    }
}
