package com.dalledor.apps.iform.core.fcm

import android.app.NotificationManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.FormsActivity
import com.dalledor.apps.iform.core.activities.LoginActivity
import com.dalledor.apps.iform.core.activities.SplashActivity
import com.dalledor.apps.iform.core.server.gcm.GcmAlertDialog
import com.dalledor.apps.iform.main.AppHost
import com.google.firebase.messaging.RemoteMessage
import formserver.FormServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A push message arriving while alice has the forms list open. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class PushAlertJobTest {

    companion object {
        private lateinit var server: FormServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = AppHost.startServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startDevice() = AppHost.startDevice()

    /** The app keeps its database handles in statics, which outlive this test's files. */
    @After
    fun closeDatabase() {
        (app as EMApplication).closeDatabase()
    }

    @Test
    fun pushedAlertIsNotifiedAndShownOverTheFormsList() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.server_name).setText(server.serverName())
        login.findViewById<EditText>(R.id.username).setText("alice")
        login.findViewById<EditText>(R.id.password).setText("alice-pass-1")
        login.findViewById<Button>(R.id.btn_sign_in).performClick()
        val forms = Robolectric.buildActivity(FormsActivity::class.java, AppHost.awaitStartedActivity()).setup().get()
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        assertTrue(AppHost.awaitMain { grid.childCount > 0 })
        assertTrue(AppHost.awaitMain { forms.supportFragmentManager.findFragmentByTag("sync_dialog_fragment") == null })
        shadowOf(app).clearNextStartedActivities()

        Robolectric.buildService(IformFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("iform@fcm").addData("alert", "A record was assigned to you").build())

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("A record was assigned to you", shadowOf(notification).contentText)
        assertEquals(app.getString(R.string.notice), shadowOf(notification).contentTitle)
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(GcmAlertDialog::class.java.name, alert.component!!.className)
        val dialog = Robolectric.buildActivity(GcmAlertDialog::class.java, alert).setup().get()
        assertEquals("A record was assigned to you",
            dialog.findViewById<TextView>(R.id.dialog_notification_message).text.toString())
    }
}
