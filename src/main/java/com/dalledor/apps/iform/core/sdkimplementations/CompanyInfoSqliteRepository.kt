/*
 * Connects CompanyInfoLocalRepository to the app's SQLite company-info database. Reads go to
 * CompanyInfoSqlRepository over the readable database. Saving replaces the ZCCompanyAttribute rows
 * in one transaction and wraps the result in a LocalResponse.
 */
package com.dalledor.apps.iform.core.sdkimplementations

import androidx.core.content.contentValuesOf
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo.CompanyInfoSqlRepository
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository

class CompanyInfoSqliteRepository : CompanyInfoLocalRepository {
    /**
     * Each call builds a new CompanyInfoSqlRepository over the readable database, and no instance
     * is kept between calls.
     */
    override suspend fun getRsaKey(): String? =
        CompanyInfoSqlRepository(EMApplication.getCompanyInfoReadableDatabase()).getRsaKey()

    override suspend fun get(unit: Unit): LocalResponse<CompanyInfo> =
        CompanyInfoSqlRepository(EMApplication.getCompanyInfoReadableDatabase()).get(unit)

    override suspend fun save(companyInfo: CompanyInfo): LocalResponse<CompanyInfo> {
        val db = EMApplication.getCompanyInfoWritableDatabase()

        db.beginTransaction()
        val insertResult = try {
            // Delete Company attribute first as there is only one row
            db.execSQL("Delete from ZCCompanyAttribute")
            val cv = contentValuesOf(
                "Profile_Id" to companyInfo.profileId,
                "Attributes" to companyInfo.attributesAsJsonString
            )
            db.insert("ZCCompanyAttribute", null, cv).also {
                // Commits only when the insert returns a positive row id. On -1, or if execSQL
                // throws, endTransaction rolls back the delete too, so the old row stays.
                if (it > 0) db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }
        if (insertResult > 0) {
            return LocalResponse.Success(companyInfo)
        }
        return LocalResponse.Failure("Failed to save Company Attributes")

    }
}
