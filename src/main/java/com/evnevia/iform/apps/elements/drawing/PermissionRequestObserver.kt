/*
 * Turns permission-request events from the drawing screen into runtime permission requests on the
 * fragment's host activity. Each branch hands requestPermission the fragment's matching launcher,
 * the follow-up action (takePicture or launchGallery) and a block that launches that launcher for
 * the same permission.
 */
package com.evnevia.iform.apps.elements.drawing

import android.Manifest
import androidx.lifecycle.Observer
import com.evnevia.iform.apps.commonresources.requestPermission
import com.evnevia.iform.apps.elements.Event

internal class PermissionRequestObserver(
    private val fragment: DrawingFragment
) : Observer<Event<Int>> {

    // 1 asks for the camera, 2 for the photo library.
    override fun onChanged(value: Event<Int>) {
        // A null from getContentIfNotHandled ends handling here, and any value other than 1 or 2
        // passes both branches and does nothing.
        val permissionsToRequest = value.getContentIfNotHandled() ?: return
        if (permissionsToRequest == 1) {
            fragment.requireActivity().requestPermission(
                Manifest.permission.CAMERA,
                fragment.cameraPermissionLauncher,
                fragment::takePicture
            ) {
                fragment.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        } else if (permissionsToRequest == 2) {
            fragment.requireActivity().requestPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                fragment.libraryPermissionLauncher,
                fragment::launchGallery
            ) {
                fragment.libraryPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

}
