package com.evnorio.axiaparticipant.patient.erasResources

import com.evnorio.axiaparticipant.data.pojo.resource.Resource

/**
 * One resource row under a heading. viewType 1 marks a resource row.
 */
data class SubHeadingData(
    val resource: Resource?,
    val viewType: Int
)
