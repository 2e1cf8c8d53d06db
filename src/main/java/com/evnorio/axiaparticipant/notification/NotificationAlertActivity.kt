/*
 * Handles a tap on a questionnaire notification by reading the target questionnaire id, user id
 * and group id from the launching intent. It does this both on first creation and when the running
 * instance receives a new intent. A target of "0" opens a bottom sheet that leads to the
 * questionnaire list; otherwise login state decides between the sign-in screen, the navigation
 * drawer, or a fetch through QuestionnairesViewModel. The view model's success and error observers
 * then use count and the session's user type to choose between forwarding to sign-in and showing
 * one of two bottom sheets. Dismissing either sheet, by any route, ends the activity through
 * onBackPressed.
 */
package com.evnorio.axiaparticipant.notification

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Questionnaire
import com.evnorio.axiaparticipant.data.pojo.questionnaire.QuestionnaireResponse
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesViewModel
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Registers itself as both the remind-later click listener and the sheets' dismiss listener, so
 * both paths end in onBackPressed.
 */
class NotificationAlertActivity : BaseActivity(),
    View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Recreated for every incoming intent with a weak reference to this activity; read for login
     * state and userType.
     */
    var sessionManager: SessionManager? = null
    /**
     * Holds only the most recently built sheet, since each open method replaces it, so dismiss and
     * isShowing act on that one.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Compared against the fetched questionnaire's id, and passed on as the questionnaireId extra
     * and to sign-in.
     */
    private var targetId: String? = null
    private var userId: String? = null
    private var groupId: String? = null
    /**
     * Set by the success observer just before checkQuestionaairID, which reads it when building
     * the sheet text.
     */
    var timeTocomplete: Int? = null
    var questionnaireId: String? = null
    private var questionnairesViewModel: QuestionnairesViewModel? = null
    /**
     * getBoolean yields false when the intent lacks the extra, so a later non-null assertion on it
     * holds.
     */
    private var notificationFlow: Boolean? = false


    /**
     * Sheet shown when no specific questionnaire is targeted, or when the server answers
     * NOT_ALLOWED for the target.
     */
    private fun openBottomNotificationSheetForQuestionList() {

        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog?.setContentView(R.layout.bottm_sheet_notification)

        bottomSheetDialog?.setOnDismissListener(this)

        // The detail and time views of the shared layout are left as the layout defines them; only
        // openBottomNotificationSheet makes them visible and fills them.
        bottomSheetDialog?.findViewById<Button>(R.id.btn_take_questions)?.text =
            "View Questionnaires"


        bottomSheetDialog?.findViewById<Button>(R.id.btn_take_questions)?.setOnClickListener { view ->

            when (view?.id) {
                R.id.btn_take_questions ->
                    openQuestionListActivity()
            }
        }

        bottomSheetDialog?.findViewById<TextView>(R.id.id_remind_later)
            ?.setOnClickListener(this)



        // The dialog was just created, so this normally shows it; a null dialog compares as not
        // false and is not shown.
        if (bottomSheetDialog?.isShowing == false)
            bottomSheetDialog?.show()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observers must be attached before any fetchQuestionnaires call below, because the result
        // reaches this activity only through them.
        initQuestionnairesViewModel()

        println("Notification NotificationAlertActivity")

        setContentView(R.layout.activity_notification_alert)

        println("Target before intent   $targetId")
        // With no extras at all, only the layout is shown and nothing is fetched or opened.
        if (intent.extras != null) {
            println("Activityvalue ${count}")
            sessionManager = SessionManager(WeakReference(this))

            println("Target   $targetId")

            targetId = intent.extras!!.getString("targetIdNotificationFlow", "0")
            println("Target After   $targetId")
            // "0" is the default returned when no target id extra is present
            if (targetId != "0") {
                userId = intent.extras!!.getString("userIdNotificationFlow", "0")
                groupId = intent.extras!!.getString("groupIdNotificationFlow", "0")
                notificationFlow = intent.extras!!.getBoolean("notificationFlow")
                println("opening notifcaitonflowvalue " + notificationFlow + " ")
                println("NewIntent isUserLoggedIn " + sessionManager!!.isUserLoggedIn() + " ")
                println("NewIntent  Loginactive " + AxiaApplication.appActiveLoggedInState + " ")
                // State 1 routes on the session's login status, and state 0 always goes to
                // sign-in; any other value leaves the screen as it is.
                if (AxiaApplication.appActiveLoggedInState == 1) {
                    if (sessionManager!!.isUserLoggedIn()) {

                        // The flag is cleared after use, so the next notification goes through the
                        // fetch path instead.
                        if (AxiaApplication.isNavDrawerLastActivity) {
                            navigateToNaviDrawerActivity(targetId)
                            AxiaApplication.isNavDrawerLastActivity = false
                        } else {
                            if (NetworkReachability.isNetworkAvailable(this@NotificationAlertActivity)) {
                                // The outcome arrives asynchronously in the success or error
                                // observer registered in initQuestionnairesViewModel.
                                questionnairesViewModel?.fetchQuestionnaires(targetId!!)
                            } else {
                                NetworkReachability.showInternetSnackbar(
                                    findViewById(R.id.notification_activity_layout),
                                    this@NotificationAlertActivity
                                )
                            }
                        }
                    } else {
                        openSignInActivity(userId!!, groupId!!, targetId!!, notificationFlow!!)
                    }
                } else if (AxiaApplication.appActiveLoggedInState == 0) {
                    openSignInActivity(userId!!, groupId!!, targetId!!, notificationFlow!!)
                }
            } else {
                print("Target openingNotificationList")
                openBottomNotificationSheetForQuestionList()
            }
        }

    }


    /**
     * Observers are bound to this activity's lifecycle, so responses are handled only while it is
     * active.
     */
    private fun initQuestionnairesViewModel() {
        questionnairesViewModel =
            ViewModelProvider(this).get(
                QuestionnairesViewModel::class.java
            )

        questionnairesViewModel?.questionnaireSuccessResponse?.observe(this,
            object : Observer<QuestionnaireResponse?> {
                override fun onChanged(t: QuestionnaireResponse?) {

                    // A response without a questionnaire is treated like a failure and only shows
                    // a generic snackbar.
                    if (t?.questionnaire != null) {
                        println("opening APi call responnse")
                        timeTocomplete = t.questionnaire?.timeToComplete
                        checkQuestionaairID(t.questionnaire)
                    } else {
                        AxiaApplication.showErrorSnackbar(
                            findViewById(R.id.notification_activity_layout),
                            "Something went wrong"
                        )
                    }
                }
            })


        questionnairesViewModel?.questionnaireErrorResponse?.observe(
            this,
            object : Observer<ErrorResponse?> {
                override fun onChanged(t: ErrorResponse?) {

                    // A null error falls through to the else branch and, with no message, does
                    // nothing.
                    if (t?.statusCode == AppConst.NOT_ALLOWED) {
                        openNotificationQuestionnairNotMatching()
                    } else {

                        if (t?.errorMessage != null) {
                            AxiaApplication.showErrorSnackbar(
                                findViewById(R.id.notification_activity_layout),
                                t.errorMessage!!
                            )
                            // Only these two codes, and only when a message is present, send the
                            // user to the unauthenticated sign-in path.
                            if (t.statusCode == AppConst.FORBIDDEN || t.statusCode == AppConst.UNAUTHORIZED)
                                navigateToSignInActivityUnAuth()
                        }
                    }


                }
            })
    }

    /**
     * If the fetched id differs from the notification's target, nothing is shown and the activity
     * stays open.
     */
    private fun checkQuestionaairID(questionairs: Questionnaire?) {
        if (targetId == questionairs?.id) {
            println("opening notificationFlow")
            openNotificationFlow(timeTocomplete, questionairs, targetId)
        }
    }

    /**
     * Sheet for one specific questionnaire, showing its title and estimated duration, with a
     * button that opens it directly.
     */
    private fun openBottomNotificationSheet(
        timeTocomplete: Int?,
        questionairs: Questionnaire?
    ) {

        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog?.setContentView(R.layout.bottm_sheet_notification)


        bottomSheetDialog?.setOnDismissListener(this)

        bottomSheetDialog?.findViewById<TextView>(R.id.id_notification_detail)?.visibility =
            View.VISIBLE

        bottomSheetDialog?.findViewById<TextView>(R.id.id_notification_time)?.visibility =
            View.VISIBLE


        bottomSheetDialog?.findViewById<TextView>(R.id.id_notification_detail)?.text =
            questionairs?.title.toString()
        // For a timeToComplete of 15, the text reads "It should only take about 15 min".
        bottomSheetDialog?.findViewById<TextView>(R.id.id_notification_time)?.text =
            "It should only take about $timeTocomplete min"
        bottomSheetDialog?.findViewById<TextView>(R.id.id_remind_later)
            ?.setOnClickListener(this)

        bottomSheetDialog?.findViewById<Button>(R.id.btn_take_questions)?.text =
            "Take Questionnaire"


        bottomSheetDialog?.findViewById<Button>(R.id.btn_take_questions)?.setOnClickListener { view ->

            when (view?.id) {
                R.id.btn_take_questions ->
                    openQuestionActivity()
            }
        }

        if (bottomSheetDialog?.isShowing == false)
            bottomSheetDialog?.show()

    }

    /**
     * The dialog is dismissed and the activity finished after the default back handling, so the
     * back key never leaves this screen in the stack.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        bottomSheetDialog?.dismiss()
        finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.id_remind_later -> onBackPressed()
        }
    }

    /**
     * Dismissing the sheet fires onDismiss, which finishes this activity, so
     * QuestionnairesActivity replaces it rather than stacking above it.
     */
    private fun openQuestionActivity() {
        bottomSheetDialog?.dismiss()
        val intent = Intent(this, QuestionnairesActivity::class.java)
        intent.putExtra("questionnaireId", targetId)
        startActivity(intent)
    }

    /**
     * Any dismissal, whether by swipe, by remind later or by a button, closes the activity.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        onBackPressed()
    }

    /**
     * Opens the partner drawer marked as a notification flow and closes this screen.
     */
    private fun navigateToNotificationPartnerActivity() {
        val intent = Intent(this, PartnerNavigationDrawerActivity::class.java)
        intent.putExtra("notificationFlow", true)
        startActivity(intent)
        finish()
    }

    /**
     * Forwards the target id so the drawer activity can continue the notification flow itself.
     */
    private fun navigateToNaviDrawerActivity(targetId: String?) {
        println("NewNotification")
        val intent = Intent(this, NavigationDrawerActivity::class.java)
        intent.putExtra("targetIdNotificationFlow", targetId)
        intent.putExtra("notificationFlow", true)
        startActivity(intent)
        finish()
    }

    /**
     * Unlike onCreate, this path skips the appActiveLoggedInState and isNavDrawerLastActivity
     * checks and relies only on the session's login status.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            throw NullPointerException()
        } else {
            if (intent.extras != null) {
                println("Activityvalue ${count}")
                sessionManager = SessionManager(WeakReference(this))

                println("Target   $targetId")

                targetId = intent.extras!!.getString("targetIdNotificationFlow", "0")
                println("Target After   $targetId")
                if (targetId != "0") {
                    userId = intent.extras!!.getString("userIdNotificationFlow", "0")
                    groupId = intent.extras!!.getString("groupIdNotificationFlow", "0")
                    notificationFlow = intent.extras!!.getBoolean("notificationFlow")
                    println("NewIntent " + notificationFlow + " ")
                    if (sessionManager!!.isUserLoggedIn()) {
                        println("NewIntent notifcaitonflowvalue")
                        if (NetworkReachability.isNetworkAvailable(this@NotificationAlertActivity)) {
                            println("NewIntent ApicalledForQuestionair")
                            questionnairesViewModel?.fetchQuestionnaires(targetId!!)
                        } else {
                            NetworkReachability.showInternetSnackbar(
                                findViewById(R.id.notification_activity_layout),
                                this@NotificationAlertActivity
                            )
                        }
                    } else {
                        openSignInActivity(userId!!, groupId!!, targetId!!, notificationFlow!!)
                    }
                } else {
                    print("Target openingNotificationList")
                    openBottomNotificationSheetForQuestionList()
                }
            }
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing list activity in the task is brought forward and
     * the activities above it are cleared, instead of a second instance being stacked.
     */
    private fun openQuestionListActivity() {
        bottomSheetDialog?.dismiss()
        val intent = Intent(this, QuestionnairesListActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Passes every notification extra on so that sign-in can resume the same flow, then finishes
     * this activity.
     */
    private fun openSignInActivity(userId: String, groupId: String, targetId: String?, notificationFlow: Boolean) {

        val intent = Intent(this, SignInActivity::class.java)
        println("newCheck notification SignInActivity")
        intent.putExtra("userIdNotificationFlow", userId)
        intent.putExtra("groupIdNotificationFlow", groupId)
        intent.putExtra("targetIdNotificationFlow", targetId)
        intent.putExtra("notificationFlow", notificationFlow)
        startActivity(intent)
        finish()

    }

    /**
     * When count is 1, it is reset to 0 and a primary user is sent to sign-in. Any other count
     * shows the questionnaire sheet, so for example a count of 0 shows the sheet.
     */
    private fun openNotificationFlow(
        timeTocomplete: Int?,
        questionairs: Questionnaire?,
        targetId: String?
    ) {
        println("opening openNotificationFlow functioncalled ")
        if (count == 1) {
            count = 0
            println("opening openNotificationFlow functioncalled count 1 ")
            // A null userType becomes the string "null" and never matches "primary", so in that
            // case nothing opens once count has been reset.
            if (sessionManager?.userType.toString().lowercase(Locale.getDefault()) == "primary") {
                println("opening *****************************navigateToNotificationActivity****************************")
                println("NewNotification")
                openSignInActivity(userId!!, groupId!!, targetId!!, notificationFlow!!)
            }
        } else {
            println("opening openBottomNotificationSheet")
            openBottomNotificationSheet(timeTocomplete, questionairs)
        }
    }

    /**
     * Mirrors openNotificationFlow for a NOT_ALLOWED response, falling back to the list sheet
     * instead of the single-questionnaire sheet.
     */
    private fun openNotificationQuestionnairNotMatching() {
        println("opening openNotificationQuestionnairNotMatching functioncalled ")
        if (count == 1) {
            count = 0
            println("opening openNotificationQuestionnairNotMatching functioncalled count 1 ")
            if (sessionManager?.userType.toString().lowercase(Locale.getDefault()) == "primary") {
                println("opening *****************************navigateToNotificationActivity****************************")
                // A null target is passed, so sign-in receives no specific questionnaire to
                // reopen.
                openSignInActivity(userId!!, groupId!!, null, notificationFlow!!)
                println("NewNotification")
            }
        } else {
            println("opening openNotificationQuestionnairNotMatching")
            openBottomNotificationSheetForQuestionList()
        }
    }

}
