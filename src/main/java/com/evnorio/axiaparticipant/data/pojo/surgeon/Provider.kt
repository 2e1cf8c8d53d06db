/*
 * Gson fills this surgeon record, and each field stays null when its key is missing.
 */
package com.evnorio.axiaparticipant.data.pojo.surgeon

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The participant's surgeon; picture is an image URL.
 */
class Provider {
    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("bio")
    @Expose
    var bio: String? = null

    /**
     * Null when the body carries no picture.
     */
    @SerializedName("picture")
    @Expose
    var picture: String? = null
}
