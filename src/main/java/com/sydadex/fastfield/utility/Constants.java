package com.sydadex.fastfield.utility;

/**
 * Accounts for certain constants used in the project, as well as some enumerations
 */
@SuppressWarnings("unused")
public class Constants
{
	public static final Boolean DEV_MODE				= false;			// flag that selects the dev server instead of prod
	/**
	 * Always follows DEV_MODE, so switching DEV_MODE also switches dev features.
	 */
	public static final Boolean DEV_FEATURE_MODE		= DEV_MODE;
	
	public static final String START_TRIAL_URL			= "https://www.forms-vendor.example/start-trial.html";
	
	// MARK: MENU IDS BY ENUMERATION ORDER
	public static final int MENU_INBOX 					= 0;
	/**
	 * Each menu ID is the previous one plus one, giving 0 (inbox) through 10 (CUSTOM_MENU).
	 * Inserting or reordering a line shifts every later ID.
	 */
	public static final int MENU_LIBRARIES 				= MENU_INBOX + 1;
	public static final int MENU_ALL_FORMS 				= MENU_LIBRARIES + 1;
	public static final int MENU_IN_PROGRESS 			= MENU_ALL_FORMS + 1;
	public static final int MENU_SYNC 					= MENU_IN_PROGRESS + 1;
	public static final int MENU_SUBMITTED 				= MENU_SYNC + 1;
	public static final int MENU_KIOSK 					= MENU_SUBMITTED + 1;
	public static final int MENU_SETTINGS 				= MENU_KIOSK + 1;
	public static final int MENU_LOGOUT 				= MENU_SETTINGS + 1;
	public static final int SWITCH_ACCOUNTS 			= MENU_LOGOUT + 1;
	public static final int CUSTOM_MENU 				= SWITCH_ACCOUNTS + 1;
	
	// MARK: RESULT CODES
	public static final int RESULT_GLOBAL_STATE_INVALID	= 7600;
	
	// MARK: OTHER FIELDS
	public static final Integer RESULT_DELETE_PHOTO 			= 6979;
	/**
	 * The photo result codes must stay distinct from each other: delete is 6979, camera retake
	 * 6999, library retake 6989.
	 */
	public static final Integer RESULT_RETAKE_PHOTO_CAMERA 		= 6999;
	/**
	 * Derived from the delete code: 6979 + 10 = 6989.
	 */
	public static final Integer RESULT_RETAKE_PHOTO_LIBRARY 	= RESULT_DELETE_PHOTO + 10;
	public static final String RETAKE_OLD_FILE_NAME_WITH_EXT = "retakeOldFileNameWithExt";
	
	// MARK: DISPATCH STATUSES
	public static final String DISPATCH_STATUS_DISPATCHED	= "Dispatched";
	/**
	 * These strings are compared as exact text, so changing the spelling or case changes which
	 * statuses match.
	 */
	public static final String DISPATCH_STATUS_STARTED		= "Started";
	public static final String DISPATCH_STATUS_COMPLETED	= "Completed";
	public static final String DISPATCH_STATUS_ON_DEVICE	= "OnDevice";
	
	// MARK: IMAGE PROCESSING
	public static final float IMAGE_OVERLAY_TEXT_SIZE_PX		= 45.0f;	// text size on image
	public static final int IMAGE_PROCESSING_MAX_FINAL_SIZE		= 1024;		// desired size to obtain on largest dimension (height or width)
	public static final int IMAGE_THUMBNAIL_SAVE_SIZE			= 300;		// desired thumbnail size to obtain on largest dimension (height or width)
	
	// MARK: SUPPORT INFO
	public static final String[] SUPPORT_NOTIFICATION			= {"support@mail.example"};
	public static final String[] SUPPORT_NOTIFICATION_CC		= {"support-cc@mail.example"};
	
	// MARK: GENERAL
	public static final String BASE_DEV_URL						= "https://dev-server.example/";
	public static final String BASE_PROD_US_URL					= "https://prod-server.example/";
	
	public static final Boolean PRELOAD_MEDIA					= Boolean.TRUE;
	
	// field picker request codes
	public static final Integer FIELD_AUDIOPICKER_REQUEST_CODE						= 3000;
	/**
	 * Each picker has its own request code so a returned result can be traced to the picker that
	 * started it. A new code must not reuse any value already here, including
	 * REQUEST_DRAWING_ACTIVITY (6800).
	 */
	public static final Integer FIELD_SUBFORMPICKER_REQUEST_CODE						= 4000;
	public static final Integer FIELD_SIGNATUREPICKER_REQUEST_CODE					= 5000;
	public static final Integer FIELD_PHOTOPICKER_REQUEST_CODE						= 6000;
	public static final Integer FIELD_PHOTOPICKER_MULTI_REQUEST_CODE				= 6500;
	public static final Integer FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE			= 6600;
	public static final Integer FIELD_PHOTOGALLERY_REQUEST_CODE						= 6750;
	public static final Integer FIELD_PHOTOEDITOR_REQUEST_CODE						= 6900;
	public static final Integer FIELD_VIDEOPICKER_REQUEST_CODE						= 7000;
	public static final Integer FIELD_LISTPICKERFILTER_REQUEST_CODE					= 8000;
	public static final Integer FIELD_LOCATION_REQUEST_CODE							= 9000;
	public static final Integer FIELD_WEBLINK_REQUEST_CODE							= 9900;
	public static final Integer FIELD_BARCODE_CODE									= 10000;
	public static final Integer FIELD_NFC_CODE										= 10100;
	
	// photo edit activity request for drawing line size
	public static final float[] DRAWING_LINE_SIZES_DP						= {1.5f, 3.5f, 6.0f, 10.0f, 14.0f, 18.0f, 21.0f, 25.0f, 27.0f, 30.0f};   // in dp (density independent pixels)
	public static final Integer REQUEST_DRAWING_ACTIVITY					= 6800;
}
