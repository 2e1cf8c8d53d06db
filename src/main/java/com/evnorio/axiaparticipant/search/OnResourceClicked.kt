/*
 * Defines the callback that a tapped search result row uses to report its Resource.
 */
package com.evnorio.axiaparticipant.search

import com.evnorio.axiaparticipant.data.pojo.resource.Resource

interface OnResourceClicked {
    fun resourceClicked(resource: Resource)

}
