/*
 * Shows one multiple-choice question from a questionnaire and submits the chosen option. The
 * question, any saved answer and the questionnaire id come from the fragment arguments. The
 * options are copied into a list that a RecyclerView adapter displays, and the adapter reports
 * taps back through onOptionSelected. The next button sends the selected option id through
 * QuestionMcqViewModel. Its LiveData results decide what follows: the host activity moves to the
 * next question, or on the last question the questionnaire list opens, while errors show a
 * snackbar and UNAUTHORIZED or FORBIDDEN codes lead to sign-in.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionMcq

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseFragment.BaseFragment
import com.evnorio.axiaparticipant.data.pojo.answer.AnswerResponse
import com.evnorio.axiaparticipant.data.pojo.apiError.ErrorResponse
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Answer
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Option
import com.evnorio.axiaparticipant.data.pojo.questionnaire.Question
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnaireInteractionListener
import com.evnorio.axiaparticipant.patient.questionnaires.QuestionnairesActivity
import com.evnorio.axiaparticipant.patient.questionnaires.questionnairesListing.QuestionnairesListActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability

import java.lang.ref.WeakReference

class FragmentQuestionMcq : BaseFragment(), View.OnClickListener,
    OptionSelectedListener {

    private var fragmentView: View? = null
    private var questionMcqViewModel: QuestionMcqViewModel? = null
    private var questionnaireInteractionListener: QuestionnaireInteractionListener? = null
    /**
     * Options of the current question in display order; the adapter is built over this list, so it
     * is filled before the adapter is created.
     */
    private var mcqList = ArrayList<Option>()
    private var questionnaireId: String? = null
    private var question: Question? = null
    /**
     * Answer already saved for this question, if any; its option id picks the row shown as
     * selected.
     */
    private var answer: Answer? = null
    private var adapterMcqs: AdapterMcqs? = null
    /**
     * Id of the option last reported by the adapter through onOptionSelected; this is the value
     * the next button submits.
     */
    private var selectedMcqOption: String = ""


    companion object {
        /**
         * Returns a fragment with no arguments; the caller must set arguments holding questionObj
         * with its options, or prepareDataForRecycler throws when the view is created.
         */
        fun newInstance(): FragmentQuestionMcq {
            return FragmentQuestionMcq()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_question_two, container, false)
        getDataFromBundle()
        return fragmentView
    }

    /**
     * Read in onCreateView so the values exist before onViewCreated uses them; missing keys leave
     * the fields null.
     */
    private fun getDataFromBundle() {
        if (arguments != null) {
            questionnaireId = arguments?.getString("questionnaireId")
            question = arguments?.getParcelable("questionObj")
            answer = arguments?.getParcelable("ansObj")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: the list is filled before the adapter is built over it, and the
        // adapter must exist before setDataToViews and setDefaultSelection, whose safe calls on
        // adapterMcqs would otherwise do nothing.
        prepareDataForRecycler()
        initRecyclerMcqs()
        initMcqsAdapter()
        setDataToViews()
        setDefaultSelection()
        setClickListeners()
    }

    /**
     * Marks a previously saved answer as selected in the adapter, or else the first option, which
     * the adapter shows ticked.
     */
    private fun setDefaultSelection() {
        if (answer != null) {
            answer?.option?.let {
                adapterMcqs?.getSelected(it)
            }
        } else {
            mcqList.firstOrNull()?.id?.let { adapterMcqs?.getSelected(it) }
        }
    }

    private fun setDataToViews() {
        requireView().findViewById<TextView>(R.id.tv_question_text).text = question?.text
        if (answer != null) {
            // Finds the saved option among the rows; with option ids a, b, c and a saved answer of
            // b, lastSelectedPosition becomes 1 and the loop stops. No match leaves the adapter's
            // position as it was.
            for (i in 0..mcqList.size - 1) {
                if (answer?.option == mcqList[i].id) {
                    adapterMcqs?.lastSelectedPosition = i
                    adapterMcqs?.notifyDataSetChanged()
                    break
                }
            }
        }
        // The last question can only be detected when hosted by QuestionnairesActivity; on it the
        // next button reads as completing the questionnaire.
        if (activity is QuestionnairesActivity) {
            if ((activity as QuestionnairesActivity).isLastQuestion()) {
                requireView()
                    .findViewById<Button>(R.id.btn_next_question).text =
                    getString(R.string.complete_questionnaire)
            }
        }

    }

    private fun prepareDataForRecycler() {
        // question and its options must be non-null or !! throws; an empty options list makes
        // 0..-1 empty, so nothing is added. A view created again starts the list afresh.
        mcqList.clear()
        for (i in 0..question?.options?.size!! - 1) {
            mcqList.add(question?.options?.get(i)!!)
        }
    }

    private fun initRecyclerMcqs() {
        // The !! throws if there is no view yet; this runs from onViewCreated, after the view
        // exists.
        val linearLayoutManager = LinearLayoutManager(view?.context!!)
        requireView().findViewById<RecyclerView>(R.id.recycler_questions)
            .layoutManager = linearLayoutManager
    }

    private fun initMcqsAdapter() {
        // The adapter gets a weak reference to the context and this fragment as its
        // OptionSelectedListener.
        adapterMcqs = AdapterMcqs(
            WeakReference(view?.context!!),
            mcqList, this
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_questions)
            .adapter = adapterMcqs
    }

    private fun setClickListeners() {
        requireView().findViewById<Button>(R.id.btn_next_question).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_finish_later).setOnClickListener(this)
    }

    /**
     * Called by the adapter with the tapped option's id; the stored id is sent on the next click,
     * and the refresh lets the rows redraw their selection.
     */
    override fun onOptionSelected(id: String) {
        selectedMcqOption = id
        adapterMcqs?.notifyDataSetChanged()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, so the view model and its LiveData outlive a re-created view.
        questionMcqViewModel = ViewModelProvider(this).get(QuestionMcqViewModel::class.java)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed. A payload
        // without an answer, including the null posted on failure, shows a generic error.
        questionMcqViewModel?.answerSuccessResponse?.observe(
            viewLifecycleOwner,
            Observer<AnswerResponse> {
                when {
                    it?.answer != null -> {
                        // Navigation needs a QuestionnairesActivity host; on any other host
                        // nothing follows a saved answer.
                        if (activity is QuestionnairesActivity) {
                            if ((activity as QuestionnairesActivity).isLastQuestion()) {
                                finishQuestionnaire()
                            } else {
                                moveToNextQuestion()
                            }
                        }
                    }
                    else -> {
                        AxiaApplication.showErrorSnackbar(
                            requireView().findViewById<RelativeLayout>(R.id.layout_fragment_mcq),
                            "Something went wrong"
                        )
                    }
                }
            }
        )


        // Errors carry the status code and message set by showApiError; the snackbar appears only
        // when a message is present.
        questionMcqViewModel?.answerErrorResponse?.observe(
            viewLifecycleOwner,
            Observer<ErrorResponse> {
                it?.errorMessage?.let { errorMessage ->
                    AxiaApplication.showErrorSnackbar(
                        (requireView().findViewById<RelativeLayout>(R.id.layout_fragment_mcq)),
                        errorMessage
                    )
                }
                when {
                    // Authorization failures also leave the screen for sign-in through the base
                    // fragment's navigateToSignInActivityUnAuth.
                    it?.statusCode == AppConst.FORBIDDEN ||
                            it?.statusCode == AppConst.UNAUTHORIZED -> {
                        navigateToSignInActivityUnAuth()
                    }
                }
            }
        )
    }

    private fun moveToNextQuestion() {
        questionnaireInteractionListener?.moveToNextQuestion()
    }

    private fun finishQuestionnaire() {
        // Opens the questionnaire list; CLEAR_TOP with SINGLE_TOP removes activities above an
        // existing list instance in the task and hands that instance the intent instead of
        // creating a new one.
        val intent = Intent(view?.context!!, QuestionnairesListActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host activity must implement QuestionnaireInteractionListener; a failed cast is
            // rethrown with a message naming the activity.
            questionnaireInteractionListener = context as QuestionnaireInteractionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "${activity} must implement ${QuestionnaireInteractionListener::class.java}"
            )
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_next_question -> {

                // Nothing is sent while offline; the internet snackbar is shown instead.
                when {
                    NetworkReachability.isNetworkAvailable(view?.context!!) -> {
                        // Without a questionnaire id the click does nothing; a question without an
                        // id throws NullPointerException.
                        if (questionnaireId != null) {
                            questionMcqViewModel?.answerForQuestion(
                                questionnaireId!!,
                                question?.id
                                    ?: throw NullPointerException(),
                                selectedMcqOption
                            )
                        }
                    }
                    else -> {
                        NetworkReachability.showInternetSnackbar(
                            requireView().findViewById<RelativeLayout>(R.id.layout_fragment_mcq),
                            view?.context!!
                        )
                    }
                }


            }
            // Leaves without submitting, returning to the questionnaire list with the same flags
            // as finishQuestionnaire.
            R.id.tv_finish_later -> {
                val intent = Intent(view?.context!!, QuestionnairesListActivity::class.java)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            else -> {
            }
        }
    }
}
