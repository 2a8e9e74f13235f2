/*
 * Splits a semicolon-separated ID string once, at construction, for later membership checks.
 */
package com.dalledor.apps.iform.core

import timber.log.Timber

class ReferenceIdParser(referenceId:String) {
    private val mReferenceIdList:List<String>
    init{
        Timber.d("ids: %s", referenceId)

        mReferenceIdList = parse(referenceId)
        Timber.d("list: %s", mReferenceIdList)
    }
    private fun parse(ids:String):List<String>{
        return ids.split(";")
    }
    /**
     * Empty entries are kept: "a;;b" yields ["a","","b"], so isActive("") is true.
     */
    fun isActive(id:String):Boolean{
        return mReferenceIdList.contains(id)
    }

}
