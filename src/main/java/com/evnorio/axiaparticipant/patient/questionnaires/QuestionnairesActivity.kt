/*
 * Runs a questionnaire one question at a time, each in its own fragment inside fragment_container.
 * onCreate reads the questionnaire id and asks QuestionnairesViewModel to fetch the questionnaire.
 * If the network is down, it shows a snackbar instead. The success observer keeps the questions in
 * questionsArray and shows the first one through createFragmentsForQuestions. Each later question
 * is shown by the QuestionnaireInteractionListener override moveToNextQuestion. viewedQuestions
 * serves both as the shown count and as the index of the next question, and it survives recreation
 * along with totalQuestions through the saved instance state.
 */
package com.evnorio.axiaparticipant.patient.questionnaires

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Question
import com.evnorio.axiaparticipant.data.pojo.questionnaire.QuestionnaireResponse
import com.evnorio.axiaparticipant.patient.questionnaires.questionMcq.FragmentQuestionMcq
import com.evnorio.axiaparticipant.patient.questionnaires.questionOpen.FragmentQuestionOpen
import com.evnorio.axiaparticipant.patient.questionnaires.questionPain.FragmentQuestionPain
import com.evnorio.axiaparticipant.patient.questionnaires.questionRating.FragmentQuestionRating
import com.evnorio.axiaparticipant.patient.questionnaires.questionShort.FragmentQuestionShort
import com.evnorio.axiaparticipant.utils.ActivityUtils
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability

/**
 * Chooses the fragment class from each question's type string: "rating", "mcq", "open",
 * "openShort" or "pain". Each fragment gets a bundle with "questionnaireId", "questionObj" (the
 * Question) and "ansObj" (that question's answer).
 */
class QuestionnairesActivity : BaseActivity(), QuestionnaireInteractionListener {

