/*
 * Signs in against the test server, then starts MediaDownloadService directly with the extras a
 * download takes: a URL under the server's media path, an element id and a file type. It waits on
 * the main thread for the first broadcast whose action carries the service's prefix, then checks
 * that it is the completion action, that it echoes the element id, and that its local path names a
 * file in the attachment folder holding the served bytes.
 */
package com.dalledor.apps.iform.core.services

import android.content.Intent
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** A record's attachment on the form server stand-in's media/ downloaded for a signed-in user, as the record screen starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class MediaDownloadServiceJobTest : JobTestBase() {

    @Test
    fun attachmentIsSavedAndItsLocalPathBroadcast() {
        AppHost.signIn(server)

        val intent = Intent(app, MediaDownloadService::class.java)
            .putExtra("url_extra", "https://${server.serverName()}/exzact/media/site-plan-8001.pdf")
            .putExtra("element_id_extra", 1007L).putExtra("file_type_extra", "pdf")
        // create() followed by startCommand(0, 1) runs the service as a system start would, with
        // flags 0 and start id 1.
        Robolectric.buildService(MediaDownloadService::class.java, intent).create().startCommand(0, 1)
        var done: Intent? = null
        AppHost.awaitMain {
            // Matching the prefix rather than the completion action lets any outcome broadcast end
            // the wait, so the assertion below reports which one came instead of timing out.
            done = shadowOf(app).broadcastIntents.firstOrNull { it.action!!.startsWith("com.dalledor.app.iform.core.MediaDownloadService.") }
            done != null
        }
        assertEquals("com.dalledor.app.iform.core.MediaDownloadService.COMPLETION_CALLBACK", done?.action)
        assertEquals(1007L, done!!.getLongExtra("element_id_extra", 0))
        val file = File(done!!.getStringExtra("local_link_extra")!!)
        // Canonical paths make a relative or linked form of the same folder compare equal.
        assertEquals(EMApplication.getAttachmentFolder().canonicalPath, file.parentFile!!.canonicalPath)
        assertEquals("%PDF-1.4\n%%EOF\n", file.readText())
    }
}
