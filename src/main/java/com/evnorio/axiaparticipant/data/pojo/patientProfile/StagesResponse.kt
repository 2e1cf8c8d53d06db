/*
 * Gson reads the stage list into this, and ErasViewModel posts it to observers.
 */
package com.evnorio.axiaparticipant.data.pojo.patientProfile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of stages.
 */
class StagesResponse {
    /**
     * The order is kept as sent, and that order sets each card's colour in ErasAdapter.
     */
    @SerializedName("stages")
    @Expose
    var stages: List<Stage>? = null
}
