@file:JvmName("AdapterTasksKt")

package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.view.View

import com.evnorio.axiaparticipant.utils.SafeClickListener

/**
 * Wraps the click in SafeClickListener, which decides which clicks reach onSafeClick.
 */
internal fun View.setOnSafeClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}
