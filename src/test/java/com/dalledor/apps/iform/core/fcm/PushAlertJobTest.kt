/*
 * Simulates a push message reaching IformFirebaseMessagingService after sign-in and checks both of
 * its effects. It posts a notification titled with the notice string and carrying the alert text.
 * It also starts GcmAlertDialog, which is then built to confirm it displays the same text.
 */
package com.dalledor.apps.iform.core.fcm

import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.server.gcm.GcmAlertDialog
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A push message arriving while alice has the forms list open. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class PushAlertJobTest : JobTestBase() {

    @Test
    fun pushedAlertIsNotifiedAndShownOverTheFormsList() {
        AppHost.signIn(server)
        // Clears the activities started during sign-in, so the next started activity is the one
        // the push causes.
        shadowOf(app).clearNextStartedActivities()

        // The service is created directly and handed a message whose data holds an alert entry, as
        // the messaging library would deliver it.
        Robolectric.buildService(IformFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("iform@fcm").addData("alert", "A record was assigned to you").build())

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads the notification posted under id 0 and compares its text and title.
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("A record was assigned to you", shadowOf(notification).contentText)
        assertEquals(app.getString(R.string.notice), shadowOf(notification).contentTitle)
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(GcmAlertDialog::class.java.name, alert.component!!.className)
        // The dialog is built from the started intent, so its message must come from that intent's
        // extras.
        val dialog = Robolectric.buildActivity(GcmAlertDialog::class.java, alert).setup().get()
        assertEquals("A record was assigned to you",
            dialog.findViewById<TextView>(R.id.dialog_notification_message).text.toString())
    }
}
