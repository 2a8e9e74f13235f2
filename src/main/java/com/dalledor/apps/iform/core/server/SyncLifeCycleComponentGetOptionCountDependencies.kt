/*
 * Assembles the object graph for the option-count dependency sync step and runs it in one pass.
 * One Retrofit service for the server backs both the API and access-token repositories. The
 * element, dependency and page repositories sit on SQL DAOs. Everything goes, with the
 * credentials, into OptionCountDependencyHelper, whose createOptionCountDependencies consumes the
 * map of Long keys to OptionCountData sets.
 */
package com.dalledor.apps.iform.core.server

import android.content.Context
import com.dalledor.apps.apisdk.ApiCallsKt
import com.dalledor.apps.apisdk.RetrofitClient
import com.dalledor.apps.iform.core.repositories.ApiResponse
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
 * the result list holds the error and failure responses.
 */
internal suspend fun getOptionCountDependenciesSuspend(
    serverName: String,
    context: Context,
    username: String,
    password: String,
    data: Map<Long, Set<OptionCountData>>
): List<ApiResponse<*>> {
    val client = RetrofitClient.getRetrofitClient("https://$serverName")
    val apiService = client.create(ApiCallsKt::class.java)
    val elementAttributeDao = SqlElementAttributeDao()
    // The element DAO is built on the attribute DAO, so element reads go through that attribute
    // DAO.
    val elementDao = SqlElementDao(
        attributeDao = elementAttributeDao
    )
    val optionCountRepository = SqlElementRepository(elementDao = elementDao)
    val elementDependencyDao = SqlElementDependencyDao()
    val dependencyRepository = SqlElementDependencyRepository(dao = elementDependencyDao)
    val apiRepository = IFormApiRepository(apiCallsKt = apiService)
    // The token repository shares apiService with the API repository and also takes the Context.
    val tokenRepository = IformAccessTokenRepository(apiCallsKt = apiService, context = context)
    val pageSqlDao = SqlPageDao()
    val pageRepository = SqlPageRepository(pageSqlDao)
    return OptionCountDependencyHelper(
        elementRepo = optionCountRepository,
        elementDependencyRepository = dependencyRepository,
        apiRepo = apiRepository,
        accessTokenRepo = tokenRepository,
        pageRepo = pageRepository,
        username = username,
        password = password
    ).createOptionCountDependencies(data)
}
