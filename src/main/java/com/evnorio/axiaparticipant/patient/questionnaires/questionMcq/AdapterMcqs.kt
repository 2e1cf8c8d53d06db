/*
 * Shows a question's options as a single-choice list and marks the chosen row with a tick image.
 * Tapping a row reports its option id to the OptionSelectedListener, then rebinds the old and new
 * rows so only one tick shows. lastSelectedPosition is the only selection state.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionMcq

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Option
import java.lang.ref.WeakReference
import java.util.ArrayList

class AdapterMcqs(var context: WeakReference<Context?>, var mcqsList: ArrayList<Option>, var optionSelectedListener: OptionSelectedListener) : RecyclerView.Adapter<AdapterMcqs.McqsViewHolder>() {

    /**
     * Starting at 0 means the first row shows a tick before any tap, and the listener is not told
     * about it.
     */
    var lastSelectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): McqsViewHolder {
        return McqsViewHolder(LayoutInflater.from(context.get()).inflate(R.layout.recycler_mcqs_single_row, parent, false))
    }

    override fun onBindViewHolder(holder: McqsViewHolder, position: Int) {
        val mcqsObject = mcqsList[position]
        holder.tvMcqTitle.text = mcqsObject.text
        if (lastSelectedPosition == position) holder.imgTick.visibility = View.VISIBLE else holder.imgTick.visibility = View.GONE
        holder.layoutMcq.setOnClickListener {
            // The option id must be non-null, or this throws before the highlight moves. For
            // example, tapping row 2 while row 0 is selected rebinds row 0 without the tick and
            // row 2 with it.
            optionSelectedListener.onOptionSelected(mcqsObject.id!!)
            // refresh the previously selected row, then the newly selected one
            notifyItemChanged(lastSelectedPosition)
            lastSelectedPosition = holder.layoutPosition
            notifyItemChanged(lastSelectedPosition)
        }
    }

    override fun getItemCount(): Int {
        return mcqsList.size
    }

    class McqsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layoutMcq: RelativeLayout = itemView.findViewById(R.id.layout_mcq)
        var tvMcqTitle: TextView = itemView.findViewById(R.id.tv_mcq_title)
        var imgTick: ImageView = itemView.findViewById(R.id.img_tick)
    }

    /**
     * Reports an id to the listener without changing lastSelectedPosition, so the tick in the list
     * does not move.
     */
    fun getSelected(id: String){
        optionSelectedListener.onOptionSelected(id)
    }

}
