package com.evnorio.axiaparticipant.patient.erasResources

import com.evnorio.axiaparticipant.data.pojo.resource.Resource

/**
 * Taps on a resource row: the row opens the resource; the tick of a read one marks it unread by
 * its touchPoint.
 */
interface onSubItemClickedListener {
    fun onSubItemClicked(resource: Resource?)
    fun onImageClicked(touchPoint: String?)
}
