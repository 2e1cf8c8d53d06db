package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.tasks.ToDoList
import com.evnorio.axiaparticipant.utils.SafeClickListener

import java.lang.ref.WeakReference
import java.util.ArrayList

class AdapterTasks(
    var context: WeakReference<Context>,
    var tasksList: ArrayList<ToDoList>,
    var taskAdapterListener: TaskAdapterListener
) : RecyclerView.Adapter<AdapterTasks.TasksViewHolder>() {

    /**
     * Shared by every row, it holds each row's open or closed state under the task id, so that
     * state follows the task rather than the recycled view.
     */
    private var viewBinderHelper: ViewBinderHelper? = ViewBinderHelper()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TasksViewHolder {
        // The row is inflated against the parent for its layout params but not attached, since
        // RecyclerView attaches it itself.
        return TasksViewHolder(
            LayoutInflater.from(context.get())
                .inflate(R.layout.recycler_tasks_single_row, parent, false)
        )
    }

    override fun onBindViewHolder(holder: TasksViewHolder, position: Int) {
        val task = tasksList[position]

        viewBinderHelper?.setOpenOnlyOne(true)
        viewBinderHelper?.bind(holder.swipeRevealLayout, task.id)
        // The row is closed on every bind, so a recycled view never shows up already swiped open.
        viewBinderHelper?.closeLayout(task.id)
        holder.swipeContent.setOnClickListener {
            // The task id must be non-null here, or the !! throws. The position is the one
            // captured when the row was bound.
            taskAdapterListener.toDoClicked(task.id!!, position, task)
        }
        holder.toDoListContent.setOnSafeClickListener {
            val target = task.target_
            println("Taskid " + task.id)
            // Both the target and the id must be non-null, or the !! throws.
            taskAdapterListener.toDoContentClicked(target!!, task.id!!, position, task)
        }
        // "article" and "video" prefix the label; any other type, or no target, shows the bare
        // headline, so a recycled row never keeps an earlier task's text. A null headline is
        // joined as the text "null".
        if (task.target_?.type == "article")
            holder.toDoListText.text = "Read: " + task.target_?.headline
        else if (task.target_?.type == "video")
            holder.toDoListText.text = "Watch: " + task.target_?.headline
        else
            holder.toDoListText.text = task.target_?.headline
    }

    class TasksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var swipeRevealLayout: SwipeRevealLayout =
            itemView.findViewById(R.id.swipe_reveal_layout)
        var swipeContent: RelativeLayout =
            itemView.findViewById(R.id.swipe_content)
        var toDoListText: TextView =
            itemView.findViewById(R.id.tv_to_do_list_item_text)
        var toDoListContent: RelativeLayout =
            itemView.findViewById(R.id.to_do_list_content)
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }


}

/**
 * The click is wrapped in a SafeClickListener, which decides when onSafeClick runs with the
 * clicked view.
 */
internal fun View.setOnSafeClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}
