/*
 * Shows one pain question as a three-column grid of six faces, lets the participant pick one, and
 * submits the chosen severity through QuestionPainViewModel. onAttach requires the host to
 * implement QuestionnaireInteractionListener, and onCreateView reads the questionnaire id,
 * question and any stored answer from the arguments. onViewCreated builds the scale, attaches the
 * adapter and then restores the stored selection. Taps only update painSeverity through
 * onPainSeverityClicked; nothing is sent until the next button is pressed. The view model's
 * success and error LiveData, observed from onActivityCreated, decide whether to advance, return
 * to the questionnaire list, show an error or send the user to sign in.
 */
package com.evnorio.axiaparticipant.patient.questionnaires.questionPain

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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import com.evnorio.axiaparticipant.utils.NetworkReachability

import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.ArrayList

class FragmentQuestionPain : BaseFragment(), RecyclerPainClickListener, View.OnClickListener {

    private var fragmentView: View? = null
    private var painScaleList = ArrayList<PainScaleModel>()
    private var questionnaireId: String? = null
    private var adapterPainScale: AdapterPainScale? = null
    private var questionPainViewModel: QuestionPainViewModel? = null
    private var questionnaireInteractionListener: QuestionnaireInteractionListener? = null
    private var question: Question? = null
    private var answer: Answer? = null
    /**
     * The value sent as the answer. It starts at 0, or at the stored answer's pain, and changes
     * when a row in the scale is tapped.
     */
    private var painSeverity: Int = 0

    companion object {
        fun newInstance(): FragmentQuestionPain {
            return FragmentQuestionPain()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_question_four, container, false)
        getDataFromBundle()
        return fragmentView
    }

    /**
     * With no bundle, all three fields stay null, and a null questionnaireId makes the next button
     * send nothing.
     */
    private fun getDataFromBundle() {
        val bundle = arguments

        if (bundle != null) {
            questionnaireId = bundle.getString("questionnaireId")
            question = bundle.getParcelable("questionObj")
            answer = bundle.getParcelable("ansObj")
        }
    }

    /**
     * Order matters here: the list is filled before the adapter takes it, and the adapter must
     * exist before setDataToViews. The restore step in setDataToViews writes into adapterPainScale
     * and is silently skipped while that is null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prepareDataForRecycler()
        initPainScaleRecycler()
        initPainScaleAdapter()
        setDataToViews()
        setClickListeners()
    }

    private fun prepareDataForRecycler() {
        // A view created again for the same fragment starts the scale afresh.
        painScaleList.clear()
        // Each row's imageSelected equals its index, 0 to 5. onPainSeverityClicked stores the
        // tapped index as the severity, so the order and the values must stay in step.
        painScaleList.add(PainScaleModel(R.drawable.img_no_pain_, "No Pain", 0))
        painScaleList.add(PainScaleModel(R.drawable.img_mild_pain, "Mild Pain", 1))
        painScaleList.add(PainScaleModel(R.drawable.img_moderate_pain, "Moderate Pain", 2))
        painScaleList.add(PainScaleModel(R.drawable.img_severe_pain, "Severe Pain", 3))
        painScaleList.add(PainScaleModel(R.drawable.img_very_severe_pain, "Very Severe Pain", 4))
        painScaleList.add(
            PainScaleModel(
                R.drawable.worst_pain_imagineable,
                "Worst Pain Imaginable",
                5
            )
        )
    }

    private fun setDataToViews() {
        val tvQuestionText: TextView = requireView().findViewById(R.id.tv_question_text)
        tvQuestionText.text = question?.text

        if (this.answer != null) {
            // Looks for the row whose value matches the stored pain. For a stored pain of 3 the
            // loop stops at i = 3, sets painSeverity to 3 and moves the adapter's highlight from
            // row 0 to row 3. With no match, both keep their defaults of row 0 and severity 0.
            for (i in 0..painScaleList.size.minus(1)) {
                val pain: Int = answer?.pain!!
                if (pain == painScaleList[i].imageSelected) {
                    painSeverity = pain
                    adapterPainScale?.lastSelectedPosition = i
                    adapterPainScale?.notifyDataSetChanged()
                    break
                }
            }
        }

        // On the last question the same button submits and then finishes the questionnaire, so
        // only its label changes here.
        if (activity is QuestionnairesActivity) {
            val isLastQuestion = (activity as QuestionnairesActivity).isLastQuestion()

            if (isLastQuestion) {
                val btnNextQuestion: Button = requireView().findViewById(R.id.btn_next_question)
                btnNextQuestion.text = this.getString(R.string.complete_questionnaire)
            }
        }
    }

    private fun initPainScaleRecycler() {
        // Three columns lay the six rows out as two lines of three.
        val layoutManager = GridLayoutManager(this.view?.context, 3)
        val rvPainScale: RecyclerView = requireView().findViewById(R.id.recycler_pain_scale)
        rvPainScale.layoutManager = layoutManager
    }

    private fun initPainScaleAdapter() {
        // The adapter holds painScaleList itself rather than a copy of its rows, so the list must
        // be filled before this call. The fragment is passed as the click listener.
        adapterPainScale =
            AdapterPainScale(WeakReference(view?.context), painScaleList, this)
        val rvPainScale: RecyclerView = requireView().findViewById(R.id.recycler_pain_scale)
        rvPainScale.adapter = adapterPainScale
    }

    private fun setClickListeners() {
        val nextQuestionButton: Button = requireView().findViewById(R.id.btn_next_question)
        val tvFinishLater: TextView = requireView().findViewById(R.id.tv_finish_later)
        nextQuestionButton.setOnClickListener(this)
        tvFinishLater.setOnClickListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host without QuestionnaireInteractionListener fails here at attach time, with a
        // message naming the activity, instead of later when an answer is saved.
        questionnaireInteractionListener = try {
            context as QuestionnaireInteractionListener
        } catch (castException: ClassCastException) {
            /** The activity does not implement the listener  */
            throw ClassCastException(activity.toString() + " must implement " + QuestionnaireInteractionListener::class.java.toString())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model is scoped to this fragment. Observers are tied to viewLifecycleOwner, so
        // they stop when the view is destroyed and are not stacked when the view is recreated.
        questionPainViewModel = ViewModelProvider(this).get(QuestionPainViewModel::class.java)

