/*
 * Gson reads the reply to a device registration into this holder.
 */
package com.evnorio.axiaparticipant.data.pojo.device

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of /devices.
 */
class DeviceResponse {
    /**
     * Null when the body has no "message" key.
     */
    @SerializedName("message")
    @Expose
    var message: String? = null
}
