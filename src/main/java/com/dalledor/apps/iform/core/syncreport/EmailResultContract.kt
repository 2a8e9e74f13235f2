/*
 * Builds a send intent that attaches the given text file through a content URI and, when the
 * chosen app returns, gives back that same file. createIntent must run before parseResult, because
 * it stores the file that parseResult returns; the result code and the returned intent are
 * ignored.
 */
package com.dalledor.apps.iform.core.syncreport

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.R

import java.io.File

class EmailResultContract : ActivityResultContract<Pair<String, File>, File>() {
    /**
     * Set only by createIntent, so reading it before that call throws.
     */
    private lateinit var file: File

    override fun createIntent(context: Context, input: Pair<String, File>): Intent {
        file = input.second
        val contentUri: Uri = FileProvider.getUriForFile(context, Constants.PROVIDER_AUTHORITY, file)

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.email_sync_report_to)))
            putExtra(Intent.EXTRA_SUBJECT, "${input.first} iFormbuilder Warning. Issues when syncing.")
            putExtra(Intent.EXTRA_STREAM, contentUri)
        }
        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): File {
        return file
    }
}
