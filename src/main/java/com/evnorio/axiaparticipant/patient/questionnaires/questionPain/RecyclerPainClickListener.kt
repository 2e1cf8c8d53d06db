/*
 * Lets a pain-severity list pass the chosen severity, as an Int, to its host.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionPain

interface RecyclerPainClickListener {
    fun onPainSeverityClicked(painSeverity: Int)
}
