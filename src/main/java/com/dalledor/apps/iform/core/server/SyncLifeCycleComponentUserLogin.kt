package com.dalledor.apps.iform.core.server

import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.LoginParams

/*
    Only need the raw data.  Use of the data tells us if this is good or not,
    or what to do upon error or not
 */
internal suspend fun userLoginSuspend(
    params: LoginParams,
    username: String,
    password: String,
    server: String,
) = SyncStepHelper.login(params, username, password, server)
