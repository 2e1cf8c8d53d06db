/*
 * Gson target for a library response body whose "resources" key holds a list of Resource objects.
 */
package com.evnorio.axiaparticipant.data.pojo.resource

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResourceResponse {
    @SerializedName("resources")
    @Expose
    var resources: List<Resource>? = null
}
