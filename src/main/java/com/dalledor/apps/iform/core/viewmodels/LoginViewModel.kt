/*
 * Runs a login through SyncStepHelper on an IO coroutine and turns its LocalResponse into a
 * ZCLoginResponse, wrapped in an Event and posted to loginEvent. Success gets a fixed message,
 * failure carries the helper's message and error code, and both echo the given credentials back.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.data.ZCLoginResponse
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    val loginEvent: MutableLiveData<Event<ZCLoginResponse>> by lazy {
        MutableLiveData<Event<ZCLoginResponse>>()
    }

    fun loginApi(username: String, password: String, server: String, params: LoginParams) {

        viewModelScope.launch(Dispatchers.IO) {
            val result = SyncStepHelper.login(params, username, password, server)

            // Only Success and Failure post anything; any other LocalResponse result leaves
            // loginEvent untouched, so observers receive nothing.
            if (result is LocalResponse.Success) {
                val response = ZCLoginResponse()
                response.responseMessage = "Login Successful"
                response.username = username
                response.password = password
                loginEvent.postValue(Event(response))
            }
            else if (result is LocalResponse.Failure){
                val response = ZCLoginResponse()
                response.responseMessage = result.message
                // responseCode is set only on failure, so on success it keeps whatever default
                // ZCLoginResponse gives it.
                response.responseCode = result.errorCode
                response.username = username
                response.password = password
                loginEvent.postValue(Event(response))
            }
        }
    }
}
