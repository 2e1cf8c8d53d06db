/*
 * Holds one drawer entry's id, title, subtitle and icon resource id.
 */
package com.evnorio.axiaparticipant.patient.profile

class NavItem (
    var id: Int,
    var title: String,
    var subTitle: String,
    var icon: Int
) {
}
