/*
 * Supplies spinner rows for a list of Stage objects, showing each stage's name in the
 * spinner_state_item layout. The same row layout is used for the closed spinner and for its
 * drop-down.
 */
package com.evnorio.axiaparticipant.patient.profile.profileEditActivity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.patientProfile.Stage
import com.evnorio.axiaparticipant.data.pojo.patientProfile.StagesResponse

class StagesAdapter(
    ctx: Context,
    var stages: ArrayList<Stage>
) : ArrayAdapter<StagesResponse?>(
    ctx,
    R.layout.spinner_state_item,
    stages as MutableList<StagesResponse?>
) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, convertView, parent)
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, and takes its text from
     * stages[position].name, so getView and getDropDownView look the same.
     */
    private fun createItemView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(R.layout.spinner_state_item, parent, false)

        view.findViewById<TextView>(R.id.tv_spinner_item).text = stages[position].name

        return view
    }
}
