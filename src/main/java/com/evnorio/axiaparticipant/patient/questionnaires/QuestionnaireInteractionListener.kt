package com.evnorio.axiaparticipant.patient.questionnaires

/**
 * Callback used to advance the questionnaire
 */
interface QuestionnaireInteractionListener {
    //moves the questionnaire on to the next question
    fun moveToNextQuestion()
}
