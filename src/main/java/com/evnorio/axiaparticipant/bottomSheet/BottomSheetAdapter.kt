/*
 * Binds a list of Partner records into help bottom-sheet rows, each labelled "Call Contact: " plus
 * the partner's name. The adapter takes no action on a tap itself: it hands the row's Partner to
 * the BottomSheetClickListener given at construction, which decides what happens. Row views are
 * looked up once per ViewHolder and reused on every later bind.
 */
package com.evnorio.axiaparticipant.bottomSheet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.help.Partner
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import java.lang.ref.WeakReference
import java.util.ArrayList

class BottomSheetAdapter(
    val context: WeakReference<AppCompatActivity>, val partnerlist: ArrayList<Partner>,
    val bottomSheetClickListener: BottomSheetClickListener
) :
    RecyclerView.Adapter<BottomSheetAdapter.ViewHolder>() {
    var navigationDrawerContext: WeakReference<NavigationDrawerActivity>? = null;
    var erasActivityContext: WeakReference<ErasActivity>? = null;
    var questionnairesActivity : WeakReference<QuestionnairesActivity>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.help_bottom_sheet_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The list is read directly, so items added later show only after the caller notifies the
        // adapter of the change.
        return partnerlist.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       val partner =  partnerlist[position]
        holder.name.text = "Call Contact: ${partner.name}"
        // Each bind replaces the listener, so a recycled row always reports the partner it
        // currently shows.
        holder.clickLayout.setOnClickListener {
            bottomSheetClickListener.onBottomSheetItemClicked(partner)
        }
    }

    override fun getItemId(position: Int): Long {
        // The id equals the position, for example the third row gets id 2, so an id follows the
        // slot rather than the partner in it.
        return position.toLong()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView
        var clickLayout: RelativeLayout

        init {
            name = itemView.findViewById(R.id.id_help_name)
            clickLayout = itemView.findViewById(R.id.to_do_list_content)
        }
    }
}
