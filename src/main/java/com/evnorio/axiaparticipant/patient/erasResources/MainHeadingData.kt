package com.evnorio.axiaparticipant.patient.erasResources

/**
 * One category heading of the resource list with its resources. viewType 0 marks a heading row.
 */
data class MainHeadingData(
    val category: String,
    val subData: ArrayList<SubHeadingData>,
    val viewType: Int
)
