/*
 * Callback NavDrawerAdapter invokes with a tapped drawer row's position.
 */
package com.evnorio.axiaparticipant.patient.profile

interface DrawerItemClickListener {
    fun onDrawerItemClicked(id: Int)
}
