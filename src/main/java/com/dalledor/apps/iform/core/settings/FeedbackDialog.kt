/*
 * Shows a feedback form in an AlertDialog and sends what the user types to the view model, which
 * posts it to a server. onCreateDialog gets the view model and asks it to load the stored user's
 * email, which then fills the email field. It also observes the post status so that a result calls
 * showThanks or showError. onResume sets up the buttons once the dialog is showing: Submit stays
 * disabled while the message is empty, and a click swaps the form for a progress bar and builds
 * the JSON payload.
 */
package com.dalledor.apps.iform.core.settings

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.dalledor.apps.apisdk.ApiResponse
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.repositories.RepositoriesObject

/*
Displays a Dialog with the feedback text entry view built in.
 */
class FeedbackDialog : DialogFragment() {

    /**
     * Assigned in onCreateDialog and used later by the Submit click listener set up in onResume.
     */
    private lateinit var viewModel : FeedbackDialogViewModel
    /**
     * Set when Submit is clicked and read by showError. showError runs only after a post result,
     * so the value is always assigned by then.
     */
    private lateinit var feedbackText: String
    /**
     * onResume runs each time the dialog comes back to the foreground, and this flag keeps the
     * feedback field to a single TextWatcher.
     */
    private var watcherAdded = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        viewModel =
            ViewModelProviders.of(this, FeedbackDialogViewModelFactory(RepositoriesObject)).get(
                FeedbackDialogViewModel::class.java
            )

        val prefs = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)

        // A missing username becomes "". The email lookup runs in the background and reaches the
        // field later through feedbackEmailLiveData.
        val username = prefs.getString("username")

        viewModel.loadUserEmail(username?:"")

        val view =
            LayoutInflater.from(context).inflate(R.layout.fragment_feedback, null)

        val email =
            view.findViewById<TextInputEditText>(R.id.et_feedback_email)

        // Sets the email field each time the view model posts a value, overwriting whatever is in
        // the field at that moment.
        viewModel.feedbackEmailLiveData.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                email.setText(t)
            }
        })
        viewModel.feedbackPostStatus.observe(this, object : Observer<Event<ApiResponse<String>>> {

            override fun onChanged(t: Event<ApiResponse<String>>?) {
                // When this returns null, no branch of the when below matches, so the UI is left
                // as it is.
                val response = t!!.getContentIfNotHandled()
                when (response) {
                    is ApiResponse.Success -> {
                        showThanks()
                    }
                    is ApiResponse.Failure -> {
                        showError()
                    }
                    is ApiResponse.ApiError -> {
                        showError()
                    }
                }
            }
        })

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(context!!)

        // The positive button gets a null listener here. Its real handler is attached in onResume,
        // because AlertDialog buttons exist only once the dialog is shown. A listener set directly
        // on the button keeps the dialog open, so the progress bar and the result can appear
        // inside it.
        builder
            .setView(view)
            .setTitle(getString(R.string.send_us_feedback))
            .setPositiveButton(R.string.submit_button, null)
            .setNegativeButton(R.string.cancel_button,null)

        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onResume() {
        super.onResume()

        // Centres the title by finding the appcompat alertTitle view inside the dialog.
        val textView : TextView? =(dialog!!).findViewById(androidx.appcompat.R.id.alertTitle)
        textView?.gravity = Gravity.CENTER

        val alert = dialog as AlertDialog
        val positiveB = alert.getButton(Dialog.BUTTON_POSITIVE)
        // Submit is enabled only while the feedback text is non-empty, so an empty message cannot
        // be posted; the watcher is added on the first resume only.
        val feedback = alert.findViewById<TextInputEditText>(R.id.et_feedback_text)
        // Sets the starting state. An empty field disables Submit, and text restored after a
        // resume enables it.
        positiveB.isEnabled = !feedback?.text.isNullOrEmpty()
        if (!watcherAdded) feedback?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Typing "a" enables Submit, and deleting back to "" disables it again.
                if (s==null || s.isEmpty()) {
                    alert.getButton(Dialog.BUTTON_POSITIVE).isEnabled = false
                } else {
                    alert.getButton(Dialog.BUTTON_POSITIVE).isEnabled = true
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //Nothing to do here
            }

        })
        watcherAdded = true
        val positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)


        positiveButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // Hides the form and the Submit button itself, so each dialog can send only one
                // post.
                val feedbackLayout = alert.findViewById<LinearLayout>(R.id.ll_feedback)
                feedbackLayout?.visibility = View.GONE
                val progressBar = alert.findViewById<ProgressBar>(R.id.pb_send_feedback)
                progressBar?.visibility = View.VISIBLE
                v!!.visibility = View.GONE
                val email = alert.findViewById<TextInputEditText>(R.id.et_feedback_email)
                // Kept in the field so showError can copy the message to the clipboard if the post
                // fails.
                feedbackText = feedback?.text.toString()
                val sharedPref =RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)
                // Both values are read again from preferences, with "" when missing. The view
                // model reads the "username" and "serverName" keys from this JSON.
                val username = sharedPref.getString("username")?:""
                val serverName = sharedPref.getString("serverName")?:""
                val dataObject = JsonObject()
                dataObject.addProperty("email", email?.text.toString())
                dataObject.addProperty("message", feedbackText)
                dataObject.addProperty("username", username)
                dataObject.addProperty("serviceID","Android")
                dataObject.addProperty("serverName",serverName)

                // The result comes back through the feedbackPostStatus observer set up in
                // onCreateDialog.
                viewModel.postFeedback(dataObject)
            }
        })
    }

    private fun showThanks() {
        val alert = dialog as AlertDialog


        // Replaces the progress bar with the thank-you text and relabels the negative button, the
        // only button still visible, as a dismiss button.
        val progressBar = alert.findViewById<ProgressBar>(R.id.pb_send_feedback)
        progressBar?.visibility = View.GONE

        val thankYouView = alert.findViewById<TextView>(R.id.tv_feedback_thanks)
        thankYouView?.visibility = View.VISIBLE
        val dismissBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        dismissBtn.text = getText(R.string.dismiss)
    }

    private fun showError() {
        val alert = dialog as AlertDialog


        val progressBar = alert.findViewById<ProgressBar>(R.id.pb_send_feedback)
        progressBar?.visibility = View.GONE

        val thankYouView = alert.findViewById<TextView>(R.id.tv_feedback_thanks)
        thankYouView?.visibility = View.VISIBLE
        val dismissBtn = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        dismissBtn.text = getText(R.string.dismiss)

        // Reuses the thank-you view to show the error message text.
        val tvThankYouFeedback = alert.findViewById<TextView>(R.id.tv_feedback_thanks)
        tvThankYouFeedback?.text = getText(R.string.feedback_error)

        // Copies the typed message to the clipboard with the label "feedback", so it can be pasted
        // again after the failed post.
        val clipboard = ContextCompat.getSystemService(context!!,ClipboardManager::class.java)!!

        val clip: ClipData = ClipData.newPlainText("feedback", feedbackText)

        clipboard.setPrimaryClip(clip)
    }

}
