/*
 * Gson maps one callable contact of the help list into this.
 */
package com.evnorio.axiaparticipant.data.pojo.help

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Partner {
    @SerializedName("name")
    @Expose
    var name: String? = null

    /**
     * Non-null by type, with an empty default that remains when the body has no phone key.
     */
    @SerializedName("phone")
    @Expose
    var phone: String = ""
}
