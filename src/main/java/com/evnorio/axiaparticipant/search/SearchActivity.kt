/*
 * Runs a search screen where each change to the search field cancels the previous request and, for
 * non-empty text with a network available, clears the shown results and asks SearchViewModel for
 * new ones. Results and errors come back through two LiveData observers. Successes are appended to
 * one ArrayList that SearchAdapter holds by reference, and errors show a snackbar and may send the
 * user to sign-in. Row taps come back through OnResourceClicked and open an article or video
 * screen by the resource's id. onCreate sets up the view model and adapter before the text
 * listener is added, so no search starts before the adapter exists.
 */
package com.evnorio.axiaparticipant.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.evnorio.axiapartic.ArticleActivity
import com.evnorio.axiaparticipant.AxiaApplication
import com.evnorio.axiaparticipant.R
import com.evnorio.axiaparticipant.baseActivity.BaseActivity
import com.evnorio.axiaparticipant.data.pojo.resource.Resource
import com.evnorio.axiaparticipant.partner.partnerNavigationDrawer.PartnerNavigationDrawerActivity
import com.evnorio.axiaparticipant.partner.videoActivity.VideoActivity
import com.evnorio.axiaparticipant.patient.erasResources.ErasActivity
import com.evnorio.axiaparticipant.utils.AppConst
import com.evnorio.axiaparticipant.utils.NetworkReachability
import com.evnorio.axiaparticipant.utils.SessionManager

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity(), TextWatcher, OnResourceClicked, View.OnClickListener {

    // Null until initAdapter runs, so every use goes through a safe call.
    private var searchAdapter: SearchAdapter? = null
    private var searchViewModel: SearchViewModel? = null
    // The same ArrayList instance is handed to SearchAdapter, so any change here must be followed
    // by a notify call on the adapter to show up.
    private var searchResultsList: ArrayList<Resource> = arrayListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        initViewModel()
        initRecycler()
        initAdapter()
        setClickListeners()
    }


    private fun initViewModel() {
        searchViewModel = ViewModelProvider(this).get(SearchViewModel::class.java)

        // Appends rather than replaces, because the list is only emptied in onTextChanged when a
        // new search starts. A response with null resources is ignored.
        searchViewModel?.searchSuccessResponse?.observe(this, Observer {
            if (it?.resources != null) {
                searchResultsList.addAll(it.resources as Collection<Resource>)
                searchAdapter?.notifyDataSetChanged()
                // Replays the RecyclerView's layout animation so the new rows animate in.
                recycler_search.scheduleLayoutAnimation()
            }
        })

        searchViewModel?.searchErrorResponse?.observe(this, Observer {
            if (it != null) {
                AxiaApplication.showErrorSnackbar(
                    coordinator_layout_search,
                    it.errorMessage!!
                )
            }

            // Checked apart from the snackbar, so a forbidden or unauthorized status shows the
            // message and then leaves for sign-in.
            if (it?.statusCode == AppConst.FORBIDDEN || it?.statusCode == AppConst.UNAUTHORIZED) {
                navigateToSignInActivityUnAuth()
            }
        })

    }


    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(this)
        recycler_search.layoutManager = layoutManager
    }


    private fun initAdapter() {
        searchAdapter = SearchAdapter(WeakReference(this), searchResultsList, this)
        recycler_search.adapter = searchAdapter
    }


    private fun setClickListeners() {
        et_search.addTextChangedListener(this)
        tv_cancel.setOnClickListener(this)
        layout_couldnt_find.setOnClickListener(this)

        et_search.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(
                v: View?,
                event: MotionEvent?
            ): Boolean {
                if (event != null) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        // Index 2 of compoundDrawables is the right-hand drawable. A release whose
                        // raw x falls within that drawable's width of the field's right edge
                        // clears the text. For example, with right 1000 and width 48, any rawX of
                        // 952 or more clears. Returning true consumes the touch.
                        if (event.rawX >= (et_search.right - et_search.compoundDrawables[2].bounds.width())) {
                            clearSearchEditText()
                            return true
                        }
                    }
                }
                return false
            }
        })
    }


    private fun clearSearchEditText() {
        et_search.text.clear()
    }


    override fun afterTextChanged(s: Editable?) {
    }


    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }


    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        val searchKeyWord = s.toString().trim()

        // Runs on every change, even one that leaves the field empty, before any new search is
        // started.
        searchViewModel?.cancelApiCallRequest()

        // Empty or whitespace-only text starts no search and leaves the current results on screen.
        if (searchKeyWord.isNotEmpty()) {
            searchResultsList.clear()
            searchAdapter?.notifyDataSetChanged()

            // Offline, the list has already been cleared, so the user sees an empty list plus the
            // internet snackbar.
            if (NetworkReachability.isNetworkAvailable(this)) {
                searchViewModel?.searchResources(s.toString().trim())

            } else {

                NetworkReachability.showInternetSnackbar(
                    coordinator_layout_search,
                    this
                )

            }
        }
    }


    fun showLoadingIndicator() {
        loading_indicator.visibility = View.VISIBLE
    }


    fun hideLoadingIndicator() {
        loading_indicator.visibility = View.GONE
    }


    override fun resourceClicked(resource: Resource) {

        if (NetworkReachability.isNetworkAvailable(this)) {

            // The match on "article" is case-sensitive here. Any other type, including null, opens
            // VideoActivity. Both screens get the id under the same extra key.
            if (resource.type.equals("article")) {
                val intent = Intent(this, ArticleActivity::class.java)
                intent.putExtra("resObjIdSearch", resource.id)
                startActivity(intent)

            } else {
                val intent = Intent(this, VideoActivity::class.java)
                intent.putExtra("resObjIdSearch", resource.id)
                startActivity(intent)
            }

        } else {

            NetworkReachability.showInternetSnackbar(
                coordinator_layout_search,
                this
            )

        }

    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_cancel -> {
                finish()
            }
            R.id.layout_couldnt_find -> {
                navigateToErasActivity()
            }

        }
    }

    // userType is compared without regard to case. Primary and secondary users each go to their
    // own screen and this one finishes. Any other value does nothing and the search screen stays
    // open.
    private fun navigateToErasActivity() {
        val sessionManager = SessionManager(WeakReference(this))

        if (sessionManager.userType.equals("primary", true)) {
            startActivity(Intent(this, ErasActivity::class.java))
            finish()

        } else if (sessionManager.userType.equals("secondary", true)) {
            startActivity(Intent(this, PartnerNavigationDrawerActivity::class.java))
            finish()
        }
    }

}
