package com.evnevia.heartbeatsdk

/***
 * Default implementation
 * @param onlineRepository - repository to post to
 * @param localRepository - repository to store location updates in
 */
class HeartbeatNewLocationReceivedUseCase(
    private val onlineRepository: OnlineLocationRepository,
    private val localRepository: LocalLocationRepository
) : NewLocationReceivedUseCase {

    override suspend fun newLocationReceived(location: Location) {
        println("received: ${location}")

        // Reading local storage first lets locations queued earlier go out together with the new
        // one.
        val localLocations = localRepository.getAll()

        var locations: MutableList<Location> = localLocations.toMutableList()

        if (locations.isEmpty()) {
            // No locations in local storage, so attempt to post the new location
            val response = onlineRepository.postLocation(location)
            if (response != null) {
                // A non-null response keeps the location in local storage
                localRepository.saveLocation(location)
            }
        } else {
            // Locations exist in local storage, so add the new location to local storage
            localRepository.saveLocation(location)

            // Add the new location to the locations list at the beginning
            locations.add(0, location)

            // Post all locations to the online repository
            postLocations(locations)
        }
    }

    private suspend fun postLocations(locations: List<Location>) {
        // Post locations to the online repository
        val response = onlineRepository.postLocations(locations)

        // Local storage is cleared only when postLocations returns null; a non-null response
        // leaves every stored location in place.
        response?.let {
        } ?: run {
            // A null response clears local storage
            localRepository.deleteAll()
        }
    }
}
