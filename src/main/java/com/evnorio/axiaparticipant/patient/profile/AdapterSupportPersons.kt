/*
 * Shows support persons in a RecyclerView, one row each with name and email. onCreateViewHolder
 * inflates a row and its holder finds both text views once; onBindViewHolder then fills them from
 * the list entry at that position.
 */
package com.evnorio.axiaparticipant.patient.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.data.pojo.patientProfile.SupportPerson

import java.lang.ref.WeakReference

class AdapterSupportPersons(
    var context: WeakReference<Context>,
    var supportPersonList: ArrayList<SupportPerson>
) : RecyclerView.Adapter<AdapterSupportPersons.SupportPersonViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SupportPersonViewHolder {
        // Inflated with parent for its layout params but not attached, because RecyclerView
        // attaches rows itself.
        val view : View = LayoutInflater.from(context.get()).inflate(R.layout.recycler_support_person_single_row, parent, false)
        return SupportPersonViewHolder(view)
    }

    override fun onBindViewHolder(holder: SupportPersonViewHolder, position: Int) {
        val supportPerson: SupportPerson = supportPersonList.get(position)
        holder.supportPersonName.text = supportPerson.name
        holder.supportPersonEmail.text = supportPerson.email
    }

    override fun getItemCount(): Int {
        // The count tracks the list, so list changes appear only once the adapter is notified.
        return supportPersonList.size
    }

    class SupportPersonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var supportPersonName: TextView = itemView.findViewById(R.id.tv_support_person_name)
        var supportPersonEmail: TextView = itemView.findViewById(R.id.tv_support_person_email)
    }
}
