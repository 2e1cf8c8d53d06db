/*
 * Holds one scale row: its drawable, its label and its severity value.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionPain

class PainScaleModel(
    var imagePain: Int,
    var imageText: String,
    var imageSelected: Int
)
