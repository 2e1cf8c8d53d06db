package com.evnorio.axiaparticipant.data.pojo.help

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of participants/my/partners/contact: the people the participant can call.
 */
class HelpResponse {
    @SerializedName("partnerList")
    @Expose
    var partnerList: List<Partner>? = null
}
