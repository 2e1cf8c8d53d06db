/*
 * A plain mutable holder pairing questionnaire text with an Int completeionValue. Nothing here
 * limits that value's range.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

class QuestionnaireModel {

    var questionnaireText: String
    var completeionValue: Int

    constructor(questionnaireText: String, completeionValue: Int) {
        this.questionnaireText = questionnaireText
        this.completeionValue = completeionValue
    }
}
