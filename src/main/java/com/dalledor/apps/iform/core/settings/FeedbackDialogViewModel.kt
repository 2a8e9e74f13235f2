/*
 * Runs two background jobs on the IO dispatcher for the feedback dialog and reports their results
 * through LiveData. postValue is used because the results arrive off the main thread. One job
 * looks up the user's email, and the other adds the profile ID to the feedback JSON and posts it.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.JsonObject
import com.dalledor.apps.apisdk.ApiResponse
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FeedbackDialogViewModel(private val holder: RepositoriesHolder) : ViewModel() {

    // The feedback webhook setting (pref "feedbackWebhook", default R.string.feedback_webhook).
    private val FEEDBACK_URL = holder.getSharedPreferenceRepository().getString("feedbackWebhook").orEmpty()
        .ifEmpty { EMApplication.getInstance().getString(R.string.feedback_webhook) }

    /**
     * Each result is wrapped in an Event, which the dialog reads through getContentIfNotHandled.
     */
    val feedbackPostStatus: MutableLiveData<Event<ApiResponse<String>>> by lazy {
        MutableLiveData<Event<ApiResponse<String>>>()
    }

    val feedbackEmailLiveData : MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    fun loadUserEmail(username: String){
        viewModelScope.launch(Dispatchers.IO) {
            val zcUser = holder.userRepository.getUser(username)
            feedbackEmailLiveData.postValue(zcUser.email)
        }
    }

    fun postFeedback(json: JsonObject) {
        viewModelScope.launch(Dispatchers.IO) {
            // Needs a string "username" property in the JSON; the dialog sends "" when preferences
            // have none.
            json.addProperty("profileID", holder.userRepository.getUser(json.get("username").asString).profileId.toString())
            val result: ApiResponse<String> = holder.getApiRepository("https://${json.get("serverName").asString}").post(
                FEEDBACK_URL,
                json
            )
            feedbackPostStatus.postValue(Event(result))
        }
    }
}
