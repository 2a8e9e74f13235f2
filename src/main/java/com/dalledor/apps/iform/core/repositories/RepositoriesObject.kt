/*
 * Builds the app's data-access objects once, on first use, and hands them out through the
 * RepositoriesHolder properties. Each SQL repository is wrapped around its DAO inside a Kotlin
 * `lazy` block, which by default creates the value once even across threads, so every later read
 * returns that same instance. Some DAOs are shared: one attribute DAO feeds both the element DAO
 * and the attribute repository. The two `get...` functions instead build a new object on every
 * call.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.apisdk.ApiCallsKt
import com.dalledor.apps.apisdk.ApiRepository
import com.dalledor.apps.apisdk.IformApiRepository
import com.dalledor.apps.apisdk.RetrofitClient
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.TempTableRepository
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.SqlTempTableDao
import com.dalledor.apps.iform.core.repositories.LookupDataRepository.SqlTempTableRepository
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.AndroidSharedPreferenceRepository
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.SharedPreferenceRepository
import com.dalledor.apps.iform.core.repositories.companyinfo.CompanyInfoRepository
import com.dalledor.apps.iform.core.repositories.companyinfo.SqlCompanyInfoDao
import com.dalledor.apps.iform.core.repositories.companyinfo.SqlCompanyInfoRepository
import com.dalledor.apps.iform.core.repositories.elementattributes.ElementAttributeDao
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeDao
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeRepository
import com.dalledor.apps.iform.core.repositories.filerepository.AndroidFileRepository
import com.dalledor.apps.iform.core.repositories.filerepository.FileRepository
import com.dalledor.apps.iform.core.repositories.user.SqlUserDao
import com.dalledor.apps.iform.core.repositories.user.SqlUserRepository
import com.dalledor.apps.iform.core.repositories.user.UserRepository

import org.threeten.bp.Clock

/**
 * Singleton object to access repositories
 */
object RepositoriesObject : RepositoriesHolder {

    /**
     * This DAO instance is shared by elementDao and elementAttributeRepo, and is created by
     * whichever of the two is first touched.
     */
    internal val elementAttributeDao: ElementAttributeDao by lazy { SqlElementAttributeDao() }

    /**
     * Reading this builds elementAttributeDao first if needed; elementRepo and dataFieldRepo both
     * wrap this one instance, so element data read through either goes through the same DAO.
     */
    internal val elementDao: ElementDao by lazy { SqlElementDao(elementAttributeDao) }

    private val elementRepo: ElementRepository by lazy { SqlElementRepository(elementDao) }

    private val dataFieldRepo: DataFieldRepository by lazy { SqlDataFieldRepository(SqlDataFieldDao(elementDao)) }

    private val elementDependencyRepo by lazy { SqlElementDependencyRepository(SqlElementDependencyDao()) }

    private val recordRepo: RecordRepository by lazy { SqlRecordRepository(SqlRecordDao()) }

    private val pageRepo: PageRepository by lazy { SqlPageRepository(SqlPageDao()) }

    private val tempTableRepo: TempTableRepository by lazy { SqlTempTableRepository(SqlTempTableDao()) }

    private val userRepo: UserRepository by lazy { SqlUserRepository(SqlUserDao()) }

    private val companyInfoRepo: CompanyInfoRepository by lazy { SqlCompanyInfoRepository(SqlCompanyInfoDao()) }

    /**
     * EMApplication.getInstance() is only evaluated on the first read of fileRepository, so the
     * application instance must exist by then; the clock uses the device's default zone.
     */
    private val fileRepo: FileRepository by lazy {
        AndroidFileRepository(EMApplication.getInstance().applicationContext, Clock.systemDefaultZone())
    }

    private val databaseRepo: DatabaseRepository by lazy { SqlDatabaseRepository() }

    private val elementAttributeRepo by lazy { SqlElementAttributeRepository(elementAttributeDao) }


    /**
     * Nothing is cached here, so each call builds a fresh Retrofit-backed API repository for the
     * given baseUrl; callers that reuse one should keep the result.
     */
    override fun getApiRepository(baseUrl: String): ApiRepository =
        IformApiRepository(
            RetrofitClient.getRetrofitClient(baseUrl)
                .create(ApiCallsKt::class.java)
        )

    /**
     * Each overridden property just returns its lazy field, so the first read pays the
     * construction cost and all later reads get that same object.
     */
    override val companyInfoRepository: CompanyInfoRepository
        get() = companyInfoRepo

    override val dataFieldRepository: DataFieldRepository
        get() = dataFieldRepo

    override val databaseRepository: DatabaseRepository
        get() = databaseRepo

    override val elementRepository: ElementRepository
        get() = elementRepo

    override val fileRepository: FileRepository
        get() = fileRepo

    /**
     * Lookup data is served by the temp-table repository built over SqlTempTableDao.
     */
    override val lookupDataRepository: TempTableRepository
        get() = tempTableRepo

    override val pageRepository: PageRepository
        get() = pageRepo

    override val recordRepository: RecordRepository
        get() = recordRepo

    /**
     * A new preferences wrapper is made per call, keyed by the file name; it needs EMApplication
     * to be initialised at call time.
     */
    override fun getSharedPreferenceRepository(file: String): SharedPreferenceRepository {
        return AndroidSharedPreferenceRepository(EMApplication.getInstance().applicationContext, file)
    }

    override val userRepository: UserRepository
        get() = userRepo
}
