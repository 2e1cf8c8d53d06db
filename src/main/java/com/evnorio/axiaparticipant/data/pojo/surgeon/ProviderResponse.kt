/*
 * Gson target wrapping a single Provider object under the "provider" key.
 */
package com.evnorio.axiaparticipant.data.pojo.surgeon

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProviderResponse {
    @SerializedName("provider")
    @Expose
    var provider: Provider? = null
}
