/*
 * Shows an editable list of support people, one row per SupportPersonModel, each with name and
 * email fields plus delete and add buttons. A row whose model has a non-empty id shows that
 * person's saved name and email, locked. A row with an empty id shows blank fields that the user
 * can type into. Pressing add checks the typed name and email before passing them to the
 * RecyclerSupportPersonClickListener, and pressing delete passes the row's position and id. Failed
 * checks mark a field with purple error styling, and typing into that field again puts back the
 * normal look.
 */
package com.evnorio.axiaparticipant.patient.profile.profileEditActivity

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R

import java.lang.ref.WeakReference

/**
 * The list is read directly in getItemCount and onBindViewHolder, so the rows follow whatever the
 * caller keeps in it, and the adapter never changes the list itself.
 */
class AdapterSupportPeople(
    var context: WeakReference<Context>,
    private val listSupportPeople: ArrayList<SupportPersonModel>,
    var supportPersonClickListener: RecyclerSupportPersonClickListener
) :
    RecyclerView.Adapter<AdapterSupportPeople.SupportPeopleViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportPeopleViewHolder {
        val view: View = LayoutInflater.from(context.get())
            .inflate(R.layout.recycler_support_people_single_row, parent, false)
        return SupportPeopleViewHolder(view)
    }

    override fun onBindViewHolder(holder: SupportPeopleViewHolder, position: Int) {
        val supportPerson = listSupportPeople[position]
        // A saved person (for example id "12") fills and disables both fields, while an empty id
        // gives a blank, enabled row for a new entry.
        if (!supportPerson.id.equals("")) {
            holder.etName.setText(supportPerson.name)
            holder.etEmail.setText(supportPerson.email)
            holder.etName.isEnabled = false
            holder.etEmail.isEnabled = false
        } else {
            // Recycled holders may still show a previous person's text and disabled state, so this
            // branch resets both explicitly.
            holder.etName.setText("")
            holder.etEmail.setText("")
            holder.etName.isEnabled = true
            holder.etEmail.isEnabled = true
        }
        // Sends the position known at bind time together with the model's id, which is empty for
        // rows that were never saved.
        holder.btnDelete.setOnClickListener {
            supportPersonClickListener.onDeleteClicked(position, supportPerson.id)
        }

        // The listener is called only after validateInputFields succeeds, and it receives the raw
        // field text, so adding the row to the list is left to the listener.
        holder.btnAdd.setOnClickListener {
            if (validateInputFields(holder))
                supportPersonClickListener.onAddClicked(
                    holder.etName.text.toString(),
                    holder.etEmail.text.toString(),
                    position
                )
        }

        holder.etName.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(inputValue: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Any edit clears error styling left by validateInputFields by restoring the border
            // background, blue text, grey hint and default hint.
            override fun afterTextChanged(s: Editable?) {
                holder.etName.setBackgroundResource(R.drawable.rectangle_with_border)
                holder.etName.setTextColor(
                    ContextCompat.getColor(
                        context.get()!!,
                        R.color.blue
                    )
                )
                holder.etName.setHintTextColor(
                    ContextCompat.getColor(
                        context.get()!!,
                        R.color.grey
                    )
                )
                holder.etName.hint = "Full Name"
            }
        })
        holder.etEmail.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(inputValue: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Does the same reset for the email field, restoring its default "Email Address" hint.
            override fun afterTextChanged(s: Editable?) {
                holder.etEmail.setBackgroundResource(R.drawable.rectangle_with_border)
                holder.etEmail.setTextColor(
                    ContextCompat.getColor(
                        context.get()!!,
                        R.color.blue
                    )
                )
                holder.etEmail.setHintTextColor(
                    ContextCompat.getColor(
                        context.get()!!,
                        R.color.grey
                    )
                )
                holder.etEmail.hint = "Email Address"
            }
        })
    }

    override fun getItemCount(): Int {
        return listSupportPeople.size
    }

    /**
     * Checks the name, then whether an email was entered, then the email's format, and stops at
     * the first failure, so only one field is marked each time; an empty name with a bad email
     * marks just the name.
     */
    private fun validateInputFields(holder: SupportPeopleViewHolder): Boolean {
        if (holder.etName.text.isNotEmpty()) {
            if (holder.etEmail.text.isNotEmpty()) {
                return if (AxiaApplication.isValidEmail(holder.etEmail.text.toString())) {
                    true
                } else {
                    // The email has text but AxiaApplication.isValidEmail rejects it, so the typed
                    // text itself is turned purple.
                    holder.etEmail.setTextColor(
                        ContextCompat.getColor(
                            context.get()!!,
                            R.color.purple
                        )
                    )
                    holder.etEmail.setBackgroundResource(R.drawable.edit_text_error_background)
                    false
                }
            } else {
                // The email field is empty, so the hint carries the error message and its colour.
                holder.etEmail.setHintTextColor(
                    ContextCompat.getColor(
                        context.get()!!,
                        R.color.purple
                    )
                )
                holder.etEmail.setBackgroundResource(R.drawable.edit_text_error_background)
                holder.etEmail.hint = "Email address is required."
                return false
            }
        } else {
            holder.etName.setHintTextColor(
                ContextCompat.getColor(
                    context.get()!!,
                    R.color.purple
                )
            )
            holder.etName.setTextColor(
                ContextCompat.getColor(
                    context.get()!!,
                    R.color.purple
                )
            )
            holder.etName.setBackgroundResource(R.drawable.edit_text_error_background)
            holder.etName.hint = "Name is required."
            return false
        }
    }

    /**
     * Looks up the four row views once per inflated row so that binding can reuse them.
     */
    class SupportPeopleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val etName: EditText = itemView.findViewById(R.id.et_name)
        val etEmail: EditText = itemView.findViewById(R.id.et_email)
        val btnDelete: ImageView = itemView.findViewById(R.id.btn_delete)
        val btnAdd: ImageView = itemView.findViewById(R.id.btn_add)
    }
}
