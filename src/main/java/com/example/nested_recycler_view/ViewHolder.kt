/*
 * Holds the views of one sub-item row, found once when the row is created so SubAdapter can bind
 * without searching again; an id missing from the layout leaves that field null.
 */
package com.example.nested_recycler_view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.R

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvSubType = view.findViewById<TextView>(R.id.name)
    val subitem_layout = view.findViewById<LinearLayout>(R.id.subitem_layout)
    val typeImage = view.findViewById<ImageView>(R.id.type_image)
    val read = view.findViewById<TextView>(R.id.read_text)
    val layoutNameContainer = view.findViewById<LinearLayout>(R.id.layout_name_container)
}
