/*
 * Backs a list of forms with a CursorAdapter, showing one row per top-level page; its filter query
 * fetches each page along with five record counts. newView inflates a row and stores its child
 * views in a ViewHolder tag. bindView reads the current cursor row, applies per-page branding
 * colors parsed from the page's Reference_ID_5 text, and shows the icon, count badges, disabled
 * and missing-structure covers, and the info button. Parsed branding is kept in mFormCustomization
 * by page id and dropped whenever changeCursor swaps the data. setUser and setFormsWithApiErrors
 * change what later filtering and binding produce.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormInfoActivity;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormListAdapter extends CursorAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    // Cached branding per page: border flag, border color, label color, bar color, info text color, record status color
    private HashMap<Long, ArrayList<Integer>> mFormCustomization;
    /**
     * Page ids whose info badge shows the problem icon instead of the branded info icon. The list
     * is kept as passed and checked on each bind.
     */
    private List<Long> mFormsWithApiErrors;

    public FormListAdapter(Context context, Cursor cursor, long userId, String teamUserIds, List<Long> formsWithApiErrors) {
        super(context, cursor, 0);

        this.mFormsWithApiErrors = formsWithApiErrors;

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFormCustomization = new HashMap<>();

        // The cursor passed in is shown as given until filtering runs the provider's query
        // installed here.
        setUser(userId, teamUserIds);
    }

    /** The user and team ids whose forms the search filter lists, as for the constructor. */
    public void setUser(long userId, String teamUserIds) {
        // Each call replaces the previous provider. userId and teamUserIds are captured, so a
        // later filter run lists forms for the most recent user.
        this.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Five correlated counts of top-level records (PARENT_ID=0) per page: records
                // downloaded from the server excluding lookups, non-drafts with status 200,
                // non-drafts with status below 100 or unset, local drafts, and non-drafts with
                // status 100. They become cursor columns 7 to 11, which bindView reads by
                // position.
                String recordUpdateQuery = ",\n(SELECT COUNT(ID) FROM ZCDataRecord WHERE ZCDataRecord.PARENT_ID=0 AND ZCDataRecord.PAGE_ID=ZCPage.ID AND ZCDataRecord.IS_FROM_SERVER=1 AND (ZCDataRecord.IS_LOOKUP IS NULL OR ZCDataRecord.IS_LOOKUP = 0)) as Downloaded_Data_Records" +
                ",\n(SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND IS_DRAFT=0 AND UPLOADSTATUS=200) as Partially_Uploaded_Records"+
                        ",\n(SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND (UPLOADSTATUS < 100 OR UPLOADSTATUS IS NULL) AND IS_DRAFT=0) as Ready_Data_Record_Count"+
                        ",\n(SELECT count(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND IS_DRAFT=1 AND IS_FROM_SERVER=0) as Draft_Record_Count"+
                        ",\n(SELECT COUNT(ID) FROM ZCDataRecord WHERE PARENT_ID=0 AND PAGE_ID=ZCPage.ID AND UPLOADSTATUS=100 AND IS_DRAFT=0) as Uploaded_Record_Count";
                // Selects pages a user or team member may collect, linked either directly in
                // ZCUserPage or through a group in ZCPageGroup. It keeps only top-level pages
                // whose label contains the constraint, ordered by SORT_ORDER. Columns 0 to 6 are
                // the page fields, and bindView relies on this exact order. teamUserIds is placed
                // into both IN lists as written, so it must be a comma-separated id list.
                String sql = "select ZCPage.ID as _id, ZCPage.Label, ZCPage.Modified_Date, ZCPage.Icon, ZCPage.Reference_ID_5, ZCPage.Is_Disabled, ZCPage.Structure_Status"+
                        recordUpdateQuery +
                        "\nfrom ZCPage where ID in (Select Distinct t2.ID from ZCUserPage as t1, ZCPage as t2 WHERE t2.ID = t1.PAGEID AND t1.IS_COLLECT = 1 AND (t1.USERID=? OR (t1.USERID IN (" + teamUserIds + "))) " +
                        "union Select Distinct t3.PAGE_ID from ZCUserPage as t1, ZCPageGroup as t3 WHERE t3.GROUP_ID = t1.PAGEID AND t1.IS_COLLECT = 1 AND (t1.USERID=? OR (t1.USERID IN (" + teamUserIds + ")))) and ZCPage.IS_SUB = 0 AND LABEL LIKE ? ORDER BY ZCPage.SORT_ORDER;";
                // userId fills both ? placeholders, one for each half of the union. A constraint
                // of "sa" becomes "%sa%", which matches any label containing it.
                String[] params = new String[] {String.valueOf(userId), String.valueOf(userId), "%" + constraint + "%"};
                Cursor c = EMApplication.getDatabase().rawQuery(sql, params);
                return c;
            }
        });
    }

    /**
     * Child views of one row, looked up once in newView and stored as the row's tag so bindView
     * skips findViewById on recycled rows.
     */
    class ViewHolder{
        ImageView iconImage;
        TextView labelText;
        ImageView borderView;
        RelativeLayout formMissingResources;
        RelativeLayout disableCoverView;
        View bottomBarView;
        ImageView infoView;
        ImageView infoImageView;
        TextView recordDoneTextView;
        ImageView recordDoneImageView;
        TextView recordDraftTextView;
        ImageView recordDraftImageView;
        TextView recordWaitTextView;
        ImageView recordWaitImageView;
        TextView recordPartialTextView;
        ImageView recordPartialImageView;
        TextView recordDownloadTextView;
        ImageView recordDownloadImageView;
        Button infoButton;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 0 is _id, the page id, which serves as the cache key and is passed to the info
        // screen.
        long pageId = cursor.getLong(0);

        // The label shown comes from the loaded ZCPage rather than from cursor column 1.
        ZCPage form = new ZCPage(pageId);
        form.load();

        ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();

        final FormListAdapter.ViewHolder holder = (ViewHolder) view.getTag();

        // Defaults for a page with no branding: black label and counts, the company base color for
        // the bar and triangle, the company top text color for the info icon, and no border.
        int labelTextColor = Color.BLACK;
        int recordStatusColor = Color.BLACK;
        int baseColorInt = companyInfo.getBaseColorInt();

        // Column 3 holds the icon bytes. A null blob hides the icon view, so a recycled row does
        // not keep another form's icon.
        byte[] byteImageData = cursor.getBlob(3);
        if (byteImageData != null) {
            holder.iconImage.setVisibility(View.VISIBLE);
            Bitmap iconImageBitmap = BitmapFactory.decodeByteArray(byteImageData, 0, byteImageData.length);
            holder.iconImage.setImageBitmap(iconImageBitmap);
        }
        else
            holder.iconImage.setVisibility(View.GONE);

        int topTextColorInt = companyInfo.getTopTextColorInt();

        boolean borderVisible = false;
        int borderColorInt = 0;

        // A cached entry skips regex parsing. The six values are in the order written by the put
        // below.
        if(this.mFormCustomization.containsKey(pageId)){
            ArrayList<Integer> customization = this.mFormCustomization.get(pageId);
            borderVisible = customization.get(0) != 0;
            borderColorInt = customization.get(1);
            labelTextColor = customization.get(2);
            baseColorInt = customization.get(3);
            topTextColorInt = customization.get(4);
            recordStatusColor = customization.get(5);
        }
        else {
            // Column 4 holds semicolon-separated branding entries. For
            // "FORMBRANDING_BORDERCOLOR=#FF0000; FORMBRANDING_FORMLABELCOLOR=00AA11", split and
            // trim give two entries: the first sets a red, visible border and the second sets the
            // label color, since the # is optional. Only uppercase hex digits match, so "#ff0000"
            // leaves the default. find() lets a key sit anywhere in its entry, and a later entry
            // for the same key overrides an earlier one.
            if (cursor.getString(4) != null) {
                String[] info = cursor.getString(4).split(";");

                for (String a : info) {
                    a = a.trim();
                    String pattern = "FORMBRANDING_BORDERCOLOR=#?([A-F0-9]{6})";
                    Pattern p = Pattern.compile(pattern);
                    Matcher m = p.matcher(a);

                    if (m.find()) {
                        String colorInHex = m.group(1);

                        // If parsing throws, the color keeps its previous value and the border
                        // flag stays as it was.
                        try {
                            borderColorInt = Color.parseColor("#" + colorInHex);
                            borderVisible = true;
                        } catch (Exception e) {

                        }
                    }

                    pattern = "FORMBRANDING_FORMLABELCOLOR=#?([A-F0-9]{6})";
                    p = Pattern.compile(pattern);
                    m = p.matcher(a);

                    if (m.find()) {
                        String colorInHex = m.group(1);

                        try {
                            labelTextColor = Color.parseColor("#" + colorInHex);
                        } catch (Exception e) {

                        }
                    }

                    pattern = "FORMBRANDING_INFOBARCOLOR=#?([A-F0-9]{6})";
                    p = Pattern.compile(pattern);
                    m = p.matcher(a);

                    if (m.find()) {
                        String colorInHex = m.group(1);

                        try {
                            baseColorInt = Color.parseColor("#" + colorInHex);
                        } catch (Exception e) {

                        }
                    }

                    pattern = "FORMBRANDING_INFOTEXTCOLOR=#?([A-F0-9]{6})";
                    p = Pattern.compile(pattern);
                    m = p.matcher(a);

                    if (m.find()) {
                        String colorInHex = m.group(1);

                        try {
                            topTextColorInt = Color.parseColor("#" + colorInHex);
                        } catch (Exception e) {

                        }
                    }

                    pattern = "FORMBRANDING_RECORDSTATUSCOLOR=#?([A-F0-9]{6})";
                    p = Pattern.compile(pattern);
                    m = p.matcher(a);

                    if (m.find()) {
                        String colorInHex = m.group(1);

                        try {
                            recordStatusColor = Color.parseColor("#" + colorInHex);
                        } catch (Exception e) {

                        }
                    }
                }
            }

            // The result is cached even when no key matched, so a page without branding is parsed
            // only once per cursor. The border flag is stored as 1 or 0.
            ArrayList<Integer> customization = new ArrayList<>(Arrays.asList(borderVisible?1:0, borderColorInt, labelTextColor, baseColorInt, topTextColorInt, recordStatusColor));
            this.mFormCustomization.put(pageId, customization);
        }

        holder.labelText.setText(form.getLabel());
        holder.labelText.setTextColor(labelTextColor);

        holder.bottomBarView.setBackgroundColor(baseColorInt);

        if(borderVisible){
            holder.borderView.setVisibility(View.VISIBLE);
            // mutate() gives this row its own drawable state, so the color filter does not tint
            // the shared resource used by other rows. MULTIPLY scales the image's colors by the
            // border color.
            Drawable tempDrawable = mContext.getResources().getDrawable(R.drawable.form_info_border).mutate();
            tempDrawable.setColorFilter(borderColorInt, PorterDuff.Mode.MULTIPLY);

            holder.borderView.setImageDrawable(tempDrawable);
        }
        else{
            holder.borderView.setVisibility(View.INVISIBLE);
        }

        // The triangle behind the info icon takes the bar color.
        Drawable tempDrawable = mContext.getResources().getDrawable(R.drawable.form_info_triangle).mutate();
        tempDrawable.setColorFilter(baseColorInt, PorterDuff.Mode.MULTIPLY);
        holder.infoView.setImageDrawable(tempDrawable);

        // For a page in the API error list, the outline problem icon is tinted black over a filled
        // problem background. Otherwise the info icon is tinted with the info text color and the
        // background is cleared, which also removes a problem background left by a recycled row.
        if(mFormsWithApiErrors.contains(pageId)){
            tempDrawable = mContext.getDrawable(R.drawable.ic_outline_report_problem_24);
            tempDrawable.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
            holder.infoImageView.setBackground(mContext.getDrawable(R.drawable.ic_baseline_report_problem_24));
        } else {
            tempDrawable = mContext.getResources().getDrawable(R.drawable.form_info).mutate();
            tempDrawable.setColorFilter(topTextColorInt, PorterDuff.Mode.SRC_ATOP);
            holder.infoImageView.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.infoImageView.setImageDrawable(tempDrawable);

        cursor.getLong(0);

        // Each entry holds a count, a text view, an image view and a drawable id, so one loop
        // handles all five badges. The counts come from columns 7 to 11 of the filter query.
        ArrayList<ArrayList<Object>> recordStatuses = new ArrayList<>();

        recordStatuses.add(new ArrayList(Arrays.asList(cursor.getInt(7), (Object) holder.recordDownloadTextView, (Object) holder.recordDownloadImageView, (Object) R.drawable.record_download)));
        recordStatuses.add(new ArrayList(Arrays.asList(cursor.getInt(8), (Object) holder.recordPartialTextView, (Object) holder.recordPartialImageView, (Object) R.drawable.record_partial)));
        recordStatuses.add(new ArrayList(Arrays.asList(cursor.getInt(9), (Object) holder.recordWaitTextView, (Object) holder.recordWaitImageView, (Object) R.drawable.record_wait)));
        recordStatuses.add(new ArrayList(Arrays.asList(cursor.getInt(10), (Object) holder.recordDraftTextView, (Object) holder.recordDraftImageView, (Object) R.drawable.record_draft)));
        recordStatuses.add(new ArrayList(Arrays.asList(cursor.getInt(11), (Object) holder.recordDoneTextView, (Object) holder.recordDoneImageView, (Object) R.drawable.record_done)));

        for(ArrayList<Object> recordStatusInfo: recordStatuses){
            int count = (int) recordStatusInfo.get(0);
            TextView textView = (TextView) recordStatusInfo.get(1);
            ImageView imageView = (ImageView) recordStatusInfo.get(2);
            int imageId = (int) recordStatusInfo.get(3);

            // A zero count hides both views, which also clears a badge left visible by a recycled
            // row.
            if(count == 0){
                textView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                textView.setText(Integer.toString(count));
                tempDrawable = mContext.getResources().getDrawable(imageId).mutate();
                // SRC_IN repaints the icon's opaque pixels in the status color while keeping its
                // shape.
                tempDrawable.setColorFilter(recordStatusColor, PorterDuff.Mode.SRC_IN);
                imageView.setImageDrawable(tempDrawable);

                textView.setTextColor(recordStatusColor);
            }
        }

        // 1 counts as valid and is replaced only when the check below reads the page's stored
        // status.
        int structureStatus = 1;

        // Column 5 is Is_Disabled; any nonzero value shows the cover over the row.
        boolean isDisabled = (cursor.getInt(5) == 0)?false:true;
        holder.disableCoverView.setVisibility(isDisabled?View.VISIBLE:View.GONE);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The structure check runs only when both the user setting and the app resource flag are
        // on.
        boolean pageStatusCheckOption = sharedPref.getBoolean("validateFormStructure", false)
                && context.getResources().getBoolean(R.bool.prefs_form_validation);

        if(pageStatusCheckOption) {
            String[] selectionArgs = {Long.toString(pageId)};
            final String COLUMN_NAME_STRUCTURE_STATUS = "STRUCTURE_STATUS";
            String sqlQuery = "SELECT " + COLUMN_NAME_STRUCTURE_STATUS + " FROM ZCPage WHERE ID" + "= ?";
            // Reads STRUCTURE_STATUS for this page, closing the cursor in finally even if reading
            // fails. A negative status marks the form as missing resources.
            Cursor cursor1 = EMApplication.getDatabase().rawQuery(sqlQuery, selectionArgs);

            try {
                if (cursor1 != null) {
                    cursor1.moveToFirst();
                    structureStatus = cursor1.getInt(0);
                }
            } finally {
                if (cursor1 != null) {
                    cursor1.close();
                }
            }

            boolean invalid = (structureStatus < 0);

            holder.formMissingResources.setVisibility(invalid ? View.VISIBLE : View.GONE);
        } else{
            holder.formMissingResources.setVisibility(View.GONE);
        }

        // Set on every bind because rows are recycled. The listener captures this row's page id
        // and whether the check was on, and passes both to FormInfoActivity.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FormInfoActivity.class);
                intent.putExtra("PageId", pageId);
                intent.putExtra("PageValidationCheck", pageStatusCheckOption);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The new cursor may carry changed branding text, so cached colors are discarded and
        // rebuilt on later binds.
        super.changeCursor(cursor);
        mFormCustomization = new HashMap<>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with attachToRoot false, since the list adds the row itself.
        final View view = mInflater.inflate(R.layout.list_item_form, parent, false);

        FormListAdapter.ViewHolder holder = new FormListAdapter.ViewHolder();
        holder.iconImage = (ImageView) view.findViewById(R.id.form_icon);
        holder.labelText = (TextView) view.findViewById(R.id.form_name);

        holder.borderView = (ImageView) view.findViewById(R.id.form_border_view);

        holder.formMissingResources = (RelativeLayout) view.findViewById(R.id.form_missing_cover);

        holder.disableCoverView = (RelativeLayout) view.findViewById(R.id.form_disable_cover);
        holder.bottomBarView = (View) view.findViewById(R.id.form_bottom_bar);
        holder.infoView = (ImageView) view.findViewById(R.id.form_info_view);
        holder.infoImageView = (ImageView) view.findViewById(R.id.form_info_image_view);

        holder.recordDoneTextView = (TextView) view.findViewById(R.id.form_info_record_done_text_view);
        holder.recordDoneImageView = (ImageView) view.findViewById(R.id.form_info_record_done_image_view);
        holder.recordDraftTextView = (TextView) view.findViewById(R.id.form_info_record_draft_text_view);
        holder.recordDraftImageView = (ImageView) view.findViewById(R.id.form_info_record_draft_image_view);
        holder.recordWaitTextView = (TextView) view.findViewById(R.id.form_info_record_wait_text_view);
        holder.recordWaitImageView = (ImageView) view.findViewById(R.id.form_info_record_wait_image_view);
        holder.recordPartialTextView = (TextView) view.findViewById(R.id.form_info_record_partial_text_view);
        holder.recordPartialImageView = (ImageView) view.findViewById(R.id.form_info_record_partial_image_view);
        holder.recordDownloadTextView = (TextView) view.findViewById(R.id.form_info_record_download_text_view);
        holder.recordDownloadImageView = (ImageView) view.findViewById(R.id.form_info_record_download_image_view);

        holder.infoButton = (Button) view.findViewById(R.id.form_info_info_button);

        // bindView casts this tag back, so every row it binds must come from here.
        view.setTag(holder);
        return view;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes ListView ask isEnabled per position, and isEnabled accepts each
        // row.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    /**
     * Replaces the list that bindView reads. Rows already on screen keep their badge until they
     * are bound again.
     */
    public void setFormsWithApiErrors(List<Long> formsWithApiErrors) {
        this.mFormsWithApiErrors = formsWithApiErrors;
    }
}
