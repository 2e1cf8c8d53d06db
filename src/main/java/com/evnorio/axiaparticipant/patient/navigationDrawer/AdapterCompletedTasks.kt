/*
 * Shows completed to-do items as a RecyclerView list: each row gets a label built from the item's
 * target, drawn struck through, and a click handler that reports the item back to the
 * TaskAdapterListener. The adapter reads completedTasksList directly by position, so the list and
 * getItemCount stay in step only as long as callers notify the adapter after changing it.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.tasks.ToDoList

import java.lang.ref.WeakReference
import java.util.ArrayList

class AdapterCompletedTasks(
    var context: WeakReference<Context>,
    var completedTasksList: ArrayList<ToDoList>,
    var taskAdapterListener: TaskAdapterListener,
) :
    RecyclerView.Adapter<AdapterCompletedTasks.CompletedTasksViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompletedTasksViewHolder {
        // The Context comes from a WeakReference, so inflation relies on it still being held
        // elsewhere; attachToRoot is false because RecyclerView attaches the row itself.
        val view =
            LayoutInflater.from(context.get())
                .inflate(R.layout.recycler_completed_tasks_single_row, parent, false)

        return CompletedTasksViewHolder(view)
    }

    override fun onBindViewHolder(holder: CompletedTasksViewHolder, position: Int) {
        val item = completedTasksList[position]

        // "article" and "video" targets prefix the label. Any other type, or a null target,
        // shows the bare headline, so a recycled row never keeps an earlier item's text.
        if (item.target_?.type == "article") {
            holder.toDoListText.text = "Read: " + item.target_?.headline
        } else if (item.target_?.type == "video") {
            holder.toDoListText.text = "Watch: " + item.target_?.headline
        } else {
            holder.toDoListText.text = item.target_?.headline
        }

        // Bitwise or adds the strike-through bit while keeping any other paint flags the TextView
        // already has; every row in this list gets it.
        holder.toDoListText.paintFlags = holder.toDoListText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        // The listener receives the item's id, the position at bind time and the item itself.
        holder.toDoListItem.setOnClickListener {
            taskAdapterListener.onReadTaskClicked(item.id!!, position, item)
        }
    }

    override fun getItemCount(): Int {
        return completedTasksList.size
    }

    class CompletedTasksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var toDoListItem: RelativeLayout = itemView.findViewById(R.id.to_do_list_content)
        var toDoListText: TextView = itemView.findViewById(R.id.tv_to_do_list_item_text)
    }
}
