/*
 * Static helpers used across the app: permission checks, unit, time and text formatting, RSA
 * public-key encryption of form values, JSON-to-Map conversion, bitmap decoding and scaling,
 * stream reading, action bar and toolbar styling, and the sign-out flow. The class keeps no
 * fields; the styling helpers read colors and the background from
 * ZCCompanyInfo.getSharedCompanyInfo(), and the account helpers read and write EMApplication and
 * the default SharedPreferences. getRsaString turns a PEM key into the bare Base64 body that
 * encryptData decodes, and createDrawableFromBytes depends on scaleBitmapForSelection for sizing
 * and for rejecting undecodable bytes.
 */
package com.dalledor.apps.iform.core.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Util {

    static {
        ByteBuffer.allocate(64);
    }

    /**
     * Check for the granted permissions
     * @param neededPermissions the permissions to be checked
     * @param context the context of the activity
     * @return an ArrayList object with the (denied) permissions
     */

    public static ArrayList<String> checkPermissions(String[] neededPermissions, Context context) {

        // Only denied permissions are collected, so an empty list means every requested permission
        // is already granted; an empty input array also yields an empty list.
        ArrayList<String> deniedPermissions = new ArrayList<>();

        for(String permission : neededPermissions) {
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        return deniedPermissions;
    }

    /**
     * Converts an ArrayList<Long> to IDs[] type which is required for the xmlrpc library for some methods.
     * @param recordIdsList the record ids to convert
     * @return an array of objects (basically integers)
     */
    public static Object[] convertArrayListToObjectArrayForXMLRPC(ArrayList<Long> recordIdsList) {
        // A null or empty list returns null rather than an empty array.
        if(recordIdsList != null && recordIdsList.size() > 0) {
            Object[] objectArray = new Object[recordIdsList.size()];
            for(int i = 0; i < recordIdsList.size(); i++) {
                // Each Long is narrowed with intValue, so a value above Integer.MAX_VALUE wraps to
                // a different number.
                objectArray[i] = recordIdsList.get(i).intValue();
            }

            return objectArray;
        }

        return null;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, so on a 320 dpi screen the factor is 2 and 16 dp
        // becomes 32 px.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * This method is used in the process of re-rendering component of selections
     * @param context the context of the activity
     * @param byteArray the byte array of the icon
     * @param componentType the type of the element which will be re-rendered
     * @return a BitmapDrawable for the selected re-rendered component's icon
     */

    public static BitmapDrawable createDrawableFromBytes(Context context, byte[] byteArray, String componentType) {

        Bitmap bitmap;
        BitmapDrawable drawable;

        // componentType only picks the size limit; the scaling call returns null when the bytes
        // give no usable width or height.
        bitmap = Util.scaleBitmapForSelection(componentType, byteArray);

        if(bitmap != null) {
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        } else {
            drawable = null; // Delete the icon of the component if there is no bitmap to be rendered
        }

        return drawable;

    }

    /**
     * Display a short toast
     */

    public static void displayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Display a long toast
     */

    public static void displayLongToast(Context context, int resourceID) {
        Toast.makeText(context, resourceID, Toast.LENGTH_LONG).show();
    }

    /**
     * Registers a receiver that only this app's own broadcasts reach: from API 33 through
     * RECEIVER_NOT_EXPORTED, as Android 14 requires; below it through the app's own signature
     * permission, declared in the manifest.
     */
    public static void registerAppOnlyReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * A Date is first formatted as "yyyy-MM-dd HH:mm:ss" in US locale; any other value is cast to
     * String, so a non-String value throws ClassCastException. The key must be the Base64 body of
     * an X.509 RSA public key, as produced by getRsaString. The result is Base64 of the OAEP
     * ciphertext; on any of the listed crypto errors the error is logged and null is returned.
     */
    public static Object encryptData(String encryptionKey, Object value){
        Cipher cipher;
        String strValue;
        if(value instanceof Date){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            strValue = sdf.format(value); //SimpleDateFormat is not synchronized. We should separate instances for multithreaded environment
        }
        else{
            strValue = (String) value;
        }
        try{
            byte[] encodedKeyBytes = Base64.decode(encryptionKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(keySpec);
            cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // RSA encrypts a single block, so a value longer than the key and OAEP padding allow
            // ends in IllegalBlockSizeException and a null result.
            byte[] encodedBytes = cipher.doFinal(strValue.getBytes());
            return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("Util", e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            Log.e("Util", e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            Log.e("Util", e.getMessage(), e);
        } catch (InvalidKeyException e) {
            Log.e("Util", e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            Log.e("Util", e.getMessage(), e);
        } catch (BadPaddingException e) {
            Log.e("Util", e.getMessage(), e);
        } catch (ArrayIndexOutOfBoundsException e){
            Log.e("Util", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Backslashes, quotes and other characters that would break a JavaScript string literal are
     * escaped by Commons Lang.
     */
    public static String escapeForJavascript(String jsString) {
        return StringEscapeUtils.escapeEcmaScript(jsString);
    }

    public static String formatLocationTime(Location location) {
        // The output also carries the default time zone's short name, for example "03/14/2024
        // 09:05:00 UTC".
        SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.US);
        Date now = new Date(location.getTime());
        return sdfDate.format(now);
    }

    /**
     * The input is divided by 1,000,000 before being read as milliseconds. Example:
     * 1,702,512,000,000 becomes 1,702,512 ms, which is 1702 s, so 28 minutes, 22 seconds, fraction
     * .512, giving "028:22.512".
     */
    public static String formatNanoseconds(long milliseconds) {
        DecimalFormat decimalFormat = new DecimalFormat(".000"); //Formatting to 3 decimal places - example 028:22.512
        long milliseconds2 = milliseconds / 1000;
        milliseconds2 = milliseconds2 / 1000;

        long seconds = milliseconds2 / 1000; //Converting milliseconds to seconds

        long minutes = seconds / 60; //Converting seconds to minutes

        seconds = seconds % 60; //Remaining seconds after discounting the minutes

        // Minutes are padded to three digits and seconds to two; the fractional second comes from
        // the DecimalFormat, which prints ".000" when there is no remainder.
        return String.format(Locale.US, "%03d:%02d%s", minutes, seconds, (decimalFormat.format(milliseconds2 / 1000.0 % 1)));
    }

    /**
     * The JSON text is flattened into one "key: value" line per property and wrapped as {"text":
     * ...}. Example: {"a":"b","c":1} becomes "a: b" and "c: 1" on two lines. Commas and colons
     * inside values are rewritten the same way, and all quotes and backslashes are dropped.
     */
    public static String formatObjectForSlack(JSONObject displayObject) throws JSONException {
        String string = displayObject.toString();
        string = string.replace(",", "\n");
        string = string.replace("\"", "");
        string = string.replace("\\", "");
        string = string.replace(":", ": ");
        // Removes the outer braces left from the object's JSON form.
        string = string.substring(1, string.length() - 1);

        JSONObject slackCompatibleJsonObject = new JSONObject();
        slackCompatibleJsonObject.put("text", string);
        return slackCompatibleJsonObject.toString();
    }

    public static String formatTempReading(Context context, float tempInC) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        // The value -9999 is shown as the hyphen string instead of a number; anything else gets
        // two decimals, so 21.5 becomes "21.50".
        if(tempInC == -9999) {
            return context.getString(R.string.hyphen);
        } else {
            return decimalFormat.format(tempInC);
        }
    }

    /**
     * An empty name comes back unchanged. A name starting with a digit gets a leading underscore,
     * matched special characters and spaces become underscores, and whenever any of these
     * conditions held the suffix "_modified_for_getNextSequence" is appended. Example: "1 bob"
     * becomes "_1 bob", then "_1_bob_modified_for_getNextSequence".
     */
    public static String formatUsernameAsJsVariable(String username) {
        String usernameCopy = username;
        int firstChar;

        if(!usernameCopy.isEmpty()) {
            // The same string serves two roles: StringUtils.containsAny reads it as a literal set
            // of characters, while the regex built from it reads it as a bracketed character
            // class.
            String charsToBeModified = "\\^@\\[\\]#%&\\*-=\\+.!<>,;:?\\{\\}\"'\\x28\\x29\\x5c";
            String regEx = "[" + charsToBeModified + "]";

            firstChar = usernameCopy.charAt(0);
            if(Character.isDigit(firstChar) || StringUtils.containsAny(usernameCopy, charsToBeModified) || usernameCopy.contains(" ")) {
                if (Character.isDigit(firstChar)) {
                    usernameCopy = "_" + usernameCopy;
                }

                if (StringUtils.containsAny(usernameCopy, charsToBeModified)) {
                    usernameCopy = usernameCopy.replaceAll(regEx, "_");
                }

                if (usernameCopy.contains(" ")) {
                    usernameCopy = usernameCopy.replaceAll(" ", "_");
                }

                usernameCopy = usernameCopy + "_modified_for_getNextSequence";
            }

        }

        return usernameCopy;
    }

    public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);

        return baos.toByteArray();
    }

    public static String getLocationString(Location location) {
        final StringBuilder locationString = new StringBuilder();

        locationString.append("Latitude:").append(location.getLatitude());
        locationString.append(",\nLongitude:" ).append(location.getLongitude());
        locationString.append(",\nAltitude:" ).append(location.getAltitude());
        locationString.append(",\nSpeed:" ).append(location.getSpeed());
        locationString.append(",\nHorizontal Accuracy:" ).append(location.getAccuracy());
        // Vertical accuracy is always written as the fixed text 0.000000 rather than read from the
        // Location.
        locationString.append(",\nVertical Accuracy:0.000000" );
        locationString.append(",\nProvider:" ).append(location.getProvider());
        locationString.append(",\nTime:" ).append(formatLocationTime(location));

        return locationString.toString();
    }

    public static String getRsaString(String rsaString) {
        String result;
        // The PEM header, footer and line breaks are removed, leaving the bare Base64 body that
        // encryptData expects.
        result = rsaString.replace("-----BEGIN PUBLIC KEY-----", "");
        result = result.replace("-----END PUBLIC KEY-----", "");
        result = result.replaceAll("\r", "");
        result = result.replaceAll("\n", "");

        return result;
    }

    public static String getVersion(Context context) {
        String versionName;

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Timber.e(nnfe);
            // "-1" stands in for the version when the package lookup fails.
            versionName = "-1";
        }

        return versionName;
    }

    /**
     * Messages are joined with newlines, without a trailing one, and shown in a single dialog by
     * handleMessage.
     */
    public static void handArrayMessage(Context ctx, String[] msgArray, String title) {
        // A null or empty title falls back to the notice string; handleMessage repeats the same
        // check.
        if (title == null || title.length() == 0){
            title = ctx.getString(R.string.notice);
        }

        StringBuilder sb = new StringBuilder();
        for(int i=0; i<msgArray.length; i++) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(msgArray[i]);
        }

        handleMessage(ctx, sb.toString(), title);
    }

    public static void handleMessage(Context ctx, String message, String title) {
        if (title == null || title.length() == 0) {
            title = ctx.getString(R.string.notice);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener makes OK just dismiss the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Accepts only an optional leading minus followed by ASCII digits, so "-12" is true and "+5",
     * "-", "" and "1.0" are false. Length is not checked, so digit strings too large for an int
     * still return true.
     */
    public static boolean isInteger(String s) {

        if (s == null) {
            return false;
        }

        if (s.isEmpty()) {
            return false;
        }

        int i = 0;

        if (s.charAt(0) == '-') {
            if (s.length() == 1) {
                return false;
            } else {
                i=1;
            }
        }

        for (;i<s.length();i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }

        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as unavailable.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * JSONObject.NULL yields an empty map. Otherwise nested objects become LinkedHashMaps and
     * nested arrays become Lists, recursively, with keys in the order the JSONObject iterates
     * them.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new LinkedHashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = jsonObjectToMapHelperToMap(json);
        }

        return retMap;
    }

    private static List jsonObjectToMapHelperToList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i ++) {
            Object value = array.get(i);

            if(value instanceof JSONArray) {
                value = jsonObjectToMapHelperToList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = jsonObjectToMapHelperToMap((JSONObject) value);
            }

            list.add(value);
        }

        return list;
    }

    private static Map jsonObjectToMapHelperToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new LinkedHashMap<String, Object>();

        Iterator<String> keys = json.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);

            if(value instanceof JSONArray) {
                value = jsonObjectToMapHelperToList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = jsonObjectToMapHelperToMap((JSONObject) value);
            }

            retMap.put(key, value);
        }

        return retMap;
    }

    /**
     * Only Chinese and Portuguese are refined: "zh" becomes "zh-Hans" when the ISO3 country is CHN
     * and "zh-Hant" otherwise, including when no country is set, and "pt" becomes "pt-PT" only for
     * PRT. Every other locale returns its bare language code, for example "en".
     */
    public static String langWithRegionFiltered() {
        String lang;
        lang = Locale.getDefault().getLanguage();

        String regi;
        regi = Locale.getDefault().getISO3Country();

        //For Chinese - Simplified versus Traditional
        if (lang.equalsIgnoreCase("zh")) {
            lang = regi.equalsIgnoreCase("CHN") ? "zh-Hans" : "zh-Hant";
        }

        //For Portuguese - Brasil versus Portugal
        if (lang.equalsIgnoreCase("pt")) {
            lang = regi.equalsIgnoreCase("PRT") ? "pt-PT" : lang;
        }

        return lang;
    }

    /**
     * hashMap maps menu item IDs to drawable resource IDs; each item found in the menu gets that
     * drawable tinted with the company's top text color, and IDs missing from the menu are
     * skipped.
     */
    public static void prepareActionBarMenuItems(Context context, Menu menu, HashMap<Integer, Integer> hashMap) {
        int colorFilter;
        ZCCompanyInfo businessColors;
        MenuItem menuItem;
        PorterDuffColorFilter porterDuffColorFilter;
        Iterator<Map.Entry<Integer, Integer>> iterator;
        Map.Entry<Integer, Integer> entry;
        Drawable drawable;
        businessColors = ZCCompanyInfo.getSharedCompanyInfo();

        colorFilter = businessColors.getTopTextColorInt();

        try {
            iterator = hashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                entry = iterator.next();
                menuItem = menu.findItem(entry.getKey());
                if (menuItem != null) {
                    porterDuffColorFilter = new PorterDuffColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
                    // mutate gives this drawable its own state, so the color filter does not tint
                    // other uses of the same resource.
                    drawable = context.getResources().getDrawable(entry.getValue()).mutate();
                    drawable.setColorFilter(porterDuffColorFilter);
                    menuItem.setIcon(drawable);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void prepareSupportActionBar(AppCompatActivity appCompatActivity, String title, boolean hasIcon){
        // Activities without a support action bar are left untouched.
        if(appCompatActivity.getSupportActionBar() == null) return;
        ZCCompanyInfo businessColors = ZCCompanyInfo.getSharedCompanyInfo();

        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        appCompatActivity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        appCompatActivity.getSupportActionBar().setIcon(android.R.color.transparent);

        ColorDrawable colorDrawable = new ColorDrawable(businessColors.getBaseColorInt());
        appCompatActivity.getSupportActionBar().setBackgroundDrawable(colorDrawable);
        appCompatActivity.getSupportActionBar().setTitle(title);

        // When hasIcon is true, the back arrow is tinted with the top text color and the Up button
        // is turned on; otherwise Up stays disabled from the earlier call.
        if(hasIcon){
            Drawable backArrow = appCompatActivity.getDrawable(R.drawable.ic_arrow_back_white_24dp);
            int color = businessColors.getTopTextColorInt();
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            backArrow.setColorFilter(porterDuffColorFilter);
            appCompatActivity.getSupportActionBar().setHomeAsUpIndicator(backArrow);
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    public static void prepareViewBackground(Context context, View view) {
        ZCCompanyInfo businessColors = ZCCompanyInfo.getSharedCompanyInfo();
        Bitmap backgroundImage = businessColors.getAppBackground();
        // With no company background bitmap the view keeps its current background.
        if(backgroundImage != null){
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), backgroundImage);
            if(Build.VERSION.SDK_INT >= 16/*Build.VERSION_CODES.JELLY_BEAN*/)
                view.setBackground(drawable);
            else
                view.setBackgroundDrawable(drawable);
        }
    }

    public static byte[] readByteArrayFromFile(File file) throws IOException {
        byte[] byteArray = null;

        if(file != null) {
            // The buffer is sized from file.length() cast to int; a null file returns null without
            // touching the file system.
            byteArray = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(byteArray);
            fis.close();
        }

        return byteArray;
    }

    public static byte[] readByteArrayFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;

        // Copies 1 KB at a time until read reports end of stream with -1; the caller's stream is
        // closed here.
        while ((length = inputStream.read(buffer)) > -1) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
        inputStream.close();

        return outputStream.toByteArray();
    }

    public static String readStringFromInputStream(InputStream inputStream) throws IOException {
        StringBuffer stringBuffer = new StringBuffer();

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        // readLine drops line terminators, so lines are joined with no separator: "a\nb" becomes
        // "ab". Bytes are decoded with the platform default charset, and both reader and stream
        // are closed.
        while ((line = bufferedReader.readLine()) != null) {
            stringBuffer.append(line);
        }
        bufferedReader.close();
        inputStream.close();

        return stringBuffer.toString();
    }

    /**
     * The largest side is capped by component type: 75 for multiselect and picklist, 120 for
     * select, 300 otherwise. Bounds are read first without decoding pixels; the full image is then
     * decoded and scaled. Example: a 600x300 image for "select" gives ratio 5, so 120x60.
     */
    public static Bitmap scaleBitmapForSelection(String componentType, byte[] byteArray) {
        int maxSizeDimension;
        int originalWidth, originalHeight, newWidth, newHeight;
        Bitmap bitmap;
        switch (componentType) {
            case "multiselect":
            case "picklist":
                maxSizeDimension = 75;
                break;
            case "select":
                maxSizeDimension = 120;
                break;
            default:
                maxSizeDimension = 300;
        }
        // Get MetaData
        BitmapFactory.Options metaOptions = new BitmapFactory.Options();
        metaOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled; bytes that cannot be
        // decoded leave them at -1, which later makes the method return null.
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, metaOptions);

        originalHeight = metaOptions.outHeight;
        originalWidth = metaOptions.outWidth;
        newWidth = originalWidth;
        newHeight = originalHeight;

        // Calculate Scale Factor if bitmap image is bigger than the ideal dimension
        if (originalHeight > maxSizeDimension || originalWidth > maxSizeDimension) {
            double ratio = (double) Math.max(originalHeight, originalWidth) / (double) maxSizeDimension;
            newWidth = (int) ((double) originalWidth / ratio);
            newHeight = (int) ((double) originalHeight / ratio);
        }

        Timber.e("newWidth: " + newWidth + "\tnewHeight: " + newHeight);

        if (newWidth > 0 && newHeight > 0) {

            // Decode bytes with the newly calculated scaled height and width to get the bitmap image that will be displayed
            metaOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, metaOptions);
            // Images already within the limit keep their size, since newWidth and newHeight still
            // equal the originals.
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        } else {
            bitmap = null;
        }

        return bitmap;
    }

    public static void setToolBar(AppCompatActivity appCompatActivity, Toolbar toolbar){
        ZCCompanyInfo businessColors = ZCCompanyInfo.getSharedCompanyInfo();
        // setElevation takes pixels, so 4 here is 4 px, not 4 dp.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(4);
        toolbar.setTitleTextColor(businessColors.getTopTextColorInt());
        // The title color is set before the toolbar becomes the support action bar.
        appCompatActivity.setSupportActionBar(toolbar);
    }

    public static void switchUser(AppCompatActivity activity){
        SharedPreferences pref;
        SharedPreferences.Editor editor;
        pref = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = pref.edit();
        // The stored username is blanked and signedIn turned off; the password is kept only when
        // EMApplication.isAppEs() is true. apply writes asynchronously.
        editor.putString("username", "");
        if(!EMApplication.isAppEs()){
            editor.putString("password", "");
        }
        editor.putBoolean("signedIn", false);
        editor.apply();

        Intent intent = new Intent(activity, LoginActivity.class);
        // These are distinct single-bit flags, so adding them equals OR-ing them; together they
        // clear the task so LoginActivity becomes its only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // The database is closed after LoginActivity is started and before the current activity
        // finishes.
        EMApplication.getInstance().closeDatabase();
        activity.finish();
    }

    public static boolean validatePassword(String passwordToCheck){
        EMApplication application = EMApplication.getInstance();
        String passwordSaved = application.getLastGoodPassword();
        // With a non-empty saved password, the check is an exact, case-sensitive match.
        if(passwordSaved != null && passwordSaved.length() > 0)
            return passwordSaved.equals(passwordToCheck);
        else{ // No saved password: accept if the database can be initialized
            if(!EMApplication.getDatabaseHelper().initializeDatabase()){
                return false;
            }
        }
        return true;
    }

    public static float convertCelsiusToFahrenheit(float temperatureCelsius) {
        // Example: 37 °C gives 37 * 9 / 5 + 32 = 98.6 °F.
        return ((temperatureCelsius * 9 / 5) + 32);
    }

    public static int getSSNEditInputType(int encryptedID){

        // IDs 3, 5 and 6 get the phone keypad; every other ID gets a plain text keyboard.
        return (encryptedID == 3 ||
                encryptedID == 5 ||
                encryptedID == 6) ?
                InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT;
    }

    public static  int getTextEditInputType(int encryptedID){
        // 3 allows signed decimals, 4 is URI text, 5 digits only, 6 phone, 8 email text; any other
        // ID falls back to plain text.
        switch (encryptedID){
            case 3:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            case 4:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            case 5:
                return InputType.TYPE_CLASS_NUMBER;
            case 6:
                return InputType.TYPE_CLASS_PHONE;
            case 8:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }
}
