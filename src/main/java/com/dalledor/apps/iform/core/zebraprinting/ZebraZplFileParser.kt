/*
 * Extracts a ZPL format file name from a reference string. It returns an empty string when the
 * input is null or lacks the expected keyword, '=' and extension. The scan runs on the Default
 * dispatcher.
 */
package com.dalledor.apps.iform.core.zebraprinting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZebraZplFileParser(private val referenceId3: String?) {
    suspend fun parse(): String {

        if (referenceId3 == null)
            return ""
        else
            return withContext(Dispatchers.Default) {
                // 'ZEBRA_FORMAT_FILENAME=AAAAV0000100.ZPL
                val keyWordFilename = "ZEBRA_FORMAT_FILENAME"
                // Only the first occurrence of the keyword is checked. For example, with "x
                // ZEBRA_FORMAT_FILENAME=AB.zpl" the keyword ends at 23, '=' is there, ".zpl" is
                // found at 26, and the result is "AB.ZPL".
                var indexFilename = referenceId3.indexOf(keyWordFilename)
                if (indexFilename > -1) {
                    indexFilename += keyWordFilename.length
                    // Skipped if the keyword ends the string, since the index then points past the
                    // last character.
                    if (indexFilename < referenceId3.length && "=" == referenceId3[indexFilename].toString()) {
                        val keyWordExt = ".ZPL"
                        // The extension match ignores case, but the returned name always ends in
                        // upper-case ".ZPL".
                        val indexZpl = referenceId3.indexOf(keyWordExt, indexFilename, ignoreCase = true)
                        if (indexZpl > -1) {
                            if (indexZpl > indexFilename) {
                                // skip the '='
                                indexFilename += 1
                                // With "=.ZPL" the extracted name is empty and the result is just
                                // ".ZPL".
                                val zplFilename = referenceId3.substring(indexFilename, indexZpl)

                                return@withContext "$zplFilename$keyWordExt"
                            }
                        }
                    }
                }

                // Reached when the keyword, the '=' after it or the extension is missing.
                return@withContext ""
            }
    }
}
