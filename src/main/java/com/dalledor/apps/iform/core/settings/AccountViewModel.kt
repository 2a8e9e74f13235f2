/*
 * Loads the user and company records once, when the model is created, and exposes them as LiveData
 * for the account screen.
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

class AccountViewModel(private val repositoryHolder: RepositoriesHolder,
                       private val username: String):
    ViewModel() {

    val userData: MutableLiveData<ZCUser> by lazy {
        MutableLiveData<ZCUser>()
    }

    val companyInfoData: MutableLiveData<ZCCompanyInfo> by lazy {
        MutableLiveData<ZCCompanyInfo>()
    }

    init {
        loadData()
    }

    /**
     * Runs on the IO dispatcher, so results go out through postValue, which may be called off the
     * main thread. The user is fetched before the company info, and the coroutine is cancelled
     * when the model is cleared.
     */
    private fun loadData(){
        viewModelScope.launch(Dispatchers.IO) {
            userData.postValue(repositoryHolder.userRepository.getUser(username = username))
            companyInfoData.postValue(repositoryHolder.companyInfoRepository.getCompanyInfo())
        }
    }
}
