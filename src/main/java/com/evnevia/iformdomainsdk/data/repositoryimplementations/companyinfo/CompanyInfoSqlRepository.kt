/*
 * Reads company info from a SQLCipher database, and every lookup uses the company row whose ID is
 * 1. getRsaKey reads only the stored public key and strips its PEM header, footer and line breaks.
 * get first reads the attribute JSON from ZCCompanyAttribute and then the ZCCompanyInfo row, and
 * it passes the parsed list into the CompanyInfo it builds, so one result draws on both tables.
 * Each cursor is closed by use when its block ends.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository
import net.sqlcipher.database.SQLiteDatabase

/**
 * The database comes from the caller and is never opened or closed here.
 */
internal class CompanyInfoSqlRepository(private val companyDatabase: SQLiteDatabase) : CompanyInfoLocalRepository {

    companion object {
        const val TABLE = "ZCCompanyInfo"
    }


    /**
     * Returns null when no row has ID 1 or the key column is null. Otherwise, for example,
     * "-----BEGIN PUBLIC KEY-----\r\nXYZ\r\n-----END PUBLIC KEY-----" comes back as "XYZ".
     */
    override suspend fun getRsaKey(): String? {
        return companyDatabase.query(TABLE, arrayOf("RSA_PUB_KEY"), "ID=1", null,
            null, null, null).use {
            if (it.moveToFirst()) {
                val publicKey = it.getString(it.getColumnIndex("RSA_PUB_KEY"))
                // Removing \r in its own step covers keys stored with CRLF endings, which the \n
                // step alone would leave behind.
                publicKey?.replace("-----BEGIN PUBLIC KEY-----", "")
                    ?.replace("-----END PUBLIC KEY-----", "")
                    ?.replace("\n", "")
                    ?.replace("\r","")
            } else null
        }
    }

    override suspend fun get(params: Unit): LocalResponse<CompanyInfo> {

        val attributes = mutableListOf<DynamicAttribute>()

        // Only the first row is read and any further rows are ignored. An empty table leaves
        // attributes empty, and get still goes on to read the company row.
        companyDatabase.query(
            "ZCCompanyAttribute",
            null, null, null, null,
            null, null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                val attr =
                    cursor.getString(cursor.getColumnIndex("Attributes"))

                // Malformed JSON throws before addAll runs, so the catch leaves attributes empty
                // rather than half filled, and the company row is still returned.
                try {
                    // The anonymous TypeToken subclass carries the List<DynamicAttribute> element
                    // type, which Gson needs in order to create DynamicAttribute objects instead
                    // of generic maps.
                    val type = object : TypeToken<List<DynamicAttribute>>() {}.type
                    attributes.addAll(
                        Gson().fromJson<List<DynamicAttribute>>(
                            attr, type
                        )
                    )
                } catch (ex: JsonParseException) {
                    println("%%%%%%%%%%%%%%%%%%%%%%% ${ex.message}")
                }

            }
        }


        // The arguments are positional and must match the CompanyInfo constructor order exactly. A
        // missing row yields Failure instead of an exception.
        return companyDatabase.query(TABLE, null, "ID=?", arrayOf("1"), null, null, null)
            .use { cursor ->
                if (cursor.moveToFirst()) {
                    // Fields that are not stored locally get empty values
                    val info = CompanyInfo(
                        cursor.getLong(cursor.getColumnIndex("PROFILE_ID")),
                        cursor.getString(cursor.getColumnIndex("NAME")),
                        cursor.getInt(cursor.getColumnIndex("VERSION")),
                        cursor.getString(cursor.getColumnIndex("TITLE")),
                        "",
                        null,
                        cursor.getString(cursor.getColumnIndex("FAQURL")),
                        null,
                        "",
                        "",
                        cursor.getInt(cursor.getColumnIndex("APP_IDLE_TIMEOUT")),
                        "",
                        "",
                        "",
                        cursor.getString(cursor.getColumnIndex("BASE_COLOR")),
                        cursor.getString(cursor.getColumnIndex("TOP_TEXT_COLOR")),
                        cursor.getString(cursor.getColumnIndex("TEXT_COLOR")),
                        cursor.getString(cursor.getColumnIndex("TEXT_HL_COLOR")),
                        "",
                        cursor.getString(cursor.getColumnIndex("RSA_PUB_KEY")),
                        cursor.getString(cursor.getColumnIndex("DROPBOX_ACCESS_TOKEN")),
                        cursor.getString(cursor.getColumnIndex("DROPBOX_TOKEN_SECRET")),
                        cursor.getLong(cursor.getColumnIndex("DROPBOX_USER_ID")),
                        "",
                        0,
                        0,
                        cursor.getInt(cursor.getColumnIndex("RECORDS_DOWNLOAD_SIZE")),
                        0,
                        cursor.getString(cursor.getColumnIndex("BUTTON_TEXT_COLOR")),
                        cursor.getInt(cursor.getColumnIndex("SHOW_SUBMIT_BUTTON")),
                        cursor.getInt(cursor.getColumnIndex("ENABLE_BUTTON_TEXT_COLOR")),
                        "",
                        0,
                        0,
                        cursor.getInt(cursor.getColumnIndex("SYNC_THRESHOLD")),
                        attributes
                    )
                    LocalResponse.Success(info)
                } else LocalResponse.Failure("Failed to load company info")

            }
    }

    override suspend fun save(info: CompanyInfo): LocalResponse<CompanyInfo> {
        TODO("Not yet implemented")
    }
}
