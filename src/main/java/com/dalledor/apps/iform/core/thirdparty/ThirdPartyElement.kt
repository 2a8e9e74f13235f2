/*
 * Builds the intent that opens another Android app for a form element. The target package comes
 * from referenceId4, an optional URI from the "3rd_party_uri_android" dynamic attribute, and
 * extras from referenceId5. getEditorIntent drives the flow, and each configured text is first
 * passed through the formula evaluator. A non-empty String result replaces the text, while any
 * other result or a ZCFormulaException leaves the raw text in use. A non-empty URI leads to a view
 * intent pinned to the package; otherwise the package's launch intent is used, or a store page
 * intent when the package is not installed.
 */
package com.dalledor.apps.iform.core.thirdparty

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCFormulaException
import com.dalledor.apps.iform.core.interfaces.OpenableEditor
import timber.log.Timber

class ThirdPartyElement(private val element: ZCElement,
                        private val zcFormula: ZCFormula) : OpenableEditor {
    /**
     * Every path returns a non-null intent. It is either the package's launch intent carrying the
     * extras or, when the package manager has no launch intent for the package, a store details
     * intent without extras.
     */
    private fun createIntent(packageToUse: String, intentExtras: Map<String, String?>, context: Context): Intent? {
        val newIntent: Intent? = context.packageManager.getLaunchIntentForPackage(packageToUse)
        Timber.e("createIntent:$newIntent")
        if (newIntent == null) {
            // app doesnt exist on device, goto play store
            val toPlayIntent = Intent(Intent.ACTION_VIEW)
            toPlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            toPlayIntent.data = Uri.parse("market://details?id=$packageToUse")
            return toPlayIntent
        }
        // Otherwise clear the flags so that the app can finish itself
        newIntent.flags = 0
        // Adds extras if they exist and the intent is not null
        if (intentExtras.isNotEmpty()) {
            for (entry in intentExtras) {
                // A null value is stored as a null String extra under its key.
                newIntent.putExtra(entry.key, entry.value)
            }
        }
        return newIntent
    }

    /**
     * Returns an intent only when some activity of packageName answers a default VIEW of the URI;
     * otherwise it returns null with no store fallback. The extras and the package are set only in
     * the success case.
     */
    private fun createUriIntent(uri: String,
                                intentExtras: Map<String, String?>,
                                context: Context,
                                packageName: String): Intent? {
        val intent = Intent("android.intent.action.VIEW", Uri.parse(uri))
        val packageManager = context.packageManager
        val resolveList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val packageHandler = resolveList.firstOrNull { it.activityInfo.applicationInfo.packageName == packageName }
        if (packageHandler != null) {
            for (entry in intentExtras) {
                intent.putExtra(entry.key, entry.value)
            }
            // Pinning the package keeps other apps that handle the same URI from being offered.
            intent.setPackage(packageName)
            return intent
        }
        return null
    }

    /**
     * Returns keyvalue pairs that should be passed to the intent.
     * Format: [KEY]=[VALUE]&[KEY]=[VALUE]
     */
    private fun getKeyValuePairs(): Map<String, String?> {
        val keyValues = mutableMapOf<String, String?>()
        val keyValuePairs = element.referenceId5?.split("&")
        if (keyValuePairs != null) {
            for (keyValuePair in keyValuePairs) {
                val keyValuePairSplit = keyValuePair.split("=")
                // A missing referenceId5 yields an empty map, and only pieces with exactly one "="
                // are kept: "a=b" becomes key a with value b, while "flag" or "a=b=c" are dropped
                // silently.
                if (keyValuePairSplit.size == 2) {
                    var keyRaw = keyValuePairSplit[0]
                    var valueRaw = keyValuePairSplit[1]
                    try {
                        val keyResult = zcFormula.eval(keyRaw)
                        if (keyResult is String && keyResult != "") {
                            keyRaw = keyResult
                        }
                    } catch (e: ZCFormulaException) {
                        Timber.e(e)
                    }
                    try {
                        val valueResult = zcFormula.eval(valueRaw)
                        if (valueResult is String && valueResult != "") {
                            valueRaw = valueResult
                        }
                    } catch (e: ZCFormulaException) {
                        Timber.e(e)
                    }
                    // A repeated key, after evaluation, overwrites the earlier value.
                    keyValues[keyRaw] = valueRaw
                }
            }
        }
        return keyValues
    }

    /**
     * Returns null only when referenceId4 is unset. Otherwise it returns the evaluated package
     * name, or the raw text when evaluation fails or gives no non-empty String.
     */
    private fun getPackage(): String? {
        val androidPackage = element.referenceId4
        Timber.e("androidPackage: $androidPackage")
        if (androidPackage != null) {
            try {
                val dynamicPackageResult = zcFormula.eval(androidPackage)
                Timber.e("dynamicPackage: $dynamicPackageResult")
                if (dynamicPackageResult is String && dynamicPackageResult != "") {
                    return dynamicPackageResult
                }
            } catch (e: ZCFormulaException) {
                Timber.e(e)
            }
            return androidPackage
        }
        return null
    }

    /**
     * Returns an empty string when there are no dynamic attributes or no URI attribute, which
     * getEditorIntent reads as "no URI".
     */
    private fun getUriString(): String {
        var uriAsString = ""
        element.dynamicAttributesMap?.let {
            val uriAndroidString = it["3rd_party_uri_android"]
            if (uriAndroidString != null) {
                try {
                    val uriResult = zcFormula.eval(uriAndroidString)
                    if (uriResult is String && uriResult != "") {
                        uriAsString = uriResult
                    } else {
                        uriAsString = uriAndroidString
                    }
                } catch (e: ZCFormulaException) {
                    Timber.e(e)
                    uriAsString = uriAndroidString
                }
            }
        }
        return uriAsString
    }

    /**
     * Returns null when no package is configured, or when a URI is set but the package has no
     * activity to view it.
     */
    override fun getEditorIntent(context: Context): Intent? {
        val packageToUse = getPackage()
        return if (packageToUse != null) {
            val uriAsString = getUriString()
            val intentExtras = getKeyValuePairs()
            Timber.e("packageToUse: $packageToUse\nintentExtras: $intentExtras")
            if (uriAsString != "") {
                createUriIntent(uriAsString, intentExtras, context, packageToUse)
            } else {
                createIntent(packageToUse, intentExtras, context)
            }
        } else {
            null
        }
    }
}
