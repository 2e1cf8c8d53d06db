package com.evnorio.axiaparticipant.data.pojo.partnerProfile

import android.os.Parcelable
import com.evnorio.axiaparticipant.data.pojo.patientProfile.ProfileParticipant
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Body of participants/me for a partner; travels to the edit screen as a Parcelable.
 */
@Parcelize
class PartnerProfileResponse(
    @SerializedName("message")
    @Expose
    var message: String? = null,

    @SerializedName("participant")
    @Expose
    var participant: ProfileParticipant? = null
) : Parcelable
