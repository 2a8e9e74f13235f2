/*
 * Loads company info from the holder's repository on an IO coroutine and publishes it through
 * companyData for observers to read.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IdleTimeoutViewModel(private val holder: RepositoriesHolder) : ViewModel() {

    val companyData: MutableLiveData<ZCCompanyInfo> by lazy {
        MutableLiveData<ZCCompanyInfo>()
    }

    fun loadCompanyInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            val companyInfo = holder.companyInfoRepository.getCompanyInfo()

            // postValue is needed because this coroutine runs on Dispatchers.IO, not the main
            // thread; each call posts a fresh value.
            companyData.postValue(companyInfo)
        }
    }

}
