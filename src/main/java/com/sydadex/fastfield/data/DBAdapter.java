/*
 * Stores and reads the app's local SQLite data: user logins, form dispatches, form instances, the
 * form library and its groups, and downloaded global and lookup lists. One DatabaseHelper per
 * process finds the database file under the media storage directory and copies a bundled file from
 * assets when none exists. Each DBAdapter opens its own SQLiteDatabase through that helper and
 * keeps it in sqlDB, which every query method uses, so open() must run before them. Most queries
 * are scoped by the user and account ids held in GlobalState. Large FormDef texts are read back in
 * MAX_SIZE-character pieces with substr, and each lookup list gets its own table, filled line by
 * line from a downloaded comma-separated file.
 */
package com.sydadex.fastfield.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import org.mindrot.jbcrypt.BCrypt;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query method reads sqlDB directly, so calling one before open(), or after a method that
 * closes the adapter such as createLookupListDataTable, fails on a null or closed database. Many
 * methods catch this, log it and return an empty default. The count, delete and status-change
 * methods let the exception reach the caller.
 */
public class DBAdapter {
	
	/**
	 * Process-wide helper from DatabaseHelper.getInstance; it knows the file path and hands out
	 * connections, but queries never run on it directly.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Connection set by open(); it stays null until then and is replaced only when it is found
	 * null or closed.
	 */
	private SQLiteDatabase sqlDB;
	/**
	 * Character count used two ways: FormDef values longer than this are read back in pieces of
	 * this many characters, and formInstanceAdd and formLibraryAdd compare against it when writing
	 * FormDef.
	 */
	private static int MAX_SIZE = 1000000;
	/**
	 * Separator used when building the index name in getLookupListValues.
	 */
	private static final String UNDER_SCORE = "_";

	/**
	 * Only fetches the singleton helper; no database is opened until open() is called.
	 */
	public DBAdapter(Context applicationContext) {
		dbHelper = DatabaseHelper.getInstance(applicationContext);
	}
	
	/**
	 * Reuses sqlDB while it is open, so repeated calls cost nothing. When sqlDB is null or closed,
	 * a fresh connection is taken from dbHelper.open(); if sqlDB was non-null, the helper is
	 * closed first and any error there is ignored. dbHelper.open() returns null when opening
	 * fails, which leaves sqlDB null.
	 */
	public DBAdapter open() throws SQLException {
		if( sqlDB == null || sqlDB.isOpen() == false ) {
			try {
				if( sqlDB != null ) dbHelper.close();	
			}catch(Exception e){}
			sqlDB = dbHelper.open();
		}
		return this;
	}
	
	/**
	 * Closes the helper's own database and then sqlDB. sqlDB comes from
	 * SQLiteDatabase.openDatabase, not from the helper's getters, so closing the helper alone
	 * would not close it. The field keeps its reference, so a later open() sees isOpen() false and
	 * reopens.
	 */
	public void close() {
		dbHelper.close();
		try {
			if( sqlDB != null && sqlDB.isOpen() ) sqlDB.close();
		}catch(Exception e){}
	}

	/**
	 * Lists every dispatch stored for GlobalState's current user, sorted by FormName, turning each
	 * row into a FormDispatch whose updatedAt is the DatePublished text. If an exception occurs,
	 * the rows read so far are still returned, so an empty or short list can mean an early
	 * failure.
	 */
	public ArrayList<FormDispatch> formDispatchList() {
		ArrayList<FormDispatch> formDispatches = new ArrayList<FormDispatch>();
		Cursor cursor = null;
		
		try {
			String[] whereArgs = new String[] {String.valueOf(GlobalState.getInstance().currentUserId)};
			cursor = sqlDB.rawQuery("SELECT DispatchId, FormId, FormName, RefName, DispatchMessage, Version, DatePublished, AccountId FROM FormDispatch WHERE UserID=? ORDER BY FormName ASC", whereArgs);
			
			while(cursor.moveToNext()){
				FormDispatch formDispatch = new FormDispatch();
				formDispatch.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));
				formDispatch.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				// An AccountId of 0, the default that addAccountIdToFormDispatch gives the column,
				// is replaced by the current account, so every returned dispatch carries a usable
				// account id.
				if(cursor.getInt(cursor.getColumnIndex("AccountId")) != 0) {
					formDispatch.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
				} else {
					formDispatch.setAccountId(GlobalState.getInstance().currentAccountId);
				}
				formDispatch.setReferenceId(cursor.getString(cursor.getColumnIndex("RefName")));
				formDispatch.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				formDispatch.setDispatchMessage(cursor.getString(cursor.getColumnIndex("DispatchMessage")));
				formDispatch.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				formDispatch.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				
				formDispatches.add(formDispatch);
			}
			
