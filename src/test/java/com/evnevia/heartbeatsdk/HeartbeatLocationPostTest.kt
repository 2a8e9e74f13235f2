/*
 * A local `HttpServer` on a free port records the body of each request to `/locations`, in arrival
 * order, in `bodies`. The test drives the post-location use case directly while changing the
 * network capabilities `ConnectivityManager` reports. An offline call must leave nothing on the
 * server and one entry in the shared-preferences queue. The next online call must send the queued
 * and the new location in a single request and empty the queue.
 */
package com.evnevia.heartbeatsdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HeartbeatLocationPostTest {

    private lateinit var server: HttpServer
    private val bodies = mutableListOf<String>()

    @Before
    fun setUp() {
        // Port 0 lets the OS pick a free port, which is read back from `server.address` when the
        // config URL is built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/locations") { exchange ->
            bodies.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            // Every request gets a 200 reply with a small JSON body.
            val reply = "{\"ok\":true}".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        // `Heartbeat.init` runs before each test, ahead of any use case being created.
        Heartbeat.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * `Location` resolves to this package's own type, not `android.location.Location`, which is
     * not imported here; only the latitude varies between calls.
     */
    private fun location(latitude: Double) =
        Location(7, "ann", latitude, 2.0, 5f, 0.0, 0f, 1.7e9, 3)

    @Test
    fun offlineLocationIsQueuedAndPostedWithTheNextOne() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val config = HeartbeatConfig(true, "http://127.0.0.1:${server.address.port}/locations", "ann", 7, 3, 60000)
        val useCase = UseCaseFactoryImp.createPostLocationUseCase(config)
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        // The capabilities start with no internet capability, so the first location is treated as
        // offline.
        val capabilities = ShadowNetworkCapabilities.newInstance()

        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        useCase.newLocationReceived(location(1.0))
        assertEquals("nothing reaches the server while offline", 0, bodies.size)
        // The queue's preferences file name carries the same 7 that the config and the locations
        // use.
        val stored = app.getSharedPreferences("7_heartbeat_locations", Context.MODE_PRIVATE)
        assertEquals("offline location queued", 1, stored.getInt("count", 0))

        // The same capabilities object registered above is changed in place, so the manager
        // reports internet from now on.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        useCase.newLocationReceived(location(2.0))

        assertEquals("one request for the queue and the new location", 1, bodies.size)
        val posted = JsonParser.parseString(bodies[0]).asJsonArray
        // The new location comes first and the queued one second: [2.0, 1.0].
        assertEquals(listOf(2.0, 1.0), posted.map { it.asJsonObject["latitude"].asDouble })
        // The default is -1, so the check passes only if the count was written back as 0, not
        // merely removed.
        assertEquals(0, stored.getInt("count", -1))
    }
}
