/*
 * Supplies navigation drawer rows from a list of NavItem, each showing a title, subtitle and icon.
 * A tap on a row forwards the item's own id, not its position, to MyOnClickListener. A view is
 * inflated only when no convertView is passed. Its ViewHolder is stored in the view tag, so later
 * binds reuse the looked-up child views.
 */
package com.evnorio.axiaparticipant.patient.navigationDrawer

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.evnorio.axiaparticipant.R

import java.util.ArrayList

class DrawerListAdapter(
    private val activity: Activity,
    private val items: ArrayList<NavItem>,
    private var onClickListener: MyOnClickListener
) : BaseAdapter(), ListAdapter {

    override fun getItem(position: Int): NavItem {
        return items[position]
    }

    /**
     * The id is just the position, so it shifts whenever items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            val inflater = activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // With a null root, the layout params declared on the row's root element are not
            // applied.
            view = inflater.inflate(R.layout.nav_item_single_row, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // This relies on every recycled view having come from this adapter, or the cast fails.
            holder = convertView.tag as ViewHolder
        }

        val navItem: NavItem = items[position]

        holder.lblTitle?.text = navItem.mTitle
        holder.lblSubtitle?.text = navItem.mSubtitle
        holder.imgIcon?.setImageResource(navItem.mIcon)

        // The listener is replaced on every bind, so a reused view reports the current item's id.
        view.setOnClickListener({
            onClickListener.onDrawerItemClicked(navItem.id)
        })

        return view
    }

    /**
     * Each field is null if the row is null or lacks that id.
     */
    private class ViewHolder(row: View?) {
        var lblTitle: TextView? = null
        var lblSubtitle: TextView? = null
        var imgIcon: ImageView? = null

        init {
            this.lblTitle = row?.findViewById(R.id.tv_title)
            this.lblSubtitle = row?.findViewById(R.id.tv_sub_title)
            this.imgIcon = row?.findViewById(R.id.img_icon)
        }
    }
}
