/*
 * Builds two SQL strings for a lookup: a statement that pivots a page's ZCDataField rows into a
 * temporary table with one row per record and one column per element, and a paged select over that
 * table, optionally filtered by search text matched with LIKE against the display columns. Both
 * use the quoted lookup element id as the table name, so the temp table must exist before the
 * select runs. Settings come from the Builder; only the search text can change afterwards.
 */
package com.dalledor.apps.iform.core.datasource;

import java.util.List;
import java.util.Map;

public class LookupQuery implements Query {

    /**
     * Element id to column name; each entry becomes one pivot column whose name goes into the SQL
     * unquoted.
     */
    private Map<Long, String> mAllElementIdDcnMap;
    /**
     * Not set by the Builder; null means no WHERE clause.
     */
    private String mSearchString;
    private List<String> mDisplayElementNames;
    private long mLookupElementId;
    private long mLookupPageId;
    private String mHaving;
    private String mOrderBy;
    private String mLimit;

    public LookupQuery(Builder builder) {
        mLookupPageId = builder.lookupPageId;
        mLookupElementId = builder.lookupElementId;
        mAllElementIdDcnMap = builder.allElementIdDcnMap;
        mDisplayElementNames = builder.displayElementNames;
        mHaving = builder.having;
        mOrderBy = builder.orderBy;
        mLimit = builder.limit;
    }

    public String buildQuery() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * ");
        sql.append("FROM ");
        sql.append(getTempTableName());
        if (mSearchString != null) {
            sql.append(" WHERE ");
            for (String name : mDisplayElementNames) {
                sql.append(name);
                sql.append(" LIKE \"%");
                // double any quotes so the search text stays inside the literal
                sql.append(mSearchString.replace("\"", "\"\""));
                sql.append("%\"");
                // OR goes between terms by checking whether this name's index is the last one in
                // the list.
                if (mDisplayElementNames.indexOf(name) != mDisplayElementNames.size() - 1) {
                    sql.append(" OR ");
                }
            }
        }

        // Offset and row count stay as placeholders, so every caller must bind exactly two
        // arguments.
        sql.append(" LIMIT ").append("?,?");

        return sql.toString();
    }

    public String buildTempLookupTableStatement() {
        StringBuilder sql = new StringBuilder();

        // With IF NOT EXISTS an existing table of the same name is kept as it is, so later changes
        // to the map, filter or order do not reach it.
        sql.append("CREATE TEMP TABLE IF NOT EXISTS\n");
        sql.append(getTempTableName());
        sql.append("\n");
        sql.append("AS SELECT RECORD_ID,\n");

        // add select case
        for (Long key : mAllElementIdDcnMap.keySet()) {
            // GROUP BY RECORD_ID leaves one row per record and max picks that record's value for
            // the element, the text value unless it is null, else the number; element 12 mapped to
            // NAME yields max(CASE WHEN (ZCDataField.ELEMENT_ID=12) ...) AS NAME.
            sql.append("max(CASE WHEN (ZCDataField.ELEMENT_ID=");
            sql.append(key);
            sql.append(") THEN (CASE WHEN (ZCDataField.VALUE_TXT is null) THEN ZCDataField.VALUE_NUM ELSE ZCDataField.VALUE_TXT END) END) AS ");
            sql.append(mAllElementIdDcnMap.get(key));
            sql.append(",\n");
        }

        sql.append("ZCDataRecord.SERVER_ID\n");

        sql.append("FROM ZCDataField\n");
        sql.append("INNER JOIN ZCDataRecord on ZCDataRecord.ID = ZCDataField.RECORD_ID\n");
        sql.append("WHERE ZCDataField.PAGE_ID=");
        sql.append(mLookupPageId);
        sql.append("\n");
        sql.append("GROUP BY ZCDataField.RECORD_ID\n");
        if (mHaving != null) {
            sql.append("HAVING ");
            sql.append(mHaving);
            sql.append("\n");
        }
        sql.append("ORDER BY ");
        if (mOrderBy != null) {
            sql.append(mOrderBy);
        } else {
            sql.append("ZCDataRecord.SERVER_ID DESC");
        }
        if (mLimit != null) {
            sql.append("\n");
            sql.append("LIMIT ");
            sql.append(mLimit);
        }

        return sql.toString();
    }

    public String getTempTableName() {
        // A bare number is not a valid table name, so the id is double-quoted as an identifier: id
        // 42 becomes the quoted name "42".
        return "\"" + mLookupElementId + "\"";
    }

    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }

    public static class Builder {
        private long lookupPageId;
        private long lookupElementId;
        private Map<Long, String> allElementIdDcnMap;
        private List<String> displayElementNames;
        private String having;
        private String orderBy;
        private String limit;

        public Builder(long lookupPageId) {
            this.lookupPageId = lookupPageId;
        }

        public Builder setAllElementIdDcnMap(Map<Long, String> elementIdDcnMap) {
            allElementIdDcnMap = elementIdDcnMap;
            return this;
        }

        public Builder setDisplayElementNames(List<String> displayElementNames) {
            this.displayElementNames = displayElementNames;
            return this;
        }

        public Builder setHaving(String having) {
            this.having = having;
            return this;
        }

        public Builder setLimit(String limit) {
            this.limit = limit;
            return this;
        }

        public Builder setLookupElementId(long lookupElementId) {
            this.lookupElementId = lookupElementId;
            return this;
        }

        public Builder setOrderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public LookupQuery build() {
            return new LookupQuery(this);
        }
    }
}
