/*
 * Shows a form's name, version, description, icon and any API errors recorded for it, and routes
 * the open action to the map or data-entry screen. onCreate reads the page id from the intent,
 * asks FormInfoViewModel to load that page's errors and observes the list, then loads a ZCPage
 * whose fields fill the views. The action bar offers open, which checks the network and, on
 * request, the page structure before launching the form and finishing this screen. It also offers
 * info, which opens the properties screen on top.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.adapters.FormInfoApiErrorsAdapter;
import com.dalledor.apps.iform.core.data.ZCPage;
import com.dalledor.apps.iform.core.repositories.RepositoriesObject;
import com.dalledor.apps.iform.core.viewmodels.FormInfoViewModel;
import com.dalledor.apps.iform.core.viewmodels.FormInfoViewModelFactory;

import java.util.HashMap;

import static com.dalledor.apps.iform.core.util.Util.displayToast;
import static com.dalledor.apps.iform.core.util.Util.isNetworkAvailable;
import static com.dalledor.apps.iform.core.util.Util.prepareActionBarMenuItems;
import static com.dalledor.apps.iform.core.util.Util.prepareSupportActionBar;
import static com.dalledor.apps.iform.core.util.Util.prepareViewBackground;
import static com.dalledor.apps.iform.core.util.Util.setToolBar;

public class FormInfoActivity extends IdleTimeoutActivity {
    private Long mPageId;
    private String mPageName;
    private ZCPage mPage;
    private Toolbar mToolbar;
    private FormInfoViewModel mFormInfoViewModel;
    private Boolean pageStatusCheck;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_form_info);

        RecyclerView errorsRecyclerView = findViewById(R.id.rv_form_info_api_errors);
        final FormInfoApiErrorsAdapter errorsAdapter = new FormInfoApiErrorsAdapter();

        errorsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        errorsRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        errorsRecyclerView.setAdapter(errorsAdapter);

        Bundle extras = getIntent().getExtras();
        // The caller must supply extras holding "PageId"; if the key is absent, getLong returns 0.
        long pageId = extras.getLong("PageId");

        // The factory hands the shared repositories to the view model, and the provider keeps the
        // same view model across configuration changes.
        mFormInfoViewModel = new ViewModelProvider(
                this,
                new FormInfoViewModelFactory(RepositoriesObject.INSTANCE))
                .get(FormInfoViewModel.class);

        mFormInfoViewModel.loadErrorsForPage(pageId);

        // Only a non-empty list reveals the warning panel, and nothing hides it again, so an empty
        // list leaves the panel in its layout default.
        mFormInfoViewModel.getApiErrors().observe(this, it -> {
            if(!it.isEmpty()){
                LinearLayout errorsLinearLayout = findViewById(R.id.ll_error_warning);
                errorsLinearLayout.setVisibility(View.VISIBLE);

                ImageView errorImageView = findViewById(R.id.iv_error_icon);
                Drawable warningImage = getDrawable(R.drawable.ic_outline_report_problem_24);

                // The outline icon is tinted black and drawn over the filled icon, which is set as
                // the background.
                warningImage.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
                errorImageView.setBackground(getDrawable(R.drawable.ic_baseline_report_problem_24));
                errorImageView.setImageDrawable(warningImage);
                errorsAdapter.updateErrors(it);
            }
        });

        Intent intent = getIntent();
        // When the caller sets this flag, the open action refuses a page whose structure is
        // invalid.
        pageStatusCheck = intent.getBooleanExtra("PageValidationCheck", false);
        mPage = new ZCPage(pageId);
        mPage.load();
        // The id passed to later screens comes from the loaded page, not from the extras.
        mPageId = mPage.getPrimaryKey();
        mPageName = mPage.getLabel();

        mToolbar = findViewById(R.id.toolbar);
        setToolBar(FormInfoActivity.this, mToolbar);
        prepareSupportActionBar(FormInfoActivity.this, getString(R.string.activity_form_info_title), true);

        prepareViewBackground(FormInfoActivity.this, findViewById(R.id.form_info_activity_background));

        TextView textView = findViewById(R.id.form_info_activity_form_name);
        textView.setText(mPageName);

        textView = findViewById(R.id.form_info_activity_form_version);
        // Joins the prefs_version text and the page version with a space; a version of 3 gives
        // that label followed by " 3".
        textView.setText(String.format("%s %d", getString(R.string.prefs_version), mPage.getVersion()));

        final String formDescription = mPage.getDescription();
        boolean showDescription = false;
        TextView descriptionTextView = findViewById(R.id.form_info_activity_form_description);
        // A null or empty description, or one equal to the literal text "Description", is treated
        // as having no description.
        if (formDescription != null && formDescription.length() > 0 && !formDescription.equals("Description")) {
            descriptionTextView.setText(mPage.getDescription());
            showDescription = true;
        }

        // The display width in pixels is compared with the minimum-width dimension, which
        // getDimension also returns in pixels.
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        final int minWidth = (int) getResources().getDimension(R.dimen.form_info_view_show_icon_minimum_width);
        final Bitmap pageIcon = mPage.getIcon();
        final ImageView pageIconImageView = findViewById(R.id.form_info_activity_form_icon);

        // The icon is shown only when a description is shown, an icon exists and the screen is at
        // least minWidth wide. Otherwise the icon is hidden and the description scroll view is
        // aligned to the parent's start and left edge to fill the space.
        if (!showDescription || pageIcon == null || width < minWidth) {
            final View descriptionScrollView = findViewById(R.id.form_info_activity_form_description_scroll);
            pageIconImageView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionScrollView.getLayoutParams();
            // ALIGN_PARENT_START exists only from JELLY_BEAN_MR1; ALIGN_PARENT_LEFT below covers
            // every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START, 1);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        } else {
            pageIconImageView.setImageBitmap(mPage.getIcon());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.activity_form_info_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The toolbar's home arrow behaves like the back button.
            FormInfoActivity.this.onBackPressed();
            return true;
        } else if (itemId == R.id.activity_form_info_action_open) {
            // Pages whose location may be changed open on the map, which needs a network; offline
            // they fall back to data entry with a toast.
            if (mPage.isLocationChangeAllowed()) {
                // If a network connection is available we can let the user alter the
                // page's GPS coordinates using an interactive map.
                if (isNetworkAvailable(this)) {
                    intent = new Intent(this, PagesMapActivity.class);
                } else {
                    intent = new Intent(this, PagesActivity.class);
                    displayToast(this, getString(R.string.msg_map_requires_internet));
                }
            } else {
                // Load the page into the PagesActivity, data entry can begin.
                intent = new Intent(this, PagesActivity.class);
            }

            // The validity check runs only when the caller asked for it; an invalid page keeps
            // this screen open with a toast and launches nothing.
            if (pageStatusCheck && !mPage.isValidPageStructure()) {
                displayToast(this, mPageName + " " + getString(R.string.broken_form_message));
                return true;
            } else {
                intent.putExtra("PageId", mPageId);
                intent.putExtra("FormName", mPageName);
                startActivity(intent);
                // Finishing removes this screen, so going back from the form skips it.
                finish();
            }

            return true;
        } else if (itemId == R.id.activity_form_info_action_info) {
            // Unlike open, the properties screen is stacked on top and this activity stays.
            Intent form_info_intent = new Intent(this, FormInfoPropertiesActivity.class);
            form_info_intent.putExtra("PageId", mPageId);
            startActivity(form_info_intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Maps each menu item id to its drawable so prepareActionBarMenuItems can set the icons.
        HashMap<Integer, Integer> menuItemIds = new HashMap<>();
        menuItemIds.put(R.id.activity_form_info_action_open, R.drawable.action_bar_right_arrow);
        menuItemIds.put(R.id.activity_form_info_action_info, R.drawable.action_bar_info);
        prepareActionBarMenuItems(FormInfoActivity.this, menu, menuItemIds);

        return super.onPrepareOptionsMenu(menu);
    }
}
