/*
 * Shows one form field's location on a Google map and lets the user capture, replace, delete or
 * get directions to it. onCreate looks the field up in the current form held by GlobalState and
 * requests the map asynchronously. onMapReady then places a marker at the field's saved
 * coordinates or, for an empty field, at the last known network position before starting GPS and
 * network updates. The location listener keeps mLatitude, mLongitude and mAccuracy current and
 * moves the marker, and saveLocation copies those values into a FastFieldLocation on the field.
 * Save and delete finish with RESULT_OK and an intent carrying the field key.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.Locale;


public class LocationCaptureViewActivity extends AppCompatActivity implements OnMapReadyCallback{

            /**
             * Obtained in onCreate before the Play Services check, so it is set even when the map
             * is never requested.
             */
            private LocationManager mLocationManager;
    private GoogleMap       mMap;
    private Field           mField;             // The field being edited.
    private String          mFieldKey;          // The id of the field being edited.
    private Menu            mMenu;
    /**
     * The 0.0 defaults double as the "no fix yet" marker that saveLocation checks, so any of these
     * still being zero blocks a save.
     */
    private Double          mLatitude           = 0.0;
    private Double          mLongitude          = 0.0;
    /**
     * Stays 0.0 when a saved location is loaded, because onMapReady copies only latitude and
     * longitude from it.
     */
    private Float           mAccuracy           = (float)0.0;

    /**
     * Created at 0,0 in onMapReady and only moved afterwards; the listener and onMapReady both
     * reposition it.
     */
    private Marker mMarker;

    /*
        Show Directions to the location.
     */
    private void showDirections () {

        try {

            Intent directionsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // Locale.ENGLISH keeps a decimal point in %f; for example 51.5 and -0.12 give
            // "51.500000,-0.120000", where a comma-decimal locale would give "51,500000", which
            // the maps URL cannot parse.
            String uriString        = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)",
                                                    mLatitude, mLongitude, "Location");

            directionsIntent.setData(Uri.parse(uriString));
            // The explicit class name makes startActivity throw if that maps app is missing, which
            // the catch turns into a toast instead of a crash.
            directionsIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");

            this.startActivity(directionsIntent);

        } catch (Exception ex) {
            Utilities.logInfo("LocationCaptureViewActivity", "showDirections() - " + ex.toString());
            Toast.makeText(this, "Unable to open directions", Toast.LENGTH_SHORT).show();
        }
    }

    /*
        Delete the location from the field, giving the user a chance to cancel.
     */
    private void deleteLocation () {
        Utilities.logInfo("LocationCaptureViewActivity", "deletePhoto");

        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle("Location Delete");
        builder.setMessage("Are you sure you want to delete the set location?");
        // A null listener on CANCEL just dismisses the dialog and leaves the field untouched.
        builder.setNegativeButton("CANCEL", null);
        builder.setPositiveButton("DELETE",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent();
                        intent.putExtra("fieldKey", mFieldKey);

                        if(mField != null) {
                            // Clearing the value makes the field count as empty again, so
                            // onPrepareOptionsMenu and onMapReady would treat it as having no
                            // location.
                            mField.setValue(null);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
        builder.show();

    }

    /*
        Store the current location in the field and return to the caller.
     */
    private void saveLocation () {
        // Updates are removed first so the listener cannot change the coordinates between this
        // check and the copy below.
        stopLocating();

        FastFieldLocation location = new FastFieldLocation();

        // A zero in any of the three values counts as no fix, including a reading that lies
        // exactly on the equator or prime meridian, or one with zero reported accuracy.
        if (mLatitude == 0 || mLongitude == 0 || mAccuracy == 0 ) {
            // Tell the user that locationManager is not available.
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setTitle("No Location Service Available");
            builder.setMessage("The Location Service for your device is either not available or not working. Please verify that the Location Service is enabled for the device and for the application.");
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent();
                            intent.putExtra("fieldKey", mFieldKey);
                            // Even this failure path returns RESULT_OK with the key, but the
                            // field's value is not changed.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
            builder.show();
        }
        else {

            location.setLatitude(mLatitude);
            location.setLongitude(mLongitude);
            // The single accuracy radius from the provider fills both the vertical and horizontal
            // accuracy.
            location.setVertical_accuracy(mAccuracy);
            location.setHorizontal_accuracy(mAccuracy);


            if (mField != null) {
                // The value is set on the Field object returned by the form lookup; the result
                // intent carries only the key.
                mField.setValue(location);
            }

            Intent intent = new Intent();
            intent.putExtra("fieldKey", mFieldKey);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /*
        Request location updates from the GPS and network providers.
     */
    private void startLocating () {
        Utilities.logInfo("LocationCaptureUtility", "startLocating");

        Toast.makeText(this, "Finding Location", Toast.LENGTH_SHORT)
                .show();

        try {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // minTime 0 and minDistance 5 mean a callback can come as often as the provider
                // reports, but only after a move of at least 5 metres.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float) 5.0, locationListener);
            }

            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Both providers feed the same listener, so whichever reports last overwrites the
                // stored coordinates and accuracy.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, (float) 5.0, locationListener);
            }
        }
        catch (SecurityException ex) {
            Utilities.logInfo ("LocationCaptureViewActivity", "startLocating() - Permissions NOT GRANTED for LocationManager.NETWORK_PROVIDER");
        }
    }

    /*
        Stop receiving location updates.
     */
    private void stopLocating () {
        Utilities.logInfo("LocationCaptureUtility", "stopLocating");
        // Removes the listener from every provider it was registered with.
        mLocationManager.removeUpdates(locationListener);
    }


    @Override
    protected void onPause () {
        Utilities.logInfo("LocationCaptureUtility", "onPuase");
        super.onPause();
        // Updates resume only when startLocating is called again, such as through the Refresh
        // item.
        stopLocating();

    }

    /**
     * Registered only by startLocating; it dereferences mMarker and mMap, which onMapReady sets.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            mLatitude       = location.getLatitude();
            mLongitude      = location.getLongitude();
            mAccuracy       = location.getAccuracy();
            LatLng latLng   = new LatLng(mLatitude, mLongitude);

            mMarker.setPosition(latLng);
            // Zoom 18 is a close street-level view, tighter than the zoom 8 used for the last
            // known network position.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

            Utilities.logInfo("LocationCaptureUtility","Provider: " + location.getProvider() + " Lat: " + location.getLatitude() + " Lon: " + location.getLongitude());
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Utilities.logInfo("LocationCaptureUtility","onStatusChanged: " + provider);
        }

        public void onProviderEnabled(String provider) {
            Utilities.logInfo("LocationCaptureUtility","onProviderEnabled: " + provider);
        }

        public void onProviderDisabled(String provider) {
            Utilities.logInfo("LocationCaptureUtility","onProviderDisabled: " + provider);
        }
    };


    /**
     * Request code handed to the Play Services error dialog for its resolution result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;
    /**
     * Returns true only when Play Services reports SUCCESS; for a user-resolvable error it also
     * shows the system dialog, but still returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }


    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        mMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
        // The action bar is configured here, after the map is ready, not in onCreate.
        initUIElements();

        if (mField.getValue() == null) {
            try {

                // The cached network fix gives a rough starting view at zoom 8 while fresh updates
                // are awaited; if it is null the marker stays at 0,0.
                Location lastKnownNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastKnownNetwork != null) {
                    mLatitude   = lastKnownNetwork.getLatitude();
                    mLongitude  = lastKnownNetwork.getLongitude();
                    mAccuracy   = lastKnownNetwork.getAccuracy();

                    LatLng latLng = new LatLng(mLatitude, mLongitude);

                    mMarker.setPosition(latLng);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
                }
                startLocating();

            }
            catch (SecurityException ex) {
                Utilities.logInfo ("LocationCaptureViewActivity", "onCreate() - Permissions NOT GRANTED for LocationManager.NETWORK_PROVIDER");
            }
        }
        else {
            // A non-null value is assumed to be a FastFieldLocation; the cast throws for any other
            // type.
            FastFieldLocation savedLocation = (FastFieldLocation) mField.getValue();
            mLatitude = savedLocation.getLatitude();
            mLongitude = savedLocation.getLongitude();

            LatLng latLng = new LatLng(mLatitude, mLongitude);

            mMarker.setPosition(latLng);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_capture_view);

        // Get the param from the intent.
        Bundle params = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so callers must always supply at
        // least "fieldKey".
        mFieldKey = params.getString("fieldKey");
        String parentFieldKey = params.getString("parentFieldKey");

        if (parentFieldKey != null) {
            // A parent key means the field lives inside a sub-form and is looked up under that
            // parent.
            mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
        }
        else {
            mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
        }

        // Set location service.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Load Google Play Service to access Google Maps
        if (!checkPlayServices()) {
            // Without Play Services the map is never requested, so onMapReady does not run and no
            // location updates start.
            return;
        }

        // Load the map and register event for load.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_location);
        // onMapReady is called back once the map is available; all map and marker setup waits for
        // it.
        mapFragment.getMapAsync(this);
    }

    private void initUIElements () {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);

            String displayString = "Location Viewer";
            actionBar.setTitle(displayString);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_done:
                // Respond to a click on the "Save" menu option.
                saveLocation();
                break;

            case R.id.action_delete:
                // Respond to a click on the "Delete" menu option.
                deleteLocation();
                break;

            case R.id.action_directions:
                showDirections();
                break;


            case R.id.action_refresh:
                // Respond to a click on the "Refresh" menu option.
                mMenu.findItem(R.id.action_done).setVisible(true);
                startLocating();
                break;

            case android.R.id.home:
                // Respond to a click on the "Up" arrow menu option.
                // Navigate back to caller.
                stopLocating();
                // Up finishes without calling setResult, so the caller gets the default cancelled
                // result and the field is unchanged.
                finish();
                break;
        }

        // Every handled item still falls through to the superclass, and its return value is what
        // the method returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are chosen by whether the field already holds a location: an empty field offers
        // only Done, a filled one offers Delete, Refresh and Directions but hides Done until
        // Refresh is used.
        if (mField.getValue() == null) {
            //=============================
            // Field Still Without Location
            //=============================
            //========
            // Delete
            //========
            menu.findItem(R.id.action_delete).setVisible(false);
            //==========
            // Refresh
            //==========
            // Initially start with refresh inactive
            menu.findItem(R.id.action_refresh).setVisible(false);
            //============
            // Directions
            //============
            menu.findItem(R.id.action_directions).setVisible(false);
            //========
            // Done
            //========
            // Initially there very likely is no valid location - wait shortly.
            menu.findItem(R.id.action_done).setVisible(true);

        } else {
            //=============================
            // Field With Location
            //=============================
            //========
            // Delete
            //========
            menu.findItem(R.id.action_delete).setVisible(true);
            //==========
            // Refresh
            //==========
            menu.findItem(R.id.action_refresh).setVisible(true);
            //============
            // Directions
            //============
            menu.findItem(R.id.action_directions).setVisible(true);
            //========
            // Done
            //========
            // Deactivate done - we have a location.
            menu.findItem(R.id.action_done).setVisible(false);
        }
        // Kept so onOptionsItemSelected can change item visibility later without another prepare
        // pass.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.location_capture_view, menu);
        // Returning true makes the inflated items show; onPrepareOptionsMenu then decides which
        // are visible.
        return true;
    }

}
