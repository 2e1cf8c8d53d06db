@file:JvmName("AdapterQuestionnairesKt")

package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.view.View

import com.evnorio.axiaparticipant.utils.SafeClickListener

/**
 * Replaces any click listener already on the view with one wrapped in SafeClickListener.
 */
internal fun View.setOnSafeClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}
