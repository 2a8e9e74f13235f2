/*
 * Wires concrete parts into the new-location use case.
 */
package com.evnevia.heartbeatsdk

object UseCaseFactoryImp : UseCaseFactory {

    /**
     * Pairs an online repository, built on the shared Retrofit client and the config URL, with
     * local stored locations for the config's user id.
     */
    override fun createPostLocationUseCase(config: HeartbeatConfig): NewLocationReceivedUseCase {
        return HeartbeatNewLocationReceivedUseCase(
                HeartbeatOnlineLocationRepository(
                    RetrofitClient.getClient().create(LocationPostService::class.java),
                    config.url
                ),
                HeartbeatLocalStoredLocations(config.userId)
        )
    }
}
