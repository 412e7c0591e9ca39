/*
 * Matches the user's position to a rail track map and shows the result. Fused location fixes from
 * Google Play Services go through updateLocation, which calls native map-matching routines to get
 * the nearest track's ELR, TRID and mileage. Those values are shown in text views and as markers
 * on a Google Map. Tracking is switched through onBtnStart, which reads the shared running flag;
 * it only requests updates once the Play Services client is connected and MapMatchLoaderTask has
 * set mapMatchVersion. A track chosen in another activity can be pinned, and updateLocation keeps
 * it while it stays in the nearby list. Camera photos are stamped with time, track and position, a
 * GeoJSON route overlay is fetched for zoomed-in views, and the compass turns the map bearing once
 * after each matched fix.
 */
package uk.co.mibetia.tracklocator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity itself is the listener registered with the fused location API, the sensor manager,
 * the Play Services client and the map. The fields running, trackInfo, rLatitude, rLongitude,
 * contentUri and tiMap, and the method showToast, are inherited from BaseActivity.
 */
public class MainActivity extends BaseActivity implements
        View.OnClickListener,
        LocationListener,
        SensorEventListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnCameraIdleListener {
    static {
        // Runs once when the class is initialised, before any instance exists, so the native
        // methods declared at the end of the class are bound before onCreate starts
        // MapMatchLoaderTask.
        System.loadLibrary("RTPS-Wrapper");
    }
    private final String TAG = "TrackLocator";
    private GoogleMap map;
    /**
     * These fields hold the current track reading as strings parsed from the native
     * comma-separated results. In automatic mode each fix overwrites them from getMapData; while a
     * track is pinned they come from getSearchResult.
     */
    private String elr;
    private String miles;
    private String yards;
    private String trid;
    private String chains;
    /**
     * The value "K" selects kilometres and metres; any other value is treated as miles and yards,
     * and the yards figure is then also converted to chains.
     */
    private String unitType;
    private TextView elrTV;
    private TextView milesTV;
    private TextView subMilesTV;
    /**
     * Absolute path of the photo file made by createImageFile. The stamped JPEG is written back
     * over this same path, and a cancelled capture deletes it.
     */
    private String imageString;
    /**
     * Set when the image file is created, then reused both in the file name and as the first line
     * drawn on the photo, so the two always match.
     */
    private String timestamp;
    /**
     * Only cleared in the out-of-memory handler of convertImageToBitmap; decoding there uses a
     * local variable of the same name.
     */
    private Bitmap bitmap;
    private LocationManager locationManager;
    private FloatingActionButton fabStartStop;
    /**
     * Only written by moveMapCamera, for large screens.
     */
    private int zoomlvl = 5;
    /**
     * Rounded horizontal accuracy of the last fix in metres. It is used as the circle radius on
     * the map and shown in the accuracy label.
     */
    private int mapAccuracy;
    /**
     * True while the user has pinned a specific track. updateLocation turns it back off when the
     * pinned ELR is no longer among the nearby tracks.
     */
    private boolean trackOverride;
    private TrackInfo trackOverrideDetails;
    /**
     * Overlay layers currently on the map. Each successful overlay load removes all of them and
     * leaves exactly the new layer.
     */
    private List<GeoJsonLayer> jsonLayers;
    private CameraHandler cHandler;
    private Uri imageUri;
    private String mapMatchVersion;
    /**
     * Makes the first matched fix zoom to level 15; after that the zoom the user has chosen is
     * kept.
     */
    private boolean firstValue = true;
    /**
     * Set by positionFound after each matched fix and cleared by onSensorChanged once it has
     * applied one bearing. textstampAndSave also reads it to decide whether to print the track and
     * coordinates on a photo.
     */
    private boolean havePosition;
    private GoogleApiClient mGoogleApiClient;
    private enum SubMileType {
        YARDS, CHAINS
    }
    /**
     * When true, updateLocation runs matching even with no real track nearby, and the map version
     * text is shown.
     */
    private boolean debugMode = false;
    /**
     * Maps short ELR names to long ones. It is filled by MapMatchLoaderTask on a background thread
     * and stays null until then, or if the asset cannot be read; in either case mapElrName returns
     * names unchanged.
     */
    private Map<String,String> elrMap = null;
    /**
     * Latest accelerometer and magnetometer readings. getRotationMatrix needs both together, so
     * each sensor event updates only its own array and the other keeps its last value.
     */
    private float[] gravityValues = new float[3];
    private float[] geomagValues = new float[3];

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first so that each call swaps in the running or idle menu instead of adding to
        // the one already shown.
        menu.clear();
        if (running) {
            getMenuInflater().inflate(R.menu.settings_running, menu);
        } else {
            getMenuInflater().inflate(R.menu.settings, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The start/stop button is enabled only here, because onBtnStart refuses to start without
        // a connection. onConnectionSuspended and onPause disable it again.
        Log.d(TAG, "Connected to Google Play Services");
        fabStartStop.setEnabled(true);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(TAG, "Suspended Connection to Google Play Services");
        fabStartStop.setEnabled(false);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; the button stays disabled as set in onCreate or onPause.
        Log.e(TAG, "Failed Connection to Google Play Services " + connectionResult.getErrorMessage());
    }

    @Override
    public void onCameraIdle() {
        // Called after every camera move, including those made by updateLocation and updateMap, so
        // the overlay is fetched again for the new visible bounds. At zoom 10 or below nothing is
        // fetched, which limits requests to smaller regions.
        Log.d(TAG, "Map Idle");
        CameraPosition cameraPosition = map.getCameraPosition();
        System.out.println("Camera moved to " + cameraPosition.toString());
        boolean showOverlay = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("pref_overlay", true);
        if (showOverlay && cameraPosition.zoom > 10) {
            // A new task starts on each idle event and earlier ones are not cancelled, so
            // whichever finishes last decides the layer that is drawn.
            new MapOverlayLoader(map.getProjection().getVisibleRegion().latLngBounds).execute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        trackOverride = false;
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Native map loading starts at once in the background. Until it finishes, mapMatchVersion
        // stays null and onBtnStart requests no updates.
        new MapMatchLoaderTask(getApplicationContext()).execute();
        // The dialog cannot be cancelled and is shown on every onCreate, including recreation;
        // choosing Decline finishes the activity.
        createTermsDialog();
        // Restores the keys written by onSaveInstanceState, including contentUri and imageString.
        // A camera result that arrives after the activity was recreated can therefore still find
        // its file.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
            trackInfo = savedInstanceState.getString("trackInfo");
            rLatitude = savedInstanceState.getDouble("rLatitude");
            rLongitude = savedInstanceState.getDouble("rLongitude");
            elr = savedInstanceState.getString("elr");
            trid = savedInstanceState.getString("trid");
            trackOverride = savedInstanceState.getBoolean("trackOverride");
            miles = savedInstanceState.getString("miles");
            yards = savedInstanceState.getString("yards");
            chains = savedInstanceState.getString("chains");
            contentUri = savedInstanceState.getParcelable("contentUri");
            timestamp = savedInstanceState.getString("timestamp");
            imageString = savedInstanceState.getString("imageString");
            running = savedInstanceState.getBoolean("running");
        }
        // With false, defaults are written only if they have never been applied, so user choices
        // survive. onBtnStart relies on these defaults for the provider and frequency preferences.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously, so map can still be null for a while; loadMapType and
        // updateLocation check for that.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    map = googleMap;
                    // Frames this latitude/longitude box with 10 pixels of padding. The
                    // camera-idle listener is attached only after map is set, which onCameraIdle
                    // relies on.
                    final LatLngBounds UK = new LatLngBounds(new LatLng(49.84, -9.23), new LatLng(60.85, 2.69));
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(UK, 10));
                    map.setOnCameraIdleListener(MainActivity.this);
                }
            }
        });
        elrTV = (TextView) findViewById(R.id.elr);
        milesTV = (TextView) findViewById(R.id.miles);
        subMilesTV = (TextView) findViewById(R.id.subMiles);
        jsonLayers = new ArrayList<>();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        }
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        fabStartStop = (FloatingActionButton) findViewById(R.id.fabStartStop);
        // The button flips running before calling onBtnStart, which acts on the new value. A
        // SecurityException from the location request is only logged.
        fabStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                running = !running;
                try {
                    onBtnStart();
                } catch (SecurityException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        // Stays disabled until onConnected fires.
        fabStartStop.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same toggle as the floating button, but a SecurityException is reported to the user in a
        // toast instead of the log.
        boolean retVal;
        switch (item.getItemId()) {
            case R.id.menu_start_stop:
                running = !running;
                try {
                    onBtnStart();
                } catch (SecurityException e) {
                    showToast("Could not start or stop tracking");
                }
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
        }
    }

    public void createTermsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.termsTitle);
        alertDialogBuilder
                .setMessage(R.string.terms)
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                    }
                });

        AlertDialog termsDialog = alertDialogBuilder.create();
        termsDialog.show();
    }

    /**
     * Reads map_type, which is stored as a string, and applies it only for 1 to 4, the GoogleMap
     * normal, satellite, terrain and hybrid constants. Normal and terrain get the accent text
     * colour; satellite and hybrid get white. Returns false when the map is not ready yet or a
     * call throws. It returns true otherwise, even when the stored value is outside 1 to 4 and
     * nothing changed.
     */
    public boolean loadMapType() {
        boolean retVal = false;
        if (map != null) {
            try {
                int mapType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("map_type", "1"));
                if (mapType == 1 || mapType == 3) {
                    map.setMapType(mapType);
                    setTextColours(ContextCompat.getColor(getApplicationContext(), R.color.accent));
                } else if (mapType == 4 || mapType == 2) {
                    map.setMapType(mapType);
                    setTextColours("white");
                }
                retVal = true;
            } catch (NullPointerException e) {
                showToast("Could not connect to Google Services");
                retVal = false;
            } catch (Exception e) {
                showToast("Could not load Google Maps");
                retVal = false;
            }
        }
        return retVal;
    }

    @Deprecated
    public boolean moveMapCamera() {
        // The screen-size check only updates zoomlvl; the camera itself is fitted to the bounds
        // with 10 pixels of padding, using a box slightly different from the one in onCreate.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            zoomlvl = 5;
        }
        final LatLngBounds UK = new LatLngBounds(new LatLng(49.8, -10.3), new LatLng(59.8, 1.38));
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(UK, 10));
        return true;
    }

    /**
     * The colour string goes through Color.parseColor, which accepts names such as "white" or #hex
     * forms and throws IllegalArgumentException for anything else. Both overloads also rewrite the
     * provider and accuracy label text.
     */
    public void setTextColours(String textColour) {
        TextView providerTextView = (TextView) findViewById(R.id.providerTextView);
        TextView accuracyTextView = (TextView) findViewById(R.id.accuracyTextView);
        TextView mapVersion = (TextView) findViewById(R.id.mapVersion);

        providerTextView.setText(getString(R.string.provider_label, getProviderType()));
        accuracyTextView.setText(getString(R.string.accuracy_label, mapAccuracy));

        providerTextView.setTextColor(Color.parseColor(textColour));
        mapVersion.setTextColor(Color.parseColor(textColour));
        accuracyTextView.setTextColor(Color.parseColor(textColour));
    }

    public void setTextColours(int colour) {
        TextView providerTextView = (TextView) findViewById(R.id.providerTextView);
        TextView accuracyTextView = (TextView) findViewById(R.id.accuracyTextView);
        TextView mapVersion = (TextView) findViewById(R.id.mapVersion);

        providerTextView.setText(getString(R.string.provider_label, getProviderType()));
        accuracyTextView.setText(getString(R.string.accuracy_label, mapAccuracy));

        providerTextView.setTextColor(colour);
        mapVersion.setTextColor(colour);
        accuracyTextView.setTextColor(colour);
    }

    /**
     * Turns the stored provider preference into a display label. For example, GPS_PROVIDER gives
     * "GPS", and any other value, including a missing one, gives "Unknown".
     */
    public String getProviderType() {
        String provider = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getString("pref_provider", "Unknown");
        if ("NETWORK_PROVIDER".equals(provider)) {
            provider = "WIFI";
        } else if ("GPS_PROVIDER".equals(provider)) {
            provider = "GPS";
        } else {
            provider = "Unknown";
        }
        return provider;
    }

    @Override
    protected Uri createImageFile() throws IOException {
        File mediaStorageDir =
                new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Track_Locator");
        if (!mediaStorageDir.exists()) {
            boolean bCreated = mediaStorageDir.mkdirs();
            if (!bCreated) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        // The pattern uses underscores and hyphens but no colons, so the text is valid in a file
        // name; Locale.UK fixes the digit style.
        timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmm-ss", Locale.UK).format(new Date());
        String filename = trackInfo + "_" + timestamp + ".jpg";
        File pictureFile = new File(mediaStorageDir, filename);
        contentUri = Uri.fromFile(pictureFile);  // URI to new empty image file which will be returned
        imageString = pictureFile.getAbsolutePath();
        // The media scan runs here on the still-empty file, and again after the stamped image is
        // written.
        updatePictureDirectory();
        if (contentUri == null) {
            System.err.println("createImageFile: contentUri is null");
        } else {
            System.out.println("createImageFile: " + contentUri.toString());
        }
        return contentUri;
    }

    /**
     * Same steps as createImageFile, including updating timestamp, contentUri and imageString.
     */
    protected Uri createImageFileOld() throws IOException {
        File mediaStorageDir =
                new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Track_Locator");
        if (!mediaStorageDir.exists()) {
            boolean bCreated = mediaStorageDir.mkdirs();
            if (!bCreated) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        timestamp = new SimpleDateFormat("yyyy-MM-dd_HHmm-ss", Locale.UK).format(new Date());
        // create a File object for the output file
        String filename = trackInfo + "_" + timestamp + ".jpg";
        File pictureFile = new File(mediaStorageDir, filename);

        // Add the file to the gallery
        contentUri = Uri.fromFile(pictureFile);  // URI to new empty image file which will be returned
        imageString = pictureFile.getAbsolutePath();
        updatePictureDirectory();
        if (contentUri == null) {
            System.err.println("createImageFile: contentUri is null");
        } else {
            System.out.println("createImageFile: " + contentUri.toString());
        }
        return contentUri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the camera capture and 2 the track picker. Other codes, and a
        // cancelled code 2, change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Decodes, stamps and overwrites the photo, rescans it, then shows the message
                // returned by convertImageToBitmap.
                String result = convertImageToBitmap();
                updatePictureDirectory();
                showToast(result);
            } else if (requestCode == 2) {
                // The picker returns a TrackInfo in the "result" extra. Null or the "Auto" entry,
                // which getNearbyElrTridList always adds, returns to automatic matching and the
                // primary colour. Any other entry pins that track and shows its ELR in the accent
                // colour.
                trackOverrideDetails = (TrackInfo) data.getExtras().get("result");
                TextView textViewElr = (TextView) findViewById(R.id.elr);
                if (trackOverrideDetails == null) {
                    trackOverride = false;
                    elr = null;
                    trid = null;
                    textViewElr.setTextColor(ContextCompat.getColor(this, R.color.primary));
                } else {
                    showToast("Selected ELR " + trackOverrideDetails.getElr() + " TRID " + trackOverrideDetails.getTrid());
                    if ("Auto".equals(trackOverrideDetails.getElr())) {
                        trackOverride = false;
                        elr = null;
                        trid = null;
                        textViewElr.setTextColor(ContextCompat.getColor(this, R.color.primary));
                    } else {
                        trackOverride = true;
                        // Stores the internal, unmapped ELR name; the displayed name is replaced
                        // through mapElrName on the next matched fix.
                        elr = trackOverrideDetails.getInternal_elr_name();
                        trid = trackOverrideDetails.getTrid();
                        textViewElr.setTextColor(ContextCompat.getColor(this, R.color.accent));
                    }
                }
            }

        } else if (resultCode == RESULT_CANCELED && requestCode == 1) {
            // On a cancelled capture, the empty file created beforehand is removed; the toast
            // appears only if the deletion succeeded.
            if (new File(imageString).delete()) {
                updatePictureDirectory();
                showToast("No photo taken");
            }
        }
    }

    public void updatePictureDirectory() {
        // Broadcasts a media scan for whatever contentUri was last set, so the gallery picks up
        // the file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Decodes the photo at contentUri, stamps and saves it, and returns a message for a toast. The
     * loop repeats only after an OutOfMemoryError, either while decoding or inside
     * textstampAndSave. Each retry doubles inSampleSize, so the sample goes 1, 2, 4 and the pixel
     * count drops to a quarter each time. Every other outcome sets a non-empty message, which ends
     * the loop; any other Throwable is rethrown as a RuntimeException naming the URI.
     */
    public String convertImageToBitmap() {
        String retVal="";
        if (contentUri != null) {
            System.out.println(contentUri.toString());
            boolean sizeFound = false;
            int sampleValue = 1;
            // The loop stops either when a stamped image was saved or when a failure message has
            // been set.
            while (!sizeFound && retVal.equals("")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleValue;
                try {
                    ContentResolver resolver = getContentResolver();
                    InputStream stream = resolver.openInputStream(contentUri);
                    if (stream != null) {
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        } finally {
                            // The stream is closed before stamping because decoding has already
                            // read it in full.
                            stream.close();
                        }
                        if (bitmap != null) {
                            textstampAndSave(bitmap);
                            // The decoded bitmap is released as soon as the stamped copy has been
                            // written.
                            bitmap.recycle();
                            sizeFound = true;
                            retVal = "Photo saved in Track Locator album";
                        } else {
                            retVal = "Unable to decode camera image";
                        }
                    } else {
                        retVal = "Unable to open camera image";
                    }
                } catch (OutOfMemoryError e) {
                    sampleValue = sampleValue * 2;
                    if (this.bitmap != null) {
                        this.bitmap.recycle();
                        this.bitmap = null;
                    }
                } catch (FileNotFoundException e) {
                    // An IOException thrown by textstampAndSave while writing also lands in the
                    // handler below and gives the I/O message.
                    retVal = "Photo file not found";
                } catch (IOException e) {
                    retVal = "I/O Error with image file";
                } catch (Throwable t) {
                    throw new RuntimeException("convertImageToBitmap with contentUri=" + contentUri.toString()
                            + " and message " + t.getMessage());
                }
            }
        } else {
            retVal = "Unable to open camera image";
            return retVal;
        }
        return retVal;
    }

    /**
     * Copies the decoded image onto a new bitmap of the same size and draws a dark box 650 pixels
     * wide over the bottom 150 rows. Up to three lines of 40-pixel white bold text go at baselines
     * 110, 60 and 10 pixels above the bottom edge. The result is written as a JPEG at quality 100
     * over imageString, replacing the camera's file. After a down-sampled decode, the saved photo
     * is therefore smaller than the original.
     */
    private void textstampAndSave(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap toEdit = Bitmap.createBitmap(width, height, bitmap.getConfig());
        Canvas canvas = new Canvas(toEdit); //create a canvas to allow drawing of the original onto another Bitmap.

        Paint fillPaint = new Paint();  // Semi-transparent fill of the text background box
        fillPaint.setColor(Color.parseColor("#80000000"));

        // Text paint attributes
        Paint paint = new Paint();
        paint.setTextSize(40);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // Draw the image and text on canvas
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.drawRect(0, height - 150, 650, height, fillPaint);
        canvas.drawText(timestamp, 10, height - 110, paint); // paint defines the text color,
        // havePosition is cleared after each compass update, so the track and coordinate lines
        // appear only while a matched fix has not yet been used for a bearing.
        if (havePosition) { // stroke width and size
            canvas.drawText(trackInfo, 10, height - 60, paint);
            // These are the coordinates of the matched track point, not of the device fix.
            canvas.drawText("Lat: " + String.valueOf(rLatitude) + "  Lon: " + String.valueOf(rLongitude), 10, height - 10, paint);
        } else {
            canvas.drawText("No position recorded", 10, height - 60, paint);
        }

        try {  // Write bitmap to file on disk
            FileOutputStream out = new FileOutputStream(imageString);
            toEdit.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any write failure is rethrown as an IOException, which convertImageToBitmap turns
            // into its I/O message.
            throw new IOException(e);
        }
        toEdit.recycle();
        updatePictureDirectory();
    }

    @Deprecated
    public boolean cameraChecks() {
        boolean hasCamera = false;
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) { // if device has a camera
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) { // and if we can write to it
                hasCamera = true;
            }
        }
        return hasCamera;
    }

    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public void onBtnStart() {
        if (running) {
            if (!mGoogleApiClient.isConnected()) {
                showToast("Not nonnected to Google Play Services");
                running = false;
                return;
            }
            if (mapMatchVersion != null) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                String timeString = sharedPrefs.getString("freq_provider", null);
                // freq_provider must hold a number, since a null string makes parseFloat throw.
                // The value is truncated to whole milliseconds for the interval, so "1500.7"
                // becomes 1500, and updates never come faster than 500 ms.
                long minTime = (long) Float.parseFloat(timeString);
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // If pref_provider matches neither value, no updates are requested while
                    // running stays true.
                    if ("NETWORK_PROVIDER".equals(sharedPrefs.getString("pref_provider", null))) {
                        if (hasProvider(this, LocationManager.NETWORK_PROVIDER)) {
                            checkProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            LocationRequest locationRequest = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                    .setInterval(minTime)
                                    .setFastestInterval(500);
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    mGoogleApiClient, locationRequest, this);
                        } else {
                            showToast("Could not find network provider");
                        }
                    } else if ("GPS_PROVIDER".equals(sharedPrefs.getString("pref_provider", null))) {
                        if (hasProvider(this, LocationManager.GPS_PROVIDER)) {
                            checkProviderEnabled(LocationManager.GPS_PROVIDER);
                            LocationRequest locationRequest = LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                    .setInterval(minTime)
                                    .setFastestInterval(500);
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    mGoogleApiClient, locationRequest, this);
                        } else {
                            // noGPSAvailable switches the preference to NETWORK_PROVIDER before
                            // this recursive call, so the second pass takes the network branch
                            // instead of landing here again.
                            noGPSAvailable();
                            onBtnStart();
                        }
                    }
                } else {
                    // Asks for coarse location with request code 1. running is reset so that
                    // tracking is not marked as on while permission is pending.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                    running = false;
                    return;
                }
            } else {
                Log.w(TAG, "MapMatchVersion is null");
            }
        } else {
            // Updates are removed only while connected, because the fused API needs a connected
            // client.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
        if (running) {
            fabStartStop.setImageResource(R.drawable.ic_media_pause);
        } else {
            fabStartStop.setImageResource(R.drawable.ic_media_play);
        }
        loadMapType();
    }

    /**
     * Returns true when the named provider is among all providers the system knows, whether
     * enabled or not; checkProviderEnabled checks the enabled state separately.
     */
    public boolean hasProvider(Context context, String provider) {
        boolean retVal = false;
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> providers = mgr.getAllProviders();
            if (providers != null) {
                retVal = providers.contains(provider);
            }
        }
        return retVal;
    }

    /**
     * Shows a prompt that cannot be cancelled, and only if the requested provider is disabled. The
     * dialog does not block, so onBtnStart requests updates right after this returns. Yes opens
     * the location settings screen. No clears running and re-runs onBtnStart, which takes the stop
     * branch and removes the updates.
     */
    public void checkProviderEnabled(String provider) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (provider.equals(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            builder.setTitle(R.string.setGpsTitle);
            builder.setMessage(R.string.setGpsMessage);
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            builder.setTitle(R.string.setNetTitle);
            builder.setMessage(R.string.setNetMessage);
        } else {
            return;
        }
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent setLocServices = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(setLocServices);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                running = false;
                try {
                    onBtnStart();
                } catch (SecurityException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        AlertDialog setLocAlert = builder.create();
        setLocAlert.show();
    }

    /**
     * Tells the user there is no GPS and stores NETWORK_PROVIDER as the provider, so later starts
     * also use network until the setting is changed.
     */
    public void noGPSAvailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.noGpsTitle);
        builder.setMessage(R.string.noGpsMessage);
        builder.setCancelable(false);
        builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog noGpsAlert = builder.create();
        noGpsAlert.show();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("pref_provider", "NETWORK_PROVIDER");
        editor.apply();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && !(location.getLatitude() < 0.1)) {
            updateLocation(location);
        }
    }

    /**
     * Once the lookup is loaded, a name found in the CSV gives its second column and a missing
     * name gets "*" appended, for example "XYZ" becomes "XYZ*". Before loading, or after a failed
     * load, names pass through unchanged.
     */
    protected String mapElrName(String name) {
        String retVal = name;
        if (elrMap != null) {
            retVal = elrMap.get(retVal);
            if (retVal == null) {
                retVal = name + "*";
            }
        }
        return retVal;
    }

    /**
     * Redraws the map from scratch on each fix. clear also removes the GeoJSON overlay, and the
     * camera move below ends in an idle event that reloads it when zoomed in past 10.
     */
    public void updateLocation(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        mapAccuracy = Math.round(location.getAccuracy());
        if (map != null) {
            map.clear();
            map.addCircle(new CircleOptions()
                    .center(new LatLng(lat, lon))
                    .radius(mapAccuracy)
                    .strokeColor(0x80273691)
                    .strokeWidth(2));

            // tiMap always contains the "Auto" entry, so a size above 1 means at least one real
            // track was returned within the given radius.
            tiMap = getNearbyElrTridList(lat, lon, 1000.0);

            if (debugMode || tiMap.size()>1) {
                if (trackOverride) {
                    boolean ok = isTrackSelectionStillValid();
                    if (ok) {
                        int index = getTrackSelectionIndex(trackOverrideDetails);
                        if (index>=0) {
                            // getSearchResult and getMapData are parsed with the same layout: ELR,
                            // TRID, unit type, whole units, sub-units, track latitude and track
                            // longitude.
                            String[] parts = getSearchResult(index).split(",");
                            elr = mapElrName(parts[0]);
                            trid = parts[1];
                            unitType = parts[2];
                            miles = parts[3];
                            // The sub-unit value is parsed as a double and truncated, so "123.8"
                            // becomes "123".
                            yards = String.valueOf(Double.valueOf(parts[4]).intValue());
                            rLatitude = Double.valueOf(parts[5]);
                            rLongitude = Double.valueOf(parts[6]);
                        } else {
                            // The pinned ELR is still listed but has no index, so the code falls
                            // back to automatic matching.
                            trackOverride = false;
                            trackOverrideDetails = null;
                        }
                    } else {
                        trackOverride = false;
                        trackOverrideDetails = null;
                    }
                }

                // Automatic matching also runs within the same fix after an override is dropped,
                // so stale pinned values are never shown.
                if (!trackOverride) {
                    String[] parts = getMapData(lat, lon).split(",");
                    rLatitude = Double.valueOf(parts[5]);
                    rLongitude = Double.valueOf(parts[6]);
                    unitType = parts[2];
                    elr = mapElrName(parts[0]);
                    trid = parts[1];
                    miles = parts[3];
                    yards = String.valueOf(Double.valueOf(parts[4]).intValue());
                }

                float zoomLevel;
                // Only the first matched fix sets zoom 15; later fixes keep the current zoom so
                // the user's own zooming is preserved.
                if (firstValue) {
                    zoomLevel = 15f;
                    firstValue = false;
                } else {
                    zoomLevel = map.getCameraPosition().zoom;
                }
                // The camera centres on the matched track point, not on the raw device fix.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(rLatitude, rLongitude), zoomLevel));
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(rLatitude, rLongitude))
                        .title("Track Position")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lon))
                        .title("Your Position")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                // For example, ELR "ABC", miles "12" and yards "440" with a non-K unit give
                // trackInfo "ABC_12mi+440yd" and chains 440 × 0.045454 = 19.99976, shown as
                // "20.00". With "K" the result is "ABC_12km+440m", and chains keeps its previous
                // value.
                if (unitType.equals("K")) {
                    trackInfo = elr + "_" + miles + "km+" + yards + "m";
                } else {
                    DecimalFormat df = new DecimalFormat("##.00");
                    chains = df.format(Integer.parseInt(yards)*0.045454);
                    trackInfo = elr + "_" + miles + "mi+" + yards + "yd";
                }
                setTextViews();
                // Allows exactly one compass bearing update for this fix.
                positionFound();
            } else {
                // With no nearby track the map shows only the accuracy circle, the camera follows
                // the raw fix, and havePosition is not set, so the bearing does not change.
                awayFromTracks(lat, lon);
            }
        }
    }

    /**
     * Parses getElrTridList output, one track per line as index, internal ELR, TRID and distance.
     * Parsing stops at the first empty line, so an empty result yields only "Auto", and lines with
     * fewer than four fields are skipped. Entries are keyed by mapped ELR, so two tracks sharing
     * an ELR leave only the later one. For example, "3,ABC,1100,12.5" adds key ABC with index 3.
     * "Auto" with distance 0 is added last, so the map is never empty and the picker can always
     * offer automatic mode.
     */
    protected Map<String,TrackInfo> getNearbyElrTridList(double lat,double lon, double radius) {
        String cslist = getElrTridList(lat,lon, radius);
        Map<String, TrackInfo> list = new HashMap<>();
        String[] lines = cslist.split("\n");
        for (String line : lines) {
            if (line.length()==0) break;
            try {
                String[] parts = line.split(",");
                TrackInfo ti = new TrackInfo();
                ti.index = Integer.parseInt(parts[0]);
                ti.internal_elr_name = parts[1];
                ti.elr = mapElrName(parts[1]);
                ti.trid = parts[2];
                ti.distance=Double.parseDouble(parts[3]);
                list.put(ti.elr,ti);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.err.print("No tracks found");
            }
        }
        TrackInfo ti=new TrackInfo();
        ti.elr = "Auto";
        ti.internal_elr_name = "Auto";
        ti.trid = "Auto";
        ti.distance=0.0;
        list.put(ti.elr,ti);
        return list;
    }

    /**
     * trackOverrideDetails must be non-null here. Its getElr() value is compared with the tiMap
     * keys, which getNearbyElrTridList builds from mapped ELR names.
     */
    protected boolean isTrackSelectionStillValid() {
        return tiMap.containsKey(trackOverrideDetails.getElr());
    }

    /**
     * Looks up the pinned track by trackOverrideDetails' ELR and returns the index that
     * getElrTridList gave it in the latest list, or -1. That index is what updateLocation passes
     * to getSearchResult.
     */
    protected int getTrackSelectionIndex(TrackInfo ti) {
        if (isTrackSelectionStillValid()) {
            TrackInfo info = tiMap.get(trackOverrideDetails.getElr());
            return info.index;
        }
        return -1;
    }

    /**
     * For example, this shows "ABC ", "12+" and "440y (20.00ch)", or "440m" for kilometre tracks.
     * The accuracy label is rewritten with literal text rather than the string resource that
     * setTextColours uses.
     */
    public void setTextViews() {
        // Set text on TextViews
        elrTV.setText(elr+" ");
        milesTV.setText(miles+"+");
        if (unitType.equals("K")) {
            subMilesTV.setText(yards+"m");
        } else {
            subMilesTV.setText(yards+"y ("+chains+"ch)");
        }
        TextView accuracyTextView = (TextView) findViewById(R.id.accuracyTextView);
        accuracyTextView.setText("Horizontal Accuracy: "+mapAccuracy+"m");
    }

    public void positionFound() {
        havePosition = true;
    }

    public void awayFromTracks(double lat, double lon) {
        // Moves the camera instantly to the fix, then animates the zoom to 16 from there.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
        map.animateCamera(CameraUpdateFactory.zoomTo(16));
        elrTV.setText("Too far away from tracks");
        milesTV.setText("");
        subMilesTV.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        loadMapType();
        try {
            onBtnStart();
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        // running is cleared first so tracking is always off after a pause. Updates are removed
        // while the client is still connected, then it disconnects, and the button waits for the
        // next onConnected.
        running = false;
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        fabStartStop.setEnabled(false);
    }

    @Deprecated
    public String yards2chains(String yards) {
        return String.valueOf(Integer.parseInt(yards)*0.045454);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("imageUri", imageUri);
        outState.putString("trackInfo", trackInfo);
        outState.putDouble("rLatitude", rLatitude);
        outState.putDouble("rLongitude", rLongitude);
        outState.putString("elr", elr);
        outState.putString("trid", trid);
        outState.putBoolean("trackOverride", trackOverride);
        outState.putString("miles", miles);
        outState.putString("yards", yards);
        outState.putString("chains", chains);
        outState.putParcelable("contentUri", contentUri);
        outState.putString("timestamp", timestamp);
        outState.putString("imageString", imageString);
        outState.putBoolean("running", running);
    }

    /**
     * Integer division by 100 keeps the leading digits, so "2105" gives 21 and "DOWN FAST/MAIN".
     * In the cases listed, a first digit of 1, 2 or 3 gives UP, DOWN or REVERSIBLE, and 19, 29 and
     * 39 all give SIDING. Unlisted values give an empty string, and a non-numeric TRID throws
     * NumberFormatException.
     */
    public String textTrid(String rTrid) {
        String sTrid;
        int startOfTrid = Integer.parseInt(rTrid) / 100;
        switch (startOfTrid) {
            case 31:
                sTrid = "REVERSIBLE FAST/MAIN";
                break;
            case 11:
                sTrid = "UP FAST/MAIN";
                break;
            case 21:
                sTrid = "DOWN FAST/MAIN";
                break;
            case 32:
                sTrid = "REVERSIBLE SLOW/LOCAL/RELIEF";
                break;
            case 12:
                sTrid = "UP SLOW/LOCAL/RELIEF";
                break;
            case 22:
                sTrid = "DOWN SLOW/LOCAL/RELIEF";
                break;
            case 33:
                sTrid = "REVERSIBLE GOODS";
                break;
            case 13:
                sTrid = "UP GOODS";
                break;
            case 23:
                sTrid = "DOWN GOODS";
                break;
            case 34:
                sTrid = "REVERSIBLE SINGLE";
                break;
            case 14:
                sTrid = "UP SINGLE";
                break;
            case 24:
                sTrid = "DOWN SINGLE";
                break;
            case 35:
                sTrid = "REVERSIBLE LOOP";
                break;
            case 15:
                sTrid = "UP LOOP";
                break;
            case 25:
                sTrid = "DOWN LOOP";
                break;
            case 36:
                sTrid = "REVERSIBLE TERMINAL/BAY";
                break;
            case 16:
                sTrid = "UP TERMINAL/BAY";
                break;
            case 26:
                sTrid = "DOWN TERMINAL/BAY";
                break;
            case 37:
                sTrid = "REVERSIBLE CROSSOVER";
                break;
            case 17:
                sTrid = "UP CROSSOVER";
                break;
            case 27:
                sTrid = "DOWN CROSSOVER";
                break;
            case 38:
                sTrid = "REVERSIBLE OTHER";
                break;
            case 18:
                sTrid = "UP OTHER";
                break;
            case 28:
                sTrid = "DOWN OTHER";
                break;
            case 39:
                sTrid = "SIDING";
                break;
            case 19:
                sTrid = "SIDING";
                break;
            case 29:
                sTrid = "SIDING";
                break;
            default:
                sTrid = "";
        }
        return sTrid;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, int accuracy) {
        // Sensor accuracy changes are ignored.
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE && havePosition) {
            // IF the sensor type is correct, get the most recent sensor values
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, gravityValues, 0, 3);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, geomagValues, 0, 3);
                    break;
            }

            float[] matrixR = new float[9];
            float[] matrixI = new float[9];
            boolean success = SensorManager.getRotationMatrix(matrixR, matrixI,
                    gravityValues,
                    geomagValues);

            if (success) {
                float[] matrixValues = new float[3];
                SensorManager.getOrientation(matrixR, matrixValues);
                // The first orientation value is the azimuth in radians from -π to π; negative
                // degrees are shifted into 0–360, so -90 becomes 270.
                double azimuth = Math.toDegrees(matrixValues[0]);
                if (azimuth < 0) {
                    azimuth = 360 + azimuth;
                }
                // Cleared before updateMap so each matched fix gives only one bearing animation.
                havePosition = false;
                updateMap(azimuth);
            }
        }
    }

    /**
     * Rebuilds the current camera position with only the bearing changed, so target, zoom and tilt
     * stay as they are, and animates to it.
     */
    private void updateMap(double azimuth) {
        CameraPosition oldPosition = map.getCameraPosition();
        CameraPosition currentPosition = CameraPosition.builder(oldPosition).bearing((float) azimuth).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(currentPosition));
    }

    /**
     * Fetches route geometry for the visible region from a web feature service and swaps it onto
     * the map. The bounds come in through the constructor, and execute is called without
     * arguments.
     */
    private class MapOverlayLoader extends AsyncTask<LatLngBounds, Void, String> {

        LatLngBounds mBounds;
        private String TAG = "MapOverlayLoader";

        public MapOverlayLoader(LatLngBounds bounds) {
            super();
            mBounds = bounds;
        }

        /**
         * Uses min and max so the order is always west, south, east, north, followed by the
         * reference system. For example, south-west (51.0, -1.0) and north-east (52.0, 0.5) give
         * "-1.0,51.0,0.5,52.0,EPSG:4326".
         */
        private String getBBOX() {
            LatLng sw = mBounds.southwest;
            LatLng ne = mBounds.northeast;
            String bbox = Double.toString(Math.min(sw.longitude,ne.longitude)) + ","
                    + Double.toString(Math.min(sw.latitude,ne.latitude)) + ","
                    + Double.toString(Math.max(sw.longitude,ne.longitude)) + ","
                    + Double.toString(Math.max(sw.latitude,ne.latitude)) + ",EPSG:4326";
            return bbox;
        }

        /**
         * Joins lines without separators, which is fine for JSON, and returns null on any read
         * error.
         */
        private String readInputStreamToString(HttpURLConnection connection) {
            String result = null;
            StringBuilder sb = new StringBuilder();
            InputStream is = null;

            try {
                is = new BufferedInputStream(connection.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine);
                }
                result = sb.toString();
            } catch (Exception e) {
                Log.i(TAG, "Error reading InputStream");
                result = null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.i(TAG, "Error closing InputStream");
                    }
                }
            }

            return result;
        }

        @Override
        protected String doInBackground(LatLngBounds... params) {
            String tuiJsonStr = null;

            try {
                final String TUI_BASE_URL = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                        .getString("overlay_url", "https://geoserver.trackmaps.example/geoserver/oel/ows");
                final String SERVICE_PARAM = "service";
                final String VERSION_PARAM = "version";
                final String REQUEST_PARAM = "request";
                final String TYPENAME_PARAM = "typeName";
                final String MAXFEATURES_PARAM = "maxFeatures";
                final String OUTPUT_PARAM = "outputFormat";
                final String BBOX_PARAM = "BBOX";
                final String SRS_PARAM = "srsName";
                Uri url = Uri.parse(TUI_BASE_URL).buildUpon()
                        .appendQueryParameter(SERVICE_PARAM, "WFS")
                        .appendQueryParameter(VERSION_PARAM, "1.1.0")
                        .appendQueryParameter(REQUEST_PARAM, "GetFeature")
                        .appendQueryParameter(TYPENAME_PARAM, "oel:geographicroute")
                        .appendQueryParameter(MAXFEATURES_PARAM, "250")
                        .appendQueryParameter(OUTPUT_PARAM, "application/json")
                        .appendQueryParameter(BBOX_PARAM, getBBOX())
                        .appendQueryParameter(SRS_PARAM, "EPSG:4326")
                        .build();

                URL jsonURL = new URL(url.toString());
                HttpURLConnection conn = (HttpURLConnection) jsonURL.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                int response = conn.getResponseCode();
                System.out.println("The response is: " + response);

                tuiJsonStr = readInputStreamToString(conn);

            } catch (Exception e) {
                return null;
            }

            return tuiJsonStr;
        }

        @Override
        protected void onPostExecute(String strJson) {
            System.out.println("The JSON is: " + strJson);
            if (strJson == null) {
                System.err.println("JSON response is empty");
            } else {
                JSONObject json = null;
                try {
                    json = new JSONObject(strJson);
                    GeoJsonLayer layer = new GeoJsonLayer(map, json);
                    layer.getDefaultLineStringStyle().setColor(Color.BLUE);
                    for (GeoJsonLayer l : jsonLayers) {
                        l.removeLayerFromMap();
                    }
                    jsonLayers.clear();
                    layer.addLayerToMap();
                    jsonLayers.add(layer);
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    /**
     * Loads the ELR lookup and the native map off the UI thread. Both outcomes leave
     * mapMatchVersion non-null, "Could not load map" on failure, so onBtnStart's check only waits
     * for this task to reach that assignment.
     */
    private class MapMatchLoaderTask extends AsyncTask<Context, Void, String> {
        private Context context;

        MapMatchLoaderTask(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Reads a two-column CSV asset of short and long ELR names. The first row for a short name
         * wins over later duplicates. An IOException returns null, which makes mapElrName pass
         * names through unchanged.
         */
        Map<String, String> loadElrLookupData(String inFile) {
            BufferedReader reader = null;
            Map<String,String> elrMap =null;
            try {
                InputStream is = getAssets().open(inFile);
                reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                elrMap = new HashMap<String, String>();
                String shortName = "";
                String longName = "";
                while ((line = reader.readLine()) != null) {
                    String[] rowData = line.split(",");
                    shortName = rowData[0];
                    longName = rowData[1];
                    if (!elrMap.containsKey(shortName)) {
                        elrMap.put(shortName, longName);
                    }
                }
            } catch (IOException e) {
                elrMap = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        showToast("Could not lookup ELR data");
                    }
                }
            }
            return elrMap;
        }

        @Override
        protected String doInBackground(Context... params) {
            AssetManager mgr = context.getResources().getAssets();
            // Assigns the activity's elrMap field from the background thread; mapElrName reads it
            // on later fixes.
            elrMap = loadElrLookupData("ElrLookup.csv");
            if (!loadMap(mgr)) {
                mapMatchVersion = "Could not load map";
            } else {
                mapMatchVersion = getMapVersion();
            }
            return mapMatchVersion;
        }

        @Override
        protected void onPostExecute(String mapMatchVersion) {
            TextView mapVersionTextView = (TextView) findViewById(R.id.mapVersion);
            // The version text is shown only in debugMode, and only when the view exists.
            if (mapVersionTextView != null && mapMatchVersion != null && debugMode) {
                mapVersionTextView.setText(getString(R.string.map_version, mapMatchVersion));
            }
        }
    }
    /**
     * Implemented in the library loaded by the static block. loadMap runs once in
     * MapMatchLoaderTask; getMapData, getElrTridList and getSearchResult return comma-separated
     * text that updateLocation and getNearbyElrTridList split into fields.
     */
    public native boolean loadMap(AssetManager assetManager);
    public native String getMapVersion();
    public native String getMapData(double lat, double lon);
    public native String getElrTridList(double lat, double lon, double radius);
    public native String getSearchResult(int index);
    public native String getLastError();
}
