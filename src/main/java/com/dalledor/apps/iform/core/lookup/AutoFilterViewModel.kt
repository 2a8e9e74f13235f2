/*
 * Runs AutoFilter for lookup elements on the IO dispatcher in viewModelScope and publishes the
 * results through autoFilterData as pairs keyed by each element's primaryKey. Each call of either
 * overload posts one whole list, and postValue lets the background coroutine hand the list to
 * observers.
 */
package com.dalledor.apps.iform.core.lookup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.dalledor.apps.iform.core.LookupHelper
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AutoFilterViewModel : ViewModel() {

    val autoFilterData by lazy { ActiveMutableLiveData<List<Pair<Long, JsonObject>>>() }

    fun autoFilter(lookupElementList: List<ZCElement>, lookupHelper: LookupHelper, repositoriesObject: RepositoriesHolder) {
        viewModelScope.launch(Dispatchers.IO) {

            // Results are collected first and posted once, so observers never see a partial list;
            // an empty input list posts an empty list.
            val data = mutableListOf<Pair<Long, JsonObject>>()

            lookupElementList.forEach { elem ->
                val gfjson = AutoFilter(elem, lookupHelper, repositoriesObject).filter()

                data.add(Pair(elem.primaryKey, gfjson as JsonObject))
            }

            autoFilterData.postValue(data)
        }
    }

    fun autoFilter(element: ZCElement, lookupHelper: LookupHelper, repositoriesObject: RepositoriesHolder) {
        viewModelScope.launch(Dispatchers.IO) {
            val gfjson = AutoFilter(element, lookupHelper, repositoriesObject).filter()

            val pairs = listOf(Pair(element.primaryKey, gfjson as JsonObject))
            autoFilterData.postValue(pairs)
        }
    }

}
