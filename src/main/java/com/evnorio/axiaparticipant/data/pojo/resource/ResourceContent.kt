package com.evnorio.axiaparticipant.data.pojo.resource

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One content item of a resource: type "paragraph" holds HTML in value; any other type holds an
 * image URL. Callers read value both as a field and through getValue().
 */
class ResourceContent {
    @SerializedName("type")
    @Expose
    var type: String? = null

    @JvmField
    @SerializedName("value")
    @Expose
    var value: String? = null

    fun getValue(): String? = value
}
