package com.evnorio.axiaparticipant.data.pojo.states

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of participants/states: the states an address may name.
 */
class StatesResponse {
    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("states")
    @Expose
    var states: List<State>? = null
}

class State {
    @SerializedName("stateCode")
    @Expose
    var stateCode: String? = null
}
