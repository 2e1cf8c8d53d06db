/*
 * Gson reads the reply to participants/complete-signup into this holder; a key missing from the
 * body leaves its field null.
 */
package com.evnorio.axiaparticipant.data.pojo.completeSignUp

import com.evnorio.axiaparticipant.data.pojo.signIn.Participant
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of participants/complete-signup.
 */
class CompleteSignUpResponse {
    @SerializedName("message")
    @Expose
    var message: String? = null

    /**
     * The same Participant type that the sign-in body uses.
     */
    @SerializedName("participant")
    @Expose
    var participant: Participant? = null
}
