/*
 * Callback through which AdapterToBeCompleted reports the id of a tapped questionnaire.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing

interface QuestionnaireClickListener {
    fun onQuestionnaireClicked(id: String)
}
