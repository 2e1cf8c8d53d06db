/*
 * Shows one rating question on a seek bar, prefilled from an earlier answer, and submits the
 * chosen value through QuestionRatingViewModel. Arguments are read in onCreateView, views are
 * filled in onViewCreated, and the view model is created and observed in onActivityCreated;
 * onClick checks that the view model exists before sending. On success, a QuestionnairesActivity
 * host either moves on to the next question or, on the last question, returns to the listing
 * screen. Error messages are shown in a snackbar, and 401 or 403 also sends the user to sign in.
 * The host must implement QuestionnaireInteractionListener, which onAttach enforces.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionRating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

class FragmentQuestionRating : BaseFragment(), View.OnClickListener {

    /**
     * Set in onAttach from the host context; moveToNextQuestion goes through it.
     */
    private var questionnaireInteractionListener: QuestionnaireInteractionListener? = null

    private lateinit var fragmentView: View

    private lateinit var questionRatingViewModel: QuestionRatingViewModel
    private var questionnaireId: String? = null
    private var question: Question? = null
    private var answer: Answer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_question_three, container, false)
        // Runs before the view is returned, so questionnaireId, question and answer are already
        // set when onViewCreated fills the views.
        getDataFromBundle()
        return fragmentView
    }

    /**
     * Reads the questionnaireId, questionObj and ansObj keys; with no arguments, or a missing key,
     * the matching field stays null.
     */
    private fun getDataFromBundle() {
        arguments?.let {
            questionnaireId = it.getString("questionnaireId")
            question = it.getParcelable("questionObj")
            answer = it.getParcelable("ansObj")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDataToViews()
        setClickListeners()

        requireView().findViewById<IndicatorSeekBar>(R.id.seekbar).setOnSeekChangeListener(object :
            OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {

            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {

            }
        })
    }

    private fun setDataToViews() {
        requireView().findViewById<TextView>(R.id.tv_question_text).text = question?.text
        // The bounds fall back to 0 and 10 when the question or its range is null; a question with
        // rangeStart 1 and rangeEnd 5 gives a bar from 1 to 5.
        requireView().findViewById<IndicatorSeekBar>(R.id.seekbar)
            .setMin(question?.rangeStart?.toFloat() ?: 0.0f)
        requireView().findViewById<IndicatorSeekBar>(R.id.seekbar)
            .setMax(question?.rangeEnd?.toFloat() ?: 10.0f)
        // Only a previous answer moves the bar; otherwise it keeps the widget's own starting
        // position.
        if (answer != null) {
            requireView().findViewById<IndicatorSeekBar>(R.id.seekbar)
                .setProgress(answer?.rating?.toFloat()!!)
        }
        // The button label changes to the completion text only on the last question, and only when
        // the host is a QuestionnairesActivity.
        if (activity is QuestionnairesActivity) {
            val questionnairesActivity = activity as QuestionnairesActivity
            if (questionnairesActivity.isLastQuestion()) {
                requireView().findViewById<Button>(R.id.btn_next_question).text =
                    getString(R.string.complete_questionnaire)
            }
        }
    }

    private fun setClickListeners() {
        requireView().findViewById<Button>(R.id.btn_next_question).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_finish_later).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so each question screen
        // gets its own instance and streams.
        questionRatingViewModel = ViewModelProvider(this).get(QuestionRatingViewModel::class.java)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, which keeps
        // requireView calls inside the observers valid.
        questionRatingViewModel.answerSuccessResponse.observe(viewLifecycleOwner, Observer {
            // A null value, which is posted on failure, shows a generic error, and the screen stays
            // on this question.
            if (it?.answer != null) {
                // With any other host, a successful answer leads nowhere and the screen stays as
                // it is.
                if (activity is QuestionnairesActivity) {
                    if ((activity as QuestionnairesActivity).isLastQuestion()) {
                        finishQuestionnaire()
                    } else {
                        moveToNextQuestion()
                    }
                }
            } else {
                AxiaApplication.showErrorSnackbar(requireView().findViewById(R.id.layout_fragment_rating), "Something went wrong")
            }
        })
        // The message snackbar is shown first, then 401 and 403 also leave for sign-in; other
        // codes such as 500 only show the message.
        questionRatingViewModel.answerErrorResponse.observe(viewLifecycleOwner, Observer {
            if (it?.errorMessage != null) {
                AxiaApplication.showErrorSnackbar(requireView().findViewById(R.id.layout_fragment_rating), it.errorMessage!!)
            }
            // Safe calls make a null value fall through without navigating.
            if (it?.statusCode == AppConst.FORBIDDEN || it?.statusCode == AppConst.UNAUTHORIZED) {
                navigateToSignInActivityUnAuth()
            }
        })
    }

    /**
     * Does nothing if onAttach has not set the listener.
     */
    private fun moveToNextQuestion() {
        questionnaireInteractionListener?.moveToNextQuestion()
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing QuestionnairesListActivity to the front and
     * closes the activities above it, instead of stacking a new copy.
     */
    private fun finishQuestionnaire() {
        val intent = Intent(requireView().context, QuestionnairesListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails here, with a message naming the
        // activity.
        try {
            questionnaireInteractionListener = context as QuestionnaireInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement ${QuestionnaireInteractionListener::class.java}")
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_next_question -> {
                // The network check runs before sending, so offline taps only show the internet
                // snackbar and make no request.
                if (NetworkReachability.isNetworkAvailable(requireView().context)) {
                    // A tap before onActivityCreated, or without a questionnaire id, is ignored
                    // without feedback.
                    if (questionnaireId != null && ::questionRatingViewModel.isInitialized) {
                        questionRatingViewModel.answerForQuestion(
                            questionnaireId!!,
                            question?.id!!,
                            requireView().findViewById<IndicatorSeekBar>(R.id.seekbar).progress
                        )
                    }
                } else {
                    NetworkReachability.showInternetSnackbar(
                        requireView().findViewById(R.id.layout_fragment_rating),
                        requireView().context
                    )
                }
            }
            // Leaves for the listing screen without sending the current bar value, using the same
            // flags as finishQuestionnaire.
            R.id.tv_finish_later -> {
                val intent = Intent(requireView().context, QuestionnairesListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }
    }

    companion object {
        /**
         * Returns a fragment with no arguments, so its fields stay null unless the caller sets
         * arguments before it is shown.
         */
        fun newInstance(): FragmentQuestionRating {
            return FragmentQuestionRating()
        }
    }
}
