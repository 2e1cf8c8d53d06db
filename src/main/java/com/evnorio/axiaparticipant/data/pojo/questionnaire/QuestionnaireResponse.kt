package com.evnorio.axiaparticipant.data.pojo.questionnaire

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of questionnaires/{id}: the questionnaire with its questions and saved answers.
 */
class QuestionnaireResponse {
    @SerializedName("questionnaire")
    @Expose
    var questionnaire: Questionnaire? = null
}
