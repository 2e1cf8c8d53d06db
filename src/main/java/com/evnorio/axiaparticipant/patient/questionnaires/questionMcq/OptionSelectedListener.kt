/*
 * Callback through which the option adapter reports the tapped option's id.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionMcq

interface OptionSelectedListener {
    fun onOptionSelected(id: String)
}
