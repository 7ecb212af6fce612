/*
 * Static helpers for an Android forms app, grouped into field value conversion, per-user "memory"
 * values in SharedPreferences, file and directory handling, image decoding, scaling, stamping and
 * EXIF geotagging, connectivity and permission checks, and logging. Most methods read shared state
 * from the GlobalState singleton, such as the current user, account and form, the offline flag and
 * the storage directory name. The memory save, retrieve and clear methods must agree on one key
 * format, user id, field id and label joined by underscores, and one preferences file, the one
 * named by the storage directory name. Storage directory getters create their folders on demand,
 * so callers can write into the returned paths straight away. Logging goes to Logcat when
 * Constants.DEV_MODE is set; otherwise it goes to GlobalState's logger with an account, user and
 * form header, and exceptions go to Crashlytics.
 */
package com.sydadex.fastfield.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.location.LocationServiceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.owasp.encoder.Encode;

/**
 * Every member is static, so callers use the class without creating an instance; its own state is
 * the static fields below, and everything else is read from GlobalState.
 */
public class Utilities {

    /**
     * Hex colour strings handed out by defaultBackgroundColor and defaultFontColor below.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
    private static final String DEFAULT_FONT_COLOR = "#000000";
    private final static String TAG = Utilities.class.getSimpleName();
    /**
     * Marker text with no literal double quote in it, so removeUnquotedWhiteSpaces can hide
     * backslash-escaped quotes behind it while splitting on quote characters, then put them back.
     */
    private static String ESCAPED_QUOTE = "&#92;&#34;";

    /**
     * A non-blank "ssoUrl" in the main preferences file wins; otherwise the single sign-on URL
     * held in GlobalState decides. Null and whitespace-only values count as absent in both places.
     */
    public static boolean isSingleSignOn(Activity context) {
        SharedPreferences mainSharedPreferences = context.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
        String ssoUrl = mainSharedPreferences.getString("ssoUrl", null);
        if(!Utilities.stringIsBlank(ssoUrl)){
            return true;
        }else{
            return !Utilities.stringIsBlank(GlobalState.getInstance().getSingleSignOnUrl());
        }
    }

    /**
     * The field type is compared ignoring case. DocumentViewer files are looked up in the
     * downloads cache and InlinePhoto files in the inline photos cache. Any other type gives
     * false. Looking up the directory creates it if it is missing, so this check can create
     * folders as a side effect.
     */
    public static boolean isCached(String fileName, String fieldType){
        if(fieldType.equalsIgnoreCase("DocumentViewer")){
            return Utilities.fileExists(Utilities.downloadCacheStorageDirectory(), fileName);
        }else if(fieldType.equalsIgnoreCase("InlinePhoto")) {
            return Utilities.fileExists(Utilities.inlinePhotosCacheStorageDirectory(), fileName);
        }
        return false;
    }


    public static boolean isWhiteLabel(){
        return GlobalState.getInstance().isWhiteLabel();
    }

    /**
     * Hides the keyboard using the window token of whichever view has focus. When nothing has
     * focus, getCurrentFocus returns null, and the exception is swallowed, so the call quietly
     * does nothing.
     */
    public static void hideKeyBoard(Activity ctx){
        try{
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }catch( Exception ex ){
            // Do nothing
        }
    }

