/*
 * Runs the troubleshooting actions for a settings screen: emptying the database, passing on alert
 * confirmations, and pairing a clicked support item with company info. Repository work runs on the
 * IO dispatcher inside viewModelScope, so it is cancelled when the ViewModel is cleared. Results
 * are posted through postValue and wrapped in Event.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SupportTroubleshootingViewModel(private val holder : RepositoriesHolder)  : ViewModel(){

    val supportItemKey : MutableLiveData<Pair<ZCCompanyInfo, Event<String>>> by lazy { MutableLiveData<Pair<ZCCompanyInfo,Event<String>>>() }
    val emptyDbStatus : MutableLiveData<Event<Boolean>> by lazy { MutableLiveData<Event<Boolean>>() }
    val alertConfirmation : MutableLiveData<Event<Int>> by lazy { MutableLiveData<Event<Int>>() }

    fun emptyDatabase(){
        viewModelScope.launch(Dispatchers.IO) {
            // The status reported by the repository is passed on unchanged to emptyDbStatus
            // observers.
            val status = holder.databaseRepository.emptyDatabase()
            emptyDbStatus.postValue(Event(status))
        }

    }


    /**
     * Only relays the key, so observers get it once per confirmation.
     */
    fun handleAlertConfirmationEvent(eventKey: Int){
        alertConfirmation.postValue(Event(eventKey))
    }

    fun handleItemClick(key: String){
        viewModelScope.launch(Dispatchers.IO) {
            // Awaiting right away makes this run in sequence, like a direct call. The company info
            // is fetched again on each click.
            val companyInfo = async { holder.companyInfoRepository.getCompanyInfo()}.await()
            supportItemKey.postValue(Pair(companyInfo, Event(key)))
        }
    }
}
