/*
 * Gson reads the reply to deleting a support person into this holder.
 */
package com.evnorio.axiaparticipant.data.pojo.patientProfile.deleteSupportPerson

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeleteSupportPersonResponse {
    /**
     * The only key it reads; null when absent.
     */
    @SerializedName("message")
    @Expose
    var message: String? = null
}
