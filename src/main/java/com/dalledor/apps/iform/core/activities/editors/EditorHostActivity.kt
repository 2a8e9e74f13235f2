/*
 * Hosts a DrawingFragment and returns finished form data to the caller as the activity result. On
 * first creation the "key_drawing_args" parcelable from the launching intent goes into the
 * fragment's arguments. onComplete, the CompletionListener callback, puts the data under
 * "extra_element_form_data", sets RESULT_OK and finishes.
 */
package com.dalledor.apps.iform.core.activities.editors

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import com.dalledor.apps.iform.core.R
import com.evnevia.iform.apps.commonresources.FormData
import com.evnevia.iform.apps.elements.CompletionListener
import com.evnevia.iform.apps.elements.drawing.DrawingFragment

class EditorHostActivity: AppCompatActivity(), CompletionListener {
    override fun onBackPressed() {
        // An enabled callback, such as one the fragment registers, takes the press; otherwise the
        // default back handling runs and finish() closes the activity with no result set, so the
        // caller sees RESULT_CANCELED.
        if (onBackPressedDispatcher.hasEnabledCallbacks()) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            super.onBackPressed()
            finish()
        }
    }

    override fun onComplete(data: FormData<*>) {
        val intent = Intent()
        intent.putExtra("extra_element_form_data", data)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor_host)

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add(R.id.fragment_container, DrawingFragment::class.java, Bundle(1).apply {
                    // If the intent lacks this extra, null is stored and handed to the fragment.
                    putParcelable("key_drawing_args", intent.getParcelableExtra("key_drawing_args"))
                })
            }
        }
    }
}
