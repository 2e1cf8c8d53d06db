/*
 * Shows one heading row per MainHeadingData entry. Each row holds a vertical inner RecyclerView
 * whose items come from a SubAdapter built for that entry. The sub-item click listener passed in
 * goes unchanged to every SubAdapter, so all item clicks reach one place. All inner lists share
 * one RecycledViewPool owned by this adapter.
 */
package com.example.nested_recycler_view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.erasResources.MainHeadingData
import com.evnorio.axiaparticipant.patient.erasResources.onSubItemClickedListener

import java.lang.ref.WeakReference

class MainAdapter(
    var context: WeakReference<Context>,
    private val mainHeadingData: ArrayList<MainHeadingData>,
    private val onSubItemClickedListener: onSubItemClickedListener
) :

    RecyclerView.Adapter<MainAdapter.ViewHolder>() {
    /**
     * Same WeakReference as context; inner adapters receive this weak reference rather than a
     * strong one.
     */
    private val contextSub: WeakReference<Context> = context
    // Shared by all nested lists so their item views can be reused
    private val viewPool = RecyclerView.RecycledViewPool()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context.get()).inflate(R.layout.eras_list_header_recycler, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.tag = position
        holder.headingText?.let {
            it.text = mainHeadingData[position].category.toString()
        }
        // A fresh layout manager and SubAdapter are set on each bind, so a recycled row drops the
        // previous heading's items and shows only this position's subData.
        val layoutManager =
            LinearLayoutManager(context.get(), RecyclerView.VERTICAL, false)
        holder.itemView.findViewById<RecyclerView>(R.id.recycler_eraslist).apply {
            this.layoutManager = layoutManager
            adapter = SubAdapter(contextSub, mainHeadingData[position],onSubItemClickedListener)
            setRecycledViewPool(viewPool)
        }
    }

    override fun getItemCount(): Int {
        return mainHeadingData.size
    }

    class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        val headingText = view.findViewById<TextView>(R.id.tv_main_heading)
    }
}
