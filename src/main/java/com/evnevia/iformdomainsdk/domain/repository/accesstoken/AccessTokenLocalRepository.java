/*
 * Local token store built from three contracts: get a StoredAccessToken by AccessTokenParams, save
 * one and get a Boolean inside LocalResponse, and delete by a String key with no result.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken;

import com.evnevia.iformdomainsdk.domain.repository.Delete;
import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import kotlin.Unit;

public interface AccessTokenLocalRepository extends Get<AccessTokenParams, LocalResponse<? extends StoredAccessToken>>, Save<StoredAccessToken, LocalResponse<? extends Boolean>>, Delete<String, Unit> {

}
