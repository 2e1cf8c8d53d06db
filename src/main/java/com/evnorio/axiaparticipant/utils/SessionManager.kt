/*
 * Keeps the login session and user details in three private SharedPreferences files: the main one
 * for the login flag, token, email, type, stage, group text, group and user ids and zone; one
 * named with Encryption for the saved email, password and biometric flag; and one for the
 * pre-sign-up email and biometric flag. Setters write through an editor cached per file and call
 * commit(), which writes synchronously; getters return "" or false when a key was never set. If
 * the Context was already gone at construction, every file and editor is null, so setters do
 * nothing and most getters return null.
 */
package com.evnorio.axiaparticipant.utils

import android.content.Context
import android.content.SharedPreferences

import java.lang.ref.WeakReference

class SessionManager(private val context: WeakReference<Context>) {
    companion object {
        const val SHARED_PREFERENCE_NAME = "AxiaSharedPreference"
        const val IS_LOGGED_IN = "isLoggedIn"
        const val KEY_TOKEN = "token"
        const val KEY_USER_EMAIL = "userEmail"
        const val KEY_USER_EMAIL_ENCRYPT = "userEmailEncrypt"
        const val KEY_USER_EMAIL_PRE_SIGIN = "userEmailPreSignin"
        const val KEY_USER_BIO_PRE_SIGIN = "userBioPreSignin"
        const val KEY_USER_PASS_ENCRYPT = "userPasswordEncrypt"
        const val KEY_USER_TYPE = "userType"
        const val KEY_STAGE = "user_stage"
        const val KEY_BIOMETRIC = "biometricBoolean"
        const val GROUPID = "groupID"
        const val USERID = "userID"
        const val GROUP_TEXT="grouptext"
        const val ZONE="zone"
        const val SHARED_PREFERENCE_NAME_ENCRYPT = "AxiaSharedPreferenceEncryption"
        const val SHARED_PREFERENCE_NAME_PRESIGNUP = "AxiaSharedPreferencePreSignup"
    }

    /**
     * Files are opened once here, so the weak Context is only needed at construction.
     */
    private val sharedPreferences: SharedPreferences? =
        context.get()?.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    /**
     * Reused by every main-file setter; each commit() saves all puts made on it since the last
     * commit.
     */
    private val editor : SharedPreferences.Editor? = sharedPreferences?.edit()

    //encypt Create
    private val sharedPreferencesEncrypt: SharedPreferences? =
        context.get()?.getSharedPreferences(SHARED_PREFERENCE_NAME_ENCRYPT, Context.MODE_PRIVATE)
    private val encryptEditor : SharedPreferences.Editor? = sharedPreferencesEncrypt?.edit()

    //encypt Pre Sign Up
    private val sharedPreferencesPreSigup: SharedPreferences? =
        context.get()?.getSharedPreferences(SHARED_PREFERENCE_NAME_PRESIGNUP, Context.MODE_PRIVATE)
    private val preSignUpEditor : SharedPreferences.Editor? = sharedPreferencesPreSigup?.edit()

    /**
     * Nothing is saved unless both token and email are non-null; a null userType passed to
     * putString removes the stored type.
     */
    fun createLoginSession(accessToken: String?, userEmail: String?, userType: String?) {
        if (accessToken != null && userEmail != null) {
            editor?.putBoolean(IS_LOGGED_IN, true)
            editor?.putString(KEY_TOKEN, accessToken)
            editor?.putString(KEY_USER_EMAIL, userEmail)
            editor?.putString(KEY_USER_TYPE, userType)
            editor?.commit()
        }
    }

    fun setUserEmailEncrypt(emailEncrypt: String?) {
        if (emailEncrypt != null) {
            encryptEditor?.putString(KEY_USER_EMAIL_ENCRYPT, emailEncrypt)
            encryptEditor?.commit()
        }
    }

    //pre-sign in variables
    fun setPreSiginEmail(emailPreSigin: String?) {
        if (emailPreSigin != null) {
            preSignUpEditor?.putString(KEY_USER_EMAIL_PRE_SIGIN, emailPreSigin)
            preSignUpEditor?.commit()
        }
    }


    fun setPreSiginBiometric( biometric: Boolean?) {
        if (biometric != null) {
            preSignUpEditor?.putBoolean(KEY_USER_BIO_PRE_SIGIN, biometric)
            preSignUpEditor?.commit()
        }

    }

