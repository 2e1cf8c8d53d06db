/*
 * Hosts the welcome sign-up flow, swapping three fragments into one container and keeping the
 * sign-up data they share. onCreate reads name, email, token and the biometric flag from the
 * launching intent and shows the first fragment. Fragments call back through
 * FragmentInteractionListener: setDataInActivity stores name, password and flag, and
 * moveToFragment builds a fresh argument bundle from those fields for the next fragment, so data
 * has to be set before moving on. moveToActivity leaves the flow by starting another activity and
 * finishing this one.
 */
package com.evnorio.axiaparticipant.patient.welcome

import android.content.Intent
import android.os.Bundle

import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.patient.welcome.fragmentAddSupportPerson.FragmentAddSupportPerson
import com.evnorio.axiaparticipant.patient.welcome.fragmentCompleteSignUp.FragmentCompleteSignUp
import com.evnorio.axiaparticipant.patient.welcome.fragment_welcome.FragmentWelcome
import com.evnorio.axiaparticipant.utils.ActivityUtils

class WelcomeActivity : BaseActivity(), FragmentInteractionListener {

    private var name: String? = null
    private var email: String? = null
    private var password: String? = null
    private var token: String? = null
    /**
     * Starts false; getDataFromIntent sets it from the intent, and setDataInActivity can later
     * replace it, even with null.
     */
    private var switchBio: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // Must run before moveToFragment(0) so that the first fragment's bundle carries the intent
        // values rather than nulls.
        getDataFromIntent()
        moveToFragment(0)
    }

    // Read the sign-up data passed in the launching intent
    private fun getDataFromIntent() {
        if (intent != null) {
            name = intent.getStringExtra("name")
            email = intent.getStringExtra("email")
            token = intent.getStringExtra("preSignUpToken")
            // A missing extra gives false here, never null.
            switchBio = intent.getBooleanExtra("preSignUpBio", false)
        }
    }

    /**
     * Show fragment
     */
    override fun moveToFragment(activeFragmentIndex: Int) {
        // Indices other than 0, 1 and 2 match no branch and show nothing.
        when (activeFragmentIndex) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("name", name)
                bundle.putString("email", email)
                bundle.putString("preSignUpToken", token)
                val fragment = FragmentWelcome.newInstance()
                fragment.arguments = bundle
                // The last argument is false only for this first fragment; the two later fragments
                // pass true.
                ActivityUtils.addFragmentToActivity(
                    supportFragmentManager,
                    fragment,
                    R.id.fragment_container,
                    false
                )
            }

            1 -> {
                val bundle = Bundle()
                bundle.putString("name", name)
                bundle.putString("email", email)
                bundle.putString("preSignUpToken", token)
                // password stays null until setDataInActivity is called; the welcome fragment's
                // bundle does not include it.
                bundle.putString("password", password)
                // switchBio must be non-null here, because !! throws a NullPointerException on
                // null.
                bundle.putBoolean("preSignUpBio", switchBio!!)
                val fragment = FragmentCompleteSignUp.newInstance()
                fragment.arguments = bundle
                ActivityUtils.addFragmentToActivity(
                    supportFragmentManager,
                    fragment,
                    R.id.fragment_container,
                    true
                )
            }

            2 -> {
                val bundle = Bundle()
                bundle.putString("name", name)
                bundle.putString("email", email)
                bundle.putString("preSignUpToken", token)
                bundle.putString("password", password)
                bundle.putBoolean("preSignUpBio", switchBio!!)
                val fragment = FragmentAddSupportPerson.newInstance()
                fragment.arguments = bundle
                ActivityUtils.addFragmentToActivity(
                    supportFragmentManager,
                    fragment,
                    R.id.fragment_container,
                    true
                )
            }
        }
    }


    /**
     * Start the given activity and close this one
     */
    override fun <T> moveToActivity(className: Class<T>) {
        startActivity(Intent(this, className))
        // finish() removes this activity, so pressing back on the new screen does not return to
        // the sign-up flow.
        finish()
    }

    override fun <T> moveToActivityPasswordRe(java: Class<T>) {
        // Not used in this activity
    }

    /**
     * Pass sign-up data from a fragment to the activity
     * @param name user's name
     * @param password chosen password
     * @param switchBio whether biometric login is used
     */
    override fun setDataInActivity(name: String, password: String, switchBio: Boolean?) {
        // email and token are not touched here and keep the values read from the intent.
        this.name = name
        this.password = password
        this.switchBio = switchBio
    }
}
