/*
 * Fetches the user named by username and the company info on the IO dispatcher, then publishes
 * both as one pair through navData.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.data.ZCUser
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NavDrawerViewModel(private val repositoriesHolder: RepositoriesHolder, private val username: String) :
    ViewModel(){

    val navData by lazy {MutableLiveData<Pair<ZCUser, ZCCompanyInfo>>()}

    /**
     * Loading starts once at construction, so observers receive data without calling load
     * themselves.
     */
    init {
        load()
    }

    fun load(){
        // The coroutine is tied to viewModelScope and is cancelled when the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            val user = repositoriesHolder.userRepository.getUser(username)

            val data = Pair(user, repositoriesHolder.companyInfoRepository.getCompanyInfo())

            // postValue is used because this runs off the main thread.
            navData.postValue(data)
        }
    }
}
