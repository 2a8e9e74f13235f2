/*
 * Builds a ZCCompanyInfo from the company-info database in two reads. First the ZCCompanyInfo row
 * with ID 1 fills in images, colours, timeouts, keys and server settings. Then that row's
 * profileId selects a JSON list of dynamic attributes from ZCCompanyAttribute. Image blobs are
 * decoded to Bitmaps, the stored RSA key goes through Util.getRsaString, and the old server list
 * is split from a comma-separated string. If either row is missing, the matching fields keep the
 * values the object was created with.
 */
package com.dalledor.apps.iform.core.repositories.companyinfo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.util.Util
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute

/**
 * A DAO to retrieve data from the ZCCompanyInfo Table and the ZCCompanyAttribute Table to return a ZCCompanyInfo object
 */
class SqlCompanyInfoDao : CompanyInfoDao {

    /**
     * Order matters here: the attribute query filters on profileId, so it has to run after the
     * first cursor has set that field. With no ID 1 row, it uses whatever profileId the new object
     * starts with.
     */
    override suspend fun getCompanyInfo(): ZCCompanyInfo {
        val companyInfoReadableDatabase = EMApplication.getCompanyInfoReadableDatabase()
        val cursor = companyInfoReadableDatabase.query(
            "ZCCompanyInfo",
            null,
            "ID=?",
            arrayOf("1"),
            null, null, null)

        // Created before any row is read, so the method still returns an object when nothing
        // matches.
        val zcCompanyInfo = ZCCompanyInfo(1, "")
        // use closes the cursor even if reading a column throws.
        cursor.use {
            if (cursor.moveToFirst()) {
                // Every column is looked up by name. If a name is missing from the table,
                // getColumnIndex gives -1 and the getter then fails, so the table must have each
                // column named here.
                zcCompanyInfo.version = cursor.getInt(cursor.getColumnIndex("VERSION"))
                zcCompanyInfo.name = cursor.getString(cursor.getColumnIndex("NAME"))
                zcCompanyInfo.title = cursor.getString(cursor.getColumnIndex("TITLE"))
                zcCompanyInfo.faqUrl = cursor.getString(cursor.getColumnIndex("FAQURL"))
                zcCompanyInfo.set_homeMessageURL(cursor.getString(cursor.getColumnIndex("HOMEMESSAGEURL")))
                zcCompanyInfo.set_homeMessageFilePath(cursor.getString(cursor.getColumnIndex("HOMEMESSAGEFILEPATH")))
                // Image columns may hold null blobs, and a null blob turns into a null Bitmap in
                // getBitmapFromByteArray.
                val bitmapArray = cursor.getBlob(cursor.getColumnIndex("BACKGROUND"))
                zcCompanyInfo.setBackground(getBitmapFromByteArray(bitmapArray))
                zcCompanyInfo.faqFilePath = cursor.getString(cursor.getColumnIndex("FAQFILEPATH"))
                val bitmapArrayLandscape = cursor.getBlob(cursor.getColumnIndex("BACKGROUNDLANDSCAPE"))
                zcCompanyInfo.setBackgroundLandscape(getBitmapFromByteArray(bitmapArrayLandscape))
                val bitmapArrayApp = cursor.getBlob(cursor.getColumnIndex("APPBACKGROUND"))
                zcCompanyInfo.appBackground = getBitmapFromByteArray(bitmapArrayApp)
                val bitmapArrayApp2 = cursor.getBlob(cursor.getColumnIndex("APPBACKGROUND2"))
                zcCompanyInfo.setAppBackground2(getBitmapFromByteArray(bitmapArrayApp2))
                val bitmapArrayDone = cursor.getBlob(cursor.getColumnIndex("DONEBUTTON"))
                zcCompanyInfo.setDoneButton(getBitmapFromByteArray(bitmapArrayDone))
                val bitmapArraysSyncButton = cursor.getBlob(cursor.getColumnIndex("SYNCBUTTON"))
                zcCompanyInfo.setSyncButton(getBitmapFromByteArray(bitmapArraysSyncButton))
                zcCompanyInfo.setBaseColor(cursor.getString(cursor.getColumnIndex("BASE_COLOR")))
                zcCompanyInfo.setTopTextColor(cursor.getString(cursor.getColumnIndex("TOP_TEXT_COLOR")))
                zcCompanyInfo.setTextColor(cursor.getString(cursor.getColumnIndex("TEXT_COLOR")))
                zcCompanyInfo.setTextHighlightColor(cursor.getString(cursor.getColumnIndex("TEXT_HL_COLOR")))
                zcCompanyInfo.appIdleTimeout = cursor.getInt(cursor.getColumnIndex("APP_IDLE_TIMEOUT"))
                zcCompanyInfo.set_loginFailCount(cursor.getInt(cursor.getColumnIndex("LOGIN_FAIL_COUNT")))
                // A null key stays null, and any other value is transformed before it is stored.
                zcCompanyInfo.rsaPublicKey = getRsaKey(cursor.getString(cursor.getColumnIndex("RSA_PUB_KEY")))
                zcCompanyInfo.dropboxAccessToken = cursor.getString(cursor.getColumnIndex("DROPBOX_ACCESS_TOKEN"))
                zcCompanyInfo.setDropboxTokenSecret(cursor.getString(cursor.getColumnIndex("DROPBOX_TOKEN_SECRET")))
                zcCompanyInfo.recordsDownloadSize = cursor.getInt(cursor.getColumnIndex("RECORDS_DOWNLOAD_SIZE"))
                zcCompanyInfo.setButtonTextColor(cursor.getString(cursor.getColumnIndex("BUTTON_TEXT_COLOR")))
                // Here only exactly 1 counts as true, while ENABLE_BUTTON_TEXT_COLOR below treats
                // any positive value as true. So a stored 2 is false here but true there.
                zcCompanyInfo.showSubmitButton= cursor.getInt(cursor.getColumnIndex("SHOW_SUBMIT_BUTTON")) == 1
                zcCompanyInfo.profileId = cursor.getLong(cursor.getColumnIndex("PROFILE_ID"))
                zcCompanyInfo.setServerId(cursor.getString(cursor.getColumnIndex("SERVER_ID")))
                // For example, "a,b" becomes ["a", "b"], and null or "" becomes an empty array.
                zcCompanyInfo.setOldServerIdList(getServersList(cursor.getString(cursor.getColumnIndex("OLD_SERVER_ID_LIST"))))
                zcCompanyInfo.enableButtonTextColor = (cursor.getInt(cursor.getColumnIndex("ENABLE_BUTTON_TEXT_COLOR")))>0
                zcCompanyInfo.syncThreshold = cursor.getInt(cursor.getColumnIndex("SYNC_THRESHOLD"))
           }
        }

        // The profile ID is passed as a string selection argument, so profileId 0 queries
        // PROFILE_ID='0'.
        val attributeCursor = companyInfoReadableDatabase.query("ZCCompanyAttribute", arrayOf("Attributes"), "PROFILE_ID=?", arrayOf(zcCompanyInfo.profileId.toString()), null, null, null)

        attributeCursor.use {
            // Only the first attribute row for the profile is parsed.
            if (attributeCursor.moveToFirst()) {
                val attributesString = attributeCursor.getString(attributeCursor.getColumnIndex("Attributes"))

                val gson = Gson()
                // The anonymous TypeToken subclass keeps the generic List<DynamicAttribute> type
                // at runtime, so Gson builds DynamicAttribute elements rather than generic maps.
                val itemType = object : TypeToken<List<DynamicAttribute>>() {}.type
                zcCompanyInfo.setDynamicAttributes(gson.fromJson(attributesString, itemType))
            }
        }
        return zcCompanyInfo
    }

    /**
     * Returns null for a null blob. BitmapFactory also returns null when the bytes cannot be
     * decoded as an image.
     */
    private fun getBitmapFromByteArray(byteArray: ByteArray?): Bitmap?
    {

        if (byteArray != null) {

            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }
        else{
            return null
        }


    }

    private fun getRsaKey(encryptedKey : String?) : String? {
        return if (encryptedKey != null) Util.getRsaString(encryptedKey) else null
    }


    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b", and "a,,b" keeps an empty
     * middle entry.
     */
    private fun getServersList(eurl:String?) : Array<String>{
        return if (eurl != null && eurl.isNotEmpty()){
            eurl.split(",").toTypedArray()
        }else{
            arrayOf<String>()
        }
    }
}
