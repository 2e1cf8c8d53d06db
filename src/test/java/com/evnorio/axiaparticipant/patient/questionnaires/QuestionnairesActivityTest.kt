/*
 * Walks the questionnaire flow against the backend. It covers the questionnaire list with its
 * scores and QuestionnairesActivity, which shows one question fragment at a time in
 * fragment_container and saves an answer when next is tapped. question() is the sync point
 * throughout: it waits for the expected fragment kind, checks the "Question n of m" counter and
 * returns the fragment's view to fill. Answers are checked in backend.store. Failures are set with
 * answer() and removed with backend.fixed.clear().
 */
package com.evnorio.axiaparticipant.patient.questionnaires

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evnorio.axiaparticipant.BackendTest
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.patient.navigationDrawer.NavigationDrawerActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionMcq.FragmentQuestionMcq
import com.evnorio.axiaparticipant.patient.questionnaires.questionOpen.FragmentQuestionOpen
import com.evnorio.axiaparticipant.patient.questionnaires.questionPain.FragmentQuestionPain
import com.evnorio.axiaparticipant.patient.questionnaires.questionRating.FragmentQuestionRating
import com.evnorio.axiaparticipant.patient.questionnaires.questionShort.FragmentQuestionShort
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.signIn.SignInActivity
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.backend.Answer

@RunWith(RobolectricTestRunner::class)
class QuestionnairesActivityTest : BackendTest() {

    private val anna = "anna@example.com"

    /** The questionnaire list, with its rows laid out as on screen. */
    private fun list(intent: Intent): QuestionnairesListActivity {
        // A GONE loading indicator is taken as the sign that both lists are filled.
        val list = start(QuestionnairesListActivity::class.java, intent)
        waitUntil("the questionnaires") { list.findViewById<View>(R.id.loading_indicator).visibility == View.GONE }
        return list
    }

    /** The questionnaire opened directly, e.g. from a notification. */
    private fun open(id: String): QuestionnairesActivity =
        start(QuestionnairesActivity::class.java, Intent(context, QuestionnairesActivity::class.java).putExtra("questionnaireId", id))

    private fun rows(recycler: RecyclerView): List<View> {
        // Exact 1080 px width and unspecified height let the RecyclerView lay out every item, so
        // each position has a holder; the !! fails otherwise.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        recycler.layout(0, 0, 1080, recycler.measuredHeight)
        return (0 until recycler.adapter!!.itemCount).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Each row becomes "title score", e.g. "Before Your Surgery 4/5", so a list is compared as one
     * string per questionnaire.
     */
    private fun scores(list: QuestionnairesListActivity, recycler: Int) = rows(list.findViewById(recycler)).map {
        "${it.findViewById<TextView>(R.id.tv_questionnaire_title).text} ${it.findViewById<TextView>(R.id.tv_questionnaire_score).text}"
    }

    /** Waits for the question of the given kind and returns its view, checking the counter. */
    private fun <F : Fragment> question(activity: QuestionnairesActivity, kind: Class<F>, number: Int, of: Int = 5): View {
        // The wait is on the fragment's class. The counter is then checked once, so a question of
        // the right kind but the wrong number fails.
        waitUntil("question $number") { kind.isInstance(activity.supportFragmentManager.findFragmentById(R.id.fragment_container)) }
        assertEquals("Question $number of $of", activity.findViewById<TextView>(R.id.tv_question_number).text.toString())
        // requireView throws if the fragment has no view.
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The option rows that show the tick. */
    private fun ticked(view: View, list: Int, tick: Int, label: Int) =
        rows(view.findViewById(list)).filter { it.findViewById<View>(tick).visibility == View.VISIBLE }.map { text(it, label) }

    /** Touches the rating bar where the value lies (the bar runs from min to max). */
    private fun slideTo(view: View, value: Int, min: Int, max: Int) {
        // The bar is taken as the IndicatorSeekBar's second child, cast to SeekBar. It is laid out
        // 1000 px wide so positions along it are known.
        val bar = view.findViewById<IndicatorSeekBar>(R.id.seekbar).getChildAt(1) as SeekBar
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        bar.layout(0, 0, 1000, bar.measuredHeight)
        // x is the track's left padding plus the value's share of the padded width. With min 1,
        // max 10 and value 8, that share is 7/9.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (value - min).toFloat() / (max - min)
        // A down and an up at the same point make a tap, not a drag.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
    }

    @Test
    fun eachKindOfQuestionIsAnsweredKeptAndTheQuestionnaireFinished() {
        signIn(anna, "patient123", NavigationDrawerActivity::class.java)
        var list = list(Intent(context, QuestionnairesListActivity::class.java))
        // Row 0 of the to-do list is "Before Your Surgery", whose id is q-preop.
        rows(list.findViewById(R.id.recycler_to_be_completed))[0].performClick()
        val opened = waitForStart(QuestionnairesActivity::class.java)
        // The intent the list started is kept in opened, so the same questionnaire can be reopened
        // later.
        var activity = start(QuestionnairesActivity::class.java, opened)

        var q = question(activity, FragmentQuestionOpen::class.java, 1)
        assertEquals("What do you most hope to get back to after surgery?", text(q, R.id.tv_question_text))
        // Surrounding spaces are trimmed, so the store gets "Walking my dog".
        q.findViewById<EditText>(R.id.et_input_answer).setText("  Walking my dog ")
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionShort::class.java, 2)
        // Each answer is in the store once the next question shows, so saving happens on the next
        // tap.
        assertEquals("Walking my dog", backend.store.answer(anna, "qn-goal")!!.text)
        q.findViewById<EditText>(R.id.et_input_answer).setText("Ben")
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionMcq::class.java, 3)
        assertEquals("Ben", backend.store.answer(anna, "qn-driver")!!.text)
        // the answer saved earlier is ticked; another is chosen
        assertEquals(listOf("A few times a week"), ticked(q, R.id.recycler_questions, R.id.img_tick, R.id.tv_mcq_title))
        // Row 0 is "Every day", stored as o-daily when moving on.
        rows(q.findViewById(R.id.recycler_questions))[0].performClick()
        assertEquals(listOf("Every day"), ticked(q, R.id.recycler_questions, R.id.img_tick, R.id.tv_mcq_title))
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionRating::class.java, 4)
        assertEquals("o-daily", backend.store.answer(anna, "qn-exercise")!!.option)
        // finished later: back to the list, where the answers count
        q.findViewById<View>(R.id.tv_finish_later).performClick()
        // The score goes from 2/5 to 4/5. Goal and driver are new answers, while the exercise
        // answer replaced one already counted.
        list = list(waitForStart(QuestionnairesListActivity::class.java))
        assertEquals(listOf("Before Your Surgery 4/5", "First Week at Home 0/4"), scores(list, R.id.recycler_to_be_completed))

