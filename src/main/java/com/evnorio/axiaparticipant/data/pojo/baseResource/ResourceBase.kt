package com.evnorio.axiaparticipant.data.pojo.baseResource

import com.evnorio.axiaparticipant.data.pojo.resource.Resource
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of resources/{id}: one resource with its content items.
 */
class ResourceBase {
    @SerializedName("resource")
    @Expose
    val resource: Resource? = null
}
