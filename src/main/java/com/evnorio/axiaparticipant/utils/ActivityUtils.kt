/*
 * Wraps the two fragment transactions the single-step screens use: adding a fragment into a
 * container, or replacing whatever that container holds. Each can record a back-stack entry and is
 * then committed.
 */
package com.evnorio.axiaparticipant.utils

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Fragment transactions of the screens that host one step at a time.
 */
object ActivityUtils {

    fun addFragmentToActivity(
        fragmentManager: FragmentManager,
        fragment: Fragment,
        @IdRes frameId: Int,
        addToBackStack: Boolean
    ) {
        val transaction = fragmentManager.beginTransaction().add(frameId, fragment)
        // With an entry recorded, Back reverses this add. Without one, the fragment stays until
        // something removes it.
        if (addToBackStack) transaction.addToBackStack(null)
        // commit() schedules the transaction on the main thread rather than running it before
        // returning.
        transaction.commit()
    }

    fun replaceFragmentFromActivity(
        fragmentManager: FragmentManager,
        fragment: Fragment,
        @IdRes frameId: Int,
        addToBackStack: Boolean
    ) {
        val transaction = fragmentManager.beginTransaction().replace(frameId, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }
}
