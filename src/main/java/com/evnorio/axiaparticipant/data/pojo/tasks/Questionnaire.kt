package com.evnorio.axiaparticipant.data.pojo.tasks

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A questionnaire of the task list with the participant's progress through it.
 */
class Questionnaire {
    @SerializedName("target")
    @Expose
    var target: Target? = null

    @SerializedName("progress")
    @Expose
    var progress: Progress? = null
}

class Target {
    @SerializedName("_id")
    @Expose
    var id: String? = null

    @SerializedName("title")
    @Expose
    var title: String? = null
}

/**
 * attempted of total questions answered.
 */
class Progress {
    @SerializedName("attempted")
    @Expose
    var attempted: Int? = null

    @SerializedName("total")
    @Expose
    var total: Int? = null
}
