package com.evnorio.axiaparticipant.data.pojo.patientProfile

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Body of participants/me for a patient; travels to the edit screen as a Parcelable.
 */
@Parcelize
class PatientProfileResponse(
    @SerializedName("message")
    @Expose
    var message: String? = null,

    @SerializedName("participant")
    @Expose
    var participant: ProfileParticipant? = null
) : Parcelable
