/*
 * Holds one drawer entry: its click id, title, subtitle and drawable resource.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

class NavItem(
    var id: Int,
    var mTitle: String,
    var mSubtitle: String,
    var mIcon: Int
)
