/*
 * Binds a list of completed questionnaires to rows of the shared questionnaire row layout, showing
 * each one's title and a progress bar with an attempted/total label. Rows get no click handling.
 * The list is read directly, so changes to completedList only appear after the adapter is
 * notified.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.tasks.Questionnaire
import java.lang.ref.WeakReference
import java.util.ArrayList

class AdapterCompleted(
    var context: WeakReference<Context>,
    var completedList: ArrayList<Questionnaire>
) : RecyclerView.Adapter<AdapterCompleted.CompletedViewHolder>() {
    public override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CompletedViewHolder {
        // The row is inflated from the adapter's weakly held context and is not attached to
        // parent; RecyclerView adds it itself.
        val itemView =
            LayoutInflater.from(context.get())
                .inflate(R.layout.recycler_questionnaires_single_row, parent, false)
        return CompletedViewHolder(itemView)
    }

    public override fun getItemCount(): Int {
        return completedList.size
    }

    public override fun onBindViewHolder(holder: CompletedViewHolder, position: Int) {
        val questionnaire = completedList[position]
        holder.tvQuestionnaireTitle.setText(questionnaire.target?.title)
        // progress and both of its counts must be non-null or the !! throws; for attempted 3 and
        // total 5 the bar max is 5, its progress is 3 and the label below reads "3/5".
        holder.progressBar.setMax(questionnaire.progress?.total!!)
        holder.progressBar.setProgress(questionnaire.progress?.attempted!!)
        holder.progressText.setText(
            StringBuilder().append(questionnaire.progress?.attempted.toString()).append('/')
                .append(
                    questionnaire.progress?.total.toString()
                ).toString()
        )
    }

    class CompletedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvQuestionnaireTitle: TextView
        var progressBar: ProgressBar
        var progressText: TextView

        init {
            // Views are looked up once per holder and then reused on every bind.
            tvQuestionnaireTitle = itemView.findViewById(R.id.tv_questionnaire_title)
            progressBar = itemView.findViewById(R.id.progress_bar_questionnaire)
            progressText = itemView.findViewById(R.id.tv_questionnaire_score)
        }
    }
}
