/*
 * Chooses the UploadField subclass for an element's type code and passes each one the shared id,
 * encrypt flag and stored values, plus any extra inputs it needs. Multi-select fields get the
 * option list id and an option repository, assign-to fields get a user repository, and range
 * counters get the range string. Both repositories are built on the given user database on every
 * call.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption.OptionSqlRepository
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.AssignToUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.DateTimeUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.DateUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.MultiSelectUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.NumberUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.RangeCounterUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.TextUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.TimeUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields.TimerUploadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.user.UserSqlRepository
import net.sqlcipher.database.SQLiteDatabase

object UploadFieldFactory {
    /**
     * optionListId is read only for type 9, and valueRange only for types 10 and 46; every other
     * type ignores them.
     */
    fun createUploadField(type: Int,
                          elementId: Long,
                          optionListId: Long,
                          valueTxt: String?,
                          valueNum: Double?,
                          valueRange: String?,
                          encrypt: Boolean,
                          userDatabase: SQLiteDatabase): UploadField {
        // Element type codes; any type not listed is uploaded as text
        return when (type) {
            // Codes 2, 6 and 18 all map to the same number handler, so they upload in the same
            // way.
            2,
            6,
            18 -> NumberUploadField(elementId, encrypt, valueTxt, valueNum)
            3 -> DateUploadField(elementId, encrypt, valueTxt, valueNum)
            4 -> TimeUploadField(elementId, encrypt, valueTxt, valueNum)
            5 -> DateTimeUploadField(elementId, encrypt,
                valueTxt, valueNum)
            // A new repository object is created for each field here, so building many fields
            // creates many repositories on the same database.
            9 -> MultiSelectUploadField(elementId, encrypt,
                valueTxt, valueNum, optionListId, OptionSqlRepository(userDatabase)
            )
            24 -> AssignToUploadField(elementId, encrypt,
                valueTxt, valueNum, UserSqlRepository(userDatabase))
            10,
            46 -> RangeCounterUploadField(elementId, encrypt,
                valueTxt, valueNum, valueRange)
            47 -> TimerUploadField(elementId, encrypt,
                valueTxt, valueNum)
            else -> TextUploadField(elementId, encrypt,
                valueTxt, valueNum)
        }
    }
}
