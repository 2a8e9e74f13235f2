/*
 * Carries the outcomes of sync, logout, heartbeat setup and user switching to the observing UI as
 * one-shot Event values on LiveData. Most methods only wrap their arguments in an Event and post
 * it. getUserId, logoutApi, startHeartbeat and clearStoredAccessToken first run repository or SDK
 * work on the IO dispatcher inside viewModelScope, so that work is cancelled when the ViewModel is
 * cleared. Support-email requests go through a buffered channel read as a Flow rather than
 * LiveData. Because postValue is used, callers may post from any thread, but a second post before
 * the main thread runs can replace the first.
 */
package com.dalledor.apps.iform.core.server

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.syncreport.SyncMessage
import com.evnevia.heartbeatsdk.HeartbeatConfig
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.data.UseCasesFactoryImp
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class SyncViewModel : ViewModel() {

    val syncCompleteEvent: MutableLiveData<Event<Pair<ArrayList<String>, ArrayList<SyncMessage>>>> by lazy {
        MutableLiveData()
    }

    val logoutSyncCompleteEvent: MutableLiveData<Event<ArrayList<String>>> by lazy {
        MutableLiveData()
    }

    val logoutSyncErrorEvent: MutableLiveData<Event<Pair<ArrayList<String>, ArrayList<SyncMessage>>>> by lazy {
        MutableLiveData()
    }

    val ssoEvent: MutableLiveData<Event<Boolean>> by lazy {
        MutableLiveData()
    }

    val remoteWipeEvent: MutableLiveData<Event<String>> by lazy {
        MutableLiveData()
    }

    val userIdLoadEvent: MutableLiveData<Event<Long>> by lazy {
        MutableLiveData()
    }

    val logoutCompletedEvent: MutableLiveData<Event<Pair<ArrayList<String>, LocalResponse<Boolean>>>> by lazy {
        MutableLiveData()
    }

    val syncCancelledEvent: MutableLiveData<Event<ArrayList<SyncMessage>>> by lazy {
        MutableLiveData()
    }

    val heartbeatConfigLoadedEvent: MutableLiveData<Event<HeartbeatConfig>> by lazy {
        MutableLiveData<Event<HeartbeatConfig>>()
    }

    val switchUserEvent: MutableLiveData<Event<Boolean>> by lazy {
        MutableLiveData()
    }

    fun completedSyncEvent(successMessages: ArrayList<String>, errorMessages: ArrayList<SyncMessage>) {
        syncCompleteEvent.postValue(Event(Pair(successMessages, errorMessages)))
    }

    fun errorLogoutSyncEvent(successMessages: ArrayList<String>, errorMessages: ArrayList<SyncMessage>) {
        logoutSyncErrorEvent.postValue(Event(Pair(successMessages, errorMessages)))
    }

    fun completedLogoutSyncEvent(messages: ArrayList<String>) {
        logoutSyncCompleteEvent.postValue(Event(messages))
    }

    fun ssoEvent(isSso: Boolean) {
        ssoEvent.postValue(Event(isSso))
    }

    fun completedRemoteWipeEvent(fault: String) {
        remoteWipeEvent.postValue(Event(fault))
    }

    /**
     * Returns the Job so the caller can join or cancel the lookup. The user's primaryKey is posted
     * as it is, with no check against -1 as in startHeartbeat.
     */
    fun getUserId(username: String): Job {

        return viewModelScope.launch(Dispatchers.IO) {
            val user = RepositoriesObject.userRepository.getUser(username)
            userIdLoadEvent.postValue(Event(user.primaryKey))
        }
    }

    fun logoutApi(username: String, password: String, server: String, params: LogoutParams, successMessages: ArrayList<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            // The logout result is sent together with the earlier successMessages, so one observer
            // receives both the sync messages and the logout outcome.
            val logoutResult = SyncStepHelper.logout(params, username, password, server)

            logoutCompletedEvent.postValue(Event(Pair(successMessages, logoutResult)))
        }
    }

    fun syncCancelled(messages: ArrayList<SyncMessage>) {
        syncCancelledEvent.postValue(Event(messages))
    }

    /**
     * holder defaults to the shared RepositoriesObject, but another RepositoriesHolder can be
     * passed in its place.
     */
    fun startHeartbeat(
        username: String,
        holder: RepositoriesHolder = RepositoriesObject
    ) {

        viewModelScope.launch(Dispatchers.IO) {

            val user = holder.userRepository.getUser(username)

            // A primaryKey of -1 or below counts as no stored user, and nothing is posted.
            if (user.primaryKey > -1) {

                val companyInfo = holder.companyInfoRepository.getCompanyInfo()

                val dynamicAttributes = companyInfo.dynamicAttributes

                // Tracking is enabled only when the attribute's string is exactly "1". A missing
                // attribute or a missing value gives false.
                val isTrackingEnabled = dynamicAttributes.find { it.attributeName == "user_location_tracking_status" }?.value?.asString == "1"

                val trackingUrl = dynamicAttributes.find { it.attributeName == "user_location_tracking_url" }?.value?.asString

                val trackingInterval = dynamicAttributes.find { it.attributeName == "user_location_tracking_interval" }?.value?.asString

                // A config is posted only when both the URL and the interval are non-empty.
                // Otherwise the coroutine ends silently.
                if (!trackingUrl.isNullOrEmpty() && !trackingInterval.isNullOrEmpty()) {

                    // convert to millis
                    val intervalMillis = (trackingInterval.trim().toIntOrNull() ?: return@launch) * 60L * 1000L

                    val heartbeatConfig = HeartbeatConfig(isTrackingEnabled, trackingUrl, username, user.primaryKey, user.profileId, intervalMillis)

                    heartbeatConfigLoadedEvent.postValue(Event(heartbeatConfig))
                }
            }

        }
    }

    fun switchUser() {
        switchUserEvent.postValue(Event(true))
    }

    /**
     * Being sealed, SyncEvent lets a when over received events list every subtype without an else
     * branch.
     */
    sealed class SyncEvent() {
        class EmailSupportEvent(val server: String, val file: File) : SyncEvent()
    }

    /**
     * BUFFERED lets send return at once until the buffer fills. With receiveAsFlow, each event
     * reaches only one collector, and events sent while nothing collects wait in the channel.
     */
    private val eventChannel = Channel<SyncEvent>(Channel.BUFFERED)
    val eventsFlow: Flow<SyncEvent> = eventChannel.receiveAsFlow()

    fun emailSyncLogToSupport(server: String, file: File) {
        // This runs on viewModelScope's default main dispatcher. send suspends only when the
        // buffer is full.
        viewModelScope.launch {
            eventChannel.send(SyncEvent.EmailSupportEvent(server, file))
        }
    }

    fun clearStoredAccessToken() {
        viewModelScope.launch(Dispatchers.IO) {
            // The cast fixes the use case's input type, so null can be passed as its parameter.
            @Suppress("UNCHECKED_CAST")
            (UseCasesFactoryImp.createDeleteLocalAccessTokenUseCase() as UseCase<Void?, *>).execute(null)
        }
    }
}
