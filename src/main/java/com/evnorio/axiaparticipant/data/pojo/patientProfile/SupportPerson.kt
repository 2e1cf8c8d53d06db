/*
 * A support person on the patient profile, Parcelable so that it travels inside
 * ProfileParticipant; Gson maps "_id" onto id.
 */
package com.evnorio.axiaparticipant.data.pojo.patientProfile

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * status holds the server's raw string, and nothing here checks its value.
 */
@Parcelize
class SupportPerson(
    @SerializedName("_id") @Expose var id: String? = null,
    @SerializedName("name") @Expose var name: String? = null,
    @SerializedName("email") @Expose var email: String? = null,
    @SerializedName("status") @Expose var status: String? = null
) : Parcelable
