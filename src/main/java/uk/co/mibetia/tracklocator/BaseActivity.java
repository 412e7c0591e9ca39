package uk.co.mibetia.tracklocator;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state that MainActivity and NoteActivity share, and handles the menu items that open
 * the other screens: photo, notes, track selection, settings and terms.
 */
public class BaseActivity extends AppCompatActivity {
    protected boolean running;
    protected String trackInfo;
    protected double rLatitude;
    protected double rLongitude;
    protected Uri contentUri;
    /**
     * The tracks near the last fix, keyed by displayed ELR name; null until the first fix.
     */
    protected Map<String, TrackInfo> tiMap;

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the Uri of a new empty file for the camera to write, or null when there is none.
     * MainActivity, which knows the track, overrides it.
     */
    protected Uri createImageFile() throws IOException {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_photo:
                try {
                    Uri uri = createImageFile();
                    if (uri != null) {
                        new CameraHandler(this).takePhoto(uri);
                    } else {
                        showToast("Could not create the photo file");
                    }
                } catch (IOException e) {
                    showToast("Could not create the photo file");
                }
                break;
            case R.id.menu_notes:
                // NoteActivity's "Select" returns its note to this activity.
                Intent notesIntent = new Intent(this, NoteActivity.class);
                notesIntent.putExtra("TRACK", trackInfo);
                notesIntent.putExtra("LATITUDE", rLatitude);
                notesIntent.putExtra("LONGITUDE", rLongitude);
                startActivityForResult(notesIntent, 4);
                break;
            case R.id.menu_tracks:
                if (tiMap == null) {
                    showToast("No tracks listed before the first position");
                } else {
                    // The result comes back under request code 2 as a TrackInfo named "result".
                    Intent tracksIntent = new Intent(this, TrackListActivity.class);
                    tracksIntent.putExtra("tracks", new HashMap<>(tiMap));
                    startActivityForResult(tracksIntent, 2);
                }
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_terms:
                startActivity(new Intent(this, TermsActivity.class));
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
}
