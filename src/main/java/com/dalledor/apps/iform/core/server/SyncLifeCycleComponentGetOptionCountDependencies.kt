package com.dalledor.apps.iform.core.server

import android.content.Context
import com.dalledor.apps.apisdk.ApiCallsKt
import com.dalledor.apps.apisdk.RetrofitClient
import com.dalledor.apps.iform.core.repositories.IFormApiRepository
import com.dalledor.apps.iform.core.repositories.IformAccessTokenRepository
import com.dalledor.apps.iform.core.repositories.SqlElementDao
import com.dalledor.apps.iform.core.repositories.SqlElementDependencyDao
import com.dalledor.apps.iform.core.repositories.SqlElementDependencyRepository
import com.dalledor.apps.iform.core.repositories.SqlElementRepository
import com.dalledor.apps.iform.core.repositories.SqlPageDao
import com.dalledor.apps.iform.core.repositories.SqlPageRepository
import com.dalledor.apps.iform.core.repositories.elementattributes.SqlElementAttributeDao

/**
 * Builds every DAO and repository fresh on each call, so nothing is shared with other sync steps;
 * the result list may hold null entries, which callers must handle.
 */
internal suspend fun getOptionCountDependencies(
    serverName: String,
    context: Context,
    username: String,
    password: String,
    data: Map<String, Any>
): List<DependencyRecordsOptions?> {
    // The scheme is always https: serverName must be a bare host with no scheme prefix, or the
    // base URL becomes malformed.
    val client = RetrofitClient.getRetrofitClient("https://$serverName")
    val apiService = client.create(ApiCallsKt::class.java)
    // The attribute DAO is passed into the element DAO, so it has to be created first.
    val elementAttributeDao = SqlElementAttributeDao()
    val elementDao = SqlElementDao(
        elementAttributeDao = elementAttributeDao
    )
    val optionCountRepository = SqlElementRepository(elementDao = elementDao)
    val elementDependencyDao = SqlElementDependencyDao()
    val dependencyRepository = SqlElementDependencyRepository(dao = elementDependencyDao)
    val apiRepository = IFormApiRepository(apiCalls = apiService)
    // The token repository and the API repository share one Retrofit service, so both talk to the
    // same server.
    val tokenRepository = IformAccessTokenRepository(apiCalls = apiService, context = context)
    val pageSqlDao = SqlPageDao()
    val pageRepository = SqlPageRepository(pageSqlDao)
    // Note the named arguments: the element repository fills recordSummaryInfoRepository and the
    // dependency repository fills elementDependencyId.
    return OptionCountDependencyHelper(
        recordSummaryInfoRepository = optionCountRepository,
        elementDependencyId = dependencyRepository,
        apiRepository = apiRepository,
        token = tokenRepository,
        pageRepository = pageRepository,
        username = username,
        password = password
    ).createOptionCountDependencies(data)
}
