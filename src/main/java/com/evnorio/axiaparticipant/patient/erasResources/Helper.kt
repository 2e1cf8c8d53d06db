package com.evnorio.axiaparticipant.patient.erasResources

import com.evnorio.axiaparticipant.R

/**
 * The card colours of the stage carousel, taken in turn by position.
 */
object Helper {
    val stageColours: List<Int> = listOf(R.color.blue, R.color.purple, R.color.colorPrimaryDark)
}
