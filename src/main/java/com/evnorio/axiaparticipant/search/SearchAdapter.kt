/*
 * Displays search results in a RecyclerView, one row per Resource in the list it is given, which
 * it reads directly rather than copying. Each row gets an icon chosen by the resource type, the
 * headline and a view-time label. A tap on the row is passed to the OnResourceClicked callback
 * with that row's Resource. The owner must notify the adapter after changing the list.
 */
package com.evnorio.axiaparticipant.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.resource.Resource
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

class SearchAdapter(
    var context: WeakReference<Context>,
    var searchResultList: ArrayList<Resource>,
    var onResourceClicked: OnResourceClicked
) :
    RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {


    class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var layoutRecyclerSearch: RelativeLayout = itemView.findViewById(
            R.id.layout_recycler_search
        )

        var imgResource: ImageView = itemView.findViewById(
            R.id.img_resource
        )

        var tvResourceTitle: TextView = itemView.findViewById(
            R.id.tv_resource_title
        )

        var tvResourceDuration: TextView = itemView.findViewById(
            R.id.tv_resource_duration
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        // The context held in the WeakReference is used for inflating. attachToRoot is false
        // because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context.get()).inflate(
            R.layout.recycler_search_single_row,
            parent, false
        )
        return SearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        val searchItems = searchResultList[position]

        // The case-insensitive check picks the icon: "article" gets the read icon, and every other
        // type, or none, gets the play icon.
        if (searchItems.type?.equals("article", true) == true) {
            Picasso.get().load(R.drawable.read_icon).into(holder.imgResource)
            holder.tvResourceTitle.text = searchItems.headline
            // Both branches set the same text and differ only in the icon. For example, a viewTime
            // of 5 gives "5   min Read".
            holder.tvResourceDuration.text = "${searchItems.viewTime}   min Read"

        } else {
            Picasso.get().load(R.drawable.play_icon).into(holder.imgResource)
            holder.tvResourceTitle.text = searchItems.headline
            holder.tvResourceDuration.text = "${searchItems.viewTime}   min Read"

        }


        // The listener is set again on every bind so that a recycled row reports the resource now
        // bound to it, not an earlier one.
        holder.layoutRecyclerSearch.setOnClickListener {
            onResourceClicked.resourceClicked(searchItems)
        }

    }

    override fun getItemCount(): Int {
        // This reflects the shared list's current size, which changes whenever the activity clears
        // or appends to it.
        return searchResultList.size
    }


}
