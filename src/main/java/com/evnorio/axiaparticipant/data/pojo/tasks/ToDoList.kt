package com.evnorio.axiaparticipant.data.pojo.tasks

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One task: a resource (target) to read or watch, and whether it is done.
 */
class ToDoList {
    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("isRead")
    @Expose
    var isRead: Boolean? = null

    @SerializedName("target")
    @Expose
    var target_: Target_? = null
}

/**
 * The resource a task points at; type is "article" or "video".
 */
class Target_ {
    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("headline")
    @Expose
    var headline: String? = null
}