    /**
     * Returns false when never set and null when the pre-sign-up file could not be opened.
     */
    val bioPreSigin: Boolean?
        get() = sharedPreferencesPreSigup?.getBoolean(KEY_USER_BIO_PRE_SIGIN, false)




    /**
     * Unlike the other setters it has no null check, as its parameter type cannot be null.
     */
    fun setUserPasswordEncrypt(passEncrypt: String) {
        encryptEditor?.putString(KEY_USER_PASS_ENCRYPT, passEncrypt)
        encryptEditor?.commit()
    }

    fun setBiometric(biometricBoolean: Boolean){
        encryptEditor?.putBoolean(KEY_BIOMETRIC, biometricBoolean)
        encryptEditor?.commit()
    }

    fun setUserStage(userStage: String?) {
        if (userStage != null) {
            editor?.putString(KEY_STAGE, userStage)
            editor?.commit()
        }
    }

    /**
     * An empty string means no stage was ever saved.
     */
    val userStage: String?
      get() = sharedPreferences?.getString(KEY_STAGE,"")

    /**
     * The setter ignores null, so a stored group text can only be replaced, not removed, through
     * it.
     */
    var groupText: String?
        get() = sharedPreferences?.getString(GROUP_TEXT, "")
        set(grouptext) {
            if (grouptext != null) {
                editor?.putString(GROUP_TEXT, grouptext)
                editor?.commit()
            }
        }

    fun setZone(zoneValue: String?) {
        if (zoneValue != null) {
            editor?.putString(ZONE, zoneValue)
            editor?.commit()
        }
    }

    fun getZone(): String? {
        return sharedPreferences?.getString(ZONE, "")
    }



    fun setGroupId(groupID: String?) {
        if (groupID != null) {
            editor?.putString(GROUPID, groupID)
            editor?.commit()
        }
    }

    fun getGroupId(): String? {
        return sharedPreferences?.getString(GROUPID, "")
    }

    fun setUserId(userID: String?) {
        if (userID != null) {
            editor?.putString(USERID, userID)
            editor?.commit()
        }
    }

    fun getUserId(): String? {
        return sharedPreferences?.getString(USERID, "")
    }

    /**
     * Blanks token, email and type and clears the login flag, but keeps group, user, zone, stage
     * and group text, and leaves the other two files untouched.
     */
    fun signOutUser() {
        editor?.putBoolean(IS_LOGGED_IN, false)
        editor?.putString(KEY_TOKEN, "")
        editor?.putString(KEY_USER_EMAIL, "")
        editor?.putString(KEY_USER_TYPE, "")
        editor?.commit()
    }

    fun isUserLoggedIn(): Boolean {
        // Throws NullPointerException when the main file could not be opened, unlike the null-safe
        // getters.
        return sharedPreferences!!.getBoolean(IS_LOGGED_IN, false)
    }

    fun clearSharedPreferences() {
        // Removes every key in the main file through a fresh editor; apply() updates memory at
        // once and writes to disk in the background.
        sharedPreferences?.edit()?.clear()?.apply()
    }

    // Get values
    val userAccessToken: String?
        get() = sharedPreferences?.getString(KEY_TOKEN, "")// Default value is empty string ""

    val userType: String?
        get() = sharedPreferences?.getString(KEY_USER_TYPE, "")

    val emailEncrypt: String?
        get() = sharedPreferencesEncrypt?.getString(KEY_USER_EMAIL_ENCRYPT, "")

    val passwordEncrypt: String?
        get() = sharedPreferencesEncrypt?.getString(KEY_USER_PASS_ENCRYPT, "")

    val bioMetric: Boolean?
        get() = sharedPreferencesEncrypt?.getBoolean(KEY_BIOMETRIC, false)

    val emailPreSigin: String?
        get() = sharedPreferencesPreSigup?.getString(KEY_USER_EMAIL_PRE_SIGIN, "")

    // Clear encrypted shared preferences
    fun clearEncryptedSharedPrefs() {
        // Affects only the Encryption-named file, not the session or pre-sign-up ones.
        sharedPreferencesEncrypt?.edit()?.clear()?.apply()
    }

    fun clearPreSiginSharedPrefs() {
        sharedPreferencesPreSigup?.edit()?.clear()?.apply()
    }
}
