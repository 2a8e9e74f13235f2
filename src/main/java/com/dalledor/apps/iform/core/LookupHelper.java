package com.dalledor.apps.iform.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.iform.core.data.ZCDao;
import com.dalledor.apps.iform.core.data.ZCDataField;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;
import com.dalledor.apps.iform.core.datasource.LookupQuery;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.util.ZLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * This class takes care of building the SQLiteDatabase query for lookup fields
 *
 */
public class LookupHelper {

    private ZCFormula mFormula;
    private ZCDao mDao;

    /**
     * Constructor
     *
     * @param formula {@link ZCFormula} Formula helper class
     * @param dao {@link ZCDao} data access object
     */
    public LookupHelper(ZCFormula formula, ZCDao dao) {
        mFormula = formula;
        mDao = dao;
    }

    /**
     * Creates a portion of the SQLiteDatabase Query from the {@link JsonObject}
     *
     * @param filterObj {@link JsonObject} of the lookup filter
     * @return {@link String} with the condition expression
     */
    private String createSqlString(JsonObject filterObj) {
        String elementName = filterObj.get("field_name").getAsString();
        String condition = filterObj.get("condition").getAsString();
        if(condition.equals("==")) {
            condition = "=";
        }
        String value = filterObj.get("field_value").getAsString();
        if (value != null && value.length() > 0 && !value.contains("\"")) {
            try {
                Object computedObject = mFormula.eval(value);
                String stringValue;
                if (computedObject instanceof String) {
                    stringValue = "\"" + ((String) computedObject).replace("\"", "\"\"") + "\"";
                } else {
                    stringValue = computedObject.toString();
                }
                value = stringValue;
            } catch (Exception e) {
                if (!(e instanceof ZCFormulaException)) throw e;
                Timber.e(e, e.getMessage());
                value = "\"" + value + "\"";
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(elementName)
                .append(" ")
                .append(condition)
                .append(" ");
        if (condition.contains("Like")) {
            sb.append("\"%")
                    .append(value.replace("\"", ""))
                    .append("%\"");
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Returns the Java object based on the type of the data field
     *
     * @param dField The {@link ZCDataField}
     * @param element The {@link ZCElement}
     * @return {@link Object} Java object
     */
    private Object getDatafieldValueAsJavascript(ZCDataField dField, ZCElement element) {
        Object obj = dField.getValue();
        int fieldType = dField.getFieldType();
        switch (fieldType) {
            case 0:
                obj = Util.escapeForJavascript(obj.toString());
                break;
            case 1:
                obj = ((Number) obj).doubleValue();
                break;
            case 8:
            case 9:
                obj = ((Number) obj).doubleValue();
                break;
            case 2:
                obj = (Date) obj;
                break;
            case 3:
            case 10:
                if (element.getDataType() != 12)
                    obj = Util.escapeForJavascript(dField.getMediaFile().getName());
                else
                    obj = "";
                break;
            default:
                obj = "";
                break;
        }
        return obj;
    }

    /**
     * Inserts, if required, the SQLite query operator, in this case it's AND / OR
     *
     * @param conditional String with the operator
     * @param position The position of the operator (based on the filter json)
     * @param size The length of the filter json
     * @return {@link String} conditional operator
     */
    private String insertConditional(String conditional, int position, int size) {
        StringBuilder sb = new StringBuilder();
        if (conditional != null) {
            sb.append(" ");
            if (position != size - 1) {
                sb.append(conditional)
                        .append(" ");
            } else if (sb.charAt(sb.length() - 1) == ' ') {
                // Removing unwanted ' '
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * Parses the lookup filter json and returns a SQLite query condition expression
     *
     * @param jArray {@link JsonArray} the lookup filter json
     * @return {@link String} condition expression
     */
    private String parseFilter(JsonArray jArray) {
        StringBuilder sb = new StringBuilder();
        String conditional = null;
        for (int i = 0; i < jArray.size(); i++) {
            JsonElement ele = jArray.get(i);
            if (ele.isJsonPrimitive()) {
                conditional = ele.getAsString();
            } else if (ele.isJsonObject()) {
                sb.append(createSqlString(ele.getAsJsonObject()));
                sb.append(insertConditional(conditional, i, jArray.size()));
            } else if (ele.isJsonArray()) {
                sb.append("(")
                        .append(parseFilter(ele.getAsJsonArray()))
                        .append(")");
                sb.append(insertConditional(conditional, i, jArray.size()));
            }
        }
        return sb.toString();
    }

    /**
     * Parses the lookup order by json and returns a SQLite order by expression
     *
     * @param jArray {@link JsonArray} the lookup order by json
     * @return {@link String} order by expression
     */
    private String parseOrderBy(JsonArray jArray) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement ele : jArray) {
            if (ele.isJsonObject()) {
                JsonObject obj = ele.getAsJsonObject();
                sb.append(obj.get("field_name").getAsString())
                        .append(" COLLATE NOCASE ")
                        .append(obj.get("field_value").getAsString())
                        .append(", ");
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        sb.deleteCharAt(sb.lastIndexOf(","));
        sb.deleteCharAt(sb.lastIndexOf(" "));
        return sb.toString();
    }

    /**
     * Builds the lookup query for the lookup element
     *
     * @param lookupElementId The id of the lookup element
     * @param elementIdRefList The element ids mapped to their names
     * @param displayColumns The elements that should be displayed on the results screen
     * @param pageId The pageID for which the query is being built
     * @param lookupPropertyMap The map of all the lookup properties
     * @return {@link LookupQuery}
     */
    public LookupQuery buildLookupQuery(long lookupElementId,
                                        Map<Long, String> elementIdRefList,
                                        List<String> displayColumns,
                                        long pageId, Map<String, String> lookupPropertyMap) {
        String limit = null;
        String condition = null;
        String orderBy = null;
        if (lookupPropertyMap.get("lookup_limit") != null) {
            limit = lookupPropertyMap.get("lookup_limit");
        }
        if (lookupPropertyMap.get("lookup_filter") != null) {
            JsonParser parser = new JsonParser();
            String filterString = lookupPropertyMap.get("lookup_filter");
            if (filterString != null) {
                JsonArray elem = parser.parse(filterString).getAsJsonArray();
                condition = parseFilter(elem);
            }
        }
        if (lookupPropertyMap.get("lookup_order_by") != null) {
            JsonParser parser = new JsonParser();
            String orderByString = lookupPropertyMap.get("lookup_order_by");
            if (orderByString != null) {
                JsonArray elem = parser.parse(orderByString).getAsJsonArray();
                orderBy = parseOrderBy(elem);
            }
        }
        LookupQuery.Builder qb = new LookupQuery.Builder(pageId);
        qb.setLookupElementId(lookupElementId);
        qb.setHaving(condition);
        qb.setOrderBy(orderBy);
        qb.setLimit(limit);
        qb.setAllElementIdDcnMap(elementIdRefList);
        qb.setDisplayElementNames(displayColumns);
        return qb.build();
    }

    /**
     * Creates the required JS string for the lookup element
     *
     * @param formName The form name
     * @param element The lookup {@link ZCElement}
     * @param specs The record object
     */
    public String createJavascriptStringForLookupElement(String formName, ZCElement element,
                                                         JsonObject specs) {
        StringBuilder fotc = new StringBuilder();
        long pageId = mDao.getPageIdFromPageName(element.getSmartTblSearch());
        long oldRes = specs.has("server_record_id") ? specs.get("server_record_id").getAsLong() : 0;
        fotc.append(formName)
                .append(".")
                .append(element.getName());
        if (oldRes > 0) {
            ZCDataRecord dRec = new ZCDataRecord(mDao.getRecordIdWithServerId(oldRes, pageId), "No Name");
            mDao.loadDataRecord(dRec);
            ZCDataField[] dFields = mDao.getDataFieldsForRecord(dRec.getPrimaryKey());
            fotc.append(" = new Object();\n")
                    .append(fotc.substring(fotc.lastIndexOf(".") + 1));
            StringBuilder sb = new StringBuilder();
            for (ZCDataField dField : dFields) {
                sb.setLength(0);
                mDao.loadDataField(dField);
                ZCElement ele = dField.getElement(mDao);
                Object value = dField.getValue();

                sb.append(formName)
                        .append(".")
                        .append(element.getName())
                        .append(".")
                        .append(ele.getName());
                if (value != null && ele.getDataType() != 52) {
                    Object resultObject =
                            getDatafieldValueAsJavascript(dField, ele);
                    sb.append("=");
                    if (resultObject instanceof String) {
                        sb.append("\"")
                                .append((String) resultObject)
                                .append("\"");
                    } else if (resultObject instanceof Number) {
                        sb.append(resultObject);
                    } else if (resultObject instanceof Date) {
                        sb.append("new Date(")
                                .append(((Date) resultObject).getTime())
                                .append(")");
                    }
                    sb.append(";\n");
                } else {
                    sb.append("=null;\n");
                }
                ZLog.e("LookupHelper", "substring: " + sb.substring(sb.lastIndexOf(element.getName())));
                sb.append(sb.substring(sb.indexOf(element.getName())));
                fotc.append(sb);
            }
            ZLog.d("LookupHelper", "lookup javascript:" + fotc);
        } else {
            fotc.append("=null;\n");
        }
        return fotc.toString();
    }

    /**
     * Gets the value of the <i>lookup_read_only</i> property
     *
     * @param lookupPropertyMap The lookup property mapping
     * @return boolean value of the property
     */
    public boolean isReadOnly(Map<String, String> lookupPropertyMap) {
        boolean myBool = false;
        if(lookupPropertyMap != null && lookupPropertyMap.get("lookup_read_only") != null)
            myBool = Boolean.parseBoolean(lookupPropertyMap.get("lookup_read_only"));
        return myBool;
    }
}
