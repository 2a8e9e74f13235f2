/*
 * Shows a legal document from a URL in a WebView inside an alert dialog and records acceptance in
 * default shared preferences. Accept starts disabled and is enabled once the scroll view reports a
 * scroll change. The isPrivacy argument picks the path: accepting the first document stores the
 * eula flag and asks the host to load the privacy agreement, while accepting the privacy document
 * stores the privacy flag and asks the host to close the free trial screen. The host activity must
 * implement both TermsCallback and FragmentClosed, and is told when the fragment detaches.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.TermsCallback;

public class TermsDialogFragment extends DialogFragment {

    private WebView mWebView;
    private Button mAccept;
    private TermsCallback mTermsCallback;
    private ScrollView mScrollView;

    private FragmentClosed mFragmentClosed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts throw ClassCastException at attach time if the host activity lacks either
        // interface.
        mTermsCallback = (TermsCallback) getActivity();
        mFragmentClosed = (FragmentClosed) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

       View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_terms, null);
       AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
       builder.setView(view);

       mWebView = (WebView) view.findViewById(R.id.tv_document_text);
       mAccept = (Button)view.findViewById(R.id.btn_accept);
       mScrollView = (ScrollView)view.findViewById(R.id.scrollview_terms_frag);
       mAccept.setEnabled(false);

        // The arguments bundle must carry url and isPrivacy; with no bundle getArguments() returns
        // null and this line throws.
        final String url = getArguments().getString("url");
        final boolean isPrivacy = getArguments().getBoolean("isPrivacy");
        final SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

       mWebView.loadUrl(url);

       // Any scroll change enables Accept, so the user only has to move the view, not reach its
       // end.
       mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
           @Override
           public void onScrollChanged() {
               mAccept.setEnabled(true);
           }
       });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPrivacy) {
                    pref.putBoolean("eula", true);
                    // commit() writes synchronously, so the flag is stored before the host is
                    // asked to move on.
                    pref.commit();
                    mTermsCallback.loadPrivacyAgreement();
                    dismiss();
                } else {
                    pref.putBoolean("privacy", true);
                    pref.commit();
                    mTermsCallback.closeFreeTrialActivity();
                    dismiss();
                }
            }
        });

       return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runs whenever the fragment detaches, including after either dismiss() above.
        mFragmentClosed.onFragmentClosed();
    }

    public interface FragmentClosed {
        void onFragmentClosed();
    }

}
