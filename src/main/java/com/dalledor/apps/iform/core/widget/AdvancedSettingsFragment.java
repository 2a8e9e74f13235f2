/*
 * Preference screen for advanced settings, loaded from an XML resource. The host activity must
 * implement the detach, image-size-alert and title listener interfaces, which onAttach casts it
 * to. onCreate fills summaries from stored values and installs change listeners. Choosing image
 * size "3" hands the current scroll position to the host instead of updating the summary. The host
 * can then pass that position back in the arguments, and onStart restores it. Font changes restart
 * the idle timer, so setIdleTimeoutTimer must be called before the user can change those settings.
 */
package com.dalledor.apps.iform.core.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.FragmentDetachedListener;
import com.dalledor.apps.iform.core.interfaces.FragmentTitleListener;
import com.dalledor.apps.iform.core.interfaces.ImageSizeAlertListener;
import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedSettingsFragment extends PreferenceFragment {

	/**
	 * These three listeners all point at the host activity and are assigned in onAttach.
	 */
	private FragmentDetachedListener mFragmentDetachedListener;
	private ImageSizeAlertListener mImageSizeAlertListener;
	private IdleTimeoutTimer mIdleTimeoutTimer;

	private ListView mListView;
	/**
	 * List position restored in onStart: the first visible row and its pixel offset. Both are 0
	 * unless the arguments supply them.
	 */
	private int mScrollIndex;
	private int mScrollTop;
	private FragmentTitleListener mFragmentTitleListener;

	public AdvancedSettingsFragment() {
		// Required empty public constructor
	}

	/**
	 * A host that does not implement all three interfaces makes these casts throw
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mFragmentDetachedListener = (FragmentDetachedListener) context;
		mImageSizeAlertListener = (ImageSizeAlertListener) context;
		mFragmentTitleListener = (FragmentTitleListener) context;

		// Only the index key is checked for presence. A missing top key reads as 0 through getInt.
		if (getArguments() != null && getArguments().get("scroll_position_index_key") != null) {
			mScrollIndex = getArguments().getInt("scroll_position_index_key");
			mScrollTop = getArguments().getInt("scroll_position_top_key");
		}
	}

	/**
	 * Repeats the Context overload's work, so the fields are set whichever overload the platform
	 * calls.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mImageSizeAlertListener = (ImageSizeAlertListener) activity;
		mFragmentDetachedListener = (FragmentDetachedListener) activity;
		mFragmentTitleListener = (FragmentTitleListener) activity;

		if (getArguments() != null && getArguments().get("scroll_position_index_key") != null) {
			mScrollIndex = getArguments().getInt("scroll_position_index_key");
			mScrollTop = getArguments().getInt("scroll_position_top_key");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences_advanced);

		// The summary mirrors the stored server name and shows "" when none is stored.
		Preference serverNamePreference = findPreference("serverName");
		if (null != serverNamePreference) {
			// Update server name summary when text changes
			serverNamePreference.setSummary(getPreferenceManager()
					.getSharedPreferences().getString("serverName", ""));
			serverNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Returning true lets the new value be saved as well as shown.
					preference.setSummary(newValue.toString());

					return true;
				}
			});
		}

		// sync category that holds the form validation preference
        PreferenceGroup syncCategory = (PreferenceGroup)findPreference(getString(R.string.prefs_key_sync_category));

		Preference formValidationPreference = findPreference("validateFormStructure");

		// Remove form validation settings from preferences if the feature is
		// not enabled
		if (!getResources().getBoolean(R.bool.prefs_form_validation)) {
            if (formValidationPreference != null) {
                if (syncCategory != null) {
                    syncCategory.removePreference(formValidationPreference);
                }
            }
        }

		Preference imageSizePreference = findPreference("imageSize");
		if (imageSizePreference != null) {
			// Maps each stored value to its label. The two arrays are paired by index, so they
			// must share the same order, and the label array needs at least as many entries as the
			// value array.
			Map<String,String> imageSize = new HashMap<>();
			List<String> sizeLabels = Arrays.asList(this.getResources().getStringArray(R.array.imageSizeArrayLabel));
			List<String> sizeValues = Arrays.asList(this.getResources().getStringArray(R.array.imageSizeArrayValue));
			for (int i = 0; i < sizeValues.size(); i++) {
				imageSize.put(sizeValues.get(i), sizeLabels.get(i));
			}

			// "1" is assumed when nothing is stored. A stored value with no label leaves a null
			// summary.
			String defaultImageSize = getPreferenceManager().getSharedPreferences().getString("imageSize", "1");

			imageSizePreference.setSummary(imageSize.get(defaultImageSize));
			imageSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {

					// For "3" the summary is left unchanged and the host receives the list
					// position so it can warn the user. Example: first visible row 5 whose child
					// top is 40 with top padding 8 gives (5, 32).
					if (newValue.toString().equals("3")){
						// extra large newValue which has warnings. hold off on updating summary until we confirm that we want to use it
						int index = mListView.getFirstVisiblePosition();
						View v = mListView.getChildAt(0);
						int top = (v == null) ? 0 : (v.getTop() - mListView.getPaddingTop());

						mImageSizeAlertListener.onExtraLargeSelected(index, top);
					}else{
						// update the summary here since there are no warnings
						preference.setSummary(imageSize.get(newValue.toString()));
						mImageSizeAlertListener.onSmallMediumLargeSelected();
					}

					// True is returned in both branches, so "3" is saved before the host has
					// confirmed it.
					return true;
				}

			});
		}

		Preference labelFontTypePreference = findPreference("labelFontType");
		if(labelFontTypePreference != null) {
			final String[] fontTypeLabels = this.getResources().getStringArray(R.array.fontTypeArrayLabel);
			String defaultFontType = getPreferenceManager().getSharedPreferences().getString("labelFontType", "0");

			// The stored value is an index into fontTypeLabels, default "0". It must be a digit
			// string within the array's range, or parsing or indexing throws.
			labelFontTypePreference.setSummary(fontTypeLabels[Integer.valueOf(defaultFontType)]);
			labelFontTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue){
					int positionInTypeList = Integer.valueOf(newValue.toString());
					preference.setSummary(fontTypeLabels[positionInTypeList]);
					// mIdleTimeoutTimer must have been set through setIdleTimeoutTimer before any
					// font change, since it is used without a null check.
					mIdleTimeoutTimer.startTimer();
					return true;
				}
			});
		}

		ListPreference labelFontSizePreference = (ListPreference)findPreference("labelFontSize");
		if(labelFontSizePreference != null) {
			String defaultFontSize = getPreferenceManager().getSharedPreferences().getString("labelFontSize", "16");

			// The summary shows the raw size string, "16" when nothing is stored.
			labelFontSizePreference.setSummary(defaultFontSize);
			labelFontSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue){
					String fontSize = newValue.toString();
					preference.setSummary(fontSize);
					mIdleTimeoutTimer.startTimer();
					return true;
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
		// The title is set on every view creation, so it is restored after the fragment returns
		// from the back stack.
		mFragmentTitleListener.setFragmentTitle(getActivity().getString(R.string.prefs_advanced_settings));

		return super.onCreateView(inflater, container, icicle);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The host is told only after the platform has finished detaching the fragment.
		mFragmentDetachedListener.onFragmentDetached();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// android.R.id.list is the ListView inside PreferenceFragment's layout. Both the
		// image-size listener and onStart depend on it being found here.
		mListView= (ListView)view.findViewById(android.R.id.list);

	}
	@Override
	public void onStart() {
		super.onStart();
		// Scrolls back to the saved position, or to the top when the arguments gave none.
		mListView.setSelectionFromTop(mScrollIndex, mScrollTop);
	}

	public void setIdleTimeoutTimer(IdleTimeoutTimer timer) {
		this.mIdleTimeoutTimer = timer;
	}
}
