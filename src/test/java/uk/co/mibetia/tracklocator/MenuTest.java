/*
 * Drives the main activity's options menu through Robolectric shadows and checks each screen or
 * action it leads to. Starting and stopping tracking, camera photos, choosing a track, settings
 * and terms each get a test. Results from other activities are fed back by hand with
 * receiveResult, standing in for the return to onActivityResult. Where a test needs a real track
 * match, a fix is given first, because photo stamping and track choice read state left by that
 * fix.
 */
package uk.co.mibetia.tracklocator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuItemStartsAndStopsTracking() {
        AppDriver app = new AppDriver();
        ShadowActivity main = shadowOf(app.activity);
        // GPS is switched off before start, so that start shows a dialog.
        app.locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The count is taken first because dialogs shown earlier in the run stay in ShadowDialog's
        // list.
        int dialogs = ShadowDialog.getShownDialogs().size();
        main.clickMenuItem(R.id.menu_start_stop);
        assertTrue(app.activity.running);
        // One start asks once to switch the provider on.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // The stub fused API passes the request to LocationManager, so exactly one platform
        // listener shows up here while tracking runs.
        assertEquals(1, app.locationManager.getLocationUpdateListeners().size());
        main.clickMenuItem(R.id.menu_start_stop);
        assertFalse(app.activity.running);
        assertTrue(app.locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void photoIsStampedAndSavedOrDeletedWhenCancelled() throws Exception {
        AppDriver app = new AppDriver();
        app.pressStart();
        app.fix(52.4821, -1.8899);
        ShadowActivity main = shadowOf(app.activity);

        main.clickMenuItem(R.id.menu_photo);
        // The camera is opened for a result with request code 1, and its EXTRA_OUTPUT names the
        // file the app will later stamp or delete.
        ShadowActivity.IntentForResult camera = main.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals("Track_Locator", file.getParentFile().getName());
        // The empty file stands in for a picture the camera started, so the cancel path has
        // something to delete.
        file.createNewFile();
        main.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertFalse(file.exists());
        assertEquals("No photo taken", ShadowToast.getTextOfLatestToast());

        main.clickMenuItem(R.id.menu_photo);
        camera = main.getNextStartedActivityForResult();
        file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A plain white 800 x 600 JPEG is written where the camera would have put its picture, so
        // any darker pixel must come from the stamp.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        main.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Photo saved in Track Locator album", ShadowToast.getTextOfLatestToast());
        Bitmap stamped = BitmapFactory.decodeFile(file.getPath());
        // The stamp's translucent box darkens the bottom left corner only.
        assertTrue(Color.red(stamped.getPixel(640, 590)) < 160);
        // This pixel, away from the stamp, must stay near white (red above 240), which allows for
        // JPEG rounding.
        assertTrue(Color.red(stamped.getPixel(700, 300)) > 240);
    }

    @Test
    public void chosenTrackIsMatchedWhileNearUntilAutoOrTooFar() {
        AppDriver app = new AppDriver();
        app.pressStart();
        shadowOf(app.activity).clickMenuItem(R.id.menu_tracks);
        // Before any fix, the tracks menu opens no list.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());

        app.fix(52.4821, -1.8899);
        choose(app, "Kiln Lane Branch");
        // The same fix as before now matches the chosen branch, at 322 m instead of the nearer
        // main line.
        app.fix(52.4821, -1.8899);
        assertEquals("Kiln Lane Branch |5+|322m", app.labels());
        choose(app, "Auto");
        app.fix(52.4821, -1.8899);
        assertEquals("Main Line North |10+|543y (24.68ch)", app.labels());
        choose(app, "Kiln Lane Branch");
        // More than 1 km from the branch, matching goes back to the nearest track.
        app.fix(52.4985, -1.8900);
        // The chain figure is 728 / 22 = 33.09.
        assertEquals("Main Line North |11+|728y (33.09ch)", app.labels());
    }

    /** Opens the track list from the menu, taps the row of that ELR and hands back the result. */
    private static void choose(AppDriver app, String elr) {
        shadowOf(app.activity).clickMenuItem(R.id.menu_tracks);
        ShadowActivity.IntentForResult list = shadowOf(app.activity).getNextStartedActivityForResult();
        // The track list is opened for a result with request code 2.
        assertEquals(2, list.requestCode);
        TrackListActivity tracks = Robolectric.buildActivity(TrackListActivity.class, list.intent).setup().get();
        RecyclerView rows = (RecyclerView) tracks.findViewById(R.id.track_recycler);
        // Only rows that the RecyclerView has laid out as children are searched.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (elr.equals(((TextView) row.findViewById(R.id.elr)).getText().toString())) {
                row.performClick();
                // A tap on a row finishes the list at once, and its result extra "result" holds a
                // TrackInfo with that row's ELR and trid.
                assertTrue(tracks.isFinishing());
                Intent result = shadowOf(tracks).getResultIntent();
                assertEquals(elr, ((TrackInfo) result.getSerializableExtra("result")).getElr());
                assertEquals(((TrackInfo) result.getSerializableExtra("result")).getTrid(),
                        ((TextView) row.findViewById(R.id.trid)).getText().toString());
                // The list's result code and intent go back to the main activity as if the list
                // had closed.
                shadowOf(app.activity).receiveResult(list.intent, shadowOf(tracks).getResultCode(), result);
                return;
            }
        }
        // The test fails if no laid-out row shows this ELR.
        fail("No row for " + elr);
    }

    @Test
    public void menuOpensSettingsAndTerms() {
        AppDriver app = new AppDriver();
        shadowOf(app.activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        PreferenceScreen settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get()
                .getPreferenceScreen();
        // The settings screen holds exactly four preferences, each found by one of the keys below.
        assertEquals(4, settings.getPreferenceCount());
        for (String key : new String[]{"map_type", "pref_overlay", "pref_provider", "freq_provider"}) {
            assertNotNull(settings.findPreference(key));
        }

        shadowOf(app.activity).clickMenuItem(R.id.menu_terms);
        intent = shadowOf(app.activity).getNextStartedActivity();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        // The terms text is the first child of the first view placed in the content frame.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(terms.getString(R.string.terms), ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
