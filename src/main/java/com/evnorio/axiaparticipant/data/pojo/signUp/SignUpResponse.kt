/*
 * Gson target for a sign-up response carrying a token, the Participant record and a message; each
 * key missing from the JSON leaves its field null.
 */
package com.evnorio.axiaparticipant.data.pojo.signUp

import com.evnorio.axiaparticipant.data.pojo.signIn.Participant
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SignUpResponse {
    @SerializedName("token")
    @Expose
    var token: String? = null

    @SerializedName("participant")
    @Expose
    var participant: Participant? = null

    @SerializedName("message")
    @Expose
    var message: String? = null
}
