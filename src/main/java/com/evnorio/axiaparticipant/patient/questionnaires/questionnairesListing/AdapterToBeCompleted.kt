/*
 * Shows questionnaires still to be completed in the same row layout as AdapterCompleted, with a
 * title, a progress bar and an attempted/total label. Unlike that adapter, each bound row is
 * clickable. A tap passes the target id of the questionnaire to the QuestionnaireClickListener
 * supplied at construction, which decides what happens next.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.tasks.Questionnaire
import java.lang.ref.WeakReference
import java.util.ArrayList

class AdapterToBeCompleted(
    var context: WeakReference<Context>,
    var toBeCompletedList: ArrayList<Questionnaire>,
    var questionnaireClickListener: QuestionnaireClickListener
) : RecyclerView.Adapter<AdapterToBeCompleted.ToBeCompletedViewHolder>() {
    public override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ToBeCompletedViewHolder {
        val itemView =
            LayoutInflater.from(context.get())
                .inflate(R.layout.recycler_questionnaires_single_row, parent, false)
        return ToBeCompletedViewHolder(itemView)
    }

    public override fun getItemCount(): Int {
        return toBeCompletedList.size
    }

    public override fun onBindViewHolder(holder: ToBeCompletedViewHolder, position: Int) {
        val questionnaire = toBeCompletedList[position]
        holder.tvQuestionnaireTitle.setText(questionnaire.target?.title)
        // Both counts must be non-null or the !! throws; with attempted 2 and total 4 the bar is
        // half full and the label reads "2/4".
        holder.progressBar.setMax(questionnaire.progress?.total!!)
        holder.progressBar.setProgress(questionnaire.progress?.attempted!!)
        holder.progressText.setText(
            StringBuilder().append(questionnaire.progress?.attempted.toString()).append('/')
                .append(
                    questionnaire.progress?.total.toString()
                ).toString()
        )
        // Each bind replaces the row's listener, so a recycled row always reports the
        // questionnaire it currently shows.
        holder.layoutToBeCompleted.setOnClickListener(View.OnClickListener {
            // The id is read when the row is tapped, not when it is bound, so a null target or id
            // throws at that moment.
            questionnaireClickListener.onQuestionnaireClicked(
                questionnaire.target?.id!!
            )
        })
    }

    class ToBeCompletedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Container view that receives the row's clicks.
         */
        var layoutToBeCompleted: ConstraintLayout
        var tvQuestionnaireTitle: TextView
        var progressBar: ProgressBar
        var progressText: TextView

        init {
            layoutToBeCompleted = itemView.findViewById(R.id.layout_to_be_completed)
            tvQuestionnaireTitle = itemView.findViewById(R.id.tv_questionnaire_title)
            progressBar = itemView.findViewById(R.id.progress_bar_questionnaire)
            progressText = itemView.findViewById(R.id.tv_questionnaire_score)
        }
    }
}