        // reopened, the answers given show again
        activity = start(QuestionnairesActivity::class.java, opened)
        q = question(activity, FragmentQuestionOpen::class.java, 1)
        assertEquals("Walking my dog", text(q, R.id.et_input_answer))
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionShort::class.java, 2)
        assertEquals("Ben", text(q, R.id.et_input_answer))
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionMcq::class.java, 3)
        assertEquals(listOf("Every day"), ticked(q, R.id.recycler_questions, R.id.img_tick, R.id.tv_mcq_title))
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionRating::class.java, 4)
        assertEquals("How ready do you feel for surgery?", text(q, R.id.tv_question_text))
        // With nothing saved for this question, the bar starts at 1; the slide moves it to 8.
        assertEquals(1, q.findViewById<IndicatorSeekBar>(R.id.seekbar).progress)
        slideTo(q, 8, 1, 10)
        assertEquals(8, q.findViewById<IndicatorSeekBar>(R.id.seekbar).progress)
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionPain::class.java, 5)
        // The rating is stored once the pain question shows.
        assertEquals(8, backend.store.answer(anna, "qn-ready")!!.rating)
        // On the last question, the next button reads as the complete text.
        assertEquals(context.getString(R.string.complete_questionnaire), text(q, R.id.btn_next_question))
        assertEquals(listOf("Moderate Pain"), ticked(q, R.id.recycler_pain_scale, R.id.img_pain_selected, R.id.tv_pain))
        // Row 3 is "Severe Pain", stored as pain 3, replacing the saved Moderate Pain.
        rows(q.findViewById(R.id.recycler_pain_scale))[3].performClick()
        assertEquals(listOf("Severe Pain"), ticked(q, R.id.recycler_pain_scale, R.id.img_pain_selected, R.id.tv_pain))
        q.findViewById<View>(R.id.btn_next_question).performClick()

        // finishing returns to the list, which counts it complete
        list = list(waitForStart(QuestionnairesListActivity::class.java))
        // With all five answered, the questionnaire moves to the completed list at 5/5.
        assertEquals(3, backend.store.answer(anna, "qn-pain-now")!!.pain)
        assertEquals(listOf("First Week at Home 0/4"), scores(list, R.id.recycler_to_be_completed))
        assertEquals(listOf("Before Your Surgery 5/5"), scores(list, R.id.recycler_completed))
    }

    @Test
    fun theChoiceShownTickedIsTheOneSaved() {
        signIn(anna, "patient123", NavigationDrawerActivity::class.java)
        // with nothing saved, the first option is ticked; taking it as it is saves it
        var activity = open("q-recovery")
        // q-recovery has four questions in another order: rating, pain, choice, then open.
        var q = question(activity, FragmentQuestionRating::class.java, 1, of = 4)
        // Next is tapped without touching the rating, and an answer is still stored.
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionPain::class.java, 2, of = 4)
        assertEquals(listOf("No Pain"), ticked(q, R.id.recycler_pain_scale, R.id.img_pain_selected, R.id.tv_pain))
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionMcq::class.java, 3, of = 4)
        assertEquals(listOf("Across the room"), ticked(q, R.id.recycler_questions, R.id.img_tick, R.id.tv_mcq_title))
        q.findViewById<View>(R.id.btn_next_question).performClick()
        question(activity, FragmentQuestionOpen::class.java, 4, of = 4)
        // The untouched defaults are stored as rating 0, pain 0 ("No Pain") and option o-room
        // ("Across the room").
        assertEquals(0, backend.store.answer(anna, "qn-sleep")!!.rating)
        assertEquals(0, backend.store.answer(anna, "qn-pain-week")!!.pain)
        assertEquals("o-room", backend.store.answer(anna, "qn-walk")!!.option)

        // a saved pain is ticked; completing without a change keeps it
        val p = backend.store.participant(anna)!!
        // Written straight to the store. With the exercise and pain answers already there, every
        // q-preop question now has an answer.
        backend.store.saveAnswer(p, "qn-goal", Answer(text = "Walking"))
        backend.store.saveAnswer(p, "qn-driver", Answer(text = "Ben"))
        backend.store.saveAnswer(p, "qn-ready", Answer(rating = 6))
        activity = open("q-preop")
        // Steps through the first four questions without changes, checking each counter.
        for ((n, kind) in listOf(FragmentQuestionOpen::class.java, FragmentQuestionShort::class.java, FragmentQuestionMcq::class.java, FragmentQuestionRating::class.java).withIndex())
            question(activity, kind, n + 1).findViewById<View>(R.id.btn_next_question).performClick()
        q = question(activity, FragmentQuestionPain::class.java, 5)
        // Passing the rating unchanged keeps the stored 6.
        assertEquals(6, backend.store.answer(anna, "qn-ready")!!.rating)
        assertEquals(listOf("Moderate Pain"), ticked(q, R.id.recycler_pain_scale, R.id.img_pain_selected, R.id.tv_pain))
        q.findViewById<View>(R.id.btn_next_question).performClick()
        waitForStart(QuestionnairesListActivity::class.java)
        // Completing with the pre-ticked Moderate Pain stores 2.
        assertEquals(2, backend.store.answer(anna, "qn-pain-now")!!.pain)
    }

    @Test
    fun aBlankAnswerIsRefusedAndAnExpiredSessionSignsOut() {
        signIn(anna, "patient123", NavigationDrawerActivity::class.java)
        val activity = open("q-preop")
        val q = question(activity, FragmentQuestionOpen::class.java, 1)
        // Spaces only count as blank: a snackbar refuses the answer and nothing is stored.
        q.findViewById<EditText>(R.id.et_input_answer).setText("   ")
        q.findViewById<View>(R.id.btn_next_question).performClick()
        waitUntil("the refusal") { snackbar(activity) != null }
        assertEquals("Please enter some text to continue", snackbar(activity))
        assertNull(backend.store.answer(anna, "qn-goal"))

        // the session ends on the server: the answer is not kept and sign-in opens
        backend.store.tokens.clear()
        q.findViewById<EditText>(R.id.et_input_answer).setText("Walking")
        q.findViewById<View>(R.id.btn_next_question).performClick()
        // With the tokens gone, the save fails as expired: sign-in opens, nothing is stored and
        // the session's token is emptied.
        waitForStart(SignInActivity::class.java)
        assertEquals("Your session has expired. Please sign in again", snackbar(activity))
        assertNull(backend.store.answer(anna, "qn-goal"))
        assertEquals("", session.userAccessToken)
    }

    /** The newest snackbar shown after the action, waiting for one newer than any before it. */
    private fun nextSnackbar(activity: QuestionnairesActivity, action: () -> Unit): String? {
        // Remembers the newest snackbar view before the action. The wait compares views by
        // identity, because every error here has the same text and only a new view shows a new
        // message.
        val before = views(activity.window.decorView, R.id.snackbar_text).lastOrNull()
        action()
        waitUntil("a snackbar") { views(activity.window.decorView, R.id.snackbar_text).lastOrNull().let { it != null && it !== before } }
        return snackbar(activity)
    }

    @Test
    fun anErrorWithoutAMessageIsShownAndTheQuestionStays() {
        signIn(anna, "patient123", NavigationDrawerActivity::class.java)
        // A 403 on loading the questionnaire itself is reported with the generic error.
        answer("questionnaires/q-preop", 403)
        val refused = open("q-preop")
        waitUntil("the failure") { snackbar(refused) != null }
        assertEquals("Something went wrong", snackbar(refused))
        // Removes the reply set above, so the next load succeeds.
        backend.fixed.clear()

        // each kind of answer refused without a message, or with a status the screen does not list
        val activity = open("q-preop")
        // Each question kind is paired with one error status for its answer request.
        val steps = listOf(FragmentQuestionOpen::class.java to 401, FragmentQuestionShort::class.java to 403,
            FragmentQuestionMcq::class.java to 500, FragmentQuestionRating::class.java to 404, FragmentQuestionPain::class.java to 502)
        for ((n, step) in steps.withIndex()) {
            val q = question(activity, step.first, n + 1)
            // Question kinds without this input yield null, and the text is skipped.
            q.findViewById<EditText?>(R.id.et_input_answer)?.setText("Ben")
            // The question id in the path is taken by index from the five q-preop question ids, in
            // the order they are asked.
            answer("questionnaires/q-preop/questions/${listOf("qn-goal", "qn-driver", "qn-exercise", "qn-ready", "qn-pain-now")[n]}/answer", step.second)
            // Tapping next while the error is set must show a new generic error snackbar.
            assertEquals("Something went wrong", nextSnackbar(activity) { q.findViewById<View>(R.id.btn_next_question).performClick() })
            // The same question is still shown after the failure.
            question(activity, step.first, n + 1)
            backend.fixed.clear()
            // With the error cleared, the same view's next button saves and moves on; after the
            // fifth question, the list opens.
            q.findViewById<View>(R.id.btn_next_question).performClick()
        }
        waitForStart(QuestionnairesListActivity::class.java)
    }

    @Test
    fun aTurnedScreenStaysOnItsQuestion() {
        signIn(anna, "patient123", NavigationDrawerActivity::class.java)
        // Built with a controller so the activity can be recreated, as a configuration change
        // does.
        val screen = Robolectric.buildActivity(QuestionnairesActivity::class.java,
            Intent(context, QuestionnairesActivity::class.java).putExtra("questionnaireId", "q-recovery")).setup()
        question(screen.get(), FragmentQuestionRating::class.java, 1, of = 4).findViewById<View>(R.id.btn_next_question).performClick()
        question(screen.get(), FragmentQuestionPain::class.java, 2, of = 4)
        // After recreate, the screen is still on question 2, not back at the start.
        screen.recreate()
        var q = question(screen.get(), FragmentQuestionPain::class.java, 2, of = 4)
        // a view made again for the same fragment lists each choice once
        val fragments = screen.get().supportFragmentManager
        fragments.findFragmentById(R.id.fragment_container)!!.let {
            // Detaching and attaching, each committed at once, rebuilds the view of the same
            // fragment instance.
            fragments.beginTransaction().detach(it).commitNow()
            fragments.beginTransaction().attach(it).commitNow()
            q = it.requireView()
        }
        // There are six pain choices, so six rows.
        assertEquals(6, rows(q.findViewById(R.id.recycler_pain_scale)).size)
        q.findViewById<View>(R.id.btn_next_question).performClick()
        q = question(screen.get(), FragmentQuestionMcq::class.java, 3, of = 4)
        q.findViewById<View>(R.id.btn_next_question).performClick()
        question(screen.get(), FragmentQuestionOpen::class.java, 4, of = 4)
        // Recreated on the last question, the screen keeps the question, and its button still
        // reads as complete.
        screen.recreate()
        q = question(screen.get(), FragmentQuestionOpen::class.java, 4, of = 4)
        assertEquals(context.getString(R.string.complete_questionnaire), text(q, R.id.btn_next_question))
        q.findViewById<EditText>(R.id.et_input_answer).setText("None")
        q.findViewById<View>(R.id.btn_next_question).performClick()
        waitForStart(QuestionnairesListActivity::class.java)
        // The open answer is stored under qn-notes once completing returns to the list.
        assertEquals("None", backend.store.answer(anna, "qn-notes")!!.text)
    }
}
