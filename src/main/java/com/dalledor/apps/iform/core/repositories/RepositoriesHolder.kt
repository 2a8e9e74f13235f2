/*
 * Groups the app's repositories behind one interface so that callers such as AutoFilterViewModel
 * receive a single object. Shared-preference and API repositories are looked up by name, and the
 * shared-preference lookup defaults to Constants.PREFERENCE_FILE_DEFAULT.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.TempTableRepository
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.SharedPreferenceRepository
import com.dalledor.apps.iform.core.repositories.companyinfo.CompanyInfoRepository
import com.dalledor.apps.iform.core.repositories.filerepository.FileRepository
import com.dalledor.apps.iform.core.repositories.user.UserRepository

interface RepositoriesHolder {

    val userRepository: UserRepository
    val recordRepository: RecordRepository
    val pageRepository: PageRepository
    val elementRepository: ElementRepository
    val databaseRepository: DatabaseRepository
    fun getSharedPreferenceRepository(name: String = Constants.PREFERENCE_FILE_DEFAULT): SharedPreferenceRepository

    /**
     * Returns the apisdk ApiRepository type, which is not the ApiRepository that
     * IFormApiRepository implements in this package.
     */
    fun getApiRepository(name: String): com.dalledor.apps.apisdk.ApiRepository

    val fileRepository: FileRepository

    val dataFieldRepository: DataFieldRepository
    val companyInfoRepository: CompanyInfoRepository
    val lookupDataRepository: TempTableRepository

}
