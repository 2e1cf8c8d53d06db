package com.evnorio.axiaparticipant.data.pojo.signIn

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of participants/auth/login: the session token and who signed in.
 */
class SignInResponse {
    @SerializedName("token")
    @Expose
    var token: String? = null

    @SerializedName("participant")
    @Expose
    var participant: Participant? = null
}
