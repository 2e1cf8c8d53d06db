/*
 * Gson target for the participant task response: a period number, to-do items, questionnaires and
 * the current stage, each null when absent.
 */
package com.evnorio.axiaparticipant.data.pojo.tasks

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TaskResponse {
    @SerializedName("period")
    @Expose
    var period: Int? = null

    @SerializedName("toDoList")
    @Expose
    var toDoList: List<ToDoList>? = null

    @SerializedName("questionnaires")
    @Expose
    var questionnaires: List<Questionnaire>? = null

    @SerializedName("stage")
    @Expose
    var stage: Stage? = null
}
