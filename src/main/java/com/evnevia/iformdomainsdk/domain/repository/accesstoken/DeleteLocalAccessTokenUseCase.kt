package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.evnevia.iformdomainsdk.domain.repository.UseCase

class DeleteLocalAccessTokenUseCase(private val localRepository: AccessTokenLocalRepository) : UseCase<Void?, Unit> {

    /**
     * Deletes the locally stored Access Token.
     * @param v type void
     */
    override suspend fun execute(v: Void?) {
        // Passes null as the lookup key, so the delete ignores any credentials.
        localRepository.delete(null)
    }
}
