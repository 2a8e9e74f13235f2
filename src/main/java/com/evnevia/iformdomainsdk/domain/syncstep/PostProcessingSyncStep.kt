/*
 * Runs one post-processing use case with no input as a sync step and returns its failure list
 * unchanged.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse.Failure
import com.evnevia.iformdomainsdk.domain.repository.UseCase

class PostProcessingSyncStep(private val useCase: UseCase<in Unit, out List<Failure>>) : SyncStep<List<Failure>> {

    override suspend fun perform() = useCase.execute(Unit)

}
