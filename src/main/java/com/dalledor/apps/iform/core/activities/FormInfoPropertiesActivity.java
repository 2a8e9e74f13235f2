/*
 * Shows a read-only property sheet for one stored page, loaded by the id passed in the starting
 * intent. onCreate builds a table of the page's built-in fields, then scans the page's third
 * reference string for two directives. One directive picks which built-in fields appear and in
 * what order, and the other supplies free-form name and value pairs. Each set fills its own list
 * through the inner adapter, and each list is then stretched to the full height of its rows.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormInfoPropertiesActivity extends IdleTimeoutActivity {

    private Toolbar mToolbar;
    private ZCPage mPage;
    private ListView mMetaListView;
    private ListView mCustomListView;

    /**
     * Sizes the list to fit all its rows, so it does not scroll inside itself. Each row is built
     * and measured with unconstrained specs, the heights are summed, and one divider is added
     * between each pair of rows. For example, three rows of 40 px with 2 px dividers give 120 + 2
     * × 2 = 124 px, while an empty adapter gives 0.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();

        if (adapter == null)
            return;

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_info_properties);

        // The page id is read as a long extra named PageId, and Bundle.getLong yields 0 when that
        // key is absent.
        long ourPageId = getIntent().getExtras().getLong("PageId");

        mPage = new ZCPage(ourPageId);
        mPage.load();

        mToolbar = findViewById(R.id.toolbar);
        Util.setToolBar(this, mToolbar);
        Util.prepareSupportActionBar(this, getString(R.string.activity_form_info_properties_title), true);
        Util.prepareViewBackground(this, findViewById(R.id.form_info_properties_background_view));

        mMetaListView = findViewById(R.id.form_info_properties_activity_list_view_meta);
        mCustomListView = findViewById(R.id.form_info_properties_activity_list_view_custom);

        // Keys are lower-case field names that the property-list directive may name, and each
        // value is a two-element row of localised label and display text. All six rows are built
        // whether or not they are shown.
        HashMap<String, String[]> metaLabelMap = new HashMap<>();

        metaLabelMap.put("id", new String[]{getString(R.string.form_info_properties_id), Long.toString(mPage.getPrimaryKey())});
        metaLabelMap.put("version", new String[]{getString(R.string.form_info_properties_version), Integer.toString(mPage.getVersion())});
        metaLabelMap.put("modified_date", new String[]{getString(R.string.form_info_properties_modified_date), mPage.getModifiedDate().toString()});
        metaLabelMap.put("modified_by", new String[]{getString(R.string.form_info_properties_modified_by), mPage.getModifiedBy()});
        metaLabelMap.put("created_date", new String[]{getString(R.string.form_info_properties_created_date), mPage.getCreatedDate().toString()});
        metaLabelMap.put("created_by", new String[]{getString(R.string.form_info_properties_created_by), mPage.getCreatedBy()});

        ArrayList<String[]> metaList = new ArrayList<>();
        ArrayList<String[]> customList = new ArrayList<>();

        String referenceId3 = mPage.getReferenceId3();

        // Directives are separated by semicolons and each piece is trimmed, so spaces around them
        // are allowed. A piece that matches neither pattern adds nothing.
        if(referenceId3 != null && !referenceId3.isEmpty()) {

            String[] pairs = referenceId3.split(";");

            for (String pair: pairs) {
                pair = pair.trim();

                String metaRegex = "FORMINFO_PROPERTYLIST=([a-zA-Z0-9_]+(,[a-zA-Z0-9_]+)*)";
                String customRegex = "FORMINFO_CUSTOMPROPERTYLIST=([^,;]+(,[^,;]+)*)";

                Pattern metaPattern = Pattern.compile(metaRegex);
                Matcher metaMatcher = metaPattern.matcher(pair);

                // find() lets the directive sit anywhere in the piece. Names are matched
                // case-insensitively and unknown ones are dropped, while order and repeats are
                // kept. For example, FORMINFO_PROPERTYLIST=Version,ID,foo yields the version row
                // and then the id row.
                if (metaMatcher.find()) {
                    String meta = metaMatcher.group(1);
                    String[] metas = meta.split(",");
                    for (String m: metas) {
                        if (metaLabelMap.containsKey(m.toLowerCase()))
                            metaList.add(metaLabelMap.get(m.toLowerCase()));
                    }
                }

                Pattern customPattern = Pattern.compile(customRegex);
                Matcher customMatcher = customPattern.matcher(pair);

                // Names and values may hold any character except a comma or semicolon, so neither
                // can itself contain a comma.
                if (customMatcher.find()) {
                    String meta = customMatcher.group(1);
                    String[] metas = meta.split(",");
                    // Entries come as key,value pairs; a trailing key gets an empty value
                    for (int i = 0; i < metas.length; i++) {
                        String key = metas[i];
                        String value = "";
                        int tempIndex = i + 1;
                        if (tempIndex < metas.length)
                            value = metas[tempIndex];
                        // Setting i to the value's index lets the loop's own increment step past
                        // the value. For Color,Red,Size, i=0 gives Color/Red and moves on to 2.
                        // Then i=2 gives Size with an empty value, since index 3 is out of range.
                        i = tempIndex;
                        customList.add(new String[]{key, value});
                    }
                }
            }
        }

        // The fallback also applies when a property-list directive was present but named no known
        // field, because only matched names reach the list.
        if (metaList.isEmpty()) {
            // We did not get a property list so just show them the default set.
            metaList.add(metaLabelMap.get("id"));
            metaList.add(metaLabelMap.get("version"));
            metaList.add(metaLabelMap.get("modified_date"));
            metaList.add(metaLabelMap.get("modified_by"));
            metaList.add(metaLabelMap.get("created_date"));
            metaList.add(metaLabelMap.get("created_by"));
        }

        mMetaListView.setAdapter(new FormInfoPropertiesAdapter(this, metaList));
        mCustomListView.setAdapter(new FormInfoPropertiesAdapter(this, customList));

        setListViewHeightBasedOnChildren(mMetaListView);
        setListViewHeightBasedOnChildren(mCustomListView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class FormInfoPropertiesAdapter extends ArrayAdapter<String[]> {

        List<String[]> mPropertyList;

        public FormInfoPropertiesAdapter(Context context,
                                         List<String[]> objects) {

            // The key view id is passed so that the base adapter has a text view to fill. getView
            // then replaces that text with the label.
            super(context, R.layout.list_item_form_info_properties, R.id.form_info_properties_list_key, objects);

            this.mPropertyList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates or reuses the row and writes the array's default string into
            // the key view. The next lines overwrite that view with element 0 and the value view
            // with element 1.
            View view = super.getView(position, convertView, parent);

            TextView keyView = view.findViewById(R.id.form_info_properties_list_key);
            TextView valueView = view.findViewById(R.id.form_info_properties_list_value);

            keyView.setText(mPropertyList.get(position)[0]);
            valueView.setText(mPropertyList.get(position)[1]);

            return view;
        }

        /**
         * Returning false for every row makes both lists display-only, so their rows cannot be
         * clicked or selected.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
