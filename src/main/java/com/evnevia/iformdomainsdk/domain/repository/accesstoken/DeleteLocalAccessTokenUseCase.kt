package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.evnevia.iformdomainsdk.domain.repository.UseCase

class DeleteLocalAccessTokenUseCase(private val localRepository: AccessTokenLocalRepository) : UseCase<Void?, Unit> {

    /**
     * Deletes the locally stored Access Token.
     * @param v type void
     */
    override suspend fun execute(v: Void?) {
        // The repository keeps a single token and ignores the key, so no credentials are needed.
        localRepository.delete("")
    }
}
