/*
 * Copies the current account's global lists and lookup lists from the server into the local
 * database. A list is skipped when its stored version matches the server's and its local table
 * already holds data. loadLists fetches the account's definitions through LibraryUtils, then syncs
 * global lists and after that lookup lists, each step opening and closing its own DBAdapter. A
 * failed global-list step shows an alert dialog, while a failed lookup step is only logged.
 * loadLookupListById and loadGlobalListById refresh one list by id against a definition fetched
 * through GatekeeperApiClient, using the context held by GlobalState instead of the instance's
 * context.
 */
package com.sydadex.fastfield.utility;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoadLookupGlobalLists {
    /**
     * Used to build DBAdapter, LibraryUtils and the failure AlertDialog, so it must be a context
     * that can show a dialog.
     */
    private Context mContext;

    public LoadLookupGlobalLists(Context context)
    {
        mContext=context;
    }

    /**
     * Does nothing while currentAccountId is -1. The global and lookup blocks are independent, so
     * a global-list failure does not stop the lookup sync. The progress dialog receives status
     * text here and counting updates from the loaders.
     */
    public void loadLists(final TaskProgressDialog progressDialog)
    {
        if(GlobalState.getInstance().currentAccountId != -1)
        {
            LibraryUtils libraryUtils = new LibraryUtils(mContext);
            progressDialog.updateProgressMessage("Checking for updates to Global and Lookup lists...");

            // The result may be null; both blocks below check for that before reading either list
            // collection.
            AuthenticateResult authenticateResult = libraryUtils.retrieveLookupGlobalListDefinitions(GlobalState.getInstance().currentAccountId);

            if(authenticateResult != null && authenticateResult.getGlobalLists() != null && authenticateResult.getGlobalLists().size() > 0) {

                try {
                    String loadResult = loadGlobalListsToDb(authenticateResult.getGlobalLists(), progressDialog);

                    // Comparing from the literal means a null result also counts as failure and
                    // raises the alert.
                    if (!"Success".equalsIgnoreCase(loadResult)) {
                        loadListsFailure();
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                    loadListsFailure();
                }
            }

            // Lookup failures are only logged, unlike global-list failures, which show a dialog.
            if(authenticateResult != null && authenticateResult.getLookupLists() != null && authenticateResult.getLookupLists().size() > 0) {
                ArrayList<LookupData> lookupListDefinitions = authenticateResult.getLookupLists();

                try {
                    String lookupLoadResult = loadLookupListsToDb(lookupListDefinitions, progressDialog);
                    if (!"Success".equalsIgnoreCase(lookupLoadResult)) {
                        Utilities.logError("LoadLookupGlobalLists", "loadLists - " + lookupLoadResult);
                    }
                } catch (Exception e) {
                    Utilities.logException(e);
                }
            }
        }
    }

    /**
     * Returns "Success" for null or empty input without touching the database. Otherwise the
     * result is "Success", a table-creation failure message, or an exception message built in the
     * outer catch.
     */
    private String loadLookupListsToDb(ArrayList<LookupData> lookupListDefinitions, TaskProgressDialog progressDialog)
    {
        String returnMessage="Success";
        DBAdapter db=null;
        if(lookupListDefinitions != null && lookupListDefinitions.size() > 0)
        {
            try
            {
                db=new DBAdapter(mContext);
                db.open();
                
                // Every later step depends on the lookup definition table existing; if it cannot
                // be found or created, nothing is loaded.
                if(db.createLookupListTable())
                {
                    // Existing definitions are read only for the account id of the first new
                    // definition.
                    ArrayList<LookupData> existingLookupListDefinitions = db.getLookupListDefinitions(lookupListDefinitions.get(0).getAccountId());
                    Map<String, LookupData> existingLookupListMap = new HashMap<>();

                    if(existingLookupListDefinitions != null && existingLookupListDefinitions.size() > 0)
                    {
                        //put the current lookup listIds and version in a map for easy lookup later
                        for(LookupData exLookupData: existingLookupListDefinitions)
                        {
                            // Keys are lower-cased so a server id matches a local id regardless of
                            // case; if two local definitions share an id, the later one wins.
                            existingLookupListMap.put(exLookupData.getListId().toLowerCase(), exLookupData);
                        }

                    }

                    ArrayList<LookupData> createdLookupLists=new ArrayList<>();
                    boolean atLeastOneLookupTableCreated=false;
                    // For each server list: not stored locally means create only; stored with a
                    // different version means drop and recreate; same version but an empty table
                    // also means drop and recreate; same version with data means leave it alone.
                    // Example: local version 3 and server version 4 sets dropExistingTable and
                    // keeps createTable true.
                    for(LookupData newLookupData : lookupListDefinitions) {
                        boolean dropExistingTable = false;
                        boolean createTable = true;

                        if (existingLookupListDefinitions != null && existingLookupListDefinitions.size() > 0 && existingLookupListMap.containsKey(newLookupData.getListId().toLowerCase())) {
                            LookupData existingLookupData = existingLookupListMap.get(newLookupData.getListId().toLowerCase());
                            if (existingLookupData != null) {
                                dropExistingTable = true;
                                //check versions
                                if (existingLookupData.getVersion() == newLookupData.getVersion()) {
                                    //if table already exists and has data, then do not drop table or create new table
                                    db.open();
                                    if (db.lookupListTableHasData(existingLookupData.getListId())) {
                                        dropExistingTable = false;
                                        createTable = false;
                                    }
                                }
                            }
                        }

                        //if table already exists but is outdated or has no data, drop table and create new table
                        if (dropExistingTable) {
                            db.open();
                            // The definition row is removed together with the data table, so the
                            // recreated table starts with no stale definition.
                            db.deleteLookupListDefinition(newLookupData.getListId());
                            db.deleteLookupListDataTable(newLookupData.getListId());
                        }

                        if (createTable)
                        {
                            // Only lists whose data table was actually created are collected, and
                            // their data is then loaded in one batch call.
                            if(db.createLookupListDataTable(newLookupData))
                            {
                                atLeastOneLookupTableCreated=true;
                                createdLookupLists.add(newLookupData);
                            }
                        }
                    }
                    
                    if(atLeastOneLookupTableCreated)
                    {
                        try
                        {
                            // An exception here is logged, but returnMessage stays "Success", so
                            // loadLists treats the step as succeeded.
                            db.loadLookupListDataToDb(createdLookupLists, progressDialog);
                        }
                        catch(Exception e)
                        {
                            Utilities.logException(e);
                            Utilities.logError("StartActivity", "loadLookupListsToDb () - Error in loadLookupData. Exception : " + e.getMessage());
                        }
                    }
                }
                else
                {
                    returnMessage="Failed to find or create Lookup Tables";
                }
            }
            catch(Exception e)
            {
                Utilities.logError("LoadLookupGlobalLists", "Error in loadLookupListsToDb: " + e.getMessage());
                // The caller logs this text, because "Failed..." never equals "Success".
                returnMessage="Failed Loading Lookup Data Tables: " + e.getMessage();
            }
            finally
            {
                // Runs on every path, including the table-creation failure and exception branches.
                if(db!=null)
                    db.close();
            }
        }

        return returnMessage;
    }

    /**
     * Same versioning rules as the lookup loader. Each server definition is matched by a
     * case-insensitive linear scan over the stored definitions, and its values are downloaded from
     * the definition's path.
     */
    private String loadGlobalListsToDb(ArrayList<GlobalListData> globalListDefinitions, TaskProgressDialog progressDialog)
    {
        String returnMessage="Success";

        if(globalListDefinitions != null && globalListDefinitions.size() > 0) {
            DBAdapter db = null;

            try {
                db = new DBAdapter(mContext);
                db.open();

                if (db.createGlobalListTables()) {
                    ArrayList<GlobalListData> existingGlobalListDefinitions = db.getGlobalListDefinitions(globalListDefinitions.get(0).getAccountId());
                    int globalListCount = globalListDefinitions.size();
                    // The bar counts one step per definition, including skipped ones, so it always
                    // reaches the total. With 5 definitions it shows "Syncing 5 Global Lists..."
                    // and receives five increments.
                    progressDialog.startCounting(globalListCount, "Syncing " + globalListCount + " Global Lists...");

                    for (GlobalListData newGbDef : globalListDefinitions) {
                        // dropAndCreateTables defaults to true so a list that is new locally gets
                        // loaded. updateTable marks a list that already exists locally, whose old
                        // values and lookup record must be removed first. A version match with a
                        // nonzero value count clears both flags, so the list is skipped.
                        boolean dropAndCreateTables = true;
                        boolean updateTable = false;

                        if (existingGlobalListDefinitions != null && existingGlobalListDefinitions.size() > 0) {
                            for (GlobalListData exGbDef : existingGlobalListDefinitions) {
                                if (exGbDef.getId().equalsIgnoreCase(newGbDef.getId())) {
                                    updateTable = true;
                                    if (exGbDef.getVersion() == newGbDef.getVersion()) {
                                        // Does the table have any data?
                                        if (db.globalListValuesCount(newGbDef.getId()) != 0) {
                                            dropAndCreateTables = false;
                                            updateTable = false;
                                        }
                                    }
                                    // Stops at the first matching stored definition.
                                    break;
                                }
                            }
                        }

                        if (dropAndCreateTables) {
                            if (updateTable) {
                                // Delete global list values and lookup record.
                                db.deleteGlobalListLookupRecord(newGbDef.getId());
                                db.deleteGlobalListValues(newGbDef.getId());
                            }

                            //retrieve global list from server amd load into db
                            LibraryUtils libraryUtils = new LibraryUtils(mContext);
                            // If loadFile returns null, no values are added, but the lookup record
                            // below is still written.
                            ArrayList<DataSource> dataSources = libraryUtils.loadFile(newGbDef.getPath());

                            if(dataSources != null)
                            {
                                db.addGlobalListValues(newGbDef.getId(), dataSources);
                            }

                            // When no values were stored, the next sync sees a matching version
                            // with a zero count and downloads the list again.
                            db.addGlobalListLookupRecord(newGbDef);
                        }
                        progressDialog.incrementProgressBy(1);
                    }
                }
                else
                {
                    returnMessage="Failed to find or create Global List Tables";
                }
            } catch (Exception e) {
                // The exception is logged, but returnMessage stays "Success", so loadLists shows
                // no alert for it.
                Utilities.logException(e);
                Utilities.logError("LoadLookupGlobalLists", "Error in loadGlobalListsToDb " + e.getMessage());
            } finally {
                // Runs even after a failure, putting back the message shown before counting began.
                progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
                if(db!=null)
                    db.close();
            }
        }

        return returnMessage;
    }

    /**
     * Shows a modal alert whose OK button only dismisses it. Any exception from building or
     * showing the dialog is logged instead of propagated.
     */
    private void loadListsFailure()
    {
        try
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            alertDialogBuilder.setTitle("Error Loading Customer Global Lists");
            alertDialogBuilder
                    .setMessage("Error Loading Customer Global Lists")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }
                    );

            alertDialogBuilder.show();
        }
        catch(Exception e)
        {
            Utilities.logException(e);
        }
    }

    /**
     * Returns "Success" only when the local table already has data at the server's version. A
     * not-found message is returned when the server has no definition, and the exception text if
     * anything throws. When a reload is attempted, whether it succeeds or not, the result stays
     * null.
     */
    public String loadLookupListById(String listId)
    {
        String returnMessage=null;
        DBAdapter db=null;
        try
        {
            db=new DBAdapter(GlobalState.getInstance().context);
            db.open();
            LookupData lookupDataFromServer = GatekeeperApiClient.getInstance().retrieveLookupListDefinitionById(listId);

            if(lookupDataFromServer == null)
            {
                returnMessage="Lookup list was not found. Please verify that it has not been deleted.";
            }
            else
            {
                boolean dropAndCreateTable = true;
                // The version is compared only when the table has data, so an empty local table is
                // always rebuilt.
                if(db.lookupListTableHasData(listId))
                {
                    LookupData localLookupData = db.getLookupListDefinitionById(listId);
                    if(localLookupData != null)
                    {
                        if (localLookupData.getVersion() == lookupDataFromServer.getVersion())
                        {
                            //if version didn't change and table already exists and has data, then do not drop and create table
                            dropAndCreateTable = false;
                            returnMessage="Success";
                        }
                    }
                }

                // Short-circuit evaluation means the definition table is checked or created only
                // when a rebuild is needed. If it cannot be created, no reload happens and the
                // result stays null.
                if(dropAndCreateTable && db.createLookupListTable())
                {
                    //delete existing lookup table
                    db.deleteLookupListDefinition(listId);
                    db.deleteLookupListDataTable(listId);

                    try
                    {
                        // Failures here are logged and do not change the returned value.
                        db.createAndLoadLookupDataTable(lookupDataFromServer);
                    }
                    catch(Exception e)
                    {
                        Utilities.logException(e);
                        Utilities.logError("LoadLookupGlobalLists", "loadLookupListById - Error in loadLookupData. listId = " + lookupDataFromServer.getListId() + ", listName = " + lookupDataFromServer.getName() + ". Exception : " + e.getMessage());
                    }
                }
            }
        }
        catch(Exception e)
        {
            returnMessage=e.getMessage();
        }
        finally
        {
            if(db!=null)
                db.close();
        }

        return returnMessage;
    }

    /**
     * Static, so it uses GlobalState's context, and results are reported only through the log.
     * Anonymous dispatch launches use the anonymous endpoint to fetch the definition.
     */
    public static void loadGlobalListById(String globalListId)
    {
        try
        {
            GlobalListData gbDefFromServer = null;

            if(GlobalState.getInstance().isAnonDispatchLaunch)
            {
                gbDefFromServer=GatekeeperApiClient.getInstance().retrieveAnonymousGlobalListById(globalListId);
            }
            else
            {
                gbDefFromServer=GatekeeperApiClient.getInstance().retrieveGlobalListById(globalListId);
            }

            if(gbDefFromServer == null)
            {
                // A missing server definition leaves the local copy untouched.
                Utilities.logError("StartActivity", "Error in loadGlobalListById() - Global list was not found. Please verify that it has not been deleted. globalListId = " + globalListId);
            }
            else
            {
                DBAdapter db = null;
                try
                {
                    db=new DBAdapter(GlobalState.getInstance().context);
                    db.open();

                    boolean dropAndCreateTables = true;
                    // Any of the three checks below failing keeps dropAndCreateTables true, which
                    // includes a list with no local definition at all.
                    GlobalListData existingGlobalListData = db.getGlobalListDataById(globalListId);
                    if(existingGlobalListData != null)
                    {
                        if (existingGlobalListData.getId().equalsIgnoreCase(gbDefFromServer.getId())) {
                            if (existingGlobalListData.getVersion() == gbDefFromServer.getVersion()) {
                                // Does the table have any data?
                                if (db.globalListValuesCount(gbDefFromServer.getId()) != 0) {
                                    dropAndCreateTables = false;
                                }
                            }
                        }
                    }

                    if (dropAndCreateTables)
                    {
                        // Deletion runs unconditionally before reloading, which is harmless for a
                        // list that was never stored. The order is the same as the batch path:
                        // delete, download values, then write the lookup record.
                        if (db.createGlobalListTables())
                        {
                            //delete global list & lookup record before inserting again
                            db.deleteGlobalListLookupRecord(globalListId);
                            db.deleteGlobalListValues(globalListId);

                            //retrieve global list from server amd load into db
                            LibraryUtils libraryUtils = new LibraryUtils(GlobalState.getInstance().context);
                            ArrayList<DataSource> dataSources = libraryUtils.loadFile(gbDefFromServer.getPath());

                            if(dataSources != null)
                            {
                                db.addGlobalListValues(globalListId, dataSources);
                            }

                            // Create the global list lookup record.
                            db.addGlobalListLookupRecord(gbDefFromServer);
                        }
                        else
                        {
                            Utilities.logError("StartActivity", "Error in loadGlobalListById() - unable to create table, globalListId = " + globalListId);
                        }
                    }
                }
                catch(Exception e)
                {
                    Utilities.logException(e);
                    Utilities.logError("LoadLookupGlobalLists", "Error in loadGlobalListById(), globalListId = " + globalListId + ", exception : " + e.getMessage());
                }
                finally
                {
                    if(db!=null)
                        db.close();
                }
            }
        }
        catch(Exception e)
        {
            // Catches exceptions raised while fetching the definition from the server, so none of
            // those leave this method.
            Utilities.logException(e);
            Utilities.logError("LoadLookupGlobalLists", "Error in loadGlobalListById(), main globalListId = " + globalListId + ", exception : " + e.getMessage());
        }
    }
}
