/*
 * Renders the pain-scale rows with one highlighted selection and reports taps to
 * RecyclerPainClickListener. onBindViewHolder fills each row from its PainScaleModel and shows the
 * selection marker only on lastSelectedPosition. On a tap it passes the row's position to the
 * listener and then moves the marker.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionPain

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.R

import java.lang.ref.WeakReference
import java.util.ArrayList

class AdapterPainScale(
    var context: WeakReference<Context>,
    var listPainScale: ArrayList<PainScaleModel>,
    var recyclerPainClickListener: RecyclerPainClickListener
) : RecyclerView.Adapter<AdapterPainScale.PainScaleViewHolder>() {
    /**
     * Starts at 0, so the first row is highlighted until a tap or the fragment changes it.
     */
    var lastSelectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PainScaleViewHolder {
        val view: View = LayoutInflater.from(context.get())
            .inflate(R.layout.recycler_pain_single_row, parent, false)
        return PainScaleViewHolder(view)
    }

    override fun onBindViewHolder(holder: PainScaleViewHolder, position: Int) {
        val listModel: PainScaleModel = listPainScale[position]
        holder.imgPain.setImageResource(listModel.imagePain)
        holder.tvPain.text = listModel.imageText

        if (lastSelectedPosition == position) {
            holder.imgPainSelected.visibility = View.VISIBLE
        } else {
            holder.imgPainSelected.visibility = View.GONE
        }

        // Redraws the old row to hide its marker, then the tapped row to show it. The listener
        // gets the position captured at bind time, while the marker uses the holder's current
        // layout position.
        holder.layoutPainScale.setOnClickListener {
            recyclerPainClickListener.onPainSeverityClicked(position)
            notifyItemChanged(lastSelectedPosition)
            lastSelectedPosition = holder.layoutPosition
            notifyItemChanged(lastSelectedPosition)
        }
    }

    override fun getItemCount(): Int {
        return listPainScale.size
    }

    /**
     * Looks up the row's views once, so binding only has to set their contents.
     */
    inner class PainScaleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var layoutPainScale: RelativeLayout = itemView.findViewById(R.id.layout_pain_scale)
        var imgPain: ImageView = itemView.findViewById(R.id.img_pain)
        var imgPainSelected: ImageView = itemView.findViewById(R.id.img_pain_selected)
        var tvPain: TextView = itemView.findViewById(R.id.tv_pain)
    }

}
