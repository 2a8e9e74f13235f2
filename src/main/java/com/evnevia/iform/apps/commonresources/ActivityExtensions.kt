/*
 * Routes a runtime permission to one of three outcomes, tested in order: already granted, needs a
 * rationale, or ask the system.
 */
package com.evnevia.iform.apps.commonresources

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun ComponentActivity.requestPermission(
    permission: String,
    launcher: ActivityResultLauncher<String>,
    successBlock: () -> Unit,
    rationalBlock: () -> Unit,
) {
    when {
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED -> {
            successBlock()
        }

        // Checked only after the grant test fails, so the rationale callback never runs for a
        // granted permission.
        ActivityCompat.shouldShowRequestPermissionRationale(this, permission) -> {
            rationalBlock()
        }

        else -> launcher.launch(permission)
    }
}
