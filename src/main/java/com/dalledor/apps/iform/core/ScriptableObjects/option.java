/*
 * Lets scripts count how many option-list fields in a data record currently hold a given choice.
 * The record is found from parentNamePath: either directly in the formula's global scope, or by
 * walking a dotted subform path. count then checks each element's display key or multi-selection
 * key on that record. The page id and path come from the script constructor and can be replaced
 * with updateOptionVariables.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCFormula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

public class option extends ScriptableObject {

    private static final long serialVersionUID = 895646548411562L;

    private static final String TAG = "option";

    private String parentNamePath;
    private Long mPageId;
    private ZCFormula mFormula;

    /**
     * ScriptableObject.defineClass requires a public no-argument constructor; this one leaves the
     * page, path and formula unset.
     */
    public option() {
    }

    /**
     * Any '[' in the path marks it as a subform path, to be walked by parseSubformPath.
     */
    private boolean isSubform(String parentNamePath) {
        if (parentNamePath.contains("[")) {
            return true;
        } else
            return false;
    }

    /**
     * The first dotted part is looked up in the global scope, and each later part must have the
     * form name[index]. Example: "form.items[2]" resolves form, then its items array, then element
     * 2; for "items[2]", open is 5 and the index text is "2".
     */
    private NativeObject parseSubformPath(String parentNamePath) {
        String parentPath[] = parentNamePath.split("\\.");
        int i;
        NativeObject parentObject = (NativeObject) mFormula.getObject(parentPath[0], mFormula.getGlobalScope());
        for (i = 1; i < parentPath.length; i++) {
            // path parts look like name[index]
            int open = parentPath[i].lastIndexOf('[');
            int subForm = Integer
                    .parseInt(parentPath[i].substring(open + 1, parentPath[i].length() - 1));
            String subFormName = parentPath[i].substring(0, open);
            NativeArray subFormArray = (NativeArray) mFormula.getObject(subFormName, parentObject);
            parentObject = (NativeObject) subFormArray.get(subForm);
        }
        return parentObject;
    }

    @JSFunction
    public int count(Double ddPageId, String valueToCount, NativeArray listElementDcn) {
        List<String> elementNamesList;
        if (listElementDcn != null) {
            elementNamesList = new ArrayList<>(listElementDcn);
        } else {
            elementNamesList = ZCElement.getElementNamesThatUseOptionListsByPageId(mPageId.longValue(), ddPageId.longValue());
        }

        Map<String, Integer> namesWithDatatypes = ZCElement.getElementNameDataTypeMapFromNamesAndPageId(mPageId, elementNamesList);
        Object parentObject;
        if (isSubform(parentNamePath)) {
            parentObject = parseSubformPath(parentNamePath);
        } else {
            parentObject = mFormula.getObject(this.parentNamePath, mFormula.getGlobalScope());
        }
        int countVar = 0;
        // If the path does not resolve to a scriptable object, the count stays 0.
        if (parentObject instanceof ScriptableObject) {
            ScriptableObject parentDR = (ScriptableObject) parentObject;
            String[] parentKeys = Arrays
                    .copyOf(parentDR.getIds(), parentDR.getIds().length, String[].class);
            List<String> keyList = new ArrayList<>(Arrays.asList(parentKeys));

            // Each element adds at most one, so the result ranges from zero to the number of
            // mapped elements.
            for (Map.Entry<String, Integer> entry : namesWithDatatypes.entrySet()) {
                String keyName;
                // Data type 9 keeps its choices as an array under ZCMultiSelections_<name> and
                // counts if the array contains the value. Other types compare the value with the
                // string under ZCDisplayKey_<name>.
                if (entry.getValue() == 9) {
                    keyName = "ZCMultiSelections_" + entry.getKey();
                    if (keyList.contains(keyName)) {
                        Object selectedChoices = parentDR.get(keyName);
                        if (selectedChoices instanceof NativeArray) {
                            NativeArray selectedChoicesArray = (NativeArray) selectedChoices;
                            if (selectedChoicesArray.size() > 0) {
                                if (selectedChoicesArray.contains(valueToCount)) {
                                    countVar++;
                                }
                            }
                        }
                    }
                } else {
                    keyName = "ZCDisplayKey_" + entry.getKey();
                    if (keyList.contains(keyName)) {
                        if (valueToCount.equals((String) parentDR.get(keyName))) {
                            countVar++;
                        }
                    }
                }
            }
        }
        return countVar;
    }

    @JSFunction
    public void updateOptionVariables(String parentNamePath, Double pageId) {
        // Replaces the page and record path used by later count calls and keeps the existing
        // formula.
        mPageId = pageId.longValue();
        this.parentNamePath = parentNamePath;
    }

    @JSConstructor
    public option(Double ddPageId, String parentNamePath) {
        mPageId = ddPageId.longValue();
        this.parentNamePath = parentNamePath;
        // mFormula is assigned only here, so count relies on an object built through this
        // constructor.
        mFormula = ZCFormula.getInstance();
    }

    @Override
    public String getClassName() {
        return TAG;
    }
}
