/*
 * Gson reads the reply to participants/add-support-person into this holder.
 */
package com.evnorio.axiaparticipant.data.pojo.patientProfile.addSupportPerson

import com.evnorio.axiaparticipant.data.pojo.patientProfile.SupportPerson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of participants/add-support-person.
 */
class AddSupportPersonResponse {
    /**
     * Null when the body has no "message" key.
     */
    @SerializedName("message")
    @Expose
    var message: String? = null

    /**
     * The same type as the entries of ProfileParticipant.supportPersons.
     */
    @SerializedName("supportPerson")
    @Expose
    var supportPerson: SupportPerson? = null
}
