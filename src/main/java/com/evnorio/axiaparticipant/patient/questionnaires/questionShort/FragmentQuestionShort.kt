/*
 * Shows one free-text questionnaire question, collects the typed answer, submits it and moves on
 * according to the result. The question, any earlier answer and the questionnaire id come in as
 * fragment arguments, read in onCreateView and bound to the views in onViewCreated.
 * onActivityCreated obtains QuestionShortViewModel and observes its success and error streams, and
 * onClick triggers the submission. On success the observer either asks the host, through the
 * listener captured in onAttach, for the next question, or returns to the questionnaire list after
 * the last one. Forbidden or unauthorized errors lead to navigateToSignInActivityUnAuth.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionShort

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Scroller
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseFragment.BaseFragment
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Answer
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Question
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnaireInteractionListener
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability

class FragmentQuestionShort : BaseFragment(), View.OnClickListener {

    /**
     * Read from the "questionObj" argument; its text fills the question view, and its id is
     * required when submitting.
     */
    private var question: Question? = null
    /**
     * Read from "ansObj" and used only to prefill the input field.
     */
    private var answer: Answer? = null
    private var questionnaireId: String? = null
    private var fragmentView: View? = null
    /**
     * Created in onActivityCreated, so calls made through ?. before then are silently skipped.
     */
    private var questionShortViewModel: QuestionShortViewModel? = null
    /**
     * Set in onAttach from the host context; a host that does not implement the interface makes
     * attach fail.
     */
    private var questionnaireInteractionListener: QuestionnaireInteractionListener? = null

    companion object {
        fun newInstance(): FragmentQuestionShort {
            return FragmentQuestionShort()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_question_short, container, false)
        // Arguments are read here, before onViewCreated binds them, so setDataToViews sees the
        // values; missing arguments leave all three fields null.
        getDataFromBundle()
        return fragmentView
    }

    private fun getDataFromBundle() {
        if (arguments != null) {
            questionnaireId = requireArguments().getString("questionnaireId")
            question = requireArguments().getParcelable("questionObj")
            // newInstance puts no arguments, so the caller must supply a bundle with these keys.
            answer = requireArguments().getParcelable("ansObj")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDataToViews()
        setClickListeners()
    }

    private fun setDataToViews() {
        requireView().findViewById<TextView>(R.id.tv_question_text).text = question?.text
        requireView().findViewById<EditText>(R.id.et_input_answer).setText(answer?.text)
        // Only a QuestionnairesActivity host can relabel the button; any other host keeps the
        // default label.
        if (activity is QuestionnairesActivity) {
            if ((activity as QuestionnairesActivity).isLastQuestion()) {
                requireView().findViewById<Button>(R.id.btn_next_question)
                    .setText(getString(R.string.complete_questionnaire))
            }
        }
    }

    private fun setClickListeners() {
        requireView().findViewById<Button>(R.id.btn_next_question).setOnClickListener(this)
        // The scroller, the vertical scroll bar and ScrollingMovementMethod together let a long
        // answer scroll inside the input field.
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
        // Scoped to this fragment, and both observers use viewLifecycleOwner, so they are removed
        // when the view is destroyed and are not added twice when the view is recreated.
        questionShortViewModel = ViewModelProvider(this).get(QuestionShortViewModel::class.java)
        questionShortViewModel?.answerSuccessResponse?.observe(viewLifecycleOwner,
            Observer {
                // A null response or a null answer causes no navigation; it is a failure, such as
                // the null posted on a transport failure, and shows a generic error.
                if (it?.answer != null && activity is QuestionnairesActivity) {
                    // This is the same last-question check used for the button label, so the label
                    // and the action agree.
                    if ((activity as QuestionnairesActivity).isLastQuestion()) {
                        finishQuestionnaire()
                    } else {
                        moveToNextQuestion()
                    }
                } else if (it?.answer == null) {
                    AxiaApplication.showErrorSnackbar(
                        requireView().findViewById(R.id.layout_fragment_short),
                        "Something went wrong"
                    )
                }
            })
        questionShortViewModel?.answerErrorResponse?.observe(viewLifecycleOwner,
            Observer {
                // The message is shown first; for FORBIDDEN or UNAUTHORIZED the snackbar is
                // followed by sign-in navigation, and other statuses only show the message.
                if (it?.errorMessage != null)
                    AxiaApplication.showErrorSnackbar(
                        requireView().findViewById(R.id.layout_fragment_short),
                        it.errorMessage!!
                    )

                if (it?.statusCode == AppConst.FORBIDDEN || it?.statusCode == AppConst.UNAUTHORIZED)
                    navigateToSignInActivityUnAuth()
            })
    }

    private fun moveToNextQuestion() {
        questionnaireInteractionListener?.moveToNextQuestion()
    }

    private fun finishQuestionnaire() {
        // Returns to the list instead of finishing; with CLEAR_TOP and SINGLE_TOP, an existing
        // list activity in the task is reused and the activities above it are closed.
        val intent = Intent(
            (view ?: throw NullPointerException()).context,
            QuestionnairesListActivity::class.java
        )
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A failed cast is rethrown with a message naming the interface the host must
            // implement.
            questionnaireInteractionListener = context as QuestionnaireInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement " + QuestionnaireInteractionListener::class.java)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_next_question -> {
                // The trimmed text must be non-empty, so whitespace-only input shows the prompt
                // snackbar instead of submitting.
                if (requireView().findViewById<EditText>(R.id.et_input_answer).text.trim().length > 0) {
                    if (NetworkReachability.isNetworkAvailable(view?.context ?: throw NullPointerException())) {
                        // Without a questionnaire id the tap does nothing and shows no message,
                        // while a missing question id throws instead.
                        if (questionnaireId != null) {
                            // The trimmed text is sent, so leading and trailing spaces are dropped
                            // from the submitted answer.
                            questionShortViewModel?.answerForQuestion(
                                questionnaireId!!,
                                question?.id ?: throw NullPointerException(),
                                requireView().findViewById<EditText>(R.id.et_input_answer).text.trim().toString()
                            )
                        }
                    } else {
                        NetworkReachability.showInternetSnackbar(
                            requireView().findViewById(R.id.layout_fragment_short),
                            view?.context ?: throw NullPointerException()
                        )
                    }
                } else {
                    AxiaApplication.showErrorSnackbar(
                        requireView().findViewById(R.id.layout_fragment_short),
                        "Please enter some text to continue"
                    )
                }
            }
            R.id.tv_finish_later -> {
                // Leaves without submitting, so typed text is not sent on this path; the
                // navigation matches finishQuestionnaire.
                val intent = Intent(
                    (view ?: throw NullPointerException()).context,
                    QuestionnairesListActivity::class.java
                )
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

        }
    }
}
