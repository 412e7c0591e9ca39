/*
 * A test harness that brings MainActivity to the state a user reaches after granting location and
 * accepting the terms. It holds the activity's controller, its GoogleMap and the shadow
 * LocationManager. It runs AsyncTasks inline and drains the main looper after each action, so
 * every step's results are in place when it returns. Tests build one instance per test, set
 * preferences through setPreference, press start with pressStart, then push positions with fix and
 * read the labels.
 */
package uk.co.mibetia.tracklocator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as a user does (location granted, terms accepted) and feeds it fixes, for
 * the tests and for Launch. Background tasks run at once, so each step ends with its results.
 */
class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final GoogleMap map;
    final ShadowLocationManager locationManager;

    AppDriver() {
        // Must come before the activity is built so that every AsyncTask it starts runs
        // synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Registers MediaScanner under the media authority so the camera Uri request gets an
        // answer.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Granted before setup so that starting tracking finds both permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work posted during startup, which shows the terms dialog clicked below.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        map = map(activity);
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // GPS is left as the shadow has it. The network provider is enabled here for the tests
        // that switch to it.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * The device's media scanner, which Android asks for a content Uri in place of the camera's
     * file:// Uri when the app targets SDK 23. It answers content://media followed by the path.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(path).build());
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The other provider methods do nothing: queries, types and inserts give null, and deletes
         * and updates report 0 rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static void idle() {
        // Runs everything queued on the main looper up to now, including work the drained tasks
        // post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setPreference(String key, String value) {
        // commit writes synchronously, so the value is there before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    static GoogleMap map(MainActivity activity) {
        // A one-element array lets the anonymous callback store the map. If idle() does not
        // deliver the callback, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    void pressStart() {
        activity.findViewById(R.id.fabStartStop).performClick();
        idle();
    }

    /** A fix a minute after the last, so no update interval holds it back. */
    void fix(String provider, double latitude, double longitude) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 5 m accuracy.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Wall time and elapsed time both follow the clock advanced above, so the fix looks newer
        // than the previous one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to the listeners registered for this provider. idle() then lets their results
        // reach the screen.
        locationManager.simulateLocation(location);
        idle();
    }

    void fix(double latitude, double longitude) {
        fix(LocationManager.GPS_PROVIDER, latitude, longitude);
    }

    String text(int id) {
        // The id must name a TextView or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The ELR, miles and sub-miles labels, joined by "|". */
    String labels() {
        return text(R.id.elr) + "|" + text(R.id.miles) + "|" + text(R.id.subMiles);
    }
}
