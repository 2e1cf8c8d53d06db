package com.evnorio.axiaparticipant.data.pojo.answer

import com.evnorio.axiaparticipant.data.pojo.questionnaire.Answer
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of an answer post: the answer as stored.
 */
class AnswerResponse {
    @SerializedName("answer")
    @Expose
    var answer: Answer? = null
}
