/*
 * Declares the lookups the data layer relies on: loading data fields, data records, elements and
 * pages, and finding ids from server ids, page names or user names, plus a user's group ids.
 */
package com.dalledor.apps.iform.core.data;

import java.util.List;

public interface ZCDao {

    // ZCDataField
    ZCDataField loadDataField(ZCDataField dataField);

    ZCDataField getDataFieldForRecord(long dataRecordId, long elementId);

    ZCDataField[] getDataFieldsForRecord(long dataRecordId);

    // ZCDataRecord
    ZCDataRecord loadDataRecord(ZCDataRecord dataRecord);

    long getRecordIdWithServerId(long serverId, long pageId);

    // ZCElement
    ZCElement loadElement(ZCElement element);

    ZCElement[] getElementForPageByDataType(long pageId, int dataType);

    // ZCPage
    long getPageIdFromPageName(String pageName);

    // User
    long getUserIdByUserName(String userName);

    List<Long> getAllGroupsForUserId(long userId);
}
