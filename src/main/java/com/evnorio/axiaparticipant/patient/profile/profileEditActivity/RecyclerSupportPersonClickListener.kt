/*
 * Callbacks a support-people row raises for its delete and add buttons.
 */
package com.evnorio.axiaparticipant.patient.profile.profileEditActivity

interface RecyclerSupportPersonClickListener {
    fun onDeleteClicked(position: Int, id: String)
    fun onAddClicked(name: String, email: String, position: Int)
}
