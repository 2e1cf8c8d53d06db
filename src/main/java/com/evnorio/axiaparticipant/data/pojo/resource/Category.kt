/*
 * A resource category, as Gson reads it from JSON.
 */
package com.evnorio.axiaparticipant.data.pojo.resource

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Category {
    /**
     * Mapped from "_id".
     */
    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null
}
