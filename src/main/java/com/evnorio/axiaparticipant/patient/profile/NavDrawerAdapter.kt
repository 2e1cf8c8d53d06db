/*
 * Builds the navigation drawer rows from NavItem entries, showing each title, subtitle and icon.
 * Every getView call fills a row from the item at that position and sets a click on its layout
 * that calls the listener with the position, not the item's id.
 */
package com.evnorio.axiaparticipant.patient.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evnorio.axiaparticipant.R

import java.lang.ref.WeakReference

class NavDrawerAdapter(
    var ctx: WeakReference<Context>,
    var navItemsList: ArrayList<NavItem>,
    var drawerItemClickListener: DrawerItemClickListener
) : ArrayAdapter<NavItem>(ctx.get()!!, R.layout.nav_item_single_row, navItemsList) {

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // convertView is not reused, so a new row is inflated on every call.
        var view = LayoutInflater.from(ctx.get()).inflate(R.layout.nav_item_single_row, parent, false)

        var layout: RelativeLayout = view.findViewById(R.id.layout_nav_item)
        var tvTitle: TextView = view.findViewById(R.id.tv_title)
        var tvSubTitle: TextView = view.findViewById(R.id.tv_sub_title)
        var imgIcon: ImageView = view.findViewById(R.id.img_icon)

        tvTitle.text = navItemsList[position].title
        tvSubTitle.text = navItemsList[position].subTitle
        imgIcon.setImageResource(navItemsList[position].icon)

        layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // position is captured per row, so each row reports the index it was built for.
                drawerItemClickListener.onDrawerItemClicked(position)
            }
        })

        return view
    }
}
