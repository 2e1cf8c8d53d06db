/*
 * An adapter that binds stages to cards. onCreateViewHolder inflates one row per holder,
 * onBindViewHolder writes the name and colour for the stage at a position, and getItemCount
 * follows the list passed in at construction. A caller that changes that list must notify the
 * adapter.
 */
package com.evnorio.axiaparticipant.patient.erasResources

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.patientProfile.Stage

/**
 * The stage carousel: one full-width card per stage, coloured from stageColours by position. The
 * participant's current stage is marked.
 */
class ErasAdapter(
    private val context: Context,
    private val stages: ArrayList<Stage>,
    private val stageColours: List<Int>
) : RecyclerView.Adapter<ErasAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.recycler_stage_single_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stage = stages[position]
        // Screens set currentStage, not the server. Only true adds the suffix; null and false both
        // show the bare name.
        holder.stageName.text = if (stage.currentStage == true) "${stage.name} (current stage)" else stage.name
        // Colours repeat by position modulo the palette size: with three colours, position 4 takes
        // index 1. stageColours must not be empty, because position % 0 throws.
        holder.stageName.setBackgroundColor(
            ContextCompat.getColor(context, stageColours[position % stageColours.size])
        )
    }

    override fun getItemCount(): Int {
        return stages.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The view is looked up once per holder, so binding does not search it again.
         */
        val stageName: TextView = view.findViewById(R.id.tv_stage_name)
    }
}
