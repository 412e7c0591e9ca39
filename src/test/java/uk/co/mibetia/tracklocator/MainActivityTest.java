/*
 * Robolectric tests of MainActivity's launch and of its state across recreation. The first test
 * steps the lifecycle by hand to check the start button, the title, the opening map bounds and
 * that refusing the terms finishes the activity. The second drives the app through AppDriver to a
 * fix and a photo, recreates the activity, and checks the saved track, the rounded position and
 * the photo Uri.
 */
package uk.co.mibetia.tracklocator;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTermsFitsTheUkAndEnablesStartOnceConnected() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        // After create alone, the start button is still disabled.
        assertFalse(activity.findViewById(R.id.fabStartStop).isEnabled());
        controller.start().resume().visible();
        AppDriver.idle();
        // Enabled once the activity is resumed, visible and the looper has drained.
        assertTrue(activity.findViewById(R.id.fabStartStop).isEnabled());
        assertEquals("Track Locator", activity.getSupportActionBar().getTitle());
        LatLngBounds shown = AppDriver.map(activity).getProjection().getVisibleRegion().latLngBounds;
        // The opening view must cover latitudes 49.84 to 60.85 and longitudes -9.23 to 2.69.
        assertTrue(shown.southwest.latitude <= 49.84 && shown.northeast.latitude >= 60.85);
        assertTrue(shown.southwest.longitude <= -9.23 && shown.northeast.longitude >= 2.69);

        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals(activity.getString(R.string.terms), shadowOf(terms).getMessage().toString());
        // Declining the terms finishes the activity.
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatingKeepsPositionTrackAndPhotoState() throws Exception {
        AppDriver app = new AppDriver();
        app.pressStart();
        app.fix(52.4821, -1.8899);
        // The photo menu sets contentUri through createImageFile. The file is then created so that
        // its deletion can be checked.
        shadowOf(app.activity).clickMenuItem(R.id.menu_photo);
        Uri photo = app.activity.contentUri;
        File file = new File(photo.getPath());
        file.createNewFile();

        app.controller.recreate();
        MainActivity recreated = app.controller.get();
        assertEquals("Main Line North_10mi+543yd", recreated.trackInfo);
        // The fix 52.4821, -1.8899 is kept rounded to three places: 52.482 and -1.890.
        assertEquals(52.482, recreated.rLatitude, 1e-9);
        assertEquals(-1.89, recreated.rLongitude, 1e-9);
        // The same Uri survives recreation, so the camera result can still find the file.
        assertEquals(photo, recreated.contentUri);
        // A cancelled photo is deleted through the restored file name.
        shadowOf(recreated).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(file.exists());
    }
}
