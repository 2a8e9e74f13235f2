/*
 * Runs a two-step free-trial signup screen. The first step collects company, email, phone and
 * country, and checks each name against the signup server over XML-RPC through AsyncTasks whose
 * callbacks set the exists flags. Passing the first step swaps the visible fields and posts a JSON
 * object to the first webhook. The second step adds personal and company details to that same
 * object, posts it to the second webhook and opens the terms dialog. When the terms callback
 * closes the activity, the account is created only if both agreement preferences are set.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.dialogFragments.TermsDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.TermsDialogFragment.FragmentClosed;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.util.IndustryListCallback;
import com.dalledor.apps.iform.core.util.TermsCallback;
import com.dalledor.apps.iform.core.util.VerifyUsernameOrCompanyCallback;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

/**
 * An activity to handle free trial signup. 
 */
public class FreeTrialActivity extends AppCompatActivity implements TermsCallback,
    VerifyUsernameOrCompanyCallback, IndustryListCallback, FragmentClosed {

    /**
     * Shared singleton; onCreate points it at the signup server and builds a new XML-RPC client
     * before any background task uses it.
     */
    private ServerProxy mServerProxy;
    /**
     * Industry labels as shown in the spinner, with slot 0 as the placeholder; index lookups for
     * saving and signup search this list.
     */
    private ArrayList<String> mIndustryList;
    /**
     * True once the first step has passed validation; saved across recreation so onCreate can
     * reopen on the second step.
     */
    private boolean mIsFirstSectionCompleted;

    private AutoCompleteTextView mCompanyName;
    private AutoCompleteTextView mEmail;
    private AutoCompleteTextView mCountries;
    private TextView mCountryCode;
    private EditText mPhone;
    private Button mStartTrial;

    private AutoCompleteTextView mFirstName;
    private AutoCompleteTextView mLastName;
    private AutoCompleteTextView mWebsite;
    private Spinner mRole;
    private Spinner mIndustry;
    private Spinner mFieldUsers;
    private Spinner mDataType;
    private Button mCompleteSignup;
    /**
     * Parallel to mCountryCodesList: the code for a country sits at the same index as its name.
     */
    private List<String> mCountriesList;
    private List<String> mCountryCodesList;

    /**
     * Set only by the verification callbacks, so each flag holds the result of the last check that
     * finished.
     */
    private boolean mDoesEmailExist;
    private boolean mDoesCompanyExist;

    private FrameLayout mFrameLayout;
    private ProgressBar mProgressBar;

    /**
     * Created by the first step's submit and extended by the second step, so the second webhook
     * receives the fields of both steps.
     */
    private JSONObject mDataToSendToWebhook;

    private ImageView mLogo;
    private TextView mMoreDetails;

    /**
     * Positional handoff to SignupUserForFreeTrialTask: email, company name, first name, last
     * name, then the industry index as an Integer.
     */
    private List<Object> mSignupData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_free_trial);
        // The proxy has to be configured here before the industry task below is started, because
        // that task calls it in the background.
        mServerProxy = ServerProxy.getInstance();
        mServerProxy.setServerName(getResources().getString(R.string.signup_server_name));
        mServerProxy.newXmlRpcClient();

        // On recreation the industry list comes from the saved bundle instead of the server.
        if (savedInstanceState == null) {
            // This is the first launch of Activity, populate the company info form. Get the list
            // of industries from the server.
            new GetIndustryListFromServerTask(this).execute();
        }

        mFrameLayout = (FrameLayout) findViewById(R.id.free_trial_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_free_trial);
        
        mCompanyName = (AutoCompleteTextView) findViewById(R.id.signup_company_name);
        // Leaving the field checks the company name in the background; the result arrives later
        // through onCompanyNameVerified and may set an error on the field.
        mCompanyName.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when focus leaves the field, not when it arrives.
                if (hasFocus == false) {
                    new VerifyCompanyNameTask(FreeTrialActivity.this)
                        .execute(mCompanyName.getText().toString());
                }
            }

        });
        mEmail = (AutoCompleteTextView) findViewById(R.id.signup_email);
        mEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    new VerifyUsernameTask(FreeTrialActivity.this).execute(mEmail.getText()
                        .toString());
                }
            }

        });
        mPhone = (EditText) findViewById(R.id.signup_phone);
        mFirstName = (AutoCompleteTextView) findViewById(R.id.signup_first_name);
        mLastName = (AutoCompleteTextView) findViewById(R.id.signup_last_name);
        mWebsite = (AutoCompleteTextView) findViewById(R.id.signup_website);
        mRole = (Spinner) findViewById(R.id.signup_role);
        mIndustry = (Spinner) findViewById(R.id.signup_industry);
        mFieldUsers = (Spinner) findViewById(R.id.signup_field_users);
        mDataType = (Spinner) findViewById(R.id.signup_data_type);
        mCompleteSignup = (Button) findViewById(R.id.btn_complete_signup);
        mCountries = (AutoCompleteTextView) findViewById(R.id.signup_country);
        mCountryCode = (TextView) findViewById(R.id.signup_country_code);
        mStartTrial = (Button) findViewById(R.id.btn_start_trial);
        mLogo = (ImageView) findViewById(R.id.iv_free_trial_image);
        mMoreDetails = (TextView) findViewById(R.id.tv_more_details);

        // Restores the step. The key names must match the ones written in onSaveInstanceState,
        // including "inustry_list_key".
        if (savedInstanceState != null) {
            mIsFirstSectionCompleted = savedInstanceState.getBoolean("first_step_complete_key");
            mIndustryList = savedInstanceState.getStringArrayList("inustry_list_key");
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_dropdown_item, mIndustryList);
            mIndustry.setAdapter(arrayAdapter);
            // Applies the same visibility swap as a successful first-step submit, then reselects
            // the saved industry position.
            if (mIsFirstSectionCompleted) {
                int industryIndex = savedInstanceState.getInt("industry_key");
                mIndustryList = savedInstanceState.getStringArrayList("inustry_list_key");
                mCompanyName.setVisibility(View.GONE);
                mEmail.setVisibility(View.GONE);
                mCountryCode.setVisibility(View.GONE);
                mPhone.setVisibility(View.GONE);
                mStartTrial.setVisibility(View.GONE);
                mCountries.setVisibility(View.GONE);
                mLogo.setVisibility(View.GONE);
                mMoreDetails.setVisibility(View.VISIBLE);
                mFirstName.setVisibility(View.VISIBLE);
                mLastName.setVisibility(View.VISIBLE);
                mRole.setVisibility(View.VISIBLE);
                mWebsite.setVisibility(View.VISIBLE);
                mIndustry.setVisibility(View.VISIBLE);
                mFieldUsers.setVisibility(View.VISIBLE);
                mDataType.setVisibility(View.VISIBLE);
                mCompleteSignup.setVisibility(View.VISIBLE);
                mIndustry.setSelection(industryIndex);
            }
        }

        final Activity activity = this;
        // Pressing the keyboard's Go action on the phone field runs the Start Trial click, which
        // includes the full validation, and then hides the keyboard.
        mPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {

                // Returning true consumes the action; any other action is left to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    mStartTrial.performClick();
                    InputMethodManager imm = (InputMethodManager)
                          activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mStartTrial.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        mWebsite.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, final int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)
                          activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mStartTrial.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // These two arrays are read in parallel by setCountryCode, so they must have the same
        // order and length.
        mCountriesList = Arrays.asList(getResources().getStringArray(R.array.countries));
        mCountryCodesList = Arrays.asList(getResources().getStringArray(R.array.country_codes));

        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, mCountriesList);
        mCountries.setAdapter(arrayAdapter1);

        String[] data1 = getResources().getStringArray(R.array.company_roles);
        ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, data1);
        mRole.setAdapter(arrayAdapter2);

        String[] data2 = getResources().getStringArray(R.array.field_users);
        ArrayAdapter<String> arrayAdapter3 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, data2);
        mFieldUsers.setAdapter(arrayAdapter3);

        String[] data3 = getResources().getStringArray(R.array.data_types);
        ArrayAdapter<String> arrayAdapter4 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, data3);
        mDataType.setAdapter(arrayAdapter4);

        // First-step submit. New verifications are started first, but they finish later, so the
        // exists flags and field errors checked below come from checks that have already
        // completed, for example those started when focus left a field.
        mStartTrial.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String companyName = mCompanyName.getText().toString();
                String email = mEmail.getText().toString();
                String phone = mPhone.getText().toString();
                String country = mCountries.getText().toString();
                // Fills the code label from the typed country before it is read; an unknown
                // country leaves it empty.
                setCountryCode();
                String countryCode = mCountryCode.getText().toString();

                // Check if company name and username doesn't already exists.
                new VerifyCompanyNameTask(FreeTrialActivity.this).execute(companyName);
                new VerifyUsernameTask(FreeTrialActivity.this).execute(email);

                // Validate that all mandatory info is entered.
                if (companyName.equals("") || email.equals("") || phone.equals("") ||
                    country.equals("")) {
                    // The checks run in order and only the first one that fails shows a message:
                    // empty fields, then field errors, then email format, then unknown country,
                    // then names already taken.
                    String message = getResources().getString(R.string.enter_username_pass);
                    showSnackBar(mFrameLayout, message);

                // Validate that all inputed data is correct.
                } else if (((mCompanyName.getError() != null) || (mEmail.getError() != null))) {
                    String message = getResources().getString(R.string.enter_valid_inputs);
                    showSnackBar(mFrameLayout, message);

                // Validate that email is correct.
                } else if (!validateEmail(email)) {
                    String message = getResources().getString(R.string.invalid_email);
                    showSnackBar(mFrameLayout, message);

                } else if (!validateCountry(country)) {
                    String message = getResources().getString(R.string.invalid_country);
                    showSnackBar(mFrameLayout, message);

                // Validate that company name and username does not already exist.
                } else if (mDoesCompanyExist || mDoesEmailExist) {
                    String message = getResources().getString(R.string.enter_valid_inputs);
                    showSnackBar(mFrameLayout, message);

                } else {
                    // We are good to go.
                    mCompanyName.setVisibility(View.GONE);
                    // Hides the first-step fields and shows the second-step fields; onCreate
                    // repeats this swap when restoring a completed first step.
                    mEmail.setVisibility(View.GONE);
                    mCountryCode.setVisibility(View.GONE);
                    mPhone.setVisibility(View.GONE);
                    mStartTrial.setVisibility(View.GONE);
                    mCountries.setVisibility(View.GONE);
                    mLogo.setVisibility(View.GONE);
                    mMoreDetails.setVisibility(View.VISIBLE);
                    mFirstName.setVisibility(View.VISIBLE);
                    mLastName.setVisibility(View.VISIBLE);
                    mRole.setVisibility(View.VISIBLE);
                    mWebsite.setVisibility(View.VISIBLE);
                    mIndustry.setVisibility(View.VISIBLE);
                    mFieldUsers.setVisibility(View.VISIBLE);
                    mDataType.setVisibility(View.VISIBLE);
                    mCompleteSignup.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mStartTrial.getWindowToken(), 0);

                    // Send data to webhook
                    mDataToSendToWebhook = new JSONObject();
                    // A JSONException from put is ignored, so a failed put leaves that key out of
                    // the payload.
                    try {
                        mDataToSendToWebhook.put("CompanyName", companyName);
                        mDataToSendToWebhook.put("CountryCode", countryCode);
                        mDataToSendToWebhook.put("PhoneNumber", phone);
                        mDataToSendToWebhook.put("Email", email);
                        mDataToSendToWebhook.put("DeviceType", "Android");
                    } catch (JSONException e) {
                        // Ignore error.
                    }
                    // TRUE selects the first webhook. The response is not used, and a failure only
                    // prints the stack trace.
                    new SendToWebhookTask(Boolean.TRUE).execute(mDataToSendToWebhook);
                    mIsFirstSectionCompleted = true;
                }
            }
        });

        mCompleteSignup.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Second-step submit. getSelectedItem needs each spinner to have an adapter with
                // at least one item, or these toString calls will fail.
                String firstName = mFirstName.getText().toString();
                String lastName = mLastName.getText().toString();
                String website = mWebsite.getText().toString();
                String role = mRole.getSelectedItem().toString();
                String industry = mIndustry.getSelectedItem().toString();
                String fieldUsers = mFieldUsers.getSelectedItem().toString();
                String typeOfData = mDataType.getSelectedItem().toString();

                // Validate data
                if (firstName.equals("") || lastName.equals("") || website.equals("") ||
                    role.equals("Select Company Role") || industry.equals("Select Industry") ||
                    fieldUsers.equals("Number of Field Users")
                    || typeOfData.equals("Primary Type of Data Capture")) {
                    String message = getResources().getString(R.string.all_fields_required);
                    showSnackBar(mFrameLayout, message);
                    
                } else {
                    // Send data to webhook
                    try {
                        // Adds to the object built in the first step, so the second post carries
                        // both steps' fields.
                        mDataToSendToWebhook.put("FirstName", firstName);
                        mDataToSendToWebhook.put("LastName", lastName);
                        mDataToSendToWebhook.put("Role", role);
                        mDataToSendToWebhook.put("CompanyWebsite", website);
                        mDataToSendToWebhook.put("PrimaryIndustry", industry);
                        mDataToSendToWebhook.put("NumberFieldUsers", fieldUsers);
                        mDataToSendToWebhook.put("TypeDataCapture", typeOfData);
                    } catch (JSONException e) {
                        // Ignore
                    }
                    // FALSE selects the second webhook.
                    new SendToWebhookTask(Boolean.FALSE).execute(mDataToSendToWebhook);
                    // The progress bar stays visible until the dialog reports that it closed,
                    // through onFragmentClosed.
                    mProgressBar.setVisibility(View.VISIBLE);
                    launchTermsFragment("https://app.signup.example/wrapper-html/eula.htm",
                            false);
                }
            }
        });

        mRole.setOnTouchListener(new SpinnerTouchListener());
        mIndustry.setOnTouchListener(new SpinnerTouchListener());
        mFieldUsers.setOnTouchListener(new SpinnerTouchListener());
        mDataType.setOnTouchListener(new SpinnerTouchListener());
    }

    @Override
    public void onFragmentClosed() {
        // Called when the terms dialog closes; hides the progress bar shown by the second-step
        // submit.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes the page to load and whether it is the privacy page to TermsDialogFragment as "url"
     * and "isPrivacy" arguments, then shows it under the tag "tag_terms".
     */
    private void launchTermsFragment(String url, boolean isPrivacy) {
        TermsDialogFragment dialogFragment = new TermsDialogFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("isPrivacy", isPrivacy);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fragmentManager, "tag_terms");
    }

    /**
     * Hides the keyboard for the three second-step text fields when a spinner is touched.
     */
    private class SpinnerTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Context appContext = getApplicationContext();
            InputMethodManager imm = (InputMethodManager) appContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFirstName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mLastName.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(mWebsite.getWindowToken(), 0);
            // Returning false lets the spinner still handle the touch and open its dropdown.
            return false;
        }
    }

    /**
     * Matches the typed country against the resource list ignoring case. For example, typing
     * "CANADA" when "Canada" sits at index 2 shows the code at index 2 of the codes array.
     */
    private void setCountryCode() {
        List<String> smallCaseCountriesList = new ArrayList<String>();
        for (String country: mCountriesList) {
            smallCaseCountriesList.add(country.toLowerCase());
        }
        // The lowercase list is rebuilt on every call; indexOf gives the first match, which is the
        // same index as in the original list.
        if (smallCaseCountriesList.contains(mCountries.getText().toString().toLowerCase())) {
            int index =
                smallCaseCountriesList.indexOf(mCountries.getText().toString().toLowerCase());
            mCountryCode.setText(mCountryCodesList.get(index));
        } else {
            mCountryCode.setText("");
        }
    }

    /**
     * Posts one JSON object to one of two webhook URLs from string resources; the Boolean passed
     * in picks the first URL when TRUE and the second when FALSE.
     */
    class SendToWebhookTask extends AsyncTask<JSONObject, Void, String> {

        /**
         * Both URLs are read from resources when the task is constructed, on the UI thread.
         */
        private String webhook1 = getResources().getString(R.string.signup_webhook_1);
        private String webhook2 = getResources().getString(R.string.signup_webhook_2);
        boolean isSendingToWebhook1;

        public SendToWebhookTask(Boolean isSendingOnWebhook1) {
            isSendingToWebhook1 = isSendingOnWebhook1;
        }

        /**
         * Posts the object as a UTF-8 JSON body over HTTPS and returns the whole response body as
         * a string. An HTTP error status makes getInputStream throw IOException.
         */
        public String sendData(URL url, JSONObject jsonObj) throws IOException {
            // post
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            String jsonInputString = jsonObj.toString();

            OutputStream os = conn.getOutputStream();
            // Writes the encoded bytes rather than characters, so the body matches the charset
            // named in the header.
            byte[] input = jsonInputString.getBytes("UTF-8");
            os.write(input, 0, input.length);
            os.close();

            InputStream is = new BufferedInputStream(conn.getInputStream());
            String response = IOUtils.toString(is, "UTF-8");
            is.close();
            conn.disconnect();
            return response;
        }

        @Override
        protected String doInBackground(JSONObject... jsonObj) {
            URL url;
            // Both branches are the same except for the URL; any IOException, including a
            // malformed URL, yields a null result.
            if (isSendingToWebhook1) {
                try {
                    url = new URL(webhook1);
                    return sendData(url, jsonObj[0]);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return null;
                }
            } else {
                try {
                    url = new URL(webhook2);
                    return sendData(url, jsonObj[0]);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is not used after the post.
            super.onPostExecute(result);
        }

    }

    // - Helper method to create a SnackBar in case of error.
    private void showSnackBar(View view, String message) {
        // An indefinite snackbar stays on screen until the red Dismiss action is pressed or
        // another snackbar replaces it.
        final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.RED);
        snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Returns true only for an exact case-insensitive match against the country resource list;
     * partial names fail.
     */
    private boolean validateCountry(String country) {
        List<String> smallCaseCountriesList = new ArrayList<String>();
        for (String countryName: mCountriesList) {
            smallCaseCountriesList.add(countryName.toLowerCase());
        }
        if (smallCaseCountriesList.contains(country.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Uses the platform's email pattern; the whole string must match, so an empty string or one
     * with surrounding spaces fails.
     */
    private boolean validateEmail(String emailAddress) {
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    /**
     * Asks the server whether a trial company with this name exists. It returns [exists, error] to
     * the UI thread, where the field error is set and the callback is told.
     */
    class VerifyCompanyNameTask extends AsyncTask<String, Void, Object[]> {

        VerifyUsernameOrCompanyCallback callback;

        public VerifyCompanyNameTask(VerifyUsernameOrCompanyCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object[] doInBackground(String... companyName) {
            // The server reply is cast to Boolean, so a reply of any other type throws a
            // ClassCastException here.
            Boolean companyExists;
            String error = null;
            try {
                companyExists = (Boolean) mServerProxy.checkTrialCompanyExists(companyName[0]);
            } catch (XMLRPCException e) {
                e.printStackTrace();
                // An XML-RPC failure counts as not existing, but it sets an error message so the
                // field shows it instead.
                companyExists = Boolean.FALSE;
                error = getResources().getString(R.string.invalid_email);
            }
            Object[] results = new Object[2];
            results[0] = companyExists;
            results[1] = error;
            return results;
        }

        @Override
        protected void onPostExecute(Object[] results) {
            Boolean companyExists = (Boolean) results[0];
            String error = (String) results[1];
            // A transport error takes precedence over the exists message; on success with no match
            // the field's error is left as it was.
            if (error != null) {
                mCompanyName.setError(error);
            } else if (companyExists) {
                mCompanyName.setError(getResources().getString(R.string.company_exists));
            }
            // The callback always receives the exists value, and it is false after an error.
            callback.onCompanyNameVerified(companyExists);
        }
    }

    /**
     * Same flow as VerifyCompanyNameTask, but it checks the email as a user account name and
     * reports to onUsernameVerified.
     */
    class VerifyUsernameTask extends AsyncTask<String, Void, Object[]> {

        VerifyUsernameOrCompanyCallback callback;

        public VerifyUsernameTask(VerifyUsernameOrCompanyCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Object[] doInBackground(String... username) {
            Boolean usernameExists;
            String error = null;
            try {
                usernameExists = (Boolean) mServerProxy.checkUserAccountExists(username[0]);
            } catch (XMLRPCException e) {
                e.printStackTrace();
                usernameExists = Boolean.FALSE;
                error = getResources().getString(R.string.invalid_email);
            }
            Object[] results = new Object[2];
            results[0] = usernameExists;
            results[1] = error;
            return results;
        }

        @Override
        protected void onPostExecute(Object[] results) {
            Boolean usernameExists = (Boolean) results[0];
            String error = (String) results[1];
            if (error != null) {
                mEmail.setError(error);
            } else if (usernameExists) {
                mEmail.setError(getResources().getString(R.string.username_exists));
            }
            callback.onUsernameVerified(usernameExists);
        }
    }

    /**
     * Records the last email check for the first-step submit to read.
     */
    @Override
    public void onUsernameVerified(Boolean exists) {
        mDoesEmailExist = exists;
    }

    /**
     * Records the last company check for the first-step submit to read.
     */
    @Override
    public void onCompanyNameVerified(Boolean exists) {
        mDoesCompanyExist = exists;
    }

    @Override
    public void onIndustriesDownLoaded(ArrayList<String> industries) {
        // Slot 0 of the server list is overwritten with the placeholder text that the Complete
        // Signup check rejects; a failed or empty download leaves the spinner as it is.
        if (industries == null || industries.isEmpty()) return;
        industries.set(0, "Select Industry");
        // Index lookups in onSaveInstanceState and closeFreeTrialActivity search this list, so it
        // must be the same one the spinner shows.
        mIndustryList = industries;
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, industries);
        mIndustry.setAdapter(arrayAdapter);
    }

    @Override
    public void closeFreeTrialActivity() {
        // TermsCallback hook that ends the activity. It returns the email to the caller and, when
        // both agreements are set in preferences, creates the trial account.
        String email = mEmail.getText().toString();
        String companyName = mCompanyName.getText().toString();
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();

        String industryLabel = mIndustry.getSelectedItem().toString();
        // Position in the displayed list, placeholder included. For a server list [A, B, C] shown
        // as ["Select Industry", B, C], choosing C gives 2.
        int industryIndex = mIndustryList.indexOf(industryLabel);

        Intent databackIntent = new Intent();
        databackIntent.putExtra("email_extra", email);
        // Sets the result before finish() so the caller receives the email under "email_extra".
        setResult(32, databackIntent);

        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this);
        // Both preferences default to false, so signup runs only after both have been stored as
        // true.
        boolean isEULAConfirmed = sharedPreferences.getBoolean("eula", false);
        boolean isPrivacyConfirmed = sharedPreferences.getBoolean("privacy", false);
        // Filled in the order SignupUserForFreeTrialTask reads by position.
        mSignupData = new ArrayList<>();
        mSignupData.add(email);
        mSignupData.add(companyName);
        mSignupData.add(firstName);
        mSignupData.add(lastName);
        mSignupData.add(industryIndex);

        if (isEULAConfirmed && isPrivacyConfirmed) {
            new SignupUserForFreeTrialTask().execute();
        }

        // Finishes whether or not signup was started; a started task still runs in the background
        // afterward.
        finish();
    }

    /**
     * TermsCallback hook that opens the same dialog on the privacy page, with isPrivacy set to
     * true.
     */
    @Override
    public void loadPrivacyAgreement() {
        // Load the privacy agreement.
        launchTermsFragment("https://app.signup.example/wrapper-html/privacy.htm", true);
    }

    /**
     * Creates the trial account from mSignupData in the background and returns the account number,
     * or null on an XML-RPC error. The result is not used.
     */
    class SignupUserForFreeTrialTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            String email = (String) mSignupData.get(0);
            String companyName = (String) mSignupData.get(1);
            String firstName = (String) mSignupData.get(2);
            String lastName = (String) mSignupData.get(3);
            // Unboxes the Integer stored by closeFreeTrialActivity.
            int industryIndex = (Integer) mSignupData.get(4);
            try {
                // The reply is cast to Integer, so a reply of another type throws a
                // ClassCastException here.
                Integer trialAccNumber = (Integer) mServerProxy.signUpUserForFreeTrialAccount(
                        companyName, email, firstName, lastName, industryIndex);
                return trialAccNumber;
            } catch (XMLRPCException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer trialAccNumber) {
            super.onPostExecute(trialAccNumber);
        }
    }

    /**
     * Downloads the industry options from the server and hands the label list, or null on failure,
     * to the callback on the UI thread.
     */
    class GetIndustryListFromServerTask extends AsyncTask<Void, Void, ArrayList<String>> {

        public IndustryListCallback callBack;

        public GetIndustryListFromServerTask(IndustryListCallback callback) {
            this.callBack = callback;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            try {
                ArrayList<String> industries = new ArrayList<String>();
                // Casts the reply to Object[]; a reply that is a non-null value of another type
                // throws a ClassCastException here.
                Object[] inventory =
                    (Object[] ) mServerProxy.getIndustryFieldsFromServer();
                // A reply that is not a list gives no industries.
                if (inventory == null) return null;
                for (Object listItem: inventory) {
                    // Only map entries give a label, read from their "LABEL" key; other entries
                    // are skipped. A map without that key adds null.
                    if (listItem instanceof HashMap<?, ?>) {
                        Object industry = ((HashMap<?, ?>) listItem).get("LABEL");
                        industries.add((String) industry);
                    }
                }
                return industries;
            } catch (XMLRPCException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> industries) {
            // Runs on the UI thread; onIndustriesDownLoaded ignores a null or empty list.
            callBack.onIndustriesDownLoaded(industries);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stays 0 while the industry spinner is hidden, so a first-step save stores position 0.
        int industry = 0;

        String companyName = mCompanyName.getText().toString();
        String email = mEmail.getText().toString();
        String phone = mPhone.getText().toString();
        String country = mCountries.getText().toString();
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String website = mWebsite.getText().toString();

        String roleLabel = mRole.getSelectedItem().toString();
        // The industry position is read only on the second step; indexOf returns -1 if the shown
        // label is not in mIndustryList.
        if (mIndustry.getVisibility() == View.VISIBLE) {
            String industryLabel = mIndustry.getSelectedItem().toString();
            industry = mIndustryList.indexOf(industryLabel);
        }
        String fieldUsers = mFieldUsers.getSelectedItem().toString();
        String dataType = mDataType.getSelectedItem().toString();
        outState.putInt("industry_key", industry);
        // onCreate reads these three keys back; the list is stored even while null, if the
        // download has not finished.
        outState.putStringArrayList("inustry_list_key", mIndustryList);
        outState.putBoolean("first_step_complete_key", mIsFirstSectionCompleted);
    }
}
