/*
 * This callback receives the id of the tapped drawer item from DrawerListAdapter.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

interface MyOnClickListener {
    fun onDrawerItemClicked(drawerItemId: Int)
}
