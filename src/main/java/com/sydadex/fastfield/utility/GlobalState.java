/*
 * Acts as the Android application object and a process-wide holder of mutable state, which other
 * code reaches through getInstance and reads or writes directly through its public fields.
 * onCreate stores the instance in a static field, registers lifecycle callbacks and loads
 * white-label settings from string resources. It then starts crash reporting outside dev mode,
 * creates a remote logger and configures the shared image loader. getInstance returns null until
 * onCreate has run, so getCustomMenu and any other static access depend on that order.
 */
package com.sydadex.fastfield.utility;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.logentries.android.AndroidLogger;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GlobalState extends MultiDexApplication {

    // Properties
    public Boolean isTwoPane = false;
    /**
     * The menu selection starts on the in-progress entry until another position is stored here.
     */
    public int menuSelectedPosition = Constants.MENU_IN_PROGRESS;
    public Form currentForm = null;
    /**
     * User and account ids start at -1 before any value is assigned.
     */
    public int currentUserId = -1;
    public String currentUserName = "";
    public int currentAccountId = -1;
    public int debugAccountId = 0;
    public String pendingFieldKey = null;
    public Object pendingFieldValue = null;
    public String refreshFieldKey = null;
    public int currentSubformIndex = 0;
    public Context context = null;
    public Boolean isDispatchLaunch = false;
    public Boolean isDispatchRefLaunch = false;
    public Boolean isAnonDispatchLaunch = false;
    public Boolean isOpenFormLaunch = false;
    public Boolean isOpenFormLoading = false;
    public Boolean isOpenInBox = false;
    public Boolean isReturnToURLOnSubmit = false;
    public Boolean isNotification = false;
    public Boolean isLoggedIn = false;
    public String launchToken;
    public Boolean workOffline = false;
    public Boolean autoSyncForms = true;
    public Boolean debug = false;
    public String prodUrl = "";
    public Boolean mediaVisible = false;
    public String defaultDateFormat;
    public String notificationUser;
    public Boolean emailOnSubmit = false;
    public int daysToKeepSubmittedForms = -1;
    public int totalSubmissions = 0;
    public String fullName = null;
    public MenuItem addNewMenuItem;
    public boolean needsLocation = false;
    public boolean clearCookies = false;
    public boolean isSubmitted = false;
    public String currentPassword = "";
    public boolean pdfGenerated = false;
    public String pdfFilePath = "";
    public boolean pdfDisplayed = false;
    public boolean newSubForms = false;
    public HashMap<String, String> openFormFields;
    public int pendingValueReports = 0;
    public boolean isMultiSubform = false;
    public boolean formsMenuHidden = false;
    public boolean libraryMenuHidden = true;
    public boolean inBoxMenuHidden = false;
    public boolean syncMenuHidden = false;
    public boolean submittedMenuHidden = false;
    public boolean kioskMenuHidden = true;
    public boolean switchAccountsMenuHidden = true;
    public String returnUrl;
    public boolean kioskMode = false;
    public int kioskFormId = 0;
    public String dataPostUserName;
    public String dataPostPassword;
    public String dataPostAPIKey;
    public String dataPostSecurityMethod;
    public String deviceId = "";
    public String deviceDescription = "";
    public boolean hasTwoFactor = false;
    public ArrayList<CustomMenu> customMenus;
    public String customMenuFile;
    public int customMenuVersion;

    public boolean loadingDispatches = false;

    public AndroidLogger logger = null;

    /**
     * Set in onCreate; isApplicationVisible uses it only as a guard before asking
     * LifeCycleHandler.
     */
    public LifeCycleHandler lifeCycleHandler;
	
	// White Label
    private boolean whiteLabel;
    private boolean useExternalMemory;
    private boolean passwordProtectSettings;
    private boolean allowEditSubmittedForms;
    private String settingsPwd;
	private String storageDirectoryName = "";
	private String singleSignOnUrl = "";
	private String ssoReturnUrl = "";

    /**
     * Assigned only in onCreate, so it is null before the application object is created.
     */
    private static GlobalState instance;

    public static GlobalState getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {

        // The instance is published first so that code reached from the later startup steps can
        // already call getInstance.
        instance = this;
        instance.context = getApplicationContext();

        lifeCycleHandler = new LifeCycleHandler();
        registerActivityLifecycleCallbacks(lifeCycleHandler);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		//White Label
		storageDirectoryName = getApplicationContext().getString(R.string.storage_directory_name);
		singleSignOnUrl = getApplicationContext().getString(R.string.single_signon_url);
		ssoReturnUrl = getApplicationContext().getString(R.string.sso_return_url);
        // Boolean.valueOf(String) yields true only for "true" in any letter case, so an empty or
        // misspelled resource value turns the flag off.
        whiteLabel = Boolean.valueOf(getApplicationContext().getString(R.string.is_white_label));
        useExternalMemory = Boolean.valueOf(getApplicationContext().getString(R.string.use_external_memory));
        passwordProtectSettings = Boolean.valueOf(getApplicationContext().getString(R.string.password_protect_settings));
        allowEditSubmittedForms = Boolean.valueOf(getApplicationContext().getString(R.string.allow_edit_submitted_forms));
        settingsPwd = getApplicationContext().getString(R.string.settings_password);

        // Crash reporting is started only when DEV_MODE is false.
        if (!Constants.DEV_MODE) {

            Fabric.with(getApplicationContext(), new Crashlytics());
        }

        logger = AndroidLogger.getLogger(getApplicationContext(), "YOUR_LOGENTRIES_TOKEN");

        // The image loader is configured during startup, before any screen can request images from
        // it.
        initImageLoader(getApplicationContext());
        super.onCreate();

    }

    @Override
    public void onTerminate() {

        // Android calls onTerminate only in emulated process environments, not on production
        // devices.
        LocationServiceHelper.destroy();
        super.onTerminate();
    }

    /**
     * Static so it can be called with any context; it builds a loader that runs one step below
     * normal thread priority, keeps an unbounded disc cache in the download cache directory and
     * writes debug logs.
     */
    public static void initImageLoader (Context context) {

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 1).discCache(new UnlimitedDiscCache(new File(Utilities.downloadCacheStorageDirectory()))).writeDebugLogs().build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Scans customMenus in order and returns the first menu whose index equals menuIndex. For
     * example, with menus indexed 0 and 2, a request for 2 returns the second entry. It returns
     * null when the list is null, empty or has no match.
     */
    public static CustomMenu getCustomMenu(int menuIndex) {

        GlobalState appState = getInstance();
        ArrayList<CustomMenu> menus = appState.customMenus;
        if (menus != null && menus.size() > 0) {
            for (CustomMenu menu : menus) {
                if (menu.getMenuIndex() == menuIndex) {
                    return menu;
                }
            }
        }
        return null;
    }

    /**
     * Returns true while the handler does not exist yet; otherwise the answer comes from the
     * static LifeCycleHandler state.
     */
    public boolean isApplicationVisible() {

        if(lifeCycleHandler != null) {
            return LifeCycleHandler.isApplicationVisible();
        }
        return true;
    }
	
	// White Label
	public String getStorageDirectoryName() {
		return storageDirectoryName;
	}

	public String getSingleSignOnUrl() {
		return singleSignOnUrl;
	}

	public String getSsoReturnUrl() {
		return ssoReturnUrl;
	}

    /**
     * Like the other white-label values, this is read once in onCreate and has no setter, so it
     * stays fixed for the life of the process.
     */
    public boolean isWhiteLabel() {
        return whiteLabel;
    }

    public boolean isUseExternalMemory() {
        return useExternalMemory;
    }

    public boolean isPasswordProtectSettings(){
        return passwordProtectSettings;
    }

    public boolean isAllowEditSubmittedForms() {
        return allowEditSubmittedForms;
    }

    public String getSettingsPwd() {
        return settingsPwd;
    }
}