			cursor.close();
		} catch (Exception e) {
			Utilities.logException(e);
			if(cursor != null) cursor.close();
		}
		
		return formDispatches;
	}
	
	/**
	 * Same mapping as formDispatchList() but narrowed by a text search; here the cursor is closed
	 * in finally.
	 */
	public ArrayList<FormDispatch> formDispatchList(String arg) {
		ArrayList<FormDispatch> formDispatches = new ArrayList<FormDispatch>();
		Cursor cursor = null;
		
		try {
			// The same term is wrapped as "%arg%" for each of the three LIKE clauses, so it
			// matches anywhere in FormName, RefName or DispatchMessage. SQLite's LIKE ignores
			// ASCII case by default, so "pump" matches "Pump check". A '%' or '_' in arg acts as a
			// wildcard, and a null arg becomes the text "null".
			String[] whereArgs = new String[] {String.valueOf(GlobalState.getInstance().currentUserId), "%" + arg + "%", "%" + arg + "%", "%" + arg + "%"};
			cursor = sqlDB.rawQuery("SELECT DispatchId, FormId, FormName, RefName, DispatchMessage, Version, DatePublished, AccountId FROM FormDispatch WHERE UserID=? AND (FormName Like ? OR RefName Like ? OR DispatchMessage Like ?) ORDER BY FormName ASC", whereArgs);
			
			while(cursor.moveToNext()){
				FormDispatch formDispatch = new FormDispatch();
				formDispatch.setDispatchId(cursor.getInt(cursor.getColumnIndex("DispatchId")));
				formDispatch.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				if(cursor.getInt(cursor.getColumnIndex("AccountId")) != 0) {
					formDispatch.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
				} else {
					formDispatch.setAccountId(GlobalState.getInstance().currentAccountId);
				}
				formDispatch.setReferenceId(cursor.getString(cursor.getColumnIndex("RefName")));
				formDispatch.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				formDispatch.setDispatchMessage(cursor.getString(cursor.getColumnIndex("DispatchMessage")));
				formDispatch.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				formDispatch.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				
				formDispatches.add(formDispatch);
			}
		} catch (Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return formDispatches;
	}
	
	/**
	 * Returns the InstanceId of the first FormInstance row for this dispatch and user. It returns
	 * null when there is no such row or the query fails.
	 */
	public String getFormDispatchInProgressInstanceId(String dispatchId, int userId) {
		String instanceId = null;
		Cursor cursor = null;
		
		try {
			String[] whereArgs = new String[] {dispatchId, String.valueOf(userId)};
			cursor = sqlDB.rawQuery("SELECT InstanceId FROM FormInstance WHERE dispatchId=? and UserId=?", whereArgs);
			
			if(cursor.moveToNext()){
				instanceId = cursor.getString(cursor.getColumnIndex("InstanceId"));
			}
		} catch (Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return instanceId;
	}
	
	/**
	 * Same lookup keyed by RefName instead of DispatchId, with the same null result on no match or
	 * error.
	 */
	public String getFormDispatchRefInProgressInstanceId(String refname, int userId) {
		String instanceId = null;
		Cursor cursor = null;
		
		try {
			String[] whereArgs = new String[] {refname, String.valueOf(userId)};
			cursor = sqlDB.rawQuery("SELECT InstanceId FROM FormInstance WHERE RefName=? and UserId=?", whereArgs);
			
			if(cursor.moveToNext()){
				instanceId = cursor.getString(cursor.getColumnIndex("InstanceId"));
			}
		} catch (Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return instanceId;
	}
	
	/**
	 * Returns 0 when the user has no dispatch with this RefName, so callers can treat 0 as not
	 * found; with several matches the first row returned wins.
	 */
	public int getDispatchIdByReferenceId(String referenceId, int userId) {
		int dispatchId = 0;
		Cursor cursor = null;
		
		try {
			String[] whereArgs = new String[] {referenceId, String.valueOf(userId)};
			cursor = sqlDB.rawQuery("SELECT DispatchId FROM FormDispatch WHERE RefName=? and UserId=?", whereArgs);
			
			if(cursor.moveToNext()){
				dispatchId = cursor.getInt(cursor.getColumnIndex("DispatchId"));
			}
		} catch (Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return dispatchId;
	}
	
	/**
	 * Loads a dispatch's FormDef JSON and builds a Form from it. The length from
	 * getFormDispatchSize picks the path: above MAX_SIZE the text is fetched in pieces, otherwise
	 * the row is read at once. A length of 0, which the size helper also returns on error, takes
	 * the single-read path. The result is null when the row is missing, FormDef is null or parsing
	 * fails.
	 */
	public Form formDispatchGet(int dispatchId) {
		Cursor cursor = null;
		Form form = null;
		String formDef = "";
		long size;
		try{
			
			size = getFormDispatchSize(Integer.toString(dispatchId));
			// Example: a 2,500,000-character FormDef gives index values 1, 1,000,001 and
			// 2,000,001, so three substr queries of up to 1,000,000 characters are run. Index then
			// becomes 3,000,001, which exceeds the size and ends the loop. A length of exactly
			// 1,000,000 does not enter this branch.
			if(size > MAX_SIZE ) {
				
				StringBuilder s = new StringBuilder();
				long index = 1;//substr is 1 based
				
				// The condition size >= index keeps the final partial piece: for 1,000,001
				// characters the second query starts at 1,000,001 and returns one character.
				while( size >= index ) {
					StringBuilder sb = new StringBuilder();
					sb.append("SELECT ");
					sb.append("substr(FormDef,");
					sb.append(index);
					sb.append(",");
					sb.append(MAX_SIZE);
					sb.append(") as FormDef ");
					sb.append("FROM FormDispatch WHERE DispatchId=?");
					
					String query = sb.toString();
					
					// The previous piece's cursor is closed before each new query so only one is
					// open at a time; the last one is closed in finally.
					if(cursor != null) cursor.close();
					cursor = sqlDB.rawQuery(query, new String[] {Integer.toString(dispatchId)});
				    // A piece is appended only when exactly one row matches this DispatchId.
				    if( cursor.getCount() == 1) { 
				    	cursor.moveToFirst();
				    	s.append(cursor.getString(cursor.getColumnIndex("FormDef")));
				    }
					index += MAX_SIZE;
				}
				
				// An empty buffer leaves form null instead of handing an empty string to the JSON
				// parser.
				if(s.length() > 0) {
					JSONObject formJson = new JSONObject(s.toString());
					form = new Form(formJson);
				}
			} else {
				String[] params = new String[] {Integer.toString(dispatchId)};
				cursor = sqlDB.rawQuery("SELECT * FROM FormDispatch WHERE DispatchId=?", params);
		    	
		    // The single-read path accepts exactly one matching row; zero rows or duplicate
		    // DispatchId rows give null.
		    if( cursor.getCount() == 1) {

				form = null;
				cursor.moveToFirst();
				formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
				if(formDef != null) {
					JSONObject formJson = new JSONObject(formDef);
					form = new Form(formJson);						
				}
			} else{
				form = null;
			}
			
		 }			
		
		    } catch (JSONException e) {
		    	Utilities.logException(e);
		    	Utilities.logError("DBAdapter", "formDispatchGet:invalidJson: " + e.getMessage() + " : dispatch id = " + dispatchId + " Form: " + formDef);
				form = null;
			} catch(Exception e){
				Utilities.logException(e);
				Utilities.logError("DBAdapter", "formDispatchGet exception: " + e.getMessage());
				form = null;
			}finally{
				if(cursor != null ) cursor.close();
			}
		return form;
		
	}
	
	/**
	 * Maps the stored FormStatus code back through FormStatus.getByStatusCode. Returns null when
	 * the instance is missing, when more than one row matches, or on any exception; exceptions
	 * here are swallowed without logging.
	 */
	public FormStatus getFormStatus(String instanceId) {
		Cursor cursor = null;
		FormStatus formStatus = null;
		try { 
		    cursor = sqlDB.rawQuery("SELECT FormStatus FROM FormInstance WHERE InstanceId=?", new String[] {instanceId});   
		    if( cursor.getCount() == 1) { 
			      cursor.moveToFirst();
			      Integer value = cursor.getInt(cursor.getColumnIndex("FormStatus"));
			      formStatus = FormStatus.getByStatusCode(value);
		     }			
		} catch(Exception e){
			 
		}finally{
			if(cursor != null ) cursor.close();
		}
		return formStatus;
	}
	
	/**
	 * Same as getFormStatus but keyed by RefId, the column formInstanceAdd fills with
	 * GlobalState.launchToken for anonymous dispatch launches.
	 */
	public FormStatus getFormStatusByRefId(String refId) {
		Cursor cursor = null;
		FormStatus formStatus = null;
		try { 
		    cursor = sqlDB.rawQuery("SELECT FormStatus FROM FormInstance WHERE RefId=?", new String[] {refId});   
		    if( cursor.getCount() == 1) { 
			      cursor.moveToFirst();
			      Integer value = cursor.getInt(cursor.getColumnIndex("FormStatus"));
			      formStatus = FormStatus.getByStatusCode(value);
		     }			
		} catch(Exception e){
			 
		}finally{
			if(cursor != null ) cursor.close();
		}
		return formStatus;
	}
	
	/**
	 * Inserts one dispatch for GlobalState's current user and account. Any exception, including
	 * one raised while converting the form's updatedAt text, skips the insert and returns false.
	 * True means insert returned a row id above 0.
	 */
	public Boolean formDispatchAdd(Form form){
		boolean result = false;
		
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("DispatchId", form.getDispatchId());
			initialValues.put("DispatchMessage", form.getDispatchMessage());
			initialValues.put("FormId", form.getFormId());
			initialValues.put("UserId", GlobalState.getInstance().currentUserId);
			initialValues.put("FormName", form.getFormName());
			initialValues.put("FormDef", form.getFormDef());
			initialValues.put("Version", form.getVersion());
			initialValues.put("RefName", form.getReferenceId());
			initialValues.put("FormThumbnailFileName", form.getFormThumbnail());
			initialValues.put("AccountId", GlobalState.getInstance().currentAccountId);
			// updatedAt is parsed as an ISO 8601 string and rewritten as "yyyy-MM-dd HH:mm:ss",
			// the pattern formInstanceAdd and userPersist also use. Zero-padded text like this
			// sorts in time order as a plain string.
			Calendar c = Utilities.parse8601DateString(form.getUpdatedAt());
			SimpleDateFormat sqlDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			initialValues.put("DatePublished", sqlDF.format(c.getTime()));
			
			result = sqlDB.insert("FormDispatch", null, initialValues) > 0;
		} catch (Exception e) { 
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formDispatchAdd exception: " + e.getMessage());
		} 
		return result;
	}
	
	/**
	 * Counts dispatch rows for the current user only; query exceptions are not caught here.
	 */
	public long formDispatchCount(){
		return DatabaseUtils.queryNumEntries(sqlDB, "FormDispatch", "UserId=?", new String[] {String.valueOf(GlobalState.getInstance().currentUserId)});
	}
	
	public long libraryGroupCount(){
		// Rows with AccountId 0, the default that addAccountIdToLibraryGroup gives, count for
		// whichever account is current, alongside that account's own rows.
		return DatabaseUtils.queryNumEntries(sqlDB, "FormLibraryGroup", "UserId=? and (AccountId=? OR AccountId=0)", 
				new String[] {String.valueOf(GlobalState.getInstance().currentUserId), String.valueOf(GlobalState.getInstance().currentAccountId)});
	}
	
	/**
	 * Empties both global list tables. The return value reports only whether any GlobalListValues
	 * row was removed, so it is false when the values table was already empty even if definitions
	 * were deleted.
	 */
	public Boolean deleteGlobalLists() {
		sqlDB.delete("GlobalList", null, null);
		return sqlDB.delete("GlobalListValues", null, null) > 0;
	}
	
	/**
	 * Reads every ListId, drops each list's own data table, then deletes all definition rows. A
	 * failure while reading or dropping is logged and the definition rows are still deleted. The
	 * result is true only if some LookupList row was removed.
	 */
	public Boolean deleteLookupLists() {
		Cursor cursor = null;
		try {
			cursor = sqlDB.rawQuery("SELECT ListId FROM LookupList", new String[] {});
			ArrayList<String> listIds = null;
			if(cursor.getCount() > 0) {
				listIds = new ArrayList<String>();
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex("ListId"));
					listIds.add(name);
				}
			}
			
			if(listIds != null ) {
				for(String val : listIds) {
					deleteLookupListDataTable(val);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error deleleLookupLists","Error deleting lookups " + e.getMessage());
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return sqlDB.delete("LookupList", null, null) > 0;
	}
	
	public Boolean formDispatchDeleteAll(){
		return sqlDB.delete("FormDispatch", null, null) > 0;
	}
	
	/**
	 * A dispatchId of 0 is refused and returns false, so rows whose DispatchId is 0 cannot be
	 * deleted through this call.
	 */
	public Boolean formDispatchDeleteInProgress(int dispatchId){
		int num = 0;
		if(dispatchId != 0){
			num = sqlDB.delete("FormInstance", "DispatchId=?", new String[] {String.valueOf(dispatchId)});
		}
		return num > 0;
	}
	
	public Boolean formDispatchDelete(int dispatchId){
		return sqlDB.delete("FormDispatch", "DispatchId=?", new String[] {String.valueOf(dispatchId)}) > 0;
	}
	
	/**
	 * Counts instances in the given status for the current user and account; formStatus must be
	 * non-null, and exceptions are not caught.
	 */
	public long formInstanceCountByStatus(FormStatus formStatus){
		return DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "FormStatus=? AND UserId=? AND AccountId=?", new String[] { String.valueOf(formStatus.getStatusCode()), String.valueOf(GlobalState.getInstance().currentUserId), String.valueOf(GlobalState.getInstance().currentAccountId) });
	}
	
	/**
	 * True only when exactly one FormInstance row has this DispatchId, across all users; two rows
	 * for the same dispatch give false.
	 */
	public boolean formDispatchInProgress(String dispatchId) {
		long num = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "DispatchId=?", new String[] { dispatchId });
		
		return num == 1;
	}
	
	/**
	 * Like formDispatchInProgress but matched on RefName for a given user, again requiring exactly
	 * one row.
	 */
	public boolean formDispatchRefInProgress(String refId, int userId) {
		long num = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "RefName=? and UserID=?", new String[] { refId, String.valueOf(userId) });
		
		return num == 1;
	}
	
	/**
	 * Counts only a row with this InstanceId whose FormStatus column equals 4; exactly one such
	 * row gives true.
	 */
	public boolean formInstanceExists(String instanceId) {
		long num = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "InstanceId=? and FormStatus=4", new String[] { instanceId });
		
		return num == 1;
	}
	
	/**
	 * True only for exactly one FormInstance row with this InstanceId, whatever its status.
	 */
	public boolean formExists(String instanceId) {
		long num = DatabaseUtils.queryNumEntries(sqlDB, "FormInstance", "InstanceId=?", new String[] { instanceId });
		
		return num == 1;
	}

	/**
	 * Sets the status of one instance with a compiled statement. The statement is closed in
	 * finally even when execution throws, and the exception then reaches the caller. True means at
	 * least one row changed, so an unknown InstanceId returns false.
	 */
	public Boolean changeFormInstanceStatus(FormStatus formStatus, String instanceId) {
		SQLiteStatement insertStmt = null;
		
		insertStmt = sqlDB.compileStatement("UPDATE FormInstance SET FormStatus=? WHERE InstanceId=?");
		try {
			insertStmt.bindLong(1, formStatus.getStatusCode());
			insertStmt.bindString(2, instanceId);
			return insertStmt.executeUpdateDelete() > 0;
		} finally {
			insertStmt.close();
		}
	}
	
	/**
	 * Checks FormLibrary for this FormId across all users and accounts; any error is swallowed and
	 * reported as false.
	 */
	public Boolean formExists(int formId) {
		try {
			long num = DatabaseUtils.queryNumEntries(sqlDB, "FormLibrary", "FormId=?", new String[] { String.valueOf(formId) });
			
			return num > 0;
		} catch(Exception e) {}
		
		return false;
	}

	public ArrayList<Integer> formDispatchInProgressIds(){
		ArrayList<Integer> dispatchIds = new ArrayList<Integer>();
		Cursor cursor = null;

		try {
			// IFNULL folds a NULL DispatchId into 0, so both NULL and 0 are excluded and only
			// dispatch-linked instances are listed. An id appears once per matching instance row.
			cursor = sqlDB.rawQuery("SELECT DispatchId FROM FormInstance WHERE IFNULL(DispatchId,0) != 0 AND UserId=?", new String[]{ String.valueOf(GlobalState.getInstance().currentUserId) });

			while (cursor.moveToNext()) {
				dispatchIds.add(cursor.getInt(cursor.getColumnIndex("DispatchId")));
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formDispatchInProgressIds exception: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return dispatchIds;
	}
	
	/**
	 * Lists the current user's and account's instances in one status, newest DateUpdated first.
	 * With fullObjects true, FormDef is also selected and parsed into a Form on each item. If that
	 * parse fails, the error is logged and the item is still returned without a definition. A null
	 * fullObjects fails on unboxing inside the try and yields an empty list.
	 */
	public ArrayList<FormSimple> formInstanceSimpleListByStatus(FormStatus formStatus, Boolean fullObjects) {
		ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
		Cursor cursor = null;

		try {
			String sql = "SELECT InstanceId, FormId, FormName, DateUpdated, FormThumbnailFileName, Version FROM FormInstance WHERE FormStatus=? AND UserId=? AND AccountId=? ORDER BY DateUpdated DESC";
			
			// Only the full query selects FormDef, so summary listings do not load the definition
			// text.
			if(fullObjects) sql = "SELECT InstanceId, FormId, FormName, DateUpdated, FormThumbnailFileName, Version, FormDef FROM FormInstance WHERE FormStatus=? AND UserId=? AND AccountId=? ORDER BY DateUpdated DESC";
			cursor = sqlDB.rawQuery(sql, new String[]{ String.valueOf(formStatus.getStatusCode()), String.valueOf(GlobalState.getInstance().currentUserId), String.valueOf(GlobalState.getInstance().currentAccountId) });

			while (cursor.moveToNext()) {
				FormSimple formSimple = new FormSimple();
				formSimple.setInstanceId(cursor.getString(cursor.getColumnIndex("InstanceId")));
				formSimple.setAccountId(GlobalState.getInstance().currentAccountId);
				formSimple.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				formSimple.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				formSimple.setIsSubForm(false);
				formSimple.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DateUpdated")));
				formSimple.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				formSimple.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
				
				// An exception other than JSONException in this block ends the loop through the
				// outer catch, and the items built so far are returned.
				if(fullObjects) {
					String formDef = null;
					try {
						formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
						JSONObject json = new JSONObject(formDef);
						Form f = new Form(json);
						formSimple.setFormDef(f);
					} catch (JSONException e) {
						Utilities.logException(e);
						Utilities.logError("DBAdapter", "formInstanceSimpleListByStatus:invalidJson: " + formDef);
					}	
				}

				forms.add(formSimple);
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstanceSimpleListByStatus exception: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return forms;
	}
	
	/**
	 * Search form of the status list: the "%arg%" term is matched with LIKE against FormName and
	 * RefName, along with the status and current-user filters.
	 */
	public ArrayList<FormSimple> formInstanceSimpleListByStatus(FormStatus formStatus, Boolean fullObjects, String arg) {
		ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
		Cursor cursor = null;

		try {
			String sql = "SELECT InstanceId, FormId, FormName, DateUpdated, FormThumbnailFileName, Version FROM FormInstance WHERE FormStatus=? AND UserId=? AND (FormName Like ? OR RefName Like ?) ORDER BY DateUpdated DESC";
			
			if(fullObjects) sql = "SELECT InstanceId, FormId, FormName, DateUpdated, FormThumbnailFileName, Version, FormDef FROM FormInstance WHERE FormStatus=? AND UserId=? AND (FormName Like ? OR RefName Like ?) ORDER BY DateUpdated DESC";
			cursor = sqlDB.rawQuery(sql, new String[]{ String.valueOf(formStatus.getStatusCode()), String.valueOf(GlobalState.getInstance().currentUserId), "%" + arg + "%", "%" + arg + "%" });

			while (cursor.moveToNext()) {
				FormSimple formSimple = new FormSimple();
				formSimple.setInstanceId(cursor.getString(cursor.getColumnIndex("InstanceId")));
				formSimple.setAccountId(GlobalState.getInstance().currentAccountId);
				formSimple.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				formSimple.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				formSimple.setIsSubForm(false);
				formSimple.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DateUpdated")));
				formSimple.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				formSimple.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));
				
				if(fullObjects) {
					String formDef = null;
					try {
						formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
						JSONObject json = new JSONObject(formDef);
						Form f = new Form(json);
						formSimple.setFormDef(f);
					} catch (JSONException e) {
						Utilities.logException(e);
						Utilities.logError("DBAdapter", "formInstanceSimpleListByStatus:invalidJson: " + formDef);
					}	
				}

				forms.add(formSimple);
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstanceSimpleListByStatus exception: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return forms;
	}
	
	/**
	 * Returns SQLite's length() of the dispatch FormDef, which counts characters for text. It
	 * returns 0 when the row is missing, FormDef is NULL or the query fails, and callers then read
	 * the row in one piece.
	 */
	private int getFormDispatchSize(String dispatchId) {
		Cursor cursor = null;
		int length = 0;
		
		try {
			cursor = sqlDB.rawQuery("SELECT length(FormDef) FROM FormDispatch WHERE DispatchId=?", new String[]{dispatchId});
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				length = cursor.getInt(0);
			}
			
		} catch(Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null ) cursor.close();
		}
		
		return length;
	}
	
	/**
	 * Same size probe for a FormInstance row; formInstanceGet and formInstanceGetString use it to
	 * choose between one read and piecewise reads.
	 */
	private int getFormSize(String instanceId) {
		Cursor cursor = null;
		int length = 0;
		
		try {
			cursor = sqlDB.rawQuery("SELECT length(FormDef) FROM FormInstance WHERE InstanceId=?", new String[]{instanceId});
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				length = cursor.getInt(0);
			}
			
		} catch(Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null ) cursor.close();
		}
		
		return length;
	}
	
	/**
	 * Same probe keyed by RefId, used by getAnonDispatchForm.
	 */
	private int getFormSizeAnon(String refId) {
		Cursor cursor = null;
		int length = 0;
		
		try {
			cursor = sqlDB.rawQuery("SELECT length(FormDef) FROM FormInstance WHERE RefId=?", new String[]{refId});
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				length = cursor.getInt(0);
			}
			
		} catch(Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null ) cursor.close();
		}
		
		return length;
	}
	
	/**
	 * Same probe for one user's library form, used by formLibraryGet. It filters on the same
	 * formId and userId as that read, so the length matches the text that is fetched.
	 */
	private int getFormSizeFromLibrary(int formId, int userId) {
		Cursor cursor = null;
		int length = 0;
		
		try {
			cursor = sqlDB.rawQuery("SELECT length(FormDef) FROM FormLibrary WHERE formId=? and UserId=?", new String[]{String.valueOf(formId), String.valueOf(userId)});
			
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				length = cursor.getInt(0);
			}
			
		} catch(Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null ) cursor.close();
		}
		
		return length;
	}

	//returns 0 on error
	public int getFormVersionFromLibrary(int formId, int userId){
		int formVersion = 0;
		Cursor cursor = null;
		
		try {
			 // Also 0 when no library row matches; with several rows the first one returned is
			 // used.
			 cursor = sqlDB.rawQuery("SELECT Version FROM FormLibrary WHERE formId=? and UserId=?", new String[] {String.valueOf(formId), String.valueOf(userId)});
			 if (cursor.moveToNext()) {
				 formVersion = cursor.getInt(cursor.getColumnIndex("Version"));
			 }
		} catch (Exception e) {
			Utilities.logException(e);
		} finally {
			if(cursor != null ) cursor.close();
		}
		return formVersion;
	}

	/**
	 * Loads an instance's FormDef and builds a Form from it. Before parsing, ":Infinity," is
	 * replaced by ":0.0,", so {"w":Infinity,"h":2} becomes {"w":0.0,"h":2}. Returns null when
	 * there is no unique row, the text is null or parsing fails.
	 */
	public Form formInstanceGet(String instanceId){
		Form form = null;
		Cursor cursor = null;
		String formDef = "";
		
		long size;
		
		try{
			size = getFormSize(instanceId);
			
			// Pieces of MAX_SIZE characters are fetched with substr and joined, with the same
			// index arithmetic as formDispatchGet.
			if( size > MAX_SIZE ) {
				StringBuilder sb = new StringBuilder();
				
				long index = 1;//substr is 1 based
				String query = null;
				
				while( size >= index ) {
					if(cursor != null) cursor.close();
					query = "SELECT " +  "substr(FormDef," + index + "," + MAX_SIZE + ") as FormDef "
							+ "FROM FormInstance "
							+ "WHERE InstanceId=?";
					
					cursor = sqlDB.rawQuery(query, new String[] { instanceId });
				    if( cursor.getCount() == 1) { 
				    	cursor.moveToFirst();
				    	sb.append(cursor.getString(cursor.getColumnIndex("FormDef")));
				    }
					index += MAX_SIZE;
				}				
				// Joined text of seven characters or fewer is not parsed and leaves form null.
				if(sb.length() > 7) {
					formDef = sb.toString();
					// Infinity is not valid JSON
					if (formDef.contains(":Infinity,")) formDef = formDef.replaceAll(":Infinity,", ":0.0,");
					JSONObject formJson = new JSONObject(formDef);
					form = new Form(formJson);
				}
			} else {
					
			String[] params = new String[] {instanceId};
			cursor = sqlDB.rawQuery("SELECT * FROM FormInstance WHERE InstanceId=?", params);
		    	
		    	if( cursor.getCount() == 1) { 
				     cursor.moveToFirst();
				     formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
				     
				     if(formDef != null) {
				    	 if (formDef.contains(":Infinity,")) formDef = formDef.replaceAll(":Infinity,", ":0.0,");
				    	 JSONObject formJson = new JSONObject(formDef);
				    	 form = new Form(formJson);					
				     }		    		
				} else{
				 form = null;
			}
		    }
		    	
		} catch (JSONException e) {			
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstanceGet:invalidJson: " + e.getMessage() + " : " + formDef);
			form = null;
		} catch(Exception e){
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstanceGet exception: " + e.getMessage());
			form = null;
		}finally{
			if(cursor != null ) cursor.close();			
		}
		return form;		
	}
	
	/**
	 * Same loading and Infinity replacement as formInstanceGet, but keyed by RefId.
	 * formInstanceAdd sets RefId to GlobalState.launchToken, with UserId 0, for anonymous
	 * launches.
	 */
	public Form getAnonDispatchForm(String refId){
		Form form = null;
		Cursor cursor = null;
		String formDef = "";
		
		long size;
		
		try{
			size = getFormSizeAnon(refId);
			
			if( size > MAX_SIZE ) {
				StringBuilder sb = new StringBuilder();
				
				long index = 1;//substr is 1 based
				String query = null;
				
				while( size >= index ) {
					query = "SELECT " +  "substr(FormDef," + index + "," + MAX_SIZE + ") as FormDef "
							+ "FROM FormInstance "
							+ "WHERE RefId=?";
					
					if(cursor != null) cursor.close();
					cursor = sqlDB.rawQuery(query, new String[] { refId });
				    if( cursor.getCount() == 1) { 
				    	cursor.moveToFirst();
				    	sb.append(cursor.getString(cursor.getColumnIndex("FormDef")));
				    }
					index += MAX_SIZE;
				}				
				
				if(sb.length() > 7) {
					formDef = sb.toString();
					if (formDef.contains(":Infinity,")) formDef = formDef.replaceAll(":Infinity,", ":0.0,");
					JSONObject formJson = new JSONObject(formDef);
					form = new Form(formJson);
				}
			} else {
					
			String[] params = new String[] {refId};
			cursor = sqlDB.rawQuery("SELECT * FROM FormInstance WHERE RefId=?", params);
		    	
		    	if( cursor.getCount() == 1) { 
				     cursor.moveToFirst();
				     formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
				     
				     if(formDef != null) {
				    	 if (formDef.contains(":Infinity,")) formDef = formDef.replaceAll(":Infinity,", ":0.0,");
				    	 JSONObject formJson = new JSONObject(formDef);
				    	 form = new Form(formJson);					
				     }		    		
				} else{
				 form = null;
			}
		    }
		    	
		} catch (JSONException e) {			
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "getAnonDispatchForm:invalidJson: " + e.getMessage() + " : " + formDef);
			form = null;
		} catch(Exception e){
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "getAnonDispatchForm exception: " + e.getMessage());
			form = null;
		}finally{
			if(cursor != null ) cursor.close();			
		}
		return form;		
	}
	
	/**
	 * Returns an instance's raw FormDef text without parsing it or replacing Infinity. An unknown
	 * InstanceId or a failure gives "", while a NULL column gives null.
	 */
	public String formInstanceGetString(String instanceId){
		String formDef = "";
		Cursor cursor = null;
		long size;
		
		try{
			size = getFormSize(instanceId);
			if( size > MAX_SIZE ) {
				StringBuilder sb = new StringBuilder();
				
				long index = 1;//substr is 1 based
				String query = null;
				
				
				while( size >= index ) {
					if(cursor != null) cursor.close();
					query = "SELECT " +  "substr(FormDef," + index + "," + MAX_SIZE + ") as FormDef "
							+ "FROM FormInstance "
							+ "WHERE InstanceId=?";
					
					cursor = sqlDB.rawQuery(query, new String[] { instanceId });
				    if( cursor.getCount() == 1) { 
				    	cursor.moveToFirst();
				    	sb.append(cursor.getString(cursor.getColumnIndex("FormDef")));
				    }
					index += MAX_SIZE;
				}
				
				formDef = sb.toString();
			} else {
				cursor = sqlDB.rawQuery("SELECT * FROM FormInstance WHERE InstanceId=?", new String[] { instanceId });
			    if( cursor.getCount() == 1) { 
				     cursor.moveToFirst();
				     formDef = cursor.getString(cursor.getColumnIndex("FormDef"));
			    }
			}
		} catch (Exception e) { 
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstanceGetString exception: " + e.getMessage());
		}finally{
			if(cursor != null ) cursor.close();			
		}
		
		return formDef;		
	}
	
	/**
	 * Stores the new row with FormStatus.IN_PROGRESS.
	 */
	public Boolean formInstanceAdd(Form form){
		return formInstanceAdd(form, FormStatus.IN_PROGRESS);
	}
	
	/**
	 * Inserts a new instance row keyed by the form's submission id. Any exception is logged and
	 * gives false; true means insert returned a positive row id.
	 */
	public Boolean formInstanceAdd(Form form, FormStatus formStatus){		
		boolean result = false;
		
		try {	
			ContentValues initialValues = new ContentValues();

			initialValues.put("InstanceId", form.getSubmissionId());
			
			// Anonymous launches store UserId 0 and the launch token as RefId, which is how
			// getAnonDispatchForm and getFormStatusByRefId find the row later; otherwise the
			// current user owns the row.
			if(GlobalState.getInstance().isAnonDispatchLaunch) {
				initialValues.put("UserId", 0);
				initialValues.put("RefId", GlobalState.getInstance().launchToken);
			} else{
				initialValues.put("UserId", GlobalState.getInstance().currentUserId);
			}
			initialValues.put("AccountId", GlobalState.getInstance().currentAccountId);
			initialValues.put("FormId", form.getFormId());
			initialValues.put("FormName", form.getFormName());
			initialValues.put("RefName", form.getReferenceId());
			// FormDef is put only when form.getSize() is below MAX_SIZE and serialization gives
			// non-blank text; otherwise the row is inserted without a FormDef value.
			if(form.getSize() < MAX_SIZE) {
				String formDefSerialized = form.formToJSonString();
				if(!Utilities.stringIsBlank(formDefSerialized)) {
					initialValues.put("FormDef", form.formToJSonString());
				} else {
					Utilities.logError("DBAdapter", "formInstanceAdd Something bad happend during json serialization");
				}
			}	
			initialValues.put("Version",  form.getVersion());			
			initialValues.put("FormStatus",  formStatus.getStatusCode());			
			SimpleDateFormat sqlDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			initialValues.put("DateCreated", sqlDF.format(new Date()));			
			initialValues.put("DateUpdated", sqlDF.format(new Date()));
			initialValues.put("FormThumbnailFileName", form.getFormThumbnail());
			initialValues.put("DispatchId", form.getDispatchId());
			initialValues.put("AccountId", GlobalState.getInstance().currentAccountId);
			
			result = sqlDB.insert("FormInstance", null, initialValues) > 0;
		} catch (Exception e) { 
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstanceAdd exception: " + e.getMessage());
		} 
		return result;
	}

	public Boolean formInstanceDelete(String instanceId){
		int num = 0;
		
		num = sqlDB.delete("FormInstance", "InstanceId=?", new String[] {instanceId});
		
		return num > 0;
	}
	
	/**
	 * Rewrites the instance row found by the form's submission id, setting name, owner, account,
	 * status and DateUpdated, which orders the status lists. Returns false when no row has that
	 * id, because an update never creates a row; formInstanceAdd does that.
	 */
	public Boolean formInstanceUpdate(Form form, FormStatus formStatus){
		boolean result = false;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("FormName", form.getFormName());
			String formDefSerialized = form.formToJSonString();
			// Blank serialized text leaves FormDef out of the update, so the definition already
			// stored is kept.
			if(!Utilities.stringIsBlank(formDefSerialized)) {
				initialValues.put("FormDef", formDefSerialized);
			} else {
				Utilities.logError("DBAdapter", "formInstanceUpdate Something bad happend during json serialization");
			}

			if(GlobalState.getInstance().isAnonDispatchLaunch) {
				initialValues.put("UserId", 0);
				initialValues.put("RefId", GlobalState.getInstance().launchToken);
			} else{
				initialValues.put("UserId", GlobalState.getInstance().currentUserId);
			}
			initialValues.put("AccountId", GlobalState.getInstance().currentAccountId);
			initialValues.put("FormStatus",  formStatus.getStatusCode());			
			
			SimpleDateFormat sqlDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String dateString = sqlDF.format(new Date());				
			initialValues.put("DateUpdated", dateString);			
			int rowsAffected = sqlDB.update("FormInstance", initialValues, "InstanceId=?", new String[] {String.valueOf(form.getSubmissionId())});
			
			result = rowsAffected > 0;			
		} catch (Exception e) { 
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstanceUpdate exception: " + e.getMessage());
		} 		
		return result;		
	}
	
	/**
	 * Counts library rows for the current user across all accounts; exceptions are not caught.
	 */
	public long formLibraryCount(){
		return DatabaseUtils.queryNumEntries(sqlDB, "FormLibrary", "UserId=?", new String[] {String.valueOf(GlobalState.getInstance().currentUserId)});
	}

	/**
	 * Lists the current user's library forms in the current account, sorted by name, without their
	 * definitions.
	 */
	public ArrayList<FormSimple> formLibrarySimpleList() {
		ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
		Cursor cursor = null;
		
		try {
			cursor = sqlDB.rawQuery("SELECT FormId, FormName, DatePublished, Version, FormThumbnailFileName FROM FormLibrary WHERE UserID=? AND AccountId=? ORDER BY FormName ASC", new String[]{ String.valueOf(GlobalState.getInstance().currentUserId), String.valueOf(GlobalState.getInstance().currentAccountId) });

			while (cursor.moveToNext()) {

				FormSimple form = new FormSimple();				
				form.setAccountId(GlobalState.getInstance().currentAccountId);
				form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				form.setIsSubForm(false);
				form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));

				forms.add(form);
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formLibrarySimpleList exception: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return forms;
	}
	
	public ArrayList<FormSimple> formLibrarySimpleList(int formlibraryid) {
		ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
		Cursor cursor = null;
		
		try {
			// Joins a library's membership rows in FormLibraryForms to FormLibrary on FormId. Only
			// the library id and the user filter the rows, and the current account id is set on
			// each item.
			cursor = sqlDB.rawQuery("SELECT F.FormId, F.FormName, F.DatePublished, F.Version, F.FormThumbnailFileName FROM FormLibrary F, FormLibraryForms L  WHERE L.formLibraryId=? and L.FormId=F.FormId and UserId=? ORDER BY FormName ASC", new String[]{ String.valueOf(formlibraryid), String.valueOf(GlobalState.getInstance().currentUserId)});

			while (cursor.moveToNext()) {

				FormSimple form = new FormSimple();				
				form.setAccountId(GlobalState.getInstance().currentAccountId);
				form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				form.setIsSubForm(false);
				form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));

				forms.add(form);
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formLibrarySimpleList exception: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return forms;
	}
	
	public ArrayList<LibraryGroup> libraryGroupList() {
		ArrayList<LibraryGroup> forms = new ArrayList<LibraryGroup>();
		Cursor cursor = null;
		
		try {
			// Includes groups stored with AccountId 0 as well as the current account's own groups,
			// the same rule libraryGroupCount counts by.
			cursor = sqlDB.rawQuery("SELECT LibraryName, FormLibraryId, FormCount FROM FormLibraryGroup WHERE UserID=? and (AccountId=? OR AccountId=0) ORDER BY LibraryName ASC", new String[]{ String.valueOf(GlobalState.getInstance().currentUserId), String.valueOf(GlobalState.getInstance().currentAccountId) });

			while (cursor.moveToNext()) {

				LibraryGroup libGroup = new LibraryGroup();
				libGroup.setLibraryId(cursor.getInt(cursor.getColumnIndex("FormLibraryId")));
				libGroup.setLibraryName(cursor.getString(cursor.getColumnIndex("LibraryName")));
				libGroup.setCount(cursor.getInt(cursor.getColumnIndex("FormCount")));
				forms.add(libGroup);
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "libraryGroupList exception: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return forms;
	}
	
	public ArrayList<FormSimple> formLibrarySimpleList(String arg) {
		ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
		Cursor cursor = null;
		
		try {
			// Search over the current user's library forms with "%arg%" on FormName and RefName,
			// following the same LIKE wildcard and case rules as the dispatch search.
			cursor = sqlDB.rawQuery("SELECT FormId, FormName, DatePublished, Version, FormThumbnailFileName FROM FormLibrary WHERE UserID=? AND (FormName Like ? OR RefName Like ?) ORDER BY FormName ASC", new String[]{ String.valueOf(GlobalState.getInstance().currentUserId), "%" + arg + "%", "%" + arg + "%" });

			while (cursor.moveToNext()) {

				FormSimple form = new FormSimple();				
				form.setAccountId(GlobalState.getInstance().currentAccountId);
				form.setFormId(cursor.getInt(cursor.getColumnIndex("FormId")));
				form.setFormName(cursor.getString(cursor.getColumnIndex("FormName")));
				form.setIsSubForm(false);
				form.setUpdatedAt(cursor.getString(cursor.getColumnIndex("DatePublished")));
				form.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				form.setFormThumbnail(cursor.getString(cursor.getColumnIndex("FormThumbnailFileName")));

				forms.add(form);
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formLibrarySimpleList exception: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}

		return forms;
	}
	
	/**
	 * Loads a user's library form definition. Above MAX_SIZE the text is read in pieces as in
	 * formDispatchGet; otherwise the single row is parsed. Only the single-read path calls setSize
	 * with the text length, which is the value getSize() returns and formInstanceAdd compares with
	 * MAX_SIZE. No unique row or any failure returns null.
	 */
	public Form formLibraryGet(int formId, int userId){
		Form form = null;
		Cursor cursor = null;
		String formDef = "";
		
		try{
			long size = getFormSizeFromLibrary(formId, userId);
			
			if( size > MAX_SIZE ) {
				StringBuilder sb = new StringBuilder();
				
				long index = 1;//substr is 1 based
				String query = null;
				
				while( size >= index ) {
					query = "SELECT " +  "substr(FormDef," + index + "," + MAX_SIZE + ") as FormDef "
							+ "FROM FormLibrary "
							+ "WHERE FormId=? AND UserId = ?";
					
					if(cursor != null) cursor.close();
					cursor = sqlDB.rawQuery(query, new String[] { String.valueOf(formId), String.valueOf(userId) });
				    if( cursor.getCount() == 1) { 
				    	cursor.moveToFirst();
				    	sb.append(cursor.getString(cursor.getColumnIndex("FormDef")));
				    }
					index += MAX_SIZE;
				}
				
				// The joined pieces are parsed without an emptiness check; empty text makes the
				// JSON parser throw, and the JSONException catch returns null.
				JSONObject formJson = new JSONObject(sb.toString());
				form = new Form(formJson);
			} else {
			
				cursor = sqlDB.rawQuery("SELECT * FROM FormLibrary WHERE FormId = ? AND UserId = ?", new String[] {String.valueOf(formId), String.valueOf(userId)});
			    	
			    	if( cursor.getCount() == 1) { 
					     cursor.moveToFirst();
					     formDef  =cursor.getString(cursor.getColumnIndex("FormDef"));
					     JSONObject formJson = new JSONObject(formDef);
					     form = new Form(formJson);
					     form.setSize(formDef.length());
					}
				    else {
				    	form = null;
				}
		    	}
		} catch (JSONException e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstancGet:invalidJson: " + e.getMessage() + " : " + formDef);
			form = null;
		} catch(Exception e){
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formInstancGet exception: " + e.getMessage());
			form = null;
		}finally{
			if(cursor != null ) cursor.close();			
		}
		return form;		
	}
	
	/**
	 * Inserts a library form for the current user and account. A failed date conversion is logged
	 * and the row is still inserted without DatePublished; any other exception gives false.
	 */
	public Boolean formLibraryAdd(Form form) {		
		boolean result = false;

		try {	
			ContentValues initialValues = new ContentValues();
			initialValues.put("FormId", form.getFormId());
			initialValues.put("UserId", GlobalState.getInstance().currentUserId);
			initialValues.put("FormName", form.getFormName());
			// Definitions longer than MAX_SIZE are passed through
			// Utilities.removeUnquotedWhiteSpaces before storing; shorter ones are stored
			// unchanged.
			initialValues.put("FormDef", (form.getFormDef().length() > MAX_SIZE ? Utilities.removeUnquotedWhiteSpaces(form.getFormDef()) : form.getFormDef()));
			initialValues.put("Version",  form.getVersion());			
			initialValues.put("AccountId",  GlobalState.getInstance().currentAccountId);
			initialValues.put("FormThumbnailFileName", form.getFormThumbnail());
			
			//convert to the SQL date format
			String dateString = form.getUpdatedAt();
			// A blank updatedAt falls back to the current local time, so the row still gets a
			// DatePublished in the same text pattern.
			try {
				if (!Utilities.stringIsBlank(dateString)) {
					Calendar c = Utilities.parse8601DateString(dateString);
					SimpleDateFormat sqlDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					initialValues.put("DatePublished",
							sqlDF.format(c.getTime()));
				} else  {
					Calendar c = new GregorianCalendar();
					SimpleDateFormat sqlDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					initialValues.put("DatePublished",
							sqlDF.format(c.getTime()));
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("DBAdapter",
						"formLibraryAdd : Error converting updatedAt Form field value");
			}			

			result = sqlDB.insert("FormLibrary", null, initialValues) > 0;
		} catch (Exception e) { 
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "formLibraryAdd exception: " + e.getMessage());
		} 
		return result;
	}
	
	public Boolean formLibraryDeleteAll(){
		return sqlDB.delete("FormLibrary", null, null) > 0;
	}
	
	public Boolean formLibraryDelete(int formId){
		int num = sqlDB.delete("FormLibrary", "FormId=?", new String[] {String.valueOf(formId)});
		
		return num > 0;
	}
	
	/**
	 * Deletes every stored row for this UserId; userPersist calls it so saving a user again
	 * replaces the row instead of adding another.
	 */
	private Boolean userDelete(int userId){
		return sqlDB.delete("User", "UserId=?", new String[] {String.valueOf(userId)}) > 0;
	}
	
	/**
	 * Checks a login offline against the locally stored bcrypt hash. The password is trimmed the
	 * same way userPersist trimmed it before hashing. On a match it returns the stored account,
	 * name and session fields. It returns null when there is no row, the password is wrong or an
	 * error occurs.
	 */
	public AuthenticateResult userLogin(String username, String password){
		AuthenticateResult result = null;
		Cursor cursor = null;
		
		try {
			// Several rows can share a UserName; the newest LastLoginDate wins, and the
			// zero-padded date text sorts in time order.
			cursor = sqlDB.rawQuery("SELECT * FROM User WHERE UserName = ? ORDER BY LastLoginDate DESC", new String[]{ username });

			if(cursor.getCount() >= 1){
				cursor.moveToFirst();
				int userid = cursor.getInt(cursor.getColumnIndex("UserId"));
				String passHash = cursor.getString(cursor.getColumnIndex("Password"));				
				
				// BCrypt.checkpw hashes the candidate with the salt and cost stored inside
				// passHash and compares the results, so no salt column is needed.
				if (BCrypt.checkpw(password.trim(), passHash)) {
					result = new AuthenticateResult();
					result.setUserId(userid);
					result.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
					result.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
					result.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
					result.setSessionToken(cursor.getString(cursor.getColumnIndex("SessionToken")));
					result.setSessionExpiration(cursor.getString(cursor.getColumnIndex("SessionExpiration")));
				} else {
					result = null;
				}
			} else {
				result = null;
			}
		} catch (Exception e) { 
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "userLogin exception: " + e.getMessage());
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return result;
	}
	
	//Looks up the stored user without checking the password
	public AuthenticateResult userLoginNoPassword(String username) {
		// Fills the same fields as userLogin from the newest row for the name, or returns null
		// when the name is unknown or the query fails.
		AuthenticateResult result = null;
		Cursor cursor = null;
		
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM User WHERE UserName = ? ORDER BY LastLoginDate DESC", new String[]{ username });

			if(cursor.getCount() >= 1){
				cursor.moveToFirst();
				int userid = cursor.getInt(cursor.getColumnIndex("UserId"));
				result = new AuthenticateResult();
				result.setUserId(userid);
				result.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
				result.setFirstName(cursor.getString(cursor.getColumnIndex("FirstName")));
				result.setLastName(cursor.getString(cursor.getColumnIndex("LastName")));
				result.setSessionToken(cursor.getString(cursor.getColumnIndex("SessionToken")));
				result.setSessionExpiration(cursor.getString(cursor.getColumnIndex("SessionExpiration")));
			}
		} catch (Exception e) { 
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "userLogin exception: " + e.getMessage());
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Stores a user's login and session details, replacing any earlier row with the same UserId.
	 * Both login dates are set to one moment, and userLogin picks among rows by that date. A null
	 * password throws on trim inside the try and yields false.
	 */
	public Boolean userPersist(int userId, int accountId, String username, String password,
			String firstName, String lastName, String sessionToken,
			String sessionExpiration) {
		boolean result = false;
		
		try {
			userDelete(userId);
			
			ContentValues initialValues = new ContentValues();		
			initialValues.put("UserId", userId);
			initialValues.put("AccountId", accountId);				
			initialValues.put("UserName", username);
			initialValues.put("FirstName", firstName);
			initialValues.put("LastName", lastName);
			initialValues.put("SessionToken", sessionToken);			
			initialValues.put("SessionExpiration", sessionExpiration);				
			
			// gensalt(5) sets bcrypt's cost factor to 5, that is 2^5 key-setup rounds. The salt
			// and cost are written into the hash string, where checkpw reads them back.
			initialValues.put("Password", BCrypt.hashpw(password.trim(), BCrypt.gensalt(5)));
			SimpleDateFormat sqlDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			initialValues.put("LastServerLoginDate", sqlDF.format(date));	
			initialValues.put("LastLoginDate", sqlDF.format(date));
			
			result = sqlDB.insert("User", null, initialValues) > 0;
		} catch (Exception e) { 
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "userPersist exception: " + e.getMessage());
		} 
		return result;
	}
	
	/******************************************************************/
	/************** Below is functions for Lookup table *************/
	/******************************************************************/
	
	/* LookupList - this stores definitions about the lookup lists
	 */
	
	public boolean deleteGlobalListLookupRecord(String id) {
		// Removes a global list definition by Id; its values in GlobalListValues are left for
		// deleteGlobalListValues.
		int num = sqlDB.delete("GlobalList", "Id=?", new String[] {String.valueOf(id)});
		return num > 0;
	}
	/**
	 * Removes all global list definitions of one account; true when at least one row was deleted.
	 */
	public boolean deleteAllGlobalList(int accountId) {
		int num = sqlDB.delete("GlobalList", "AccountId=?", new String[] {String.valueOf(accountId)});
		return num > 0;
	}
	
	/**
	 * Inserts one definition without checking for an existing Id; the GlobalList table has no
	 * unique key, so inserting the same list twice stores two rows.
	 */
	public boolean addGlobalListLookupRecord(GlobalListData lookupData) {
		ContentValues values = new ContentValues();
		values.put("AccountId", lookupData.getAccountId());
		values.put("Id", lookupData.getId());
		values.put("ListName", lookupData.getListName());
		values.put("Path", lookupData.getPath());
		values.put("Version", lookupData.getVersion());
		values.put("CreateDate",  lookupData.getCreateDate()); 
		values.put("UpdateDate",  lookupData.getUpdateDate());
		
		return sqlDB.insert("GlobalList", null, values) > 0;
	}
	
	/**
	 * Adds every definition and keeps going after a failure. The result is false if any insert
	 * failed, and true for a null or empty list.
	 */
	public boolean AddAllGlobalList(ArrayList<GlobalListData> dataList) { 
		boolean result = true;
		
		if(dataList != null && dataList.size() > 0) {
			for(GlobalListData data : dataList) {
				if(!addGlobalListLookupRecord(data)) result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the account's definitions, or null rather than an empty list when there are none or
	 * the query fails. CreateDate and UpdateDate are not read back.
	 */
	public ArrayList<GlobalListData> getGlobalListDefinitions(int accountId) {
		ArrayList<GlobalListData> lookupList = null;
		Cursor cursor = null;
		
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM GlobalList WHERE AccountId = ?", new String[] {String.valueOf(accountId) });
				
			if(cursor.getCount() > 0) {
				lookupList = new ArrayList<GlobalListData>();
				while (cursor.moveToNext()) {
					GlobalListData lookupData = new GlobalListData();
					lookupData.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
					lookupData.setId(cursor.getString(cursor.getColumnIndex("Id")));
					lookupData.setListName(cursor.getString(cursor.getColumnIndex("ListName")));
					lookupData.setPath(cursor.getString(cursor.getColumnIndex("Path")));
					lookupData.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
					
					lookupList.add(lookupData);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "getGlobalListDefinitions exception: " + e.getMessage());
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return lookupList;
	}
	
	public boolean deleteGlobalListValues(String key) {
		int num = sqlDB.delete("GlobalListValues", "Id=?", new String[] {String.valueOf(key)});
		return num > 0;
	}
	
	/**
	 * Inserts all values of one list in a single transaction with one compiled statement that is
	 * reused for every row. A thrown exception skips setTransactionSuccessful, so endTransaction
	 * rolls the whole batch back and the result is false. A null list throws the same way.
	 */
	public boolean addGlobalListValues(String id, ArrayList<DataSource> list) {
		boolean allAdded = true;

		SQLiteStatement stmt = null;
		try {
			sqlDB.beginTransaction();
			stmt = sqlDB.compileStatement("insert into GlobalListValues (Id, Name, Value, FilterValue, Score) values (?, ?, ?, ?, ?);");
			for (DataSource data : list) {

				stmt.bindString(1, id);
				// Null name, value and filter are stored as "", so the NOT NULL Name and Value
				// columns accept them; a null number is stored as 0, and text is trimmed.
				stmt.bindString(2, data.getName() == null ? "" : data.getName().trim());
				stmt.bindString(3, data.getValue() == null ? "" : data.getValue().trim());
				stmt.bindString(4, data.getFilterValue() == null ? "" : data.getFilterValue().trim());
				stmt.bindDouble(5, data.getNumberValue() == null ? 0 : data.getNumberValue());
				// A negative row id marks the result false without stopping the loop or the
				// commit; clearBindings resets the five parameters before the next row.
				if (stmt.executeInsert() < 0) allAdded = false;
				stmt.clearBindings();
			}
			sqlDB.setTransactionSuccessful();
		} catch(Exception e) {
			allAdded = false;
			Utilities.logException(e);
			Utilities.logError("Errror addGlobalListValues", "Error in addGlobalListValues " + e.getMessage());
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			sqlDB.endTransaction();
		}

		return allAdded;
	}
	
	/**
	 * Reads a lookup list's data table and maps the given columns by position: the first fills
	 * Name, the second FilterValue, the third NumberValue and the fourth Value. With fewer than
	 * four columns, Value falls back to the first column, so a single column [col_a] yields items
	 * whose name and value are equal. Returns null for empty or missing cols, for no rows, or on
	 * any error.
	 */
	public ArrayList<DataSource> getLookupListValues(String id, ArrayList<String > cols) {
		ArrayList<DataSource> lookupList = null;
		Cursor cursor = null;
		
		try {
			if (cols == null || cols.size() < 1) {
				Utilities.logError("Error getLookupListValues","Error in getLookupListValues columns null or empty : " + id);
			} else {
				// On first use, an index is created over the requested columns. Its name joins
				// "index", the list id and the columns through Utilities.separatedList with "_",
				// and quoteIdentifier brackets it. IF NOT EXISTS makes later calls do nothing.
				String orderBySql = "CREATE INDEX IF NOT EXISTS "
						+ quoteIdentifier("index" + UNDER_SCORE + id + UNDER_SCORE + Utilities.separatedList(cols, UNDER_SCORE)) + " on " + quoteIdentifier(id) + " (" + quotedColumnList(cols) + ");";
				sqlDB.execSQL(orderBySql);
				
				String sql = "SELECT " + quotedColumnList(cols) + " FROM " + quoteIdentifier(id);
				cursor = sqlDB.rawQuery(sql, new String[] {});
	
				if (cursor.getCount() > 0) {
					lookupList = new ArrayList<DataSource>();
					while (cursor.moveToNext()) {							
						DataSource dataSource = new DataSource();
						// Columns are found by their names in cols, so each name must match a
						// column in the SELECT list.
						if (cols.size() >= 1 && cols.get(0) != null) {
							dataSource.setName(cursor.getString(cursor.getColumnIndex(cols.get(0))));
						}
						if (cols.size() >= 2 && cols.get(1) != null) {
							dataSource.setFilterValue(cursor.getString(cursor.getColumnIndex(cols.get(1))));
						}
						if (cols.size() >= 3 && cols.get(2) != null) {
							dataSource.setNumberValue(cursor.getDouble(cursor.getColumnIndex(cols.get(2))));
						}	
						if (cols.size() >= 4 && cols.get(3) != null) {
							dataSource.setValue(cursor.getString(cursor.getColumnIndex(cols.get(3))));
						} else if (cols.get(0) != null) {
							dataSource.setValue(cursor.getString(cursor.getColumnIndex(cols.get(0))));
						}
						lookupList.add(dataSource);
					}
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error getLookupListValues","Error in getLookupListValues " + e.getMessage());
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return lookupList;
	}
	
	/**
	 * Returns the stored values of one global list, with Score read back as NumberValue, or null
	 * when there are none or the query fails.
	 */
	public ArrayList<DataSource> getGlobalListValues(String key) {
		ArrayList<DataSource> lookupList = null;
		Cursor cursor = null;
		
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM GlobalListValues WHERE Id = ?", new String[] {String.valueOf(key)});
				
			if(cursor.getCount() > 0) {
				lookupList = new ArrayList<DataSource>();
				while (cursor.moveToNext()) {
					DataSource dataSource = new DataSource();
					dataSource.setName(cursor.getString(cursor.getColumnIndex("Name")));
					dataSource.setFilterValue(cursor.getString(cursor.getColumnIndex("FilterValue")));
					dataSource.setNumberValue(cursor.getDouble(cursor.getColumnIndex("Score")));					
					dataSource.setValue(cursor.getString(cursor.getColumnIndex("Value")));
					
					lookupList.add(dataSource);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error getGlobalListValues", "Error in getGlobalListValues " + e.getMessage());
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return lookupList;
	}
	
	/**
	 * Counts the values stored under one list key; exceptions reach the caller.
	 */
	public long globalListValuesCount(String key){
		return DatabaseUtils.queryNumEntries(sqlDB, "GlobalListValues", "Id=?", new String[] {String.valueOf(key)});
	}
	
	/**
	 * Creates each of the two global list tables with its indexes only when the table is missing;
	 * an existing table is left as it is. Any failure returns false, and a table created before
	 * the failure remains.
	 */
	public boolean createGlobalListTables() {
		boolean result = true;
		try {
			if (!tableExists("GlobalList")) {
				String sql = 
					"CREATE TABLE GlobalList (" +
					"AccountId 	INTEGER NOT NULL, " +
					"Id 			VARCHAR	NOT NULL, " +
					"ListName 	VARCHAR NOT NULL, " +
					"Path 		VARCHAR NOT NULL, " +
					"Version 	    INTEGER NOT NULL, " +
					"CreateDate 	VARCHAR NULL, " +
					"UpdateDate 	VARCHAR NULL" +
					");";
		        sqlDB.execSQL(sql);				
				
				sql = "CREATE INDEX accountid_index "
				        + "on GlobalList (AccountId);";
				sqlDB.execSQL(sql);				
				
				sql = "CREATE INDEX list_id_index "
				        + "on GlobalList (Id);";		        
				sqlDB.execSQL(sql);
			}
			
			if (!tableExists("GlobalListValues")) {
				String sql = 
					"CREATE TABLE GlobalListValues (" +
					"Id 			VARCHAR NOT NULL, " +
					"Name 		VARCHAR NOT NULL, " +
					"Value 		VARCHAR NOT NULL, " +
					"FilterValue  VARCHAR NULL, " +
					"Score 		REAL NULL" +
					");";
		        sqlDB.execSQL(sql);				
				
				sql = "CREATE INDEX id_index "
				        + "on GlobalListValues (Id);";
				sqlDB.execSQL(sql);
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "Error creating GlobalList tables " + e.getMessage());
			result=  false;
		}
		
		return result;
	}	

	//checks for the existence of a table
	private boolean tableExists(String tableName) {
		// Looks in sqlite_master for a table of exactly this name; any query error is swallowed
		// and reported as false.
		boolean exists = false;
		Cursor cursor = null;
		
		try {
			cursor = sqlDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] {tableName});
			if (cursor.getCount() > 0) exists = true;
		} catch(Exception e){
			
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return exists;
	}
	
	// *************************** LookupList related ********************
	
	//create a table for holding LookupList definitions
	public boolean createLookupListTable() {
		// Creates the LookupList definition table and its two indexes only when the table is
		// missing; any failure is logged and returns false.
		boolean result = true;
		try {
			if (!tableExists("LookupList")) {
				String sql = 
					"CREATE TABLE LookupList (" +
					"AccountId 	INTEGER NOT NULL, " +
					"ListId		VARCHAR	NOT NULL, " +
					"Name		    VARCHAR NOT NULL, " +
					"Path 		VARCHAR NOT NULL, " +
					"Version 	    INTEGER NOT NULL, " +
					"CreateDate 	VARCHAR NULL, " +
					"UpdateDate 	VARCHAR NULL" +
					");";
		        sqlDB.execSQL(sql);				
				
				sql = "CREATE INDEX accntid_index "
				        + "on LookupList (AccountId);";
				sqlDB.execSQL(sql);				
				
				sql = "CREATE INDEX lookup_id_index "
				        + "on LookupList (ListId);";		        
				sqlDB.execSQL(sql);
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error createLookupListTable", "Error creating Lookup List tables " + e.getMessage());
			result=  false;
		}
		
		return result;
	}
	
	//create Lookup List dynamic table based on ListId
	public boolean createLookupListDataTable(LookupData lookupData) {
		// Opens the adapter, creates the list's data table from its column names, and closes the
		// adapter again, so a caller that needs the database afterwards must call open().
		boolean result = true;
		String listId = lookupData.getListId();
		
		try {
			this.open();
			this.createLookupTable(lookupData.getDbColumnNames(), listId);
			this.close();
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "createLookupListDataTable(), Exception creating Lookup List Data table " + listId + " " + e.getMessage());
			result = false;
		}
		return result;
	}
	
	/**
	 * Downloads each lookup list file and inserts its lines into that list's data table, which
	 * must already exist, as createLookupListDataTable makes it. Each list whose load raised no
	 * error and whose inserts all returned row ids gets a LookupList definition row. The progress
	 * dialog advances once per list and is stopped in finally, and the adapter is closed at the
	 * end.
	 */
	public boolean loadLookupListDataToDb(ArrayList<LookupData> lookupList, TaskProgressDialog syncProgressDialog) {
		boolean isSuccessful = true;
		boolean allSuccessful = true;

		InputStream in = null;
		SQLiteStatement stmt = null;
		BufferedReader reader = null;
		URL url;
		String id = null;
		try {
			this.open();
			// One transaction spans every list, so all lists' inserts are committed together when
			// it ends.
			sqlDB.beginTransaction();
			syncProgressDialog.startCounting(lookupList.size(), "Syncing " + lookupList.size() + " Lookup Lists...");
			
			for (LookupData lookupData : lookupList) {
				// isSuccessful still holds the previous list's outcome here, so it is folded into
				// allSuccessful before being reset. Example: with lists A, B and C where only A
				// fails, allSuccessful becomes false when B starts, and the method returns false
				// although B and C loaded.
				if (!isSuccessful) allSuccessful = false;
				isSuccessful = true;
				id = lookupData.getListId();
				// stream download file into database
				try {
					//retrieve url
					String imageUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(lookupData.getPath());
					// The download URL comes from GatekeeperApiClient for the list's stored path.
					// URL or connection errors land in the per-list catch, mark the list failed,
					// and the loop moves on to the next list.
					url = new URL(imageUrl);					
					URLConnection connection = url.openConnection();
					connection.connect();
					in = new BufferedInputStream(connection.getInputStream());
					reader = null;
					
					try {
						reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						// The INSERT names its columns because createLookupTable builds the
						// table's columns from a HashSet, so their order there need not match the
						// file; values are bound in the order listed here.
						StringBuffer sb = new StringBuffer("INSERT INTO " + quoteIdentifier(id) + " (");
						sb.append("[");
						// Builds a bracketed column list; for example "col_a, col_b" becomes
						// "[col_a],[col_b]". Spaces and ']' are removed so a name cannot close its
						// bracket early, and a name lacking "col_" gets it, as in createLookupTable.
						sb.append(lookupData.getDbColumnNames().replaceAll(" ", "").replaceAll("(^|,)(?!col_)", "$1col_").replace("]", "").replaceAll(",", "],["));
						sb.append("]");
						// One "?" is added per comma-separated name, so "a,b,c" makes the
						// statement end with "VALUES (?,?,?);".
						String[] colsList = lookupData.getDbColumnNames().split(",");
						sb.append(") VALUES (");
						String sep = "";
						for (String obj : colsList) {
							sb.append(sep.trim());
							sb.append("?");
							sep  = ",";
						}
						sb.append(");");
						// The previous list's statement is closed before compiling this one, since
						// each list has its own table and columns.
						if (stmt != null) stmt.close();
						stmt = sqlDB.compileStatement(sb.toString());
						
						String line;
						while((line = reader.readLine()) != null) {
							// String.split drops trailing empty strings, so "x,y,," yields two
							// tokens; placeholders left unbound stay NULL after the earlier
							// clearBindings.
							String[] tokens = line.split(",");
							int c = 1;
							for (String token : tokens) {
								// Commas inside a value arrive as "&#44;", so the split on ","
								// does not cut them. "&amp;" is replaced last, so "&amp;#44;" ends
								// up as the literal text "&#44;" rather than a comma. Each value
								// is then trimmed.
								stmt.bindString(c, token.replace("&#44;", ",")
														.replace("&#148;", "\"")
														.replace("&#146;", "'")
														.replace("&#9;", "\t")
														.replace("&#92;", "\\")
														.replace("&#10;", "\n")
														.replace("&#13;", "\r")
														.replace("&amp;", "&")
														.trim());
								c++;
							}
							// A negative row id marks this list failed, but later lines are still
							// inserted.
							if (stmt.executeInsert() < 0) isSuccessful = false;
							stmt.clearBindings();	
						}
					} catch (Exception e) {
						Utilities.logException(e);
						Utilities.logError("DBAdapter", "Exception loading Lookup Data file " + id + " " + e.getMessage());
						isSuccessful = false;
					} finally {
						try {
							in.close();
							if (reader != null) reader.close();
						} catch (Exception e) {
							Utilities.logException(e);
						}
					}
				} catch (Exception e) {
					Utilities.logException(e);
					Utilities.logError("DBAdapter", "Error Downloading Lookup Data File " + id + " " + e.getMessage());
					isSuccessful = false;
				}
				
				// The definition row is written only after the list's data loaded without error,
				// so a LookupList entry marks a filled table; a failed insert here also marks the
				// list failed.
				if(isSuccessful) {
					try {
						// create a record in the LookupList table
						ContentValues initialValues = new ContentValues();
						initialValues.put("AccountId", lookupData.getAccountId());
						initialValues.put("ListId", lookupData.getListId());
						initialValues.put("Name", lookupData.getName());
						initialValues.put("Path", lookupData.getPath());
						initialValues.put("Version", lookupData.getVersion());
						Calendar c = new GregorianCalendar();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						initialValues.put("CreateDate", sdf.format(c.getTime()));
						initialValues.put("UpdateDate", sdf.format(c.getTime()));
						long rowId = sqlDB.insert("LookupList", null, initialValues);
						if (rowId < 0) {
							Utilities.logError("DBAdapter",
								"createAndLoadLookupDataTable error adding entry into LookupList for " + lookupData.getListId()
							);
							isSuccessful = false;
						}
					} catch (Exception e) { 
						Utilities.logException(e);
						Utilities.logError("DBAdapter", "createAndLoadLookupDataTable exception: " + e.getMessage());
						isSuccessful = false;
					}
				} else {
					Utilities.logError("DBAdapter",
							"createAndLoadLookupDataTable, load failed exception: " + lookupData.getName() + " : " + lookupData.getListId() + ", AccountId = " + lookupData.getAccountId()
							);
				}
				
				syncProgressDialog.incrementProgressBy(1);
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "Exception loading Lookup Data file " + id + " " + e.getMessage());
			isSuccessful = false;
		} finally {
			// The dialog is stopped with its last non-counting message before the statement is
			// closed and the transaction ended.
			syncProgressDialog.stopCounting(syncProgressDialog.getLastNonCountingMessage());
			try {
				if (stmt != null) {
					stmt.close();					
				}
				sqlDB.setTransactionSuccessful();
				sqlDB.endTransaction();
				this.close();
			} catch (Exception e) {
				Utilities.logException(e);
			}
		}
		return isSuccessful && allSuccessful;
	}
	
	/**
	 * Single-list form of the loader: it creates the data table, downloads the file, inserts all
	 * lines in one transaction, then writes the LookupList definition row. It calls open() and
	 * close() itself, and the adapter is closed on return after a successful load.
	 */
	public boolean createAndLoadLookupDataTable(LookupData lookupData) {
		boolean result = true;
		String id = lookupData.getListId();

		InputStream in;
		SQLiteStatement stmt = null;
		BufferedReader reader = null;
		
		// create a dynamic table and then stream download file into database
		try {
			// The table is created in its own open/close cycle before the download starts, so any
			// existing table for this id has already been replaced when the download begins.
			this.open();
			this.createLookupTable(lookupData.getDbColumnNames(), id);
			this.close();
			
			//retrieve url
			String imageUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(lookupData.getPath());
			URL url = new URL(imageUrl);					
			
			URLConnection connection = url.openConnection();
			connection.connect();
			in = new BufferedInputStream(connection.getInputStream());
			
			try {				
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuffer sb = new StringBuffer("INSERT INTO " + quoteIdentifier(id) + " (");				
				sb.append("[");
				// Builds the column list as loadLookupListDataToDb does: "a,col_b" becomes
				// "[col_a],[col_b]", the same names createLookupTable gives the table.
				sb.append(lookupData.getDbColumnNames().replaceAll(" ", "").replaceAll("(^|,)(?!col_)", "$1col_").replace("]", "").replaceAll(",", "],["));
				sb.append("]");
				String[] colsList = lookupData.getDbColumnNames().split(",");
				sb.append(") VALUES (");
				String sep = "";
				for (String obj : colsList) {
					sb.append(sep.trim());
					sb.append("?");
					sep  = ",";
				}
				sb.append(");");
				
				
				// The adapter is reopened because it was closed after the table was created; one
				// transaction wraps every insert for this list.
				this.open();
				sqlDB.beginTransaction();
				stmt = sqlDB.compileStatement(sb.toString());
				String line;
				while((line = reader.readLine()) != null) {
					String[] tokens = line.split(",");
					int c = 1;
					for (String token : tokens) {
						stmt.bindString(c, token.replace("&#44;", ",")
												.replace("&#148;", "\"")
												.replace("&#146;", "'")
												.replace("&#9;", "\t")
												.replace("&#92;", "\\")
												.replace("&#10;", "\n")
												.replace("&#13;", "\r")
												.replace("&amp;", "&")
												.trim());
						c++;
					}
					if (stmt.executeInsert() < 0) result = false;
					stmt.clearBindings();	
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("DBAdapter", "Exception loading Lookup Data file " + id + " " + e.getMessage());
				result = false;
			} finally {
				try {
					if (stmt != null) stmt.close();
					sqlDB.setTransactionSuccessful();
					sqlDB.endTransaction();
					in.close();
					if (reader != null) reader.close();
				} catch (Exception e) {
					Utilities.logException(e);
				}
			} 
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "Error Downloading Lookup Data File " + id + " " + e.getMessage());
			result = false;
		}
		
		// The definition row is written only after a clean load, and the adapter is closed in
		// finally whether or not that insert works.
		if(result) {
			try {
				// create a record in the LookupList table
				ContentValues initialValues = new ContentValues();
				initialValues.put("AccountId", lookupData.getAccountId());
				initialValues.put("ListId", lookupData.getListId());
				initialValues.put("Name", lookupData.getName());
				initialValues.put("Path", lookupData.getPath());
				initialValues.put("Version", lookupData.getVersion());
				Calendar c = new GregorianCalendar();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				initialValues.put("CreateDate", sdf.format(c.getTime()));
				initialValues.put("UpdateDate", sdf.format(c.getTime()));
				long id1 = sqlDB.insert("LookupList", null, initialValues);
				if (id1 < 0) {
					Utilities.logError("DBAdapter",
						"createAndLoadLookupDataTable error adding entry into LookupList "
					);
					result = false;
				}
			} catch (Exception e) { 
				Utilities.logException(e);
				Utilities.logError("DBAdapter", "createAndLoadLookupDataTable exception: " + e.getMessage());
				result = false;
			} finally {
				this.close();
			}
		} else {
			Utilities.logError("DBAdapter",
					"createAndLoadLookupDataTable, load failed exception: " + lookupData.getName() + " : " + lookupData.getListId() + ", AccountId = " + lookupData.getAccountId()
			);
		}
			
		return result;
	}
	
	// Selects valList columns from the rows whose valKeyList columns match searchList; results are keyed by searchKeyList
	public HashMap<String, String> getLookupData(String listid, ArrayList<String> valKeyList, ArrayList<String> valList, ArrayList<String> searchList, ArrayList<String> searchKeyList) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			// An index over the valList columns is created if missing, named from the list id and
			// valList joined with "_".
			String orderBySql = "CREATE INDEX IF NOT EXISTS " + quoteIdentifier("index_" + listid + "_" + Utilities.separatedList(valList, "_")) + " on " + quoteIdentifier(listid) + " (" + quotedColumnList(valList) + ");";
			sqlDB.execSQL(orderBySql);
			
			
			// Builds "[k1] = ? and [k2] = ?" from valKeyList; searchList must supply the bind
			// values in the same order and number.
			StringBuilder where = new StringBuilder();
			for (String key : valKeyList) {
				if (where.length() > 0) where.append(" and ");
				where.append(quoteIdentifier(key)).append(" = ?");
			}
			// COLLATE NOCASE comes after the whole WHERE text, so it attaches to the last
			// comparison's placeholder, and only that comparison ignores ASCII case.
			String sql = "SELECT " + quotedColumnList(valList) + " FROM " + quoteIdentifier(listid) + " WHERE " + where.toString() + " COLLATE NOCASE";   
			String[] arrayValues = searchList.toArray(new String[searchList.size()]);		
			cursor = sqlDB.rawQuery(sql, arrayValues);			
			
			// Only the first matching row is used. Each valList column is stored under the
			// searchKeyList entry at the same position: for valList [col_x, col_y] and
			// searchKeyList [k1, k2], k1 maps to col_x's value and k2 to col_y's. No match or an
			// error returns an empty map.
			if (cursor.getCount() > 0) {
				if(cursor.moveToNext()) {
					int i = 0;
					for (String val : valList) {
						hashMap.put(searchKeyList.get(i), cursor.getString(cursor.getColumnIndex(val)));
						i++;
					}
				}
			}			
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error getLookupListDefinitions", "Error in Lookup data " + e.getMessage());
		} finally {
			if(cursor != null){cursor.close();}			
		}		
		return hashMap;
	}
	
	/**
	 * Returns each distinct value of one column, named by valKeyList, from a list's data table, in
	 * the order SQLite yields them. It returns an empty list when there are no rows or on error.
	 */
	public ArrayList<String> getLookupListData(String valKeyList, String listid) {
		ArrayList<String> dataList = new ArrayList<String>();
		Cursor cursor = null;
		
		try {
			String sql = "SELECT DISTINCT " + quoteIdentifier(valKeyList) + " FROM " + quoteIdentifier(listid);
			cursor = sqlDB.rawQuery(sql, new String[] {});
			
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					dataList.add(cursor.getString(cursor.getColumnIndex(valKeyList)));
				}
			}
			cursor.close();
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error getLookupListData", "Error in Lookup " + e.getMessage());
		} finally {
			if(cursor != null) cursor.close();
		}		
		return dataList;
	}
	
	/**
	 * True when exactly one LookupList definition has this ListId; it checks the definition row,
	 * not the data table.
	 */
	public Boolean getLookupData(String listid) {
		long rowsAffected = DatabaseUtils.queryNumEntries(sqlDB, "LookupList", "ListId=?", new String[] {listid});
		return rowsAffected == 1;
	}
	
	/**
	 * Returns the first definition row for the id, or null when none exists or the query fails.
	 */
	public LookupData getLookupListDefinitionById(String id) {
		LookupData ld = null;
		Cursor cursor = null;
		
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM LookupList WHERE ListId=?", new String[] {id});
			
			if (cursor.moveToNext()) {
				ld = new LookupData();
				ld.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
				ld.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				ld.setName(cursor.getString(cursor.getColumnIndex("Name")));
				ld.setListId(cursor.getString(cursor.getColumnIndex("ListId")));
				ld.setPath(cursor.getString(cursor.getColumnIndex("Path")));
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return ld;
	}
	
	/**
	 * Same lookup for a global list definition by Id; CreateDate and UpdateDate are not copied.
	 */
	public GlobalListData getGlobalListDataById(String id) {
		GlobalListData ld = null;
		Cursor cursor = null;
		
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM GlobalList WHERE Id=?", new String[] {id});
			
			if (cursor.moveToNext()) {
				ld = new GlobalListData();
				ld.setAccountId(cursor.getInt(cursor.getColumnIndex("AccountId")));
				ld.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
				ld.setListName(cursor.getString(cursor.getColumnIndex("ListName")));
				ld.setId(cursor.getString(cursor.getColumnIndex("Id")));
				ld.setPath(cursor.getString(cursor.getColumnIndex("Path")));
			}
			
		} catch (Exception e) {
			Utilities.logException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return ld;
	}
	
	/**
	 * Returns the account's lookup definitions, or null when there are none or on error.
	 */
	public ArrayList<LookupData> getLookupListDefinitions(int accntId) {
		ArrayList<LookupData> lookupList = null;
		Cursor cursor = null;
		
		try {
			cursor = sqlDB.rawQuery("SELECT * FROM LookupList WHERE AccountId = ?", new String[] {String.valueOf(accntId) });
				
			if(cursor.getCount() > 0) {
				lookupList = new ArrayList<LookupData>();
				while (cursor.moveToNext()) {
					LookupData lookupData = new LookupData();
					// The account id comes from the argument, which equals the stored value for
					// every row the WHERE clause matched.
					lookupData.setAccountId(accntId);
					lookupData.setListId(cursor.getString(cursor.getColumnIndex("ListId")));
					lookupData.setName(cursor.getString(cursor.getColumnIndex("Name")));
					lookupData.setPath(cursor.getString(cursor.getColumnIndex("Path")));
					lookupData.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
					
					lookupList.add(lookupData);
				}
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", "Error in getLookupListDefinitions, accountId = " + accntId + ", error = " + e.getMessage());
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return lookupList;
	}
	
	/**
	 * Deletes the definition rows for a list id; dropping the data table is left to
	 * deleteLookupListDataTable. False when nothing was deleted or the delete threw.
	 */
	public boolean deleteLookupListDefinition(String listId) {
		int rows = 0;
		boolean result = true;  
		
		try {
			Utilities.logInfo("DBAdapter", "Deleting lookup list definition : listId = " +  listId);
			rows = sqlDB.delete("LookupList", "ListId=?", new String[] {String.valueOf(listId)});
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", 
					"Error deleting lookup list definition : listId = " +  listId + 
					". Exception : " + e.getMessage());
		}
		
		if (rows <= 0) result = false;
		
		return result;
	}
	
	/**
	 * Counts rows of a list's data table through queryNumEntries with the bracketed name. A
	 * missing table throws, and the error is logged and reported as false, the same as an empty
	 * table.
	 */
	public boolean lookupHasData(String listid) {
		boolean hasDataInLookup = false;
		long rowsAffected = 0;
		
		try {
			rowsAffected = DatabaseUtils.queryNumEntries(sqlDB, quoteIdentifier(listid));
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error lookupHasData", 
					"Error checking lookup list for data : listId = " +  listid + 
					". Exception : " + e.getMessage());
		}
		
		if (rowsAffected > 0) hasDataInLookup = true;

		return hasDataInLookup;
	}
	
	//used to check for table not found errors
	public boolean lookupListTableHasData(String listid) {
		boolean hasDataInLookup = false;
		long rowsAffected = 0;
		// A missing table makes compileStatement throw, which the catch turns into false, so
		// callers cannot tell it apart from an empty table.
		String query = "SELECT COUNT(*) FROM " + quoteIdentifier(listid);
		
		try {
			SQLiteStatement statement = sqlDB.compileStatement(query);
			try {
				rowsAffected = statement.simpleQueryForLong();
			} finally {
				statement.close();
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", 
					"Error checking lookup list table for row count : table = " +  listid + 
					". A table not existing condition is not considered an error. Exception : " + e.getMessage());
		}
		
		if (rowsAffected > 0) hasDataInLookup = true;

		return hasDataInLookup;
	}
	
	/**
	 * Drops a list's data table if it exists; true unless compiling or running the statement
	 * throws.
	 */
	public boolean deleteLookupListDataTable(String listid) {
		boolean result = true;
		
		try {
			Utilities.logInfo("DBAdapter", "Deleting lookup list entry table : listId = " +  listid);
			// Uses the cleaned name in the bracketed form used elsewhere in this class.
			String query = "DROP TABLE IF EXISTS " + quoteIdentifier(cleanTableName(listid));
			SQLiteStatement statement = sqlDB.compileStatement(query);
			try {
				statement.execute();
			} finally {
				statement.close();
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("DBAdapter", 
					"Error deleting lookup list entry table : listId = " +  listid + 
					". Exception : " + e.getMessage());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Drops any existing table for the list and creates it with one VARCHAR column per distinct
	 * name. Spaces are removed, duplicates collapse, and a name lacking "col_" gets it, so "a, b,
	 * a" gives [col_a] and [col_b] in HashSet order. An invalid name makes execSQL throw to the
	 * caller.
	 */
	private void createLookupTable(String columns, String lookTable) {
		if (tableExists(lookTable) ) {
			deleteLookupListDataTable(lookTable);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(quoteIdentifier(lookTable));		
		sb.append(" ( ");
		
		String[] arrayColumns = columns.replaceAll(" ", "").split(",");
		// The HashSet removes repeated names, which SQLite rejects as duplicate columns in CREATE
		// TABLE, but it also drops the order in which the names were given.
		HashSet<String> hashSet = new HashSet<String> (Arrays.asList(arrayColumns));
		ArrayList<String> fieldsList = new ArrayList<String>(hashSet);
		
		String separator = "";
		for(String colName : fieldsList) {
			if (!colName.startsWith("col_")) {
				colName = "col_" + colName;
			}	
			sb.append(separator);
		
			sb.append("[");
			sb.append(colName.replaceAll(" ", "").replace("]", ""));
			sb.append("]");
			sb.append(" VARCHAR");
			separator  = ",";
		}		
		
		sb.append(");");
		sqlDB.execSQL(sb.toString());
			
		
	}
	
	/**
	 * Adds an AccountId column with default 0 to User. When SQLite rejects the ALTER TABLE, for
	 * instance because the column already exists, the method returns false instead of throwing.
	 */
	public boolean addAccountId() {
		try {
			String orderBySql = "ALTER TABLE User ADD COLUMN AccountId INTEGER DEFAULT 0;";
			sqlDB.execSQL(orderBySql);
			return true;
		} catch (SQLiteException e) {
			return false;
		}
	}
	
	/**
	 * Same column addition for FormInstance; rows already present read AccountId 0.
	 */
	public boolean addAccountIdToFormInstance() {
		try {
			String orderBySql = "ALTER TABLE FormInstance ADD COLUMN AccountId INTEGER DEFAULT 0;";
			sqlDB.execSQL(orderBySql);
			return true;
		} catch (SQLiteException e) {
			return false;
		}
	}
	
	/**
	 * Same column addition for FormLibrary.
	 */
	public boolean addAccountIdToFormLibrary() {
		try {
			String orderBySql = "ALTER TABLE FormLibrary ADD COLUMN AccountId INTEGER DEFAULT 0;";
			sqlDB.execSQL(orderBySql);
			return true;
		} catch (SQLiteException e) {
			return false;
		}
	}
	
	/**
	 * Same column addition for FormDispatch; formDispatchList treats the resulting 0 as the
	 * current account.
	 */
	public boolean addAccountIdToFormDispatch() {
		try {
			String orderBySql = "ALTER TABLE FormDispatch ADD COLUMN AccountId INTEGER DEFAULT 0;";
			sqlDB.execSQL(orderBySql);
			return true;
		} catch (SQLiteException e) {
			return false;
		}
	}
	
	/**
	 * Same column addition for FormLibraryGroup; the 0 default is matched by the "AccountId=0"
	 * filters in the group queries.
	 */
	public boolean addAccountIdToLibraryGroup() {
		try {
			String orderBySql = "ALTER TABLE FormLibraryGroup ADD COLUMN AccountId INTEGER DEFAULT 0;";
			sqlDB.execSQL(orderBySql);
			return true;
		} catch (SQLiteException e) {
			return false;
		}
	}
	
	private String cleanTableName(String tableName) {
		// Keeps only letters, digits, '_' and '-'; for example "list 1;x" becomes "list1x". The
		// result is bracketed before it is placed into DROP TABLE.
		return tableName.replaceAll("[^a-zA-Z0-9_-]", "");
	}
	
	/**
	 * Wraps a name in square brackets for SQL and removes every ']' so the name cannot end the
	 * bracket early; "a]b" becomes "[ab]". A null name becomes "[null]" through String.valueOf.
	 */
	private static String quoteIdentifier(String name) {
		return "[" + String.valueOf(name).replace("]", "") + "]";
	}
	
	/**
	 * Joins bracketed names with commas and skips null entries, so ["a", null, "b"] gives
	 * "[a],[b]".
	 */
	private static String quotedColumnList(ArrayList<String> cols) {
		StringBuilder sb = new StringBuilder();
		for (String col : cols) {
			if (col == null) continue;
			if (sb.length() > 0) sb.append(",");
			sb.append(quoteIdentifier(col));
		}
		return sb.toString();
	}
	
	/**
	 * Creates FormLibraryGroup with an index on FormLibraryId, and FormLibraryForms with a
	 * composite primary key, each only when missing; any failure returns false.
	 */
	public boolean createLibraryGroupTables() {
		boolean result = true;
		try {
			if (!tableExists("FormLibraryGroup")) {
				String sql = 
					"CREATE TABLE FormLibraryGroup (" +
					"FormLibraryId 	INTEGER NOT NULL, " +
					"LibraryName 		VARCHAR	NOT NULL, " +
					"FormCount 		INTEGER NOT NULL, " +
					"UserId 			INTEGER NOT NULL, " +
					"AccountId 		INTEGER NOT NULL" +
					");";
		        sqlDB.execSQL(sql);				
				
				sql = "CREATE INDEX IF NOT EXISTS "
				        + "formLibraryGroup_id_index on FormLibraryGroup (FormLibraryId);";
				sqlDB.execSQL(sql);
			}
			
			// The primary key on (FormLibraryId, FormId) lets a form appear at most once per
			// library.
			if (!tableExists("FormLibraryForms")) {
				String sql = 
					"CREATE TABLE FormLibraryForms (" +
					"FormLibraryId 			INTEGER NOT NULL, " +
					"FormId 					INTEGER NOT NULL, " +
							
					"PRIMARY KEY (FormLibraryId, FormId)" +
						");";
					sqlDB.execSQL(sql);
					
			}
			
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("Error createLibraryGroupTables", "Error creating Library Group tables " + e.getMessage());
				result=  false;
			}
			
			return result;
		}	

	
	public boolean insertLibraryGroups(ArrayList<LibraryGroup> formLibraryGroup, int userid, int accountid) {
		boolean result = false;
		
		try {
			
			// A null or empty list returns true and keeps the user's existing groups; a userid of
			// 0 skips the delete, so the new groups are added beside any old rows.
			if(formLibraryGroup != null && formLibraryGroup.size() > 0) {
				
				//delete existing
				if(userid != 0) sqlDB.delete("FormLibraryGroup", "userId=?", new String[] {String.valueOf(userid)});
				
				//add it; the result reflects the last insert
				for(LibraryGroup group : formLibraryGroup) {
					ContentValues initialValues = new ContentValues();
					initialValues.put("LibraryName",  group.getLibraryName());
					initialValues.put("FormLibraryId",  group.getLibraryId());
					initialValues.put("FormCount",  group.getCount());
					initialValues.put("UserId",  userid);
					initialValues.put("AccountId",  accountid);
					
					result = sqlDB.insert("FormLibraryGroup", null, initialValues) > 0;
				}
			} else{
				result=true;
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error insertLibraryGroups", "Error inserting into Library Group tables " + e.getMessage());
			result=false;
		}
		
		return result;
		
	}
	
	/**
	 * A libraryId of 0 deletes nothing and returns false.
	 */
	public Boolean deleteLibraryGroupForms(int libraryId){
		int num = 0;
		if(libraryId != 0) num = sqlDB.delete("FormLibraryForms", "FormLibraryId=?", new String[] {String.valueOf(libraryId)});
		
		return num > 0;
	}
	
	/**
	 * Replaces a library's form memberships with the given forms; null or empty input returns true
	 * without deleting anything.
	 */
	public boolean insertLibraryGroupForms(ArrayList<FormSimple> forms, int libraryId) {
		boolean result = false;
		
		try {
			
			if(forms != null && forms.size() > 0) {
				
				//delete existing
				if(libraryId != 0) deleteLibraryGroupForms(libraryId);
				
				//add it; the result reflects the last insert
				for(FormSimple flib : forms) {
					ContentValues initialValues = new ContentValues();
					initialValues.put("FormLibraryId",  libraryId);
					initialValues.put("FormId",  flib.getFormId());				
					
					// A FormId repeated in the input breaks the composite primary key, so insert
					// returns -1 for that row, and the result is false if that row was the last
					// one.
					result = sqlDB.insert("FormLibraryForms", null, initialValues) > 0;
				}
			} else{
				result=true;
			}
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Error insertLibraryGroupForms", "Error insereting into Library Group Forms tables " + e.getMessage());
			result=false;
		}
		
		return result;
	}
	
	
	/**
	 * Process-wide SQLiteOpenHelper that places the database file under the media storage
	 * directory and fills it from a bundled asset instead of through onCreate. DBAdapter takes its
	 * connections from open(), which opens that file directly.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		 
		/**
		 * The single instance created lazily by getInstance.
		 */
		private static DatabaseHelper mInstance = null;
		/**
		 * Name of both the bundled asset that is copied and the file on disk.
		 */
		private static String DB_NAME = "FastField.sqlite";
		/**
		 * Directory set by the constructor; checkDataBase, copyDataBase and open all read it, so
		 * it stays empty until getInstance has built the helper.
		 */
		private static String DB_PATH = "";
		private static String TAG = "DataBaseHelper";
		 
		private final Context mContext;
		
		/**
		 * Synchronized lazy creation. The application context is kept rather than the caller's
		 * context, so the static instance holds no activity.
		 */
		static synchronized DatabaseHelper getInstance(Context context){
			if(mInstance == null) {
	            mInstance = new DatabaseHelper(context.getApplicationContext());
			}
			return mInstance;
		}
		
		/**
		 * Passes version 1 to the superclass and leaves onUpgrade empty, so no version-based
		 * migration runs. Schema additions come from DBAdapter's ALTER TABLE and create...Tables
		 * methods. It then creates the directory and copies the database in when none exists,
		 * logging rather than throwing on failure.
		 */
		private DatabaseHelper(Context applicationContext) {
			
	        super(applicationContext, DB_NAME, null, 1);
	        // The media storage directory plus "/databases/", so DB_PATH + DB_NAME names the
	        // database file.
	        DB_PATH = Utilities.mediaStorageDirectory() + "/databases/";
	        File dir = new File(DB_PATH);
	        //Create Paths if it doesnt exist
	        boolean doSuccessful = true;
	        
	        if (!dir.exists()) doSuccessful = dir.mkdirs();
	        
	        if (!doSuccessful) {
	        	Utilities.logError("DatabaseHelper", "Could not create local directory for : " + DB_PATH);
	        }
	        this.mContext = applicationContext;
	        
	        try {
	        	createDataBase();
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logInfo(TAG, 
						"UnableToCreateDatabase " + e.getMessage());
			}    

	 
	    }
		 
		  /**
		   * Copies the bundled database only when no file exists at DB_PATH + DB_NAME; an existing
		   * file is kept as it is.
		   */
		  private void createDataBase() {
		 
	    	boolean dbExist = checkDataBase();
	    	 
	    	if(dbExist){
	    		//do nothing - database already exist
	    	} else{
	        	// The superclass's own database is opened and closed before the copy; a copy error
	        	// is only logged, and open() will later create an empty file at the path.
	        	this.getReadableDatabase();
	        	this.close();
	        	
	        	try {
	    			copyDataBase();
	    		} catch (IOException e) {
	    			Utilities.logException(e);
					Utilities.logInfo(TAG, 
							"ErrorCopyingDataBase " + e.getMessage());
	        	}
		        	
	    	}
		 
	    }
	 
	    /**
		 * Check if the database file already exists.
		 * @return true if it exists, false if it doesn't
		 */
		private boolean checkDataBase() {	 
	    	File dbFile = new File(DB_PATH + DB_NAME);
	    	return dbFile.exists();
	    }	 
	 
	    /**
	     * Copies the bundled database from the assets folder to DB_PATH.
	     * */
		private void copyDataBase() throws IOException {
	    	//Open your local db as the input stream 
	    	InputStream myInput =  mContext.getAssets().open(DB_NAME);
	 
	    	String outFileName = DB_PATH + DB_NAME;
	 
	    	// Creates or truncates the file at DB_PATH + DB_NAME; the directory must exist, which
	    	// the constructor tries to ensure.
	    	OutputStream myOutput = new FileOutputStream(outFileName);

	    	//transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	
	    	// read returns -1 at the end of the stream, which ends the loop; each pass copies up
	    	// to 1024 bytes.
	    	while ((length = myInput.read(buffer))>0){
	    		myOutput.write(buffer, 0, length);
	    	}
	 
	    	//Close the streams
	    	myOutput.flush();
	    	myOutput.close();
	    	myInput.close();
	    }
	 
	    /**
	     * Opens DB_PATH + DB_NAME for reading and writing, creating an empty file if none exists.
	     * On failure it logs and returns null, which DBAdapter.open then stores in sqlDB.
	     */
	    SQLiteDatabase open() throws SQLException {	    	 
	    	String myPath = DB_PATH + DB_NAME;	    	
	    	try {
	    		return SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
	    	} catch(Exception e) {
	    		Utilities.logException(e);
		    	Utilities.logError(TAG, "SQLiteDatabase open() from path: " + myPath + ", Error : " + e.getMessage());
	    	}
	    	
	    	return null;
	    }
	 
		@Override
	    public synchronized void close() {	 
	    	    super.close();
	    }
		
		@Override
	    public void onCreate(SQLiteDatabase db) {
	    	//Empty because the database is copied from assets
	    }
	 
		/**
		 * Also empty; with version 1 passed to the superclass there is no version change for it to
		 * handle.
		 */
		@Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	 
	    }
	}
}
