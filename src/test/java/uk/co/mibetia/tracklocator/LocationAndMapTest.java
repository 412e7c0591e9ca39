/*
 * Robolectric tests of tracking and the map through AppDriver. They cover the provider and
 * interval chosen in preferences, denied permission, a missing or disabled GPS, the route overlay
 * and the map type. They also check that the compass turns the map only once per fix. Each test
 * builds a fresh AppDriver and changes preferences before pressing start, because the settings are
 * read when tracking starts.
 */
package uk.co.mibetia.tracklocator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import wfs.WfsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationAndMapTest {

    /**
     * Title of the most recent AlertDialog.
     */
    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString();
    }

    @Test
    public void trackingAsksThePlatformForTheChosenProviderAndInterval() {
        AppDriver app = new AppDriver();
        AppDriver.setPreference("freq_provider", "5000");
        app.pressStart();
        // freq_provider "5000" becomes a GPS request interval of 5000 ms.
        assertEquals(5000, app.locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        app.fix(LocationManager.GPS_PROVIDER, 52.4821, -1.8899);
        // 543 yards at 22 yards per chain is 24.68 chains, shown in brackets after "10+" miles.
        assertEquals("Main Line North |10+|543y (24.68ch)", app.labels());
        assertEquals("Provider: GPS", app.text(R.id.providerTextView));

        // Stop, change the provider, then start again, so the new pref_provider is read on the
        // restart.
        app.pressStart();
        AppDriver.setPreference("pref_provider", "NETWORK_PROVIDER");
        app.pressStart();
        // After the restart only the network provider is requested. Its fix reports as "WIFI" and
        // lands on a different track.
        assertTrue(app.locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        app.fix(LocationManager.NETWORK_PROVIDER, 52.4830, -1.8881);
        assertEquals("Kiln Lane Branch |5+|433m", app.labels());
        assertEquals("Provider: WIFI", app.text(R.id.providerTextView));
    }

    @Test
    public void refusedLocationAsksForThePermissionAndStaysStopped() {
        AppDriver app = new AppDriver();
        // Only coarse location is denied, and coarse is the permission the activity then requests.
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.pressStart();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(app.activity.running);
        // Nothing is registered with the location manager while stopped.
        assertTrue(app.locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void missingGpsFallsBackToTheNetworkWithADialog() {
        AppDriver app = new AppDriver();
        app.locationManager.removeProvider(LocationManager.GPS_PROVIDER);
        app.pressStart();
        assertEquals(app.activity.getString(R.string.noGpsTitle), dialogTitle());
        // The fallback is saved in pref_provider, so it outlasts this start.
        assertEquals("NETWORK_PROVIDER", PreferenceManager.getDefaultSharedPreferences(app.activity)
                .getString("pref_provider", null));
        app.fix(LocationManager.NETWORK_PROVIDER, 52.4821, -1.8899);
        // A network fix at the same point as the first test gives the same labels as the GPS fix
        // there.
        assertEquals("Main Line North |10+|543y (24.68ch)", app.labels());
    }

    @Test
    public void switchedOffProviderOffersTheSettingsAndNoStops() {
        AppDriver app = new AppDriver();
        // The provider exists but is switched off, which shows setGpsTitle rather than noGpsTitle.
        app.locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.pressStart();
        assertEquals(app.activity.getString(R.string.setGpsTitle), dialogTitle());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The dialog's Yes opens the platform's location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(app.activity).getNextStartedActivity().getAction());

        app.pressStart();
        app.pressStart();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertFalse(app.activity.running);
        assertTrue(app.locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void overlayDrawsTheRoutesInViewAndReplacesTheLastLayer() throws Exception {
        WfsServer server = new WfsServer("stubs/wfs/routes.geojson");
        try {
            AppDriver.setPreference("overlay_url", server.url());
            AppDriver app = new AppDriver();
            app.pressStart();
            app.fix(52.4821, -1.8899);
            // Two routes pass through the view at zoom 15; the third lies far off.
            assertEquals(2, app.map.getPolylines().size());
            // ARGB 0xff0000ff is opaque blue.
            assertEquals(0xff0000ff, app.map.getPolylines().get(0).getColor());
            // Moving the camera and idling makes the overlay redraw. The two in-view routes come
            // back once each rather than doubling.
            app.map.moveCamera(CameraUpdateFactory.zoomTo(16));
            AppDriver.idle();
            assertEquals(2, app.map.getPolylines().size());

            // With pref_overlay off, clearing the map and moving the camera must not draw the
            // routes again.
            PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putBoolean("pref_overlay", false).commit();
            app.map.clear();
            app.map.moveCamera(CameraUpdateFactory.zoomTo(16));
            AppDriver.idle();
            assertTrue(app.map.getPolylines().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void mapTypeSetsTheMapAndTheLabelColours() {
        AppDriver app = new AppDriver();
        // Each press of start here reads map_type again. Type 2 gives white label text, and type 3
        // gives the accent colour.
        AppDriver.setPreference("map_type", "2");
        app.pressStart();
        assertEquals(2, app.map.getMapType());
        assertEquals(Color.WHITE, ((TextView) app.activity.findViewById(R.id.accuracyTextView)).getCurrentTextColor());
        AppDriver.setPreference("map_type", "3");
        app.pressStart();
        assertEquals(3, app.map.getMapType());
        assertEquals(ContextCompat.getColor(app.activity, R.color.accent),
                ((TextView) app.activity.findViewById(R.id.providerTextView)).getCurrentTextColor());
    }

    @Test
    public void compassTurnsTheMapOnceAfterEachFix() {
        AppDriver app = new AppDriver();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are added before pause and resume so that the activity registers its
        // listeners on resume.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        app.controller.pause().resume();
        app.pressStart();
        app.fix(52.4821, -1.8899);

        // Gravity along +z alone means the phone lies flat, face up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // Magnetic north along the phone's -x axis: the phone faces east.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{-30, 0, -40}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // Facing east gives a bearing of 90 degrees.
        assertEquals(90, app.map.getCameraPosition().bearing, 0.5);
        // This reading alone would point the phone north (bearing 0). The bearing stays 90 because
        // the map has already turned once since the last fix.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{0, 30, -40}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        assertEquals(90, app.map.getCameraPosition().bearing, 0.5);
    }
}
