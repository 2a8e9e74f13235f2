package com.dalledor.apps.iform.core.repositories

import android.content.ContentValues

import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCElementDependency

/**
 * Data access object for [ZCElementDependency] entities using SQL based database.
 */
class SqlElementDependencyDao : ElementDependencyDao {

    /**
     *
     * Inserts element dependency records in one transaction.
     *
     * @param dependencies The dependencies list to be added to the database.
     *
     * @return True if successful otherwise false.
     */
    override suspend fun insertDependencies(dependencies: List<ZCElementDependency>) : Boolean {
        // Counts the inserts that succeeded. The result and the commit both depend
        // on this count reaching the list size.
        var lineNumber = 0
        val db = EMApplication.getWriteableDatabase()
        try {
            // All inserts share one transaction, so either every record is committed or none is.
            db.beginTransaction()
            for (dependency in dependencies) {
                // This gets the writable database again, and the inserts take part in the
                // transaction begun here.
                if (insertDependencyRow(dependency) == -1L) break
                lineNumber++
            }
            // commit only if every dependency was inserted
            if (lineNumber == dependencies.size) {
                db.setTransactionSuccessful()
            }
        } catch (ex: Throwable) {
            // a failure leaves the transaction uncommitted and is reported by the result
        } finally {
            // endTransaction rolls back unless setTransactionSuccessful was called. So an
            // exception part way through discards the earlier inserts.
            db.endTransaction()
        }

        // An empty list commits nothing and returns true.
        return lineNumber == dependencies.size
    }

    /**
     * Inserts dependency record to the database.
     *
     * @param dependency Dependency record to be added.
     */
    suspend fun insertDependency(dependency: ZCElementDependency) {
        insertDependencyRow(dependency)
    }

    private fun insertDependencyRow(dependency: ZCElementDependency): Long {
        val db = EMApplication.getWriteableDatabase()
        val fieldValues = ContentValues()
        fieldValues.put("PARENT_ELEMENT_ID", dependency.parentId)
        fieldValues.put("NOTIFY_ELEMENT_ID", dependency.notifyId)
        return db.insert("ZCElementDependency", null, fieldValues)
    }
}
