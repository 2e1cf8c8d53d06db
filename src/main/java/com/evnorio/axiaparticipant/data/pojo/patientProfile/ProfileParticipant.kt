/*
 * Holds a profile's participant together with its nested address and preferences, and @Parcelize
 * makes the whole tree Parcelable so it can travel in an Intent. Gson fills each class from the
 * JSON keys named in SerializedName. Because every constructor parameter has a default, a key
 * missing from the body leaves its field null.
 */
package com.evnorio.axiaparticipant.data.pojo.patientProfile

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * The participant of a profile response. A partner has no support persons.
 */
@Parcelize
class ProfileParticipant(
    @SerializedName("name") @Expose var name: String? = null,
    @SerializedName("email") @Expose var email: String? = null,
    @SerializedName("dateOfSurgery") @Expose var dateOfSurgery: String? = null,
    @SerializedName("address") @Expose var address: Address? = null,
    @SerializedName("stage") @Expose var stage: Stage? = null,
    @SerializedName("supportPersons") @Expose var supportPersons: List<SupportPerson>? = null,
    @SerializedName("preferences") @Expose var preferences: Preferences? = null
) : Parcelable

/**
 * Every field is nullable, so a partial address from the server still parses.
 */
@Parcelize
class Address(
    @SerializedName("streetAddress") @Expose var streetAddress: String? = null,
    @SerializedName("city") @Expose var city: String? = null,
    @SerializedName("state") @Expose var state: String? = null,
    @SerializedName("zip") @Expose var zip: String? = null
) : Parcelable

/**
 * A nullable Boolean: null means the body gave no value, which is not the same as an explicit
 * false, so callers must check for null before treating a setting as off.
 */
@Parcelize
class Preferences(
    @SerializedName("pushNotifications") @Expose var pushNotifications: Boolean? = null,
    @SerializedName("emailNotifications") @Expose var emailNotifications: Boolean? = null
) : Parcelable
