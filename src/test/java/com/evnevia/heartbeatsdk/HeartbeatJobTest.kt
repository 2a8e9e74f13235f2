package com.evnevia.heartbeatsdk

import android.location.Location
import android.location.LocationManager
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * With the company's location tracking turned on, the first sync starts the heartbeat, and the
 * fixes the device gets reach the form server stand-in as heartbeat posts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class HeartbeatJobTest : JobTestBase() {

    @After
    fun stopHeartbeat() {
        Heartbeat.stop()
        System.clearProperty("robolectric.bindRealServices")
    }

    @Test
    fun twoFixesArePostedToTheServer() {
        server.companyAttribute("user_location_tracking_status", "1")
        // The heartbeat's one HTTPS client lives as long as the process: the app starts anew here, so it
        // is built again, with the trust store that startServer set (an earlier test may have built it before).
        RetrofitClient::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, null)
        // As on a device, binding to the app's own service creates it and hands its binder back.
        System.setProperty("robolectric.bindRealServices", "true")
        AppHost.signIn(server)
        assertTrue("the first sync starts the heartbeat", AppHost.awaitMain {
            shadowOf(app).allStartedServices.any {
                it.getParcelableExtra<HeartbeatConfig>(HeartbeatService.EXTRA_HEARTBEAT_CONFIG)?.enabled == true
            }
        })

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        for ((n, latitude) in listOf(40.7128, 40.7228).withIndex()) {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude; longitude = -74.006; time = System.currentTimeMillis()
            })
            assertTrue("fix ${n + 1} is posted", AppHost.awaitMain { server.heartbeats().size == n + 1 })
        }
        val posts = server.heartbeats().map { JsonParser.parseString(it).asJsonObject }
        assertEquals(listOf(40.7128, 40.7228), posts.map { it["latitude"].asDouble })
        assertEquals(listOf("alice", "alice"), posts.map { it["username"].asString })
    }
}
