/*
 * Runs a three-step password recovery in one fragment container: email entry, PIN check, then a
 * new password. Fragments call back through FragmentInteractionListener with a step index. The
 * activity then reads the current step's views and passes their values to the next fragment as
 * Bundle arguments.
 */
package com.evnorio.axiaparticipant.recoverPassword

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.chaos.view.PinView
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.welcome.FragmentInteractionListener
import com.evnorio.axiaparticipant.utils.ActivityUtils

class ActivityRecoverPassword : AppCompatActivity(), FragmentInteractionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password)

        // Opens the email step on every creation, including recreation with saved state.
        moveToFragment(0)
    }

    override fun moveToFragment(activeFragmentIndex: Int) {

        when (activeFragmentIndex) {
            0 -> ActivityUtils.replaceFragmentFromActivity(
                supportFragmentManager,
                FragmentRecoverPassEmail.newInstance(),
                R.id.fragment_container, false
            )
            // The email fragment's views are in this window, so findViewById finds the field. With
            // empty text nothing happens and the email step stays shown.
            1 -> if((findViewById<EditText>(R.id.et_email).text.toString() != "") && ((findViewById<EditText>(R.id.et_email).text.toString()).length>0)) {

                var bundle = Bundle()
                bundle.putString(resources.getString(R.string.key_email), findViewById<EditText>(R.id.et_email).text.toString())
                ActivityUtils.replaceFragmentFromActivity(
                    supportFragmentManager,
                    FragmentVerifyPin.newInstance().apply { arguments= bundle },
                    R.id.fragment_container, false
                )
            }
            // Assumes the container now holds FragmentVerifyPin, or the cast throws. The PIN is
            // passed on as typed, with no check here.
            2 -> {
                var bundle = Bundle()
                // the email entered in step one, held by the PIN step that is shown now
                bundle.putString(resources.getString(R.string.key_email), (supportFragmentManager.findFragmentById(R.id.fragment_container) as FragmentVerifyPin).email)
                bundle.putString(resources.getString(R.string.key_pin), findViewById<PinView>(R.id.pin_view).text.toString())
                ActivityUtils.replaceFragmentFromActivity(
                    supportFragmentManager,
                    FragmentRecoverNewPassword.newInstance().apply { arguments= bundle },
                    R.id.fragment_container, false
                )
            }
        }
    }

    override fun <T> moveToActivityPasswordRe(java: Class<T>) {
        val intent = Intent(this, java)
        // Clearing the task means Back cannot return to the recovery screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun setDataInActivity(name: String, password: String, switchBio: Boolean?) {
        // Ignores every argument, so this flow stores nothing here.
        return
    }

    override fun <T> moveToActivity(className: Class<T>) {
        startActivity(Intent(this, className))
        // The slide transition is set before finish, so the switch animates.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

}
