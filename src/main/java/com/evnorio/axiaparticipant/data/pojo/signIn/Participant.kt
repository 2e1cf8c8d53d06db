package com.evnorio.axiaparticipant.data.pojo.signIn

import com.evnorio.axiaparticipant.data.pojo.patientProfile.Stage
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The participant of the sign-in, verify and complete-signup bodies. type is "primary" for a
 * patient and "secondary" for a partner.
 */
class Participant {
    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("group")
    @Expose
    var group: Group? = null

    @SerializedName("stage")
    @Expose
    var stage: Stage? = null
}

class Group {
    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null
}
