/*
 * Receives the Partner behind a tapped row from BottomSheetAdapter.
 */
package com.evnorio.axiaparticipant.bottomSheet

import com.evnorio.axiaparticipant.data.pojo.help.Partner

interface BottomSheetClickListener {
    fun onBottomSheetItemClicked(partner: Partner)
}
