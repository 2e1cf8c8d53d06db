package com.evnorio.axiaparticipant

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The Application. Its state lives in the companion and lasts as long as the process, so a fresh
 * start begins signed out of the app (appActiveLoggedInState 0) even when a session is stored.
 */
class AxiaApplication : Application() {

    companion object {
        // The third segment of an Activity's localClassName, as SignInActivity compares it.
        const val navigationDrawerActivity = "NavigationDrawerActivity"
        const val erasActivity = "ErasActivity"
        const val questionnairesListActivity = "questionnairesListing"
        const val profileActivity = "ProfileActivity"
        const val partnerNavigationDrawerActivity = "PartnerNavigationDrawerActivity"
        const val partnerProfileActivity = "PartnerProfileActivity"

        /** 1 once the user has signed in during this process. */
        var appActiveLoggedInState: Int = 0

        /** localClassName of the last home screen shown, to return to after signing in again. */
        @JvmField
        var activeActivity: String = ""

        @JvmField
        var isNavDrawerLastActivity: Boolean = false

        private var inVideo: Boolean = false

        fun setActiveActivity(name: String) {
            activeActivity = name
        }

        fun setNavDrawerLastActivity(isLast: Boolean) {
            isNavDrawerLastActivity = isLast
        }

        fun setInVideo(isInVideo: Boolean) {
            inVideo = isInVideo
        }

        fun showErrorSnackbar(view: View, message: String) {
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            snackbar.view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.purple))
            snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                .setTextColor(ContextCompat.getColor(view.context, R.color.white))
            snackbar.show()
        }

        fun hideKeyboard(activity: Activity) {
            val view = activity.currentFocus ?: View(activity)
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun isValidEmail(target: CharSequence): Boolean {
            return target.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        fun getFirstLetterUpperCase(text: String): String {
            return text.replaceFirstChar { it.uppercase(Locale.getDefault()) }
        }

        /**
         * The server's UTC date-time (ISO 8601) in the given pattern, or "" when it is missing or
         * unreadable. Shown in UTC so that the day does not move with the device's zone.
         */
        fun formatUTCDateTime(date: String?, pattern: String): String {
            val parsed = parseUTC(date) ?: return ""
            return utcFormat(pattern).format(parsed)
        }

        /**
         * A shown date (M/d/yyyy, with or without zero padding) as the server's UTC date-time, or
         * null when it is not a date.
         */
        fun convertDateToAnotherFormat(shownDate: String): String? {
            val date = convertStringToDate(shownDate) ?: return null
            return utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date)
        }

        fun convertStringToDate(shownDate: String?): Date? {
            if (shownDate.isNullOrEmpty()) return null
            return try {
                utcFormat("M/d/yyyy").parse(shownDate)
            } catch (e: ParseException) {
                null
            }
        }

        fun convertYourDateToCalendar(date: Date?): Calendar? {
            if (date == null) return null
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.time = date
            return calendar
        }

        private fun parseUTC(date: String?): Date? {
            if (date.isNullOrEmpty()) return null
            return try {
                utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(date)
            } catch (e: ParseException) {
                null
            }
        }

        private fun utcFormat(pattern: String): SimpleDateFormat {
            val format = SimpleDateFormat(pattern, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format
        }
    }
}
