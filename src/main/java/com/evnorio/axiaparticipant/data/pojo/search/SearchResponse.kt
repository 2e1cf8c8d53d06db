/*
 * Gson target for a search response body, with the same single "resources" list of Resource
 * objects as the library response.
 */
package com.evnorio.axiaparticipant.data.pojo.search

import com.evnorio.axiaparticipant.data.pojo.resource.Resource
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SearchResponse {
    @SerializedName("resources")
    @Expose
    var resources: List<Resource>? = null
}
