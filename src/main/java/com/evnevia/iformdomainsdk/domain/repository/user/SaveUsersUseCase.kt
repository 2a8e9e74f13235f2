/*
 * Tags each user with the configured profile id and a version, then saves the whole list and
 * returns the Int that the repository's save gives back.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.evnevia.iformdomainsdk.domain.repository.UseCase

class SaveUsersUseCase(
    private val userLocalRepository: UserLocalRepository,
    private val profileId: Long,
    private val currentUserId: Long,
    private val currentUserVersion: Int
): UseCase<List<User>, Int> {

    override suspend fun execute(list: List<User>): Int {
        list.forEach { user ->
            user.profileId = profileId
            user.version = -1
            // Only the current user keeps a real version. For example, with currentUserId 7 and
            // currentUserVersion 3, user 7 gets 3 and every other user gets -1.
            if(user.id == currentUserId) {
                user.version = currentUserVersion
            }

        }
        return userLocalRepository.save(list)
    }

}
