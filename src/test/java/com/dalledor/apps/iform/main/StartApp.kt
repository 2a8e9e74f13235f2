/*
 * Screens are followed by a loop: each activity is built from the current intent, the main looper
 * is idled, and its texts and picture are taken. The intent the activity started next then drives
 * the next pass. `printTexts` walks the view tree depth-first, and `save` renders the decor view
 * into a PNG file. The run needs `AppHost.startServer` before `startDevice`, and it stops the
 * device before the server.
 */
package com.dalledor.apps.iform.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): starts the form server stand-in, then the app as the launcher would, follows
 * the screens it opens, prints each screen's visible texts and saves a picture of it to
 * target/screens/. Run with `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class, qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = AppHost.startServer()
        println("Form server stand-in: https://${server.serverName()} (the app's server name: ${server.serverName()})")
        AppHost.startDevice()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, SplashActivity::class.java)
        var screen = 0
        // The loop ends once no further activity was started (`nextStartedActivity` is null) or
        // the intent names no component.
        while (intent?.component != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Idling runs work the new screen posted, such as its next start, before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            screen++
            println("== Screen $screen: ${type.simpleName}")
            // A screen that is already finishing is counted and named, but gets no texts or
            // picture.
            if (!activity.isFinishing) {
                printTexts(activity.window.decorView)
                save(activity, File("target/screens/$screen-${type.simpleName}.png"))
            }
            intent = shadowOf(app).nextStartedActivity
        }
        AppHost.stopDevice()
        server.stop()
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE cuts off its whole subtree, whether it is GONE or INVISIBLE.
        if (view.visibility != View.VISIBLE) return
        // `EditText` is tested first because it is also a `TextView`; its hint is printed in
        // brackets even when the text is empty.
        if (view is EditText) println("  [${view.hint ?: ""}] ${view.text}")
        else if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        // The size comes from the layout `setup()` produced under the configured qualifiers; a
        // zero width or height would make `createBitmap` throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // White fills any area the views leave unpainted, which would otherwise stay transparent.
        bitmap.eraseColor(Color.WHITE)
        root.draw(Canvas(bitmap))
        // The folder path is relative to the working directory, and `mkdirs` creates it on first
        // use.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: ${file.path})")
    }
}
