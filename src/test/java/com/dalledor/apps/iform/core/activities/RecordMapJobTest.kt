/*
 * Opens the Site visits form, which has a map element, on its record map screen, starts a new
 * record at a chosen point and saves it, then expects one marker at that point. Google Maps runs
 * on a shadow module whose plain map view keeps the camera target and the marker positions for the
 * test to read. The order matters: New Record first puts the map into placing mode, the camera
 * move chooses the point, select starts the editor, and the editor's result returned to the map
 * screen makes it show the saved record.
 */
package com.dalledor.apps.iform.core.activities

import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.internal.ShadowMapsModule
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The record map of a form with a map element (Site visits): New Record there, with the map moved
 * to the visit, opens the record at that point, and once saved the record shows as a marker there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class RecordMapJobTest : JobTestBase() {

    @Test
    fun newRecordPlacedOnTheRecordMapShowsAsAMarker() {
        val forms = AppHost.signIn(server)
        assertTrue(AppHost.formTile(forms, "Site visits") != null)
        shadowOf(app).clearNextStartedActivities()
        AppHost.openForm(forms, "Site visits")

        // Opening this form starts the map screen rather than the plain record list.
        val mapScreen = Robolectric.buildActivity(PagesMapActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val fragment = mapScreen.supportFragmentManager.findFragmentById(R.id.pages_map) as SupportMapFragment
        // The fragment's first child view is the shadow module's plain map, and that map keeps the
        // camera and the markers the test checks.
        val map = (fragment.view as ViewGroup).getChildAt(0) as ShadowMapsModule.PlainMap
        val visit = LatLng(40.7484, -73.9857)
        val menu = mapScreen.findViewById<Toolbar>(R.id.toolbar).menu
        // New Record is found by its title, since the test looks up no id for it.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == app.getString(R.string.new_record) }.itemId, 0)
        // Moving the camera sets the point the new record will be placed at; the wait lets the
        // move take effect before select reads the target.
        fragment.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLng(visit)) }
        AppHost.awaitMain { map.camera.target == visit }
        // Select starts the record editor for the point under the camera.
        menu.performIdentifierAction(R.id.activity_page_map_action_select, 0)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(PageEditActivity::class.java.name, started.component!!.className)
        val record = Robolectric.buildActivity(PageEditActivity::class.java, started).also { it.get().setTheme(R.style.AppTheme_NoActionBar) }.setup().get()
        record.submitPage(record.findViewById<ListView>(android.R.id.list))
        // The editor's own result code and intent are handed back to the map screen, which then
        // draws the saved record.
        shadowOf(mapScreen).receiveResult(started, shadowOf(record).resultCode, shadowOf(record).resultIntent)
        assertTrue(AppHost.awaitMain { map.markerPositions.size == 1 })
        // Latitude and longitude must match the chosen point within 1e-6 degrees.
        assertEquals(visit.latitude, map.markerPositions[0].latitude, 1e-6)
        assertEquals(visit.longitude, map.markerPositions[0].longitude, 1e-6)
    }
}