    /**
     * Same as the overload above, but uses the given view's window token, so it works when focus
     * has already moved away; a null view is skipped.
     */
    public static void hideKeyBoard(Activity ctx, View view){
        if(view!=null) {
            try {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Treats the keyboard as open when the gap between the view's bottom and the bottom of the
     * visible window frame is more than 128dp. Example: density 2.0 gives a threshold of 256px; a
     * view bottom of 1800 and a visible frame bottom of 1100 give a gap of 700, so the result is
     * true.
     */
    public static boolean isKeyboardShowing(View view)
    {
        if(view==null)
            return false;

        final float DEFAULT_KEYBOARD_DP_THRESHOLD = 128;

        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();

        float heightDiff = view.getBottom() - r.bottom;
        return (heightDiff > (DEFAULT_KEYBOARD_DP_THRESHOLD * metrics.density));
    }

    /**
     * True when no current user name is held, that is, it is null, empty or whitespace.
     */
    public static boolean isNeverLoggedIn(){
        return stringIsBlank(GlobalState.getInstance().currentUserName);
    }

    // Return a copy of the list without duplicates, keeping the original order
    public static ArrayList<DataSource> removeDataSourceDuplicates(ArrayList<DataSource> arlList)
    {
        // Duplicates are judged by DataSource's equals and hashCode; the first occurrence of each
        // entry keeps its position.
        return new ArrayList<DataSource>(new LinkedHashSet<DataSource>(arlList));
    }

    // Store unique items in an ArrayList
    public static void removeDuplicates(ArrayList<String> array)
    {
        // Sorts the caller's list in place, so its order changes; after sorting, equal strings sit
        // next to each other and each one equal to its predecessor is removed. Example:
        // ["b","a","b"] becomes ["a","b","b"] and then ["a","b"]. Elements must be non-null,
        // because sorting and equals are called on them.
        Collections.sort(array);
        String prev = null;
        Iterator<String> iter = array.iterator();
        while (iter.hasNext()) {
            String str = iter.next();
            if (str.equals(prev))
                iter.remove();
            else prev = str;
        }
    }

    // Get string from field's object value
    public static String commaDelimitedList(Object fieldObjectValue) {

        // A String comes back unchanged, and an ArrayList is assumed to hold strings and is joined
        // with commas, e.g. ["a","b"] gives "a,b". Double, Boolean, Integer and Float use
        // toString. Null or any other type gives "".
        if(fieldObjectValue instanceof String)
            return (String)fieldObjectValue;

        if(fieldObjectValue instanceof ArrayList)
            return commaDelimitedStrList((ArrayList<String>) fieldObjectValue);

        if(fieldObjectValue instanceof Double)
            return fieldObjectValue.toString();

        if(fieldObjectValue instanceof Boolean)
            return fieldObjectValue.toString();

        if(fieldObjectValue instanceof Integer)
            return fieldObjectValue.toString();

        if(fieldObjectValue instanceof Float)
            return fieldObjectValue.toString();

        return "";
    }

    // Get Boolean if array is empty
    public static Boolean emptyArray(Field thisField) {
        // True only when the value is an ArrayList with no elements. A null value, a non-list
        // value or any exception (such as a null field) gives false.
        try {
            if (thisField.getValue() != null && thisField.getValue() instanceof ArrayList) {
                ArrayList<String> tmp = (ArrayList<String>) thisField.getValue();
                return tmp.size() == 0;
            } else {
                return false;
            }
        }catch( Exception ex ) {
            return false;
        }
    }


    // Get string from field's object value
    public static String getString(Field thisField) {

        // Blank values, meaning null or text that is empty after trimming, give "" rather than the
        // whitespace itself. Lists and unlisted types also fall through to "", and a thrown
        // exception, such as from a null field, is swallowed the same way.
        try {

            if (!stringIsBlank(thisField.getValue())) {
                if (thisField.getValue() instanceof String)
                    return (String) thisField.getValue();

                if (thisField.getValue() instanceof Double)
                    return thisField.getValue().toString();

                if (thisField.getValue() instanceof Boolean)
                    return thisField.getValue().toString();

                if (thisField.getValue() instanceof Integer)
                    return thisField.getValue().toString();

                if (thisField.getValue() instanceof Float)
                    return thisField.getValue().toString();
            }
        } catch( Exception ex ) {
            // Do nothing
        }

        return "";
    }

    /**
     * Appends a comma after every item, then cuts the final character off when the list is
     * non-empty. Example: ["x","y"] builds "x,y," and returns "x,y"; an empty list returns "".
     */
    private static String commaDelimitedStrList(ArrayList<String> arr){
        StringBuilder sb = new StringBuilder();
        for(String item : arr){
            sb.append(item);
            sb.append(",");
        }

        String tmp = sb.toString();

        if(arr.size()>0)
            tmp = tmp.substring(0,tmp.length()-1);

        return tmp;
    }

    /**
     * Removes whitespace that lies outside double-quoted sections, as in compacting JSON text.
     * Escaped quotes are first swapped for the marker so they do not act as delimiters; after
     * splitting on quotes, even-numbered pieces (counting from 1) were inside quotes and are
     * re-wrapped unchanged, while odd-numbered pieces lose all whitespace. Example: {"a b": 1}
     * splits into "{", "a b", ": 1}" and becomes {"a b":1}.
     */
    public static String removeUnquotedWhiteSpaces(String payload){
        StringBuilder outSB = new StringBuilder();

        // Regex matches a backslash followed by a quote; the marker contains no $ or backslash, so
        // it is inserted literally.
        String tmp = payload.replaceAll( "\\\\\"", ESCAPED_QUOTE);

        String[] arr = tmp.split("\"");

        int cnt = 1;

        for(String item : arr) {
            if(cnt % 2 == 0){
                outSB.append("\"");
                outSB.append(item);
                outSB.append("\"");
            }
            else{
                String tmp2 = item.replaceAll("\\s+","");
                outSB.append(tmp2);
            }

            cnt = cnt + 1;
        }

        tmp =outSB.toString();
        // The replacement text is a backslash-escaped backslash plus a quote, which restores each
        // marker to the original \" pair.
        tmp = tmp.replaceAll(ESCAPED_QUOTE,"\\\\\"");
        return tmp;
    }

    /**
     * Every item is followed by separator, and every item after the first is also preceded by
     * firstSeparator, so the result ends with separator. Example: ["a","b"] with ";" and "\n"
     * gives "a;\nb;". An empty list gives "", and null items are appended as the text "null".
     */
    public static String separatedList(List<String> list, String separator, String firstSeparator)
    {
        StringBuilder sb = new StringBuilder();

        String strSeparator = "";
        for (String item : list)
        {
            sb.append(strSeparator).append(item).append(separator);
            strSeparator = firstSeparator;
        }
        return sb.toString();
    }

    /**
     * Null items are skipped without leaving an empty slot, since the separator only switches to a
     * comma after an item is written. Example: ["a",null,"b"] gives "a,b". A null or empty list
     * gives "".
     */
    public static String commaSeparatedList(List<String> list){

        StringBuilder sb = new StringBuilder();

        if(list==null || list.size()<=0)
            return "";

        String strSeparator = "";
        for (String item : list)
        {
            if(item!=null) {
                sb.append(strSeparator).append(item);
                strSeparator = ",";
            }
        }
        return sb.toString();
    }

    /**
     * Same joining rule as commaSeparatedList but with a caller-chosen separator; null items leave
     * no gap and a null or empty list gives "".
     */
    public static String separatedList(List<String> list, String separator)
    {
        StringBuilder sb = new StringBuilder();

        if(list==null || list.size()<=0)
            return "";

        String strSeparator = "";
        for (String item : list)
        {
            if(item!=null) {
                sb.append(strSeparator).append(item);
                strSeparator = separator;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the number of bytes written. On any exception it logs and returns the count copied
     * so far, with no exception thrown. It closes the caller's input stream as well as the file
     * stream, so the caller must not reuse the stream.
     */
    public static int copy(InputStream in, File dst) {

        int totContent = 0;
        OutputStream out = null;

        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Loops while read returns anything other than -1 (end of stream), so a read that
            // returns zero bytes just continues.
            while ((len = in.read(buf)) > -1) {
                out.write(buf, 0, len);
                totContent += len;
            }

        } catch (Exception ex){
            logException(ex);

        } finally {
            try {
                if( out!=null )
                    out.close();
                if( in!=null)
                    in.close();

            } catch ( Exception ex){
                logException(ex);
            }
        }

        return totContent;
    }

    /**
     * Errors are thrown to the caller. The input is opened before the try, so a missing source
     * throws before the destination is created or truncated.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            try {
                in.close();
            } finally {
                if (out != null)
                    out.close();
            }
        }
    }

    /**
     * Takes ownership of the given output stream and closes it, together with the input, whether
     * or not the copy succeeds.
     */
    public static void copyFile(File src, FileOutputStream out) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Key example: user 42, field 7 and label "last" give "42_7_last". The value is stored as a
     * float, so it goes through Float.toString before parsing, and 0.1f comes back as 0.1 rather
     * than the widened 0.10000000149011612. Null comes back when the key is absent or reading
     * fails, for example when the key holds a non-float value.
     */
    public static Double retrieveMemoryFieldNumeric(Context ctx, int fieldId, String memoryLabel) {
        try {
            String key = String.format("%s_%s_%s", GlobalState.getInstance().currentUserId, fieldId, memoryLabel);
            logInfo("retrieveMemoryFieldNumeric", key);
            SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);
            if( settings.contains(key) ) {
                return Double.parseDouble(Float.toString(settings.getFloat(key, 0.0f)));
            }
        }catch( Exception ex ) {
            logException(ex);
            logError("Utilities:retrieveMemoryFieldNumeric", ex.getMessage());
        }

        return null;
    }

    /**
     * Null when the key is absent, or when reading fails because the key holds a non-string value;
     * the failure is logged.
     */
    public static String retrieveMemoryFieldAlpha(Context ctx, int fieldId, String memoryLabel) {
        try {
            String key = String.format("%s_%s_%s", GlobalState.getInstance().currentUserId, fieldId, memoryLabel);
            logInfo("retrieveMemoryFieldAlpha", key);
            SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
            if( settings.contains(key) ){
                return settings.getString(key, null);
            }
        }catch( Exception ex ) {
            logException(ex);
            logError("Utilities:retrieveMemoryFieldAlpha", ex.getMessage());
        }

        return null;
    }

    /**
     * The stored JSON is read first as a list of DataSource objects. If it is a list of plain
     * strings instead, each string is matched, ignoring case, against the field's data source
     * values, and strings with no match are dropped. Null comes back when the key is absent, the
     * string list is empty or any step throws, for example when the field has no data source to
     * match against.
     */
    public static ArrayList<DataSource> retrieveMemoryFieldListPicker(Context ctx, int fieldId, String memoryLabel, Field field) {
        try {
            String key = String.format("%s_%s_%s", GlobalState.getInstance().currentUserId, fieldId, memoryLabel);
            logInfo("retrieveMemoryFieldAlpha", key);

            SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
            if( settings.contains(key) ){
                String tmp = settings.getString(key, null);
                if( tmp!=null ){
                    Gson gson = new Gson();
                    try {
                        // Gson builds an ArrayList for a Collection type, which lets the result be
                        // returned as ArrayList<DataSource>; string elements where objects are
                        // expected raise JsonSyntaxException.
                        return gson.fromJson(tmp, new TypeToken<Collection<DataSource>>(){}.getType());
                    }catch ( JsonSyntaxException ex){
                        // Not stored as data sources; fall back to a list of plain values
                    }

                    ArrayList<String> tmpList2 = gson.fromJson(tmp, new TypeToken<Collection<String>>(){}.getType());
                    if(tmpList2 !=null && tmpList2.size()>0){
                        ArrayList<DataSource> outList = new ArrayList<DataSource>();

                        for(String testItem : tmpList2){

                            // Checked for each item, but once a load fills the field's data
                            // source, later items skip the reload; the loaded list is stored on
                            // the field itself.
                            if( (field.getDataSource()==null || field.getDataSource().size()==0) && field.getFieldType().equals("GlobalListPicker"))
                                field.setDataSource( new LibraryUtils(GlobalState.getInstance().context).getDataSources(field.getListId()) );

                            if( (field.getDataSource()==null || field.getDataSource().size()==0) && field.getFieldType().equals("LookupListPicker"))
                                field.setDataSource( new LibraryUtils(GlobalState.getInstance().context).getLookupListDataSources(field) );

                            // Only the first entry with a matching value is taken for each stored
                            // string, so a value repeated in the stored list adds its entry more
                            // than once.
                            for(DataSource item : field.getDataSource() ){
                                if( item.getValue().equalsIgnoreCase(testItem)) {
                                    outList.add(item);
                                    break;
                                }
                            }
                        }

                        return outList;
                    }
                }
            }

        }catch( Exception ex ) {
            logException(ex);
            logError("Utilities:retrieveMemoryFieldListPicker", ex.getMessage());
        }

        return null;
    }

    /**
     * Mode 0 is MODE_PRIVATE; apply writes the removal to disk asynchronously, while later reads
     * in this process already see it.
     */
    public static void clearMemoryField(Context ctx, int fieldId, String memoryLabel) {
        String key = String.format("%s_%s_%s", GlobalState.getInstance().currentUserId, fieldId, memoryLabel);
        SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Stored as a float, so about seven significant digits survive: 123456789.0 reads back as
     * 1.23456792E8. A null value throws at floatValue.
     */
    public static void saveMemoryFieldNumeric(Context ctx, int fieldId, String memoryLabel, Double value){
        String key = String.format("%s_%s_%s", GlobalState.getInstance().currentUserId, fieldId, memoryLabel);
        logInfo("saveMemoryFieldNumeric", key);
        SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value.floatValue());
        editor.apply();
    }

    /**
     * A null value removes the key, so a later retrieveMemoryFieldAlpha returns null.
     */
    public static void saveMemoryFieldAlpha(Context ctx, int fieldId, String memoryLabel, String value){
        String key = String.format("%s_%s_%s", GlobalState.getInstance().currentUserId, fieldId, memoryLabel);
        logInfo("saveMemoryFieldAlpha", key);
        SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);
        SharedPreferences.Editor editor = settings.edit();
        if( value != null ) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Saved as a Gson JSON array of DataSource objects, the form retrieveMemoryFieldListPicker
     * tries first; a null list removes the key.
     */
    public static void saveMemoryFieldListPicker(Context ctx, int fieldId, String memoryLabel, ArrayList<DataSource> list){
        String key = String.format("%s_%s_%s", GlobalState.getInstance().currentUserId, fieldId, memoryLabel);
        logInfo("saveMemoryFieldListPicker", key);
        SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);
        SharedPreferences.Editor editor = settings.edit();
        if( list != null ) {
            Gson gson = new Gson();
            String json = gson.toJson(list);
            editor.putString(key, json);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * A null context falls back to the application context from GlobalState. Null comes back when
     * neither is available or no override is stored for the current user, under the key userId
     * followed by "_postOverrideUrl".
     */
    public static String retrieveDataPostOverrideUrl(Context ctx){
        if(ctx==null)
            ctx = GlobalState.getInstance().getApplicationContext();

        if(ctx==null)
            return null;

        String key = String.format("%s_postOverrideUrl", GlobalState.getInstance().currentUserId);
        SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);

        if( settings.contains(key)) {
            return settings.getString(key, null);
        }

        return null;
    }

    /**
     * Same lookup as retrieveDataPostOverrideUrl, under the "_mediaPostOverrideUrl" key for the
     * current user.
     */
    public static String retrieveMediaPostOverrideUrl(Context ctx){
        if(ctx==null)
            ctx = GlobalState.getInstance().getApplicationContext();

        if(ctx==null)
            return null;

        String key = String.format("%s_mediaPostOverrideUrl", GlobalState.getInstance().currentUserId);
        SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);

        if( settings.contains(key)) {
            return settings.getString(key, null);
        }

        return null;
    }

    /**
     * A blank URL, whether null, empty or whitespace, clears the stored override rather than
     * storing it.
     */
    public static void saveDataPostOverrideUrl(Context ctx, String postOverrideUrl){
        String key = String.format("%s_postOverrideUrl", GlobalState.getInstance().currentUserId);
        SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);
        SharedPreferences.Editor editor = settings.edit();

        if(!Utilities.stringIsBlank(postOverrideUrl)) {
            editor.putString(key, postOverrideUrl);
        }else{
            if( settings.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Same rule as saveDataPostOverrideUrl for the media override key: blank input clears it.
     */
    public static void saveMediaPostOverrideUrl(Context ctx, String mediaPostOverrideUrl){
        String key = String.format("%s_mediaPostOverrideUrl", GlobalState.getInstance().currentUserId);
        SharedPreferences settings = ctx.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), 0);
        SharedPreferences.Editor editor = settings.edit();

        if(!Utilities.stringIsBlank(mediaPostOverrideUrl)) {
            editor.putString(key, mediaPostOverrideUrl);
        }else{
            if( settings.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries. A
     * non-directory argument is left alone. The results of delete are not checked, so failures
     * pass silently.
     */
    public static void deleteDirectory(File dir) {
        if( dir.isDirectory() ) {
            String[] children = dir.list();

            if( children != null ) {
                for (String child : children) {
                    File tmpDir = new File(dir, child);
                    if (tmpDir.isDirectory()) {
                        deleteDirectory(tmpDir);
                        tmpDir.delete();
                    } else {
                        tmpDir.delete();
                    }
                }
            }

            dir.delete();
        }
    }

    /**
     * A null name is ignored and a directory path is not deleted; failures are reported only
     * through logError.
     */
    public static void deleteFile(String fileName ){
        if( fileName!=null ) {

            try {

                File fileToDelete = new File(fileName);
                if( !fileToDelete.isDirectory() ) {
                    fileToDelete.delete();
                }

            }catch ( Exception ex ) {
                Utilities.logError("Utilities", "deleteFile() : " + ex.getMessage());
            }
        }
    }

    /**
     * Joda-Time's ISO parser accepts date-only as well as date-time text with optional offset.
     * Text that does not parse throws IllegalArgumentException to the caller.
     */
    public static Calendar parse8601DateString( String strDate ) {
        DateTimeFormatter customParser = ISODateTimeFormat.dateTimeParser();
        DateTime dateTime = customParser.parseDateTime(strDate);
        return dateTime.toGregorianCalendar();
    }

    /**
     * Offline mode reports no network without asking the system. Otherwise it is true only when
     * there is an active network that is connected.
     */
    public static boolean isNetworkAvailable() {

        // If in offline mode, then don't waste time checking
        if( GlobalState.getInstance().workOffline ) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) GlobalState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if( connectivityManager== null ) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Same test as isNetworkAvailable but ignores the offline-mode flag.
     */
    public static boolean isConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) GlobalState.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if( connectivityManager== null ) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Any object is tested through String.valueOf, so Integer 0 ("0") and an empty list ("[]") are
     * not blank. String arguments resolve to the overload below.
     */
    public static boolean stringIsBlank( Object inStr ) {
        return( inStr == null || String.valueOf(inStr).trim().length() <= 0 );
    }

    public static boolean stringIsBlank( String inStr ) {
        return( inStr == null || inStr.trim().length() <= 0 );
    }

    /**
     * Lists are checked with isEmpty, so an empty ArrayList gives true here where stringIsBlank
     * gives false. Any other object is judged by its trimmed string form.
     */
    public static boolean stringOrListIsEmpty( Object obj){
        if( obj==null )
            return true;

        if (obj instanceof List)
            return ((List) obj).isEmpty();

        return (String.valueOf(obj).trim().length() <= 0);
    }

    /**
     * Builds accountId_submissionId_randomUUID. It needs a current form in GlobalState, or
     * getSubmissionId is called on null.
     */
    public static String createUniqueIdentifier(){

        StringBuilder idBuilder = new StringBuilder();
        idBuilder.append(GlobalState.getInstance().currentAccountId);
        idBuilder.append("_");
        idBuilder.append(GlobalState.getInstance().currentForm.getSubmissionId());
        idBuilder.append("_");
        idBuilder.append(UUID.randomUUID().toString());


        return idBuilder.toString();
    }

    public static String createUniqueFormIdentifier(){
        return UUID.randomUUID().toString();
    }

    /**
     * Malformed JSON gives null; the JSONException goes to logException.
     */
    public static JSONObject jsonObjectFromString( String inputStr ) {

        JSONObject result = null;

        try {
            result = new JSONObject( inputStr );

        } catch( JSONException ex ) {
            logException(ex);
        }

        return result;
    }

    /**
     * Reads line by line, strips every tab and joins the lines with no separator, so "a\tb" and
     * "c" on two lines give "abc". Bytes are decoded with the platform default charset. Closing
     * the reader also closes the file stream.
     */
    public static String readFileString(String fileName) throws IOException{

        FileInputStream fs = new FileInputStream(fileName);

        BufferedReader br = new BufferedReader(new InputStreamReader(fs));

        try {
            String line = br.readLine();
            if (line != null)
                line = line.replaceAll("\\t","");

            StringBuilder sb = new StringBuilder();

            while (line != null) {
                sb.append(line);
                line = br.readLine();

                if (line != null)
                    line = line.replaceAll("\\t","");
            }

            return sb.toString();
        } finally {
            br.close();
        }
    }

    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    /**
     * The length is cast to int and compared back to the long, so files too large for an int-sized
     * array are rejected before any allocation. readFully throws EOFException if fewer bytes can
     * be read.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * The buffer is sized from available() and filled with one read; the bytes are decoded with
     * the platform default charset. Any IOException is logged and "" is returned.
     */
    public static String readAssetsFile(Context context, String filename) {

        AssetManager assetManager = context.getAssets();
        String json = "";
        try {
            InputStream is = assetManager.open(filename);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer);

        } catch (IOException ex) {
            logException(ex);
        }
        return json;
    }

    /**
     * Full-resolution decode; see the three-argument overload.
     */
    public static Bitmap loadImageByPath(String path, String theImage){
        return loadImageByPath(path, theImage, false);
    }

    /**
     * Decodes standard Base64 and reads the bytes as UTF-8. Any failure, such as invalid input or
     * null, gives null.
     */
    public static String base64Decode(String base64Text) {
        String result = null;

        try {
            byte[] data = Base64.decode(base64Text, Base64.DEFAULT);
            result = new String(data, "UTF-8");

        } catch( Exception ex ) {
            // Do nothing
        }

        return result;
    }

    /**
     * NO_WRAP keeps the output on a single line with no newline characters; null input gives null.
     */
    public static String base64Encode(String normalText) {
        String result = null;

        try {
            result = Base64.encodeToString(normalText.getBytes(Charset.forName("UTF-8")),
                                           Base64.NO_WRAP);

        } catch( Exception ex ) {
            // Do nothing
        }

        return result;
    }

    /**
     * Path and name are joined with a double slash, which the file system reads as one separator.
     * The thumb option decodes at half width and half height. The result is null when the file is
     * missing or cannot be decoded.
     */
    public static Bitmap loadImageByPath(String path, String theImage, boolean thumb){

        String imgPath = path + "//" + theImage;
        Bitmap returnImg;

        if (thumb){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            returnImg = BitmapFactory.decodeFile(imgPath, options);

        } else {
            returnImg = BitmapFactory.decodeFile(imgPath );
        }

        return returnImg;

    }

    /**
     * Scales so the longer side equals maxSize and keeps the aspect ratio. Example: 4000x3000 with
     * maxSize 1000 gives scale 0.25 and 1000x750. Square or portrait images scale by height, so
     * 500x500 with maxSize 1000 is enlarged to 1000x1000.
     */
    public static void saveImagePNG(Bitmap theBitmap, int maxSize, String fileName, String targPath){

        int w = theBitmap.getWidth();
        int h = theBitmap.getHeight();

        if((w/(float)h)>1)
        {
            float scale = ((float)maxSize/(float)w);
            int destHeight = (int)((float)h*scale);
            saveImagePNG(theBitmap, maxSize, destHeight, fileName, targPath);
        }
        else{

            float scale = ((float)maxSize/(float)h);
            int destWidth = (int)((float)w*scale);
            saveImagePNG(theBitmap, destWidth, maxSize, fileName, targPath);
        }
    }

    /**
     * ".png" is appended unless the name already ends with it in any case. PNG is lossless, so the
     * quality value 60 is ignored by compress. Write failures are logged and not thrown.
     */
    public static void saveImagePNG(Bitmap img, int destWidth, int destHeight, String fileName, String targPath){

        Bitmap outImg = Bitmap.createScaledBitmap(img, destWidth, destHeight, true);

        // Attach a .png extension to the filename if it isn't already there
        if (!fileName.toLowerCase().endsWith(".png"))
            fileName = fileName + ".png";

        File referenceFile = new File(targPath, fileName);

        OutputStream fOut = null;

        try {
            fOut = new FileOutputStream(referenceFile);
            outImg.compress(Bitmap.CompressFormat.PNG, 60, fOut);
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            logException(e);
        } finally {
            try {
                if (fOut != null)
                    fOut.close();
            } catch (Exception ex) {
                // quiet return
            }
        }
    }

    /**
     * Resolves the file name stored at idx in the field's value and deletes that photo and its
     * companion files.
     */
    public static void deleteFormFieldPhoto(Form activeForm, Field fieldObj, int idx) {

        if(activeForm != null && fieldObj.getValue() != null) {

            String fileNameWithExt = getPhotoFieldFileNameWithExt(fieldObj, idx);

            deleteFormFieldPhoto(activeForm, fileNameWithExt);

        }

    }

    /**
     * Deletes the photo and its derived files. Example: "pic.png" removes capture_pic.jpg,
     * capture_pic.png, thumb_pic.jpg, overlay_pic.png and pic.png from the form's media directory.
     * Extension swaps ignore case, and a missing file is skipped.
     */
    public static void deleteFormFieldPhoto(Form activeForm, String fileNameWithExt) {

        if( activeForm != null && fileNameWithExt != null) {

            File file = new File(activeForm.mediaDirectory(), "capture_" + fileNameWithExt.replaceAll("(?i)\\.png$", ".jpg"));

            if(file.exists()) {
                file.delete();
            }

            file = new File(activeForm.mediaDirectory(), "capture_" + fileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png"));

            if(file.exists()) {
                file.delete();
            }

            file = new File(activeForm.mediaDirectory(), "thumb_" + fileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ".jpg"));

            if(file.exists()) {
                file.delete();
            }

            file = new File(activeForm.mediaDirectory(), "overlay_" + fileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png"));

            if(file.exists()) {
                file.delete();
            }

            file = new File(activeForm.mediaDirectory(), fileNameWithExt);

            if(file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The element type is decided by the first element: strings are used as names and MultiPhoto
     * entries give their photo name. A plain String value is returned as is, and anything else
     * gives "". An idx outside the list throws IndexOutOfBoundsException.
     */
    public static String getPhotoFieldFileNameWithExt(Field fieldObj, int idx) {
        String fileNameWithExt = "";

        if(fieldObj.getValue() instanceof ArrayList) {

            if(((ArrayList) fieldObj.getValue()).isEmpty() == false) {

                if(((ArrayList) fieldObj.getValue()).get(0) instanceof String) {
                    fileNameWithExt = (String) ((ArrayList) fieldObj.getValue()).get(idx);
                }
                else if(((ArrayList) fieldObj.getValue()).get(0) instanceof MultiPhoto) {
                    fileNameWithExt = ((MultiPhoto) ((ArrayList) fieldObj.getValue()).get(idx)).getPhoto();
                }
            }
        }
        else {
            if(fieldObj.getValue() instanceof String) {
                fileNameWithExt = (String) fieldObj.getValue();
            }
        }

        return fileNameWithExt;
    }

    /**
     * Decodes in two passes. The first fills only outWidth and outHeight, the second decodes with
     * a power-of-two sample size aimed at about 1024x1024. Null comes back when the file cannot be
     * decoded.
     */
    public static Bitmap decodeBitmapFromPath(String path) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        // Read only the image bounds first to pick a sample size
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateImageInSampleSizeOption(options, 1024, 1024);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Example: 4000x3000 with a 1024x1024 request halves to 2000x1500; both halves exceed 1024, so
     * the size doubles to 2. Then 1000 is not above 1024, so 2 is returned and the image decodes
     * at 2000x1500. An image that already fits gives 1.
     */
    public static int calculateImageInSampleSizeOption(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Largest power of two that keeps both sides above the requested size
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Maps the EXIF orientation to a rotation. TRANSPOSE is rotated 90 degrees and then mirrored
     * horizontally, because postScale is applied after the rotation. Flip-only and unknown values
     * get no rotation.
     */
    public static Bitmap getRotatedBitmapImage(Bitmap img, int orientation) {

        int width = img.getWidth();
        int height = img.getHeight();

        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            default:
                degrees = 0;
                break;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (orientation == ExifInterface.ORIENTATION_TRANSPOSE)
            matrix.postScale(-1, 1);

        return Bitmap.createBitmap(img, 0, 0, width, height, matrix, false);
    }

    /**
     * Reads the "_data" column for the picked content URI. A null cursor, an empty cursor, or a
     * missing column (the exception is caught) gives "". The cursor is closed in every case.
     */
    public static String getImagePathFromPickerResult(Context context, Uri imageUri) {

        String[] projection = { "_data" };
        String imagePath = "";
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(imageUri, projection, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                imagePath = cursor.getString(cursor.getColumnIndex(projection[0]));
            }

        } catch (Exception ex) {
            logException(ex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imagePath;
    }

    /**
     * Types are compared case-sensitively here, unlike isCached. DocumentViewer and TextLabel
     * fields never allow a rule clear, PhotoPicker allows it only when the large image is not
     * shown inline, and every other type allows it.
     */
    public static boolean allowFieldRuleClear(Field fieldObj) {

        String fieldType = fieldObj.getFieldType();

        if (fieldType.equals("DocumentViewer")) {
            return false;
        }

        if (fieldType.equals("TextLabel")) {
            return false;
        }

        if (fieldType.equals("PhotoPicker")) {
            return !fieldObj.getShowLargeImageInline();
        }

        return true;
    }

    /**
     * Formats the current time as UTC text and parses it back in the default zone, producing a
     * Date whose local reading equals UTC. Example: 14:00 in a UTC+2 zone becomes a Date reading
     * 12:00 local.
     */
    private static Date getGMTDate() throws ParseException {
        SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return localDateFormat.parse(utcDateFormat.format(new Date()));
    }

    public static void saveImage( Bitmap img, int maxSize, String fileName, String targPath, String imageType ) {

        // Dots are stripped so ".png" and "png" match alike. Blank or unrecognised types save as
        // JPEG at quality 40, jpgmed at 70 and jpghigh at 100. A null type throws at replace.
        imageType = imageType.replace(".","");

        if( Utilities.stringIsBlank(imageType) ) {
            imageType = "jpglow";
        }

        if( imageType.equalsIgnoreCase("jpglow") ) {
            saveImageJPEG(img, maxSize, fileName, targPath, 40);
        } else if( imageType.equalsIgnoreCase("png") ) {
            saveImagePNG(img, maxSize, fileName, targPath);
        } else if( imageType.equalsIgnoreCase("jpghigh") ) {
            saveImageJPEG(img, maxSize, fileName, targPath, 100);
        } else if( imageType.equalsIgnoreCase("jpgmed") ) {
            saveImageJPEG(img, maxSize, fileName, targPath, 70);
        } else {
            saveImageJPEG(img, maxSize, fileName, targPath, 40);
        }

    }

    /**
     * Scales so the longer side equals maxSize. Example: 3000x4000 portrait with maxSize 1000
     * takes the height branch, scale 0.25, and saves 750x1000. A null bitmap is only logged.
     */
    public static void saveImageJPEG(Bitmap theBitmap, int maxSize, String fileName, String targPath, int quality){

        if( theBitmap != null ) {
            int w = theBitmap.getWidth();
            int h = theBitmap.getHeight();

            if ((w / (float) h) > 1) {
                float scale = ((float) maxSize / (float) w);
                int destHeight = (int) ((float) h * scale);
                saveImageJPEG(theBitmap, maxSize, destHeight, fileName, targPath, quality);
            } else {
                float scale = ((float) maxSize / (float) h);
                int destWidth = (int) ((float) w * scale);
                saveImageJPEG(theBitmap, destWidth, maxSize, fileName, targPath, quality);
            }
        } else {
            Utilities.logInfo(TAG, "saveImage - null image passed in");
        }
    }

    public static void saveImageJPEG(Bitmap img, int destWidth, int destHeight, String fileName, String targPath, int quality){

        // The scaled copy is made before the file name check, so a null name still scales but
        // nothing is written.
        Bitmap outImg = Bitmap.createScaledBitmap(img, destWidth, destHeight, true);

        if (fileName != null) {

            // Attach a .jpg extension to the filename if it isn't already there
            if (!fileName.toLowerCase().endsWith(".jpg"))
                fileName = fileName + ".jpg";

            File referenceFile = new File(targPath, fileName);

            OutputStream fOut = null;

            try {
                fOut = new FileOutputStream(referenceFile);
                outImg.compress(Bitmap.CompressFormat.JPEG, quality, fOut);

            } catch (Exception e) {
                logException(e);

                logRemote("Utilities", "saveImageJPEG() " + e.getMessage());

            } finally {
                try {
                    // The nested finally makes close run even if flush throws; both failures are
                    // swallowed, while errors opening or compressing are logged locally and
                    // remotely.
                    if (fOut != null) {
                        try {
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                    }
                } catch (Exception ex) {
                    // quiet return
                }
            }
        }
    }

    /**
     * Writes the bitmap at its own size with no scaling, adding ".jpg" unless the name already
     * ends with it.
     */
    public static void saveImageJPEG(Bitmap img, String fileName, String targPath, int quality){

        // Attach a .jpg extension to the filename if it isn't already there
        if (!fileName.toLowerCase().endsWith(".jpg"))
            fileName = fileName + ".jpg";

        File referenceFile = new File(targPath, fileName);

        OutputStream fOut = null;

        try {
            fOut = new FileOutputStream(referenceFile);
            img.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
            fOut.flush();
            fOut.close();

        } catch (Exception e) {
            logException(e);
        } finally {
            try {
                if (fOut != null)
                    fOut.close();
            } catch (Exception ex) {
                // quiet return
            }
        }
    }



    /**
     * Path is the external storage root plus the storage directory name; the directory is created
     * if missing and the mkdirs result is not checked.
     */
    public static String tempCacheDirectory() {
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        String dirName = sdcardPath + File.separator + GlobalState.getInstance().getStorageDirectoryName();
        File dir = new File(dirName);
        if( !dir.exists() ) {
            dir.mkdirs();
        }
        return dirName;
    }

    /**
     * The base folder depends on the external-memory setting: external storage root or the app's
     * files directory, combined with the storage directory name. The folder is created if missing.
     */
    public static String mediaStorageDirectory() {

        String sdcardPath = "";

        if( GlobalState.getInstance().isUseExternalMemory() )
            sdcardPath = Environment.getExternalStorageDirectory().toString() + File.separator + GlobalState.getInstance().getStorageDirectoryName();
        else
            sdcardPath = GlobalState.getInstance().context.getFilesDir().toString() + GlobalState.getInstance().getStorageDirectoryName();

        File dir = new File(sdcardPath);
        if( !dir.exists() ) {
            dir.mkdirs();
        }
        return sdcardPath;
    }

    public static boolean fileExists( String path, String fileName ) {
        File theFile = new File(path, fileName);
        return theFile.exists();
    }

    /**
     * A downloads folder under the media storage directory, created on first use; isCached looks
     * for DocumentViewer files here.
     */
    public static String downloadCacheStorageDirectory() {
        String downloadCachePath = mediaStorageDirectory() + File.separator + "downloads";
        File theDir = new File(downloadCachePath);
        if( !theDir.exists() ){
            theDir.mkdirs();
        }
        return downloadCachePath;
    }

    /**
     * An inlinePhotos folder under the media storage directory, created on first use; isCached
     * looks for InlinePhoto files here.
     */
    public static String inlinePhotosCacheStorageDirectory() {
        String inlinePhotosCachePath = mediaStorageDirectory() + File.separator + "inlinePhotos";
        File theDir = new File(inlinePhotosCachePath);
        if( !theDir.exists() ){
            theDir.mkdirs();
        }
        return inlinePhotosCachePath;
    }

    /**
     * A customMenus folder under the media storage directory, created on first use.
     */
    public static String customMenuStorageDirectory() {
        String menuCachePath = mediaStorageDirectory() + File.separator + "customMenus";
        File theDir = new File(menuCachePath);
        if( !theDir.exists() ){
            theDir.mkdirs();
        }
        return menuCachePath;
    }

    /**
     * Looks up a drawable resource by name at run time; an identifier of 0 means no such resource,
     * which gives null.
     */
    public static Drawable getAndroidDrawable(String imageName, Context applicationContext) {
        int resourceId = applicationContext.getResources().getIdentifier(imageName, "drawable", applicationContext.getPackageName());
        if(resourceId == 0) {
            return null;
        }
        return ContextCompat.getDrawable(applicationContext, resourceId);
    }

    /**
     * -1 when the package info cannot be found or the context is null; both cases are logged.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = -1;

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pInfo.versionCode;

        } catch( PackageManager.NameNotFoundException ex ) {
            logException(ex);
            logInfo("Utilities", "Version Code not available");

        } catch( NullPointerException npEx ) {
            logException(npEx);
            logInfo("Utilities", "Context is null");
        }

        return versionCode;
    }

    /**
     * Labels the screen density by lower bounds. Example: density 2.625 is at least 2.0 but below
     * 3.0, so it is "xhdpi", and 1.33 gives "tvhdpi".
     */
    public static String getDensityName(Context ctx) {

        String densityLabel = "";

        float density = ctx.getResources().getDisplayMetrics().density;

        if( density >= 4.0 ) {
            densityLabel = "xxxhdpi";
        } else if ( density >= 3.0 ) {
            densityLabel = "xxhdpi";
        } else if ( density >= 2.0 ) {
            densityLabel = "xhdpi";
        } else if ( density >= 1.5 ){
            densityLabel = "hdpi";
        } else if ( density >= 1.3 ){
            densityLabel = "tvhdpi";
        } else if ( density >= 1.0 ) {
            densityLabel = "mdpi";
        } else {
            densityLabel = "ldpi";
        }

        return densityLabel;
    }

    public static int getDisplayWidth(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        return dm.widthPixels;
    }

    public static int getDisplayHeight(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        return dm.heightPixels;
    }

    /**
     * Uses the system resources' display metrics rather than any activity's. Example: at density
     * 3.0, 1dp is 3px.
     */
    public static float convertDpToPixel(float dp){
        return TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem ().getDisplayMetrics ());
    }
    public static float convertSpToPixel(float sp){
        return TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem ().getDisplayMetrics ());
    }


    /**
     * Divides by the density bucket relative to 160dpi. Example: at 480dpi, 300px is 100dp.
     */
    public static float convertPixelsToDp(float px){
        return px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Computes the size of the drawable when fitted inside the view with its aspect ratio kept.
     * Example: view 1000x500 and drawable 400x400 give 500*400 <= 1000*400, so the width is
     * limited to 500*400/400 = 500, giving 500x500. Integer division truncates. A null view or
     * drawable gives 0,0.
     */
    public static Point getDisplayedImageSize(ImageView imageView){

        if (imageView != null && imageView.getDrawable() != null){

            int iHeight = imageView.getHeight();
            int iWidth = imageView.getWidth();
            int dHeight = imageView.getDrawable().getIntrinsicHeight();
            int dWidth = imageView.getDrawable().getIntrinsicWidth();


            if ((iHeight * dWidth) <= (iWidth * dHeight)){
                iWidth = iHeight * dWidth / dHeight;

            } else {

                iHeight = iWidth * dHeight / dWidth;
            }

            return new Point(iWidth, iHeight);

        } else {
            return new Point(0,0);
        }
    }

    /**
     * The output takes img1's size and pixel config; img2 is drawn over it from the top-left
     * corner, and any part beyond img1's bounds is clipped.
     */
    public static Bitmap flattenImages(Bitmap img1, Bitmap img2) {
        Bitmap flattenedBitmap = Bitmap.createBitmap(img1.getWidth(), img1.getHeight(), img1.getConfig());
        Canvas canvas = new Canvas(flattenedBitmap);
        canvas.drawBitmap(img1, new Matrix(), null);
        canvas.drawBitmap(img2, 0, 0, null);
        return flattenedBitmap;
    }

    /**
     * Null when the package info cannot be found or the context is null.
     */
    public static String getVersionName(Context ctx) {
        String versionName = null;

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pInfo.versionName;

        } catch( PackageManager.NameNotFoundException ex ) {
            logException(ex);
            logInfo("Utilities", "Version Code not available");

        } catch( NullPointerException npEx ) {
            logException(npEx);
            logInfo("Utilities", "Context is null");
        }

        return versionName;
    }

    /**
     * Dev mode writes to Logcat; otherwise the message goes to the remote logger with the account
     * and form header added by logRemote.
     */
    public static void logInfo(String tag, String message) {
        if( !Constants.DEV_MODE ) {
            logRemote(tag, message);

        } else {
            Log.i(tag, message);
        }
    }

    /**
     * Nulls become empty strings before the remote-enabled variant is called.
     */
    public static void logError(String tag, String message ) {

        if(tag==null)
            tag="";

        if(message==null)
            message="";

        logError(tag, message, true);
    }

    /**
     * In dev mode both texts are escaped with the OWASP Java encoder before going to Logcat.
     * Otherwise a header with account, user, user name, device IPv4, form name and bracketed
     * submission id is built, and the message follows ", Error: " at error level. Nothing is
     * logged in release mode when logRemote is false.
     */
    public static void logError(String tag, String message, boolean logRemote ) {
        if( Constants.DEV_MODE ) {
            Log.e(Encode.forJava(tag), Encode.forJava(message));
        } else {
            if( logRemote ){
                StringBuilder sb = new StringBuilder();
                sb.append("ACCOUNT: ");
                sb.append(GlobalState.getInstance().currentAccountId);
                sb.append(",");
                sb.append(" USER: ");
                sb.append(GlobalState.getInstance().currentUserId);
                sb.append(",");
                sb.append(" USERNAME: ");
                sb.append(GlobalState.getInstance().currentUserName);
                sb.append(",");
                sb.append(" DEVICEIP: ");
                sb.append(Utilities.getIPAddress());
                sb.append(",");
                String submissionIdStr = "";
                String formNameStr ="";

                if (GlobalState.getInstance().currentForm != null) {

                    formNameStr = " FORM: " + GlobalState.getInstance().currentForm.getFormName();
                    submissionIdStr = "[" + GlobalState.getInstance().currentForm.getSubmissionId() + "]";
                }
                sb.append(formNameStr);
                sb.append(submissionIdStr);
                sb.append(", Error: ");
                sb.append(message);


                GlobalState.getInstance().logger.error(tag + "\n" +  sb.toString() );
            }
        }
    }

    /**
     * Nothing is logged in dev mode. Otherwise the same header as logError is sent at info level,
     * with ", Message: " before the text and a null user name shown as empty.
     */
    public static void logRemote( String tag, String message ) {
        if( !Constants.DEV_MODE ) {

            StringBuilder sb = new StringBuilder();
            sb.append("ACCOUNT: ");
            sb.append(GlobalState.getInstance().currentAccountId);
            sb.append(",");
            sb.append(" USER: ");
            sb.append(GlobalState.getInstance().currentUserId);
            sb.append(",");
            sb.append(" USERNAME: ");
            sb.append( GlobalState.getInstance().currentUserName==null ? "" : GlobalState.getInstance().currentUserName  );
            sb.append(",");
            sb.append(" DEVICEIP: ");
            sb.append(Utilities.getIPAddress());
            sb.append(",");
            String submissionIdStr = "";
            String formNameStr ="";

            if (GlobalState.getInstance().currentForm != null) {

                formNameStr = " FORM: " + GlobalState.getInstance().currentForm.getFormName();
                submissionIdStr = "[" + GlobalState.getInstance().currentForm.getSubmissionId() + "]";
            }
            sb.append(formNameStr);
            sb.append(submissionIdStr);
            sb.append(", Message: ");
            sb.append(message);

            GlobalState.getInstance().logger.info(tag + "\n" +  sb.toString() );
        }
    }

    /**
     * Logs remotely, whatever the dev-mode flag, when the current account matches GlobalState's
     * debug account id.
     */
    public static void logRemoteDebug( String tag, String message ) {
        if( GlobalState.getInstance().currentAccountId==GlobalState.getInstance().debugAccountId ) {

            StringBuilder sb = new StringBuilder();
            sb.append("ACCOUNT: ");
            sb.append(GlobalState.getInstance().currentAccountId);
            sb.append(",");
            sb.append(" USER: ");
            sb.append(GlobalState.getInstance().currentUserId);
            sb.append(",");
            sb.append(" USERNAME: ");
            sb.append( GlobalState.getInstance().currentUserName==null ? "" : GlobalState.getInstance().currentUserName  );
            sb.append(",");
            sb.append(" DEVICEIP: ");
            sb.append(Utilities.getIPAddress());
            sb.append(",");
            String submissionIdStr = "";
            String formNameStr ="";

            if (GlobalState.getInstance().currentForm != null) {

                formNameStr = " FORM: " + GlobalState.getInstance().currentForm.getFormName();
                submissionIdStr = "[" + GlobalState.getInstance().currentForm.getSubmissionId() + "]";
            }
            sb.append(formNameStr);
            sb.append(submissionIdStr);
            sb.append(", Message: ");
            sb.append(message);

            GlobalState.getInstance().logger.info(tag + "\n" +  sb.toString() );
        }
    }

    /**
     * Sends to Crashlytics outside dev mode only; in dev mode the exception is dropped.
     */
    public static void logException( Exception e ) {
        if( !Constants.DEV_MODE ) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Uses isConnectedOrConnecting, so a network that is still connecting counts as online. The
     * offline-mode flag is ignored, and any exception gives false.
     */
    public static boolean isOnline( Context theContext ) {
        try{
            ConnectivityManager cm =
                    (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if( cm!=null && cm.getActiveNetworkInfo() != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                return netInfo.isConnectedOrConnecting();
            } else
                return false;

        } catch( Exception ex ) {
            logException(ex);
        }

        return false;
    }

    /**
     * Case-insensitive extension check, e.g. "IMG.JPEG" is an image; a null name throws.
     */
    public static boolean isImage(String fileName) {

        boolean result = false;
        String lowerCaseName = fileName.toLowerCase();

        if( lowerCaseName.endsWith(".jpg") ||
                lowerCaseName.endsWith(".jpeg") ||
                lowerCaseName.endsWith(".png") ||
                lowerCaseName.endsWith(".gif") ||
                lowerCaseName.endsWith(".img")    ){
            result = true;
        }

        return result;
    }

    /**
     * Accepts anything Double.parseDouble does, such as "1e3", " 12 ", "NaN" and "1d". Only
     * NumberFormatException is caught, so null throws NullPointerException.
     */
    public static boolean isNumeric( String str ) {
        try {
            Double.parseDouble(str);
            return true;
        }
        catch(NumberFormatException e) {
            return false;
        }
    }

    /**
     * Each character outside ASCII letters and digits becomes an underscore, e.g. "Site #2" gives
     * "Site__2".
     */
    public static String createValidKeyName(String origString) {
        return origString.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Before Android M there are no runtime permissions, so the result is true; later it asks
     * ContextCompat.
     */
    public static boolean permissionGranted(Context ctx, String thePermission){
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(ctx, thePermission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean permissionCamera(Context ctx){
        return permissionGranted(ctx, Manifest.permission.CAMERA);
    }

    public static boolean permissionAudio(Context ctx){
        return permissionGranted(ctx, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Checks fine location only, not coarse location.
     */
    public static boolean permissionLocation(Context ctx){
        return permissionGranted(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static String defaultBackgroundColor() {
        return DEFAULT_BACKGROUND_COLOR;
    }

    public static String defaultFontColor() {
        return DEFAULT_FONT_COLOR;
    }

    // Copies the known EXIF attributes from oldExif into newExif
    public static void copyExif(ExifInterface newExif, ExifInterface oldExif, boolean stripLocation)
    {

        // Anonymous ArrayList subclass filled in an instance initializer. When stripLocation is
        // true, the GPS tags are left out of the list and so are never copied.
        List<String> attributes =
                new ArrayList<String>()
                {{
                    add(ExifInterface.TAG_APERTURE_VALUE);
                    add(ExifInterface.TAG_CAMERA_OWNER_NAME);
                    add(ExifInterface.TAG_DATETIME);
                    add(ExifInterface.TAG_DATETIME_ORIGINAL);
                    add(ExifInterface.TAG_EXPOSURE_INDEX);
                    add(ExifInterface.TAG_EXPOSURE_MODE);
                    add(ExifInterface.TAG_EXPOSURE_PROGRAM);
                    add(ExifInterface.TAG_EXPOSURE_TIME);
                    add(ExifInterface.TAG_F_NUMBER);
                    add(ExifInterface.TAG_FLASH);
                    add(ExifInterface.TAG_FOCAL_LENGTH);
                    add(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM);
                    if( !stripLocation ) {
                        add(ExifInterface.TAG_GPS_ALTITUDE);
                        add(ExifInterface.TAG_GPS_ALTITUDE_REF);
                        add(ExifInterface.TAG_GPS_DATESTAMP);
                        add(ExifInterface.TAG_GPS_LATITUDE);
                        add(ExifInterface.TAG_GPS_LATITUDE_REF);
                        add(ExifInterface.TAG_GPS_LONGITUDE);
                        add(ExifInterface.TAG_GPS_LONGITUDE_REF);
                    }
                    add(ExifInterface.TAG_IMAGE_DESCRIPTION);
                    add(ExifInterface.TAG_ISO_SPEED);
                    add(ExifInterface.TAG_LENS_MAKE);
                    add(ExifInterface.TAG_MAKE);
                    add(ExifInterface.TAG_MAKER_NOTE);
                    add(ExifInterface.TAG_MAX_APERTURE_VALUE);
                    add(ExifInterface.TAG_METERING_MODE);
                    add(ExifInterface.TAG_MODEL);
                    add(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
                    add(ExifInterface.TAG_SHUTTER_SPEED_VALUE);
                    add(ExifInterface.TAG_SOFTWARE);
                    add(ExifInterface.TAG_USER_COMMENT);
                    add(ExifInterface.TAG_WHITE_BALANCE);
                }};
        for (String attribute : attributes)
        {
            // Only attributes present in oldExif are written, so tags missing there keep whatever
            // newExif already has. setAttribute changes are not persisted until saveAttributes is
            // called on newExif.
            if( oldExif.getAttribute(attribute) != null )
                newExif.setAttribute(attribute, oldExif.getAttribute(attribute));
        }
    }

    /**
     * A null EXIF counts as missing; latitude and longitude must both be present.
     */
    public static boolean exifIsMissingLocation(ExifInterface inExif ){

        if( inExif == null )
            return true;

        boolean missingLat = (inExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null);
        boolean missingLong = (inExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) == null);
        return (missingLat || missingLong);

    }

    /**
     * When location is needed and permission is granted, waits up to five seconds for a fix. With
     * a fix, it copies old EXIF attributes, GPS included, into the file at path, writes the fix
     * over the GPS tags, fills missing timestamps with the current local time and saves. Returns
     * whether a fix was found. Exceptions are logged with the file path.
     */
    public static boolean MarkGeoTagImage(String path, Context context, ExifInterface oldExif) {

        Location finalLocation = null;

        try {
            if( GlobalState.getInstance().needsLocation && permissionLocation(context) ){

                LocationServiceHelper.getInstance(context).onResume();

                long maxWaitTime = System.currentTimeMillis() + 5000;
                boolean waitDone = false;

                // Polls getLocation repeatedly with no sleep, blocking the calling thread until a
                // fix arrives, the permission is revoked or the deadline passes.
                while (finalLocation == null && permissionLocation(context) && !waitDone) {
                    finalLocation = LocationServiceHelper.getInstance(context).getLocation();
                    waitDone = (System.currentTimeMillis() >= maxWaitTime);
                }

                if (finalLocation != null) {

                    ExifInterface exif = new ExifInterface(path);

                    if( oldExif!=null )
                        copyExif(exif, oldExif, false);

                    // Set after copyExif, so the fresh fix replaces any GPS values copied from the
                    // old EXIF.
                    exif.setGpsInfo(finalLocation);

                    // EXIF date-time layout with colons in the date, written only where the tag is
                    // not already set.
                    String dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date());

                    if (exif.getAttribute(ExifInterface.TAG_DATETIME) == null)
                        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);

                    if (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) == null)
                        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);

                    exif.saveAttributes();

                }

            }

        }  catch ( Exception e ){
            logException(e);
            Utilities.logError(TAG, e.getMessage() + " on file: " + path);
        }

        return finalLocation != null;

    }

    /**
     * Draws the current time, formatted with the given SimpleDateFormat pattern, onto a copy of
     * src in the top-left corner over a half-transparent grey box. Text size is a fixed 45px,
     * while the paddings scale by density. Example at density 2: box from y 20 to baseline 80, x
     * 16 to text width plus 32, and text drawn at x 24, y 68.75.
     */
    public static Bitmap addDateTimeStampToImage( Bitmap src, String dateTimeStampFormat, Context ctx ){

        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

        Date date = Calendar.getInstance().getTime();
        //Format for the date
        DateFormat dateFormat = new SimpleDateFormat(dateTimeStampFormat);

        String dateTime = dateFormat.format(date);

        float scale = Utilities.convertDpToPixel(1);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Paint textPaint = new Paint();
        textPaint.setTextSize(45);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        float width = textPaint.measureText(dateTime);
        float startX = 8 * scale;
        float leftPadding = 4;
        float basePadding = 10;

        // Stamp is drawn near the top of the image
        float baseline = basePadding * scale + 60f;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.argb(127,128, 128, 128));

        canvas.drawRect(startX, basePadding * scale, startX  + width + startX, baseline, paint);

        canvas.drawText(dateTime, startX + leftPadding  * scale, baseline  - 11.25f, textPaint);

        return result;

    }


    /**
     * Returns src itself when the field is null or its filtered value is blank. Otherwise it
     * stamps that value on a copy near the bottom-left. Example: height 1000 at density 2 gives a
     * baseline of 980, a box from y 920 to 980 and text at y 968.75.
     */
    public static Bitmap addFieldValueToImage( Bitmap src, Field fieldObj, Context context ){

        if(fieldObj==null)
            return src;

        String imageStamp = fieldObj.getFilteredValue();

        if(Utilities.stringIsBlank(imageStamp))
            return src;

        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

        float scale = Utilities.convertDpToPixel(1);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Paint textPaint = new Paint();
        textPaint.setTextSize(45);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        float width = textPaint.measureText(imageStamp);
        float startX = 8 * scale;
        float leftPadding = 4;
        float basePadding = 10;

        // Stamp is drawn near the bottom of the image
        float baseline = src.getHeight() - (basePadding * scale);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.argb(127,128, 128, 128));

        canvas.drawRect(startX, baseline - 60, startX  + width + startX, baseline, paint);

        canvas.drawText(imageStamp, startX + leftPadding  * scale, baseline  - 11.25f, textPaint);

        return result;

    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or "" when there
     * is none or enumeration fails.
     */
    private static String getIPAddress(){
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while( enumNetworkInterfaces.hasMoreElements() ) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while( enumInetAddress.hasMoreElements() ) {
                    InetAddress inetAddress = enumInetAddress.nextElement();

                    if( !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }catch ( Exception ex ) {
            // Do nothing
        }

        return ip;
    }

    /**
     * Returns the single character of str2 where the strings first differ. Example: ("abc","abXd")
     * gives "X". Equal strings, or a str2 that is a prefix of str1 such as ("abcd","ab"), give "".
     * A null str1 throws.
     */
    public static String difference(String str1, String str2) {
        int at = indexOfDifference(str1, str2);
        if (at == -1 || at >= str2.length()) {
            return "";
        }
        return str2.substring(at,at+1);
    }


    /**
     * Returns the index at which the two strings begin to differ,
     * or -1 if they are equal.
     *
     * <pre>
     * indexOfDifference("", "") = -1
     * indexOfDifference("", "abc") = 0
     * indexOfDifference("abc", "") = 0
     * indexOfDifference("abc", "abc") = -1
     * indexOfDifference("ab", "abxyz") = 2
     * indexOfDifference("abcde", "abxyz") = 2
     * indexOfDifference("abcde", "xyz") = 0
     * </pre>
     *
     * @param cs1  the first string, must not be null
     * @param cs2  the second string, may be null
     * @return the index where cs1 and cs2 begin to differ; -1 if they are equal
     */
    private static int indexOfDifference(String cs1, String cs2) {
        if (cs1.equals(cs2)) {
            return -1;
        }
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        // The loop stops at the shorter length, so when one string is a strict prefix of the
        // other, the prefix's length is returned.
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return -1;
    }

    /**
     * Up to {@link Build.VERSION_CODES#LOLLIPOP}, grants read and write permission for the
     * given {@link Uri} to every package returned by
     * {@link PackageManager#queryIntentActivities(Intent, int)}. On later versions, only
     * the intent's {@link Intent#FLAG_GRANT_READ_URI_PERMISSION} flag is set.
     *
     * @param context Context
     * @param intent Intent
     * @param uri Uri
     */
    public static void setUriForPackages(Context context, Intent intent, Uri uri){

        if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
            List<ResolveInfo> resInfoList =
                    context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
