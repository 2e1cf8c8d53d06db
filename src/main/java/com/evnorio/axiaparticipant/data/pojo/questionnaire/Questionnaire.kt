/*
 * A questionnaire as the questionnaires/{id} body nests it, each question carrying its saved
 * answer.
 */
package com.evnorio.axiaparticipant.data.pojo.questionnaire

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Questionnaire {
    /**
     * Mapped from "_id".
     */
    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    /** Minutes. */
    @SerializedName("timeToComplete")
    @Expose
    var timeToComplete: Int? = null

    /**
     * Null when the body has no questions key.
     */
    @SerializedName("questions")
    @Expose
    var questions: List<Question>? = null
}
