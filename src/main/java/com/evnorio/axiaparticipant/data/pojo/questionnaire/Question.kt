package com.evnorio.axiaparticipant.data.pojo.questionnaire

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * One question; type is "open", "openShort", "mcq", "rating" or "pain". answer is the saved one.
 */
@Parcelize
class Question(
    @SerializedName("_id") @Expose var id: String? = null,
    @SerializedName("type") @Expose var type: String? = null,
    @SerializedName("text") @Expose var text: String? = null,
    @SerializedName("options") @Expose var options: List<Option>? = null,
    @SerializedName("rangeStart") @Expose var rangeStart: Int? = null,
    @SerializedName("rangeEnd") @Expose var rangeEnd: Int? = null,
    @SerializedName("answer") @Expose var answer: Answer? = null
) : Parcelable

@Parcelize
class Option(
    @SerializedName("_id") @Expose var id: String? = null,
    @SerializedName("text") @Expose var text: String? = null
) : Parcelable

/**
 * Only the field of the question's type is set: option (an option id), pain, rating or text.
 */
@Parcelize
class Answer(
    @SerializedName("option") @Expose var option: String? = null,
    @SerializedName("pain") @Expose var pain: Int? = null,
    @SerializedName("rating") @Expose var rating: Int? = null,
    @SerializedName("text") @Expose var text: String? = null
) : Parcelable