    /**
     * Filled in getDataFromIntent and passed to every fragment shown by moveToNextQuestion; being
     * lateinit, any read before onCreate sets it throws.
     */
    private lateinit var questionnaireID: String
    private var toolbar: Toolbar? = null
    private var questionnairesViewModel: QuestionnairesViewModel? = null
    /**
     * After a question is shown this equals its 1-based number, which is also the 0-based index of
     * the question after it. For example, with the first question on screen it is 1, and
     * questionsArray[1] is the next one to show.
     */
    private var viewedQuestions: Int = 0
    /**
     * Stays null until a success response or a restored state sets it. While it is null,
     * isLastQuestion returns false.
     */
    private var totalQuestions: Int? = null
    private var questionsArray: ArrayList<Question> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_questionnaires)
        // Recreated, e.g. on rotation, the fragment manager restores the question on screen; its
        // number and the question count are restored with it.
        viewedQuestions = savedInstanceState?.getInt("viewedQuestions") ?: 0
        // getInt returns 0 for a missing key, so the key is checked first to keep totalQuestions
        // null rather than 0 when it was never saved.
        if (savedInstanceState?.containsKey("totalQuestions") == true) totalQuestions = savedInstanceState.getInt("totalQuestions")
        // Must run before the fetch below, which reads questionnaireID.
        getDataFromIntent()
        initToolbar()
        initQuestionnairesViewModel()
        // Without a network connection the fetch is skipped, so questionsArray stays empty and no
        // question fragment is added by this code.
        if (NetworkReachability.isNetworkAvailable(this))
            questionnairesViewModel?.fetchQuestionnaires(this.questionnaireID)
        else{
            val mainLayout = findViewById<ConstraintLayout>(R.id.layout_activity_questionnaire)
            NetworkReachability.showInternetSnackbar(mainLayout, this)
        }
    }

    private fun getDataFromIntent(){
        if(intent!= null){
            // The !! throws if the "questionnaireId" extra is missing, so callers starting this
            // activity have to supply it.
            questionnaireID = intent.getStringExtra("questionnaireId")!!
        }
    }

    private fun initToolbar(){
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Registers the toolbar as the action bar; the success observer later replaces its title
        // with the questionnaire title.
        setSupportActionBar(toolbar)
    }

    private fun initQuestionnairesViewModel(){
        // Scoped to this activity, so the same view model instance outlives a configuration change
        // and its LiveData can hand the last response to the new observers.
        questionnairesViewModel = ViewModelProvider(this).get(QuestionnairesViewModel::class.java)
        // Fills questionsArray from the response and shows its first question, or, once a question
        // has been shown, only its number. A response without a questionnaire shows a generic error
        // instead.
        questionnairesViewModel?.questionnaireSuccessResponse?.observe(this, Observer {
            if(it?.questionnaire != null){
                this.toolbar?.title = it.questionnaire?.title
                // Null when the response has no question list; the label would then print "null"
                // as the total.
                totalQuestions = it.questionnaire?.questions?.size
                // moveToNextQuestion indexes into this list, so it must hold the questions in the
                // same order as the response. A response delivered again replaces the list.
                questionsArray.clear()
                questionsArray.addAll(it.questionnaire?.questions.orEmpty())
                if (viewedQuestions == 0) createFragmentsForQuestions(it)
                else findViewById<TextView>(R.id.tv_question_number).text = "Question $viewedQuestions of $totalQuestions"


            }else{
                val mainLayout = findViewById<ConstraintLayout>(R.id.layout_activity_questionnaire)
                AxiaApplication.showErrorSnackbar(mainLayout, "Something went wrong")
            }
        })

        // Shows the server's message when one is present. Independently of that, a FORBIDDEN or
        // UNAUTHORIZED status code sends the user to sign in through
        // navigateToSignInActivityUnAuth.
        questionnairesViewModel?.questionnaireErrorResponse?.observe(this, Observer {
            if(it?.errorMessage != null){
                val mainLayout = findViewById<ConstraintLayout>(R.id.layout_activity_questionnaire)
                AxiaApplication.showErrorSnackbar(mainLayout, it.errorMessage!!)
            }
            if(it?.statusCode == AppConst.FORBIDDEN || it?.statusCode == AppConst.UNAUTHORIZED){
                navigateToSignInActivityUnAuth()
            }
        })
    }


    /**
     * Shows only questions[0] and counts it. If that question's type matches none of the branches,
     * nothing is shown and viewedQuestions stays 0, so a repeated response would try again.
     */
    private fun createFragmentsForQuestions(questionnaireResponse: QuestionnaireResponse) {
        if (questionnaireResponse.questionnaire?.questions != null) {
            when (questionnaireResponse.questionnaire?.questions?.get(0)?.type) {
                "rating" -> {
                    // Counted before the label is set, so the label reads "Question 1 of N".
                    viewedQuestions++
                    val bundle = Bundle()
                    val fqr = FragmentQuestionRating.newInstance()
                    // The bundle is attached before it is filled; because it is the same object,
                    // the values put afterwards still reach the fragment.
                    fqr.arguments = bundle
                    bundle.putString("questionnaireId", questionnaireResponse.questionnaire?.id)
                    bundle.putParcelable(
                        "questionObj",
                        questionnaireResponse.questionnaire?.questions?.get(0)
                    )
                    bundle.putParcelable(
                        "ansObj",
                        questionnaireResponse.questionnaire?.questions?.get(0)!!.answer
                    )
                    // Replaces whatever fragment is in fragment_container with the new one.
                    ActivityUtils.replaceFragmentFromActivity(
                        supportFragmentManager,
                        fqr,
                        R.id.fragment_container,
                        false
                    )
                    val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                        questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"
                }
                "mcq" -> {
                    // Same steps as the rating branch, using the multiple-choice fragment.
                    viewedQuestions++
                    val bundle = Bundle()
                    val fqmcq = FragmentQuestionMcq.newInstance()
                    fqmcq.arguments = bundle
                    bundle.putString("questionnaireId", questionnaireResponse.questionnaire?.id)
                    bundle.putParcelable(
                        "questionObj",
                        questionnaireResponse.questionnaire?.questions?.get(0)
                    )
                    bundle.putParcelable(
                        "ansObj",
                        questionnaireResponse.questionnaire?.questions?.get(0)!!.answer
                    )
                    ActivityUtils.replaceFragmentFromActivity(supportFragmentManager, fqmcq, R.id.fragment_container, false)
                    val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                    questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"


                }
                "open" -> {
                    // Same steps as the rating branch, using the open-answer fragment.
                    viewedQuestions++
                    val bundle = Bundle()
                    val fqopen = FragmentQuestionOpen.newInstance()
                    fqopen.arguments = bundle
                    bundle.putString("questionnaireId", questionnaireResponse.questionnaire?.id)
                    bundle.putParcelable(
                        "questionObj",
                        questionnaireResponse.questionnaire?.questions?.get(0)
                    )
                    bundle.putParcelable(
                        "ansObj",
                        questionnaireResponse.questionnaire?.questions?.get(0)!!.answer
                    )
                    ActivityUtils.replaceFragmentFromActivity( supportFragmentManager, fqopen, R.id.fragment_container,false )
                    val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                    questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"

                }
                "openShort" -> {
                    // Same steps as the rating branch, using the short-answer fragment.
                    viewedQuestions++
                    val bundle = Bundle()
                    val fqshort = FragmentQuestionShort.newInstance()
                    fqshort.arguments = bundle
                    bundle.putString("questionnaireId", questionnaireResponse.questionnaire?.id)
                    bundle.putParcelable("questionObj", questionnaireResponse.questionnaire?.questions?.get(0),)
                    bundle.putParcelable(
                        "ansObj", questionnaireResponse.questionnaire?.questions?.get(0)!!.answer
                    )
                    ActivityUtils.replaceFragmentFromActivity( supportFragmentManager, fqshort, R.id.fragment_container,false)
                    val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                    questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"
                }
                "pain" -> {
                    // Same steps as the rating branch, using the pain fragment.
                    viewedQuestions++
                    val bundle = Bundle()
                    val fqpain = FragmentQuestionPain.newInstance()
                    fqpain.arguments = bundle
                    bundle.putString("questionnaireId", questionnaireResponse.questionnaire?.id)
                    bundle.putParcelable(
                        "questionObj",
                        questionnaireResponse.questionnaire?.questions?.get(0)
                    )
                    bundle.putParcelable(
                        "ansObj",
                        questionnaireResponse.questionnaire?.questions?.get(0)!!.answer
                    )
                    ActivityUtils.replaceFragmentFromActivity(
                        supportFragmentManager,
                        fqpain,
                        R.id.fragment_container,
                        false
                    )
                    val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                    questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"
                }
            }
        }

    }

    /**
     * Shows questionsArray[viewedQuestions], which is the question after the one on screen. Once
     * the last question is shown, viewedQuestions equals the list size and this index throws. The
     * id sent to the fragment comes from the intent rather than from the response. A type matching
     * no branch shows nothing and leaves viewedQuestions unchanged.
     */
    override fun moveToNextQuestion() {
        when (questionsArray[viewedQuestions].type) {
            "rating" -> {
                val bundle = Bundle()
                val fqr = FragmentQuestionRating.newInstance()
                fqr.arguments = bundle
                bundle.putString("questionnaireId", questionnaireID)
                bundle.putParcelable("questionObj", questionsArray[viewedQuestions])
                bundle.putParcelable("ansObj", questionsArray[viewedQuestions].answer)
                // The bundle is filled before the increment so that it carries the new question.
                // The increment then comes before the label update. For example, from 2 of 5,
                // index 2 is shown and the label becomes "Question 3 of 5".
                viewedQuestions++
                ActivityUtils.replaceFragmentFromActivity(supportFragmentManager, fqr, R.id.fragment_container, false)
                val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"
            }
            "mcq" -> {
                val bundle = Bundle()
                val fqmcq = FragmentQuestionMcq.newInstance()
                fqmcq.arguments = bundle
                bundle.putString("questionnaireId", questionnaireID)
                bundle.putParcelable("questionObj", questionsArray[viewedQuestions])
                bundle.putParcelable("ansObj", questionsArray[viewedQuestions].answer)
                // Same order as in the rating branch: fill the bundle, then count, then update the
                // label.
                viewedQuestions++
                ActivityUtils.replaceFragmentFromActivity(
                    supportFragmentManager,
                    fqmcq,
                    R.id.fragment_container,
                    false
                )
                val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"

            }
            "open" -> {
                val bundle = Bundle()
                val fqopen = FragmentQuestionOpen.newInstance()
                fqopen.arguments = bundle
                bundle.putString("questionnaireId", questionnaireID)
                bundle.putParcelable("questionObj", questionsArray[viewedQuestions] )
                bundle.putParcelable("ansObj", questionsArray[viewedQuestions].answer )
                // Same order as in the rating branch: fill the bundle, then count, then update the
                // label.
                viewedQuestions++
                ActivityUtils.replaceFragmentFromActivity(supportFragmentManager, fqopen, R.id.fragment_container,false)
                val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"
            }
            "pain" -> {
                val bundle = Bundle()
                val fqpain = FragmentQuestionPain.newInstance()
                fqpain.arguments = bundle
                bundle.putString("questionnaireId", questionnaireID)
                bundle.putParcelable("questionObj", questionsArray[viewedQuestions])
                bundle.putParcelable("ansObj", questionsArray[viewedQuestions].answer)
                // Same order as in the rating branch: fill the bundle, then count, then update the
                // label.
                viewedQuestions++
                ActivityUtils.replaceFragmentFromActivity(
                    supportFragmentManager,
                    fqpain,
                    R.id.fragment_container,
                    false
                )
                val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"
            }
            "openShort" -> {
                val bundle = Bundle()
                val fqshort = FragmentQuestionShort.newInstance()
                fqshort.arguments =  bundle
                bundle.putString("questionnaireId", questionnaireID)
                bundle.putParcelable("questionObj", questionsArray[viewedQuestions] )
                bundle.putParcelable("ansObj", questionsArray[viewedQuestions].answer )
                // Same order as in the rating branch: fill the bundle, then count, then update the
                // label.
                viewedQuestions++
                ActivityUtils.replaceFragmentFromActivity(supportFragmentManager, fqshort, R.id.fragment_container, false)
                val questionNumberTextView = findViewById<TextView>(R.id.tv_question_number)
                questionNumberTextView.text = "Question $viewedQuestions of $totalQuestions"
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored in onCreate, so after recreation the success observer only redraws the label
        // instead of showing the first question again.
        outState.putInt("viewedQuestions", viewedQuestions)
        // Saved only when known, which lets onCreate's containsKey check restore a null total as
        // null.
        totalQuestions?.let { outState.putInt("totalQuestions", it) }
    }

    /**
     * True once the label reads "Question N of N", for example 5 of 5. While totalQuestions is
     * null, the Int-to-null comparison gives false.
     */
    fun isLastQuestion() = ( viewedQuestions == totalQuestions )

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super whatever super did, so Back always leaves the questionnaire, even when
        // super only popped a fragment.
        finish()
    }


}
