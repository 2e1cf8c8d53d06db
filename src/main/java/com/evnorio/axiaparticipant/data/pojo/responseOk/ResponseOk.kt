/*
 * Gson reads plain success replies into this; both view models post it after changing a read
 * state.
 */
package com.evnorio.axiaparticipant.data.pojo.responseOk

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A plain success body.
 */
class ResponseOk {
    /**
     * Null when absent.
     */
    @SerializedName("message")
    @Expose
    var message: String? = null
}
