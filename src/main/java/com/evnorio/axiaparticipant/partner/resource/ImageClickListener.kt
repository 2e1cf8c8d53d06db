/*
 * Callback that an image item uses to report the URL string of a tapped image.
 */
package com.evnorio.axiaparticipant.partner.resource

interface ImageClickListener
{
    fun imageClicked(imageUrl:String)
}
