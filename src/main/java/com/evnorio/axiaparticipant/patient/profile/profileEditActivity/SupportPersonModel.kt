/*
 * Plain mutable holder for one support person's id, name, email and status.
 */
package com.evnorio.axiaparticipant.patient.profile.profileEditActivity

class SupportPersonModel(
    var id: String,
    var name: String,
    var email: String,
    var status: String
)
