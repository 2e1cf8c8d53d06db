package com.evnorio.axiaparticipant.data.pojo.patientProfile

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * A stage of the surgery journey. currentStage is not sent by the server; screens set it.
 */
@Parcelize
class Stage(
    @SerializedName("_id") @Expose var id: String? = null,
    @SerializedName("name") @Expose var name: String? = null,
    var currentStage: Boolean? = null
) : Parcelable
