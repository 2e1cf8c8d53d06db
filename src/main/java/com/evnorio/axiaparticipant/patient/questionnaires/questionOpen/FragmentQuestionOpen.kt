/*
 * Shows one open-text question of a questionnaire, lets the participant type an answer and submits
 * it, then moves on or returns to the questionnaire list. The arguments bundle supplies the
 * questionnaire id, the question and any earlier answer, and these fill the views. The next button
 * sends the trimmed text through QuestionOpenViewModel. The fragment observes its two LiveData
 * streams: a saved answer advances through the host's QuestionnaireInteractionListener or, on the
 * last question, opens QuestionnairesListActivity, while an error shows a snackbar and, for
 * forbidden or unauthorized codes, goes to sign-in.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionOpen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Scroller
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseFragment.BaseFragment
import com.evnorio.axiaparticipant.data.pojo.answer.AnswerResponse
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Answer
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Question
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnaireInteractionListener
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability

class FragmentQuestionOpen : BaseFragment(), View.OnClickListener {

    /**
     * Filled from the arguments in getDataFromBundle and left null when there are none, in which
     * case the question and answer views show no text.
     */
    private var question: Question? = null
    private var questionnaireId: String? = null
    private var answer: Answer? = null

    /**
     * Set in onAttach from the host context and used only to advance after a successful save.
     */
    private var questionnaireInteractionListener: QuestionnaireInteractionListener? = null

    private var fragmentView: View? = null
    /**
     * Created in onActivityCreated, so it is null before then; the ?. calls in onClick do nothing
     * while it is null.
     */
    private var questionOpenViewModel: QuestionOpenViewModel? = null

    companion object {
        /**
         * No arguments are set here; getDataFromBundle expects the keys questionnaireId,
         * questionObj and ansObj, and any missing key leaves its field null.
         */
        fun newInstance(): FragmentQuestionOpen {
            return FragmentQuestionOpen()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The layout must contain tv_question_text, et_input_answer, btn_next_question,
        // tv_finish_later and layout_fragment_open, since each is looked up later through
        // requireView.
        fragmentView = inflater.inflate(R.layout.fragment_question_one, container, false)
        // Read before the view is returned, so the fields are ready when onViewCreated calls
        // setDataToViews.
        getDataFromBundle()
        return fragmentView
    }

    private fun getDataFromBundle() {
        val arguments = arguments
        if (arguments != null) {
            questionnaireId = arguments.getString("questionnaireId")
            question = arguments.getParcelable("questionObj")
            answer = arguments.getParcelable("ansObj")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDataToViews()
        setClickListeners()
    }

    /**
     * Pre-fills the answer box with any earlier answer, so returning to a question starts from the
     * saved text.
     */
    private fun setDataToViews() {
        val tvQuestion = requireView().findViewById<TextView>(R.id.tv_question_text)
        tvQuestion.text = question?.text

        val etInputAnswer = requireView().findViewById<EditText>(R.id.et_input_answer)
        etInputAnswer.setText(answer?.text)

        if (activity is QuestionnairesActivity) {
            val questionnairesActivity = activity as QuestionnairesActivity
            // The same check runs again after a successful save to choose between finishing and
            // moving on; here it only relabels the button.
            if (questionnairesActivity.isLastQuestion()) {
                val btnNext = requireView().findViewById<Button>(R.id.btn_next_question)
                btnNext.text = getString(R.string.complete_questionnaire)
            }
        }
    }

    private fun setClickListeners() {
        val btnNext = requireView().findViewById<Button>(R.id.btn_next_question)
        btnNext.setOnClickListener(this)

        // The Scroller, the vertical scrollbar and ScrollingMovementMethod together let a long
        // answer scroll inside the box.
        requireView().findViewById<EditText>(R.id.et_input_answer)
                .setScroller(Scroller(context))

        requireView().findViewById<TextView>(R.id.tv_finish_later).setOnClickListener(this)

        requireView().findViewById<EditText>(R.id.et_input_answer)
                .isVerticalScrollBarEnabled = true
        requireView().findViewById<EditText>(R.id.et_input_answer)
                .movementMethod = ScrollingMovementMethod()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the view model and its LiveData outlive configuration
        // changes but not the fragment itself.
        questionOpenViewModel = ViewModelProvider(this).get(QuestionOpenViewModel::class.java)
        // Bound to viewLifecycleOwner, so delivery stops once the view is destroyed and the
        // requireView calls inside find a live view.
        questionOpenViewModel?.answerSuccessResponse?.observe(viewLifecycleOwner, { answerResponse: AnswerResponse? ->
            val activity = activity
            // A network failure posts null here. It is shown as a generic error.
            if (answerResponse?.answer != null) {
                // If the host is any other activity, a successful save causes no navigation.
                if (activity is QuestionnairesActivity) {
                    if (activity.isLastQuestion()) {
                        finishQuestionnaire()
                    } else {
                        moveToNextQuestion()
                    }
                }
            } else {
                AxiaApplication.showErrorSnackbar(requireView().findViewById<RelativeLayout>(R.id.layout_fragment_open), "Something went wrong")
            }
        })

        // The message and the status code are handled separately: any message is shown, and a
        // forbidden or unauthorized code also leads to sign-in.
        questionOpenViewModel?.answerErrorResponse?.observe(viewLifecycleOwner, { errorResponse: ErrorResponse? ->
            if (errorResponse?.errorMessage != null) {
                val rellayoutFragmentOpen = requireView()
                        .findViewById<RelativeLayout>(R.id.layout_fragment_open)
                AxiaApplication.showErrorSnackbar(rellayoutFragmentOpen, errorResponse.errorMessage!!)
            }
            if (errorResponse?.statusCode == AppConst.FORBIDDEN || errorResponse?.statusCode == AppConst.UNAUTHORIZED) {
                navigateToSignInActivityUnAuth()
            }
        })
    }

    private fun moveToNextQuestion() {
        questionnaireInteractionListener?.moveToNextQuestion()
    }

    private fun finishQuestionnaire() {
        val intent = Intent(view?.context!!,
                QuestionnairesListActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP returns to an existing QuestionnairesListActivity and removes
        // the screens above it, instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Fails at attach time if the host does not implement the listener, rethrowing the
            // cast error with the activity named.
            questionnaireInteractionListener = context as QuestionnaireInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement " +
                    QuestionnaireInteractionListener::class.java)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_next_question -> {
                val etInputAnswer = requireView().findViewById<EditText>(R.id.et_input_answer)
                // Whitespace-only input trims to length 0, so for example "   " is rejected with a
                // snackbar and nothing is sent.
                if (etInputAnswer.text.trim().length > 0) {
                    // Connectivity is checked before sending; without it, only the internet
                    // snackbar is shown and no request starts.
                    if (NetworkReachability.isNetworkAvailable(view?.context!!)) {
                        // If questionnaireId is null, nothing is sent and no feedback is shown.
                        questionnaireId?.let {
                            questionOpenViewModel?.answerForQuestion(it,
                                    question?.id!!,
                                    requireView().findViewById<EditText>(R.id.et_input_answer)
                                            .text.trim().toString())
                        }
                    } else {
                        NetworkReachability.showInternetSnackbar(
                                requireView().findViewById<RelativeLayout>(R.id.layout_fragment_open),
                                view?.context!!)
                    }
                } else {
                    val layout_fragment_open = requireView().findViewById<RelativeLayout>(R.id.layout_fragment_open)
                    AxiaApplication.showErrorSnackbar(layout_fragment_open, "Please enter some text to continue")
                }
            }
            // Leaves without saving, so whatever was typed is not submitted.
            R.id.tv_finish_later -> {
                val intent = Intent(view?.context!!,
                        QuestionnairesListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }
    }
}
