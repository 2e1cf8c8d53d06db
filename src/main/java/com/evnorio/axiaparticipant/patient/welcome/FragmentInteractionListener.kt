package com.evnorio.axiaparticipant.patient.welcome

interface FragmentInteractionListener {
    /**
     * Index 0 shows the welcome fragment, 1 complete sign-up, 2 add support person;
     * WelcomeActivity ignores other values.
     */
    fun moveToFragment(activeFragmentIndex: Int)

    /**
     * Move to new Activity
     */
    fun <T> moveToActivity(className: Class<T>)

    /**
     * Move to another activity
     * @param java the activity class to move to
     */
    fun <T> moveToActivityPasswordRe(java: Class<T>)

    /**
     * Pass sign-up data from a fragment to the activity
     * @param name user's name
     * @param password chosen password
     * @param switchBio whether biometric login is used
     */
    fun setDataInActivity(name: String, password: String, switchBio: Boolean?)
}
