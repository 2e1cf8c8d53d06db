/*
 * Lists questionnaires with a title, a progress bar and an attempted/total caption, and forwards a
 * row tap to the QuestionnaireClickListener with the questionnaire's target id. Rows are inflated
 * in onCreateViewHolder and filled in onBindViewHolder from questionnaireList by position, with
 * their views looked up once in the view holder.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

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
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnaireClickListener

import java.lang.ref.WeakReference
import java.util.ArrayList

class AdapterQuestionnaires(
    var context: WeakReference<Context>,
    var questionnaireList: ArrayList<Questionnaire>,
    var questionnaireClickListener: QuestionnaireClickListener,
) :
    RecyclerView.Adapter<AdapterQuestionnaires.QuestionnairesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionnairesViewHolder {
        val view =
            LayoutInflater.from(context.get())
                .inflate(R.layout.recycler_questionnaires_single_row, parent, false)

        return QuestionnairesViewHolder(view)
    }
    override fun onBindViewHolder(holder: QuestionnairesViewHolder, position: Int) {
        val item = questionnaireList[position]
        holder.tvQuestionnaireTitle.text = item.target?.title

        // The max is set before progress so the bar measures attempted against this item's total
        // rather than a previous max; both use non-null assertions, so a null progress, total or
        // attempted throws here.
        holder.progressBar.max = item.progress?.total!!
        // For attempted 3 and total 5 the caption reads 3/5 and the bar is three fifths full.
        holder.progressText.text = "${item.progress?.attempted}/${item.progress?.total}"
        holder.progressBar.progress = item.progress?.attempted!!

        holder.layoutToBeCompleted.setOnSafeClickListener {
            // Only the target id is passed on, not the position or the item.
            questionnaireClickListener.onQuestionnaireClicked(item.target?.id!!)
        }
    }

    override fun getItemCount(): Int {
        return questionnaireList.size
    }

    class QuestionnairesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvQuestionnaireTitle: TextView = itemView.findViewById(R.id.tv_questionnaire_title)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar_questionnaire)
        var progressText: TextView = itemView.findViewById(R.id.tv_questionnaire_score)
        var layoutToBeCompleted: ConstraintLayout = itemView.findViewById(R.id.layout_to_be_completed)
    }
}