        questionPainViewModel?.answerSuccessResponse?.observe(viewLifecycleOwner, object :
            Observer<AnswerResponse?> {
            override fun onChanged(answerResponse: AnswerResponse?) {
                // Only a response carrying an answer counts as saved. The last question returns to
                // the list, and any other advances through the host. Anything else is a failure.
                if (answerResponse?.answer != null) {

                    // A success while hosted by any other activity does nothing.
                    if (activity is QuestionnairesActivity) {
                        val isLastQuestion =
                            (activity as QuestionnairesActivity).isLastQuestion()

                        if (isLastQuestion) {
                            finishQuestionnaire()
                        } else {
                            moveToNextQuestion()
                        }
                    }
                } else {
                    val layoutFragmentPain: RelativeLayout =
                        requireView().findViewById(R.id.layout_fragment_pain)
                    AxiaApplication.showErrorSnackbar(layoutFragmentPain, "Something went wrong")
                }
            }
        })

        questionPainViewModel?.answerErrorResponse?.observe(viewLifecycleOwner, object :
            Observer<ErrorResponse?> {
            override fun onChanged(errorResponse: ErrorResponse?) {
                if (errorResponse?.errorMessage != null) {
                    val layoutFragmentPain: RelativeLayout =
                        requireView().findViewById(R.id.layout_fragment_pain)
                    AxiaApplication.showErrorSnackbar(layoutFragmentPain, errorResponse.errorMessage!!)
                }

                // A 403 or 401 sends the participant to sign in again, after any message above has
                // been shown.
                if (errorResponse?.statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
                    errorResponse?.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                ) {
                    navigateToSignInActivityUnAuth()
                }
            }
        })
    }

    /**
     * Advancing is left to the host, through the listener stored in onAttach.
     */
    private fun moveToNextQuestion() {
        questionnaireInteractionListener?.moveToNextQuestion()
    }

    private fun finishQuestionnaire() {
        // CLEAR_TOP with SINGLE_TOP returns to an existing list screen in the task and closes the
        // questionnaire screens above it, instead of stacking a new copy.
        val questionnairesListIntent = Intent(view?.context!!, QuestionnairesListActivity::class.java)
        questionnairesListIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(questionnairesListIntent)
    }

    /**
     * Receives the tapped row's index from the adapter. It equals the severity because of how
     * prepareDataForRecycler numbers the rows.
     */
    override fun onPainSeverityClicked(painSeverity: Int) {
        this.painSeverity = painSeverity
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.btn_next_question -> {

                // Only a tap made online with a questionnaire id submits. The outcome arrives
                // later through the observers set up in onActivityCreated, so nothing waits here.
                if (NetworkReachability.isNetworkAvailable(view?.context!!)) {
                    if (questionnaireId != null) {
                        questionPainViewModel?.answerForQuestion(
                            questionnaireId!!,
                            question?.id!!,
                            painSeverity
                        )
                    }
                } else {
                    val rootView: RelativeLayout = requireView().findViewById(R.id.layout_fragment_pain)
                    NetworkReachability.showInternetSnackbar(rootView, view?.context!!)
                }
            }
            // Leaves the questionnaire the same way finishQuestionnaire does, without sending the
            // current selection.
            R.id.tv_finish_later -> {
                val questionnairesListIntent =
                    Intent(view?.context!!, QuestionnairesListActivity::class.java)
                questionnairesListIntent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(questionnairesListIntent)
            }
        }
    }

}
