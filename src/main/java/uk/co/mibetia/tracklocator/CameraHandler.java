package uk.co.mibetia.tracklocator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Starts the camera app to take a photo into a given file. The result comes back to the
 * activity's onActivityResult under request code 1.
 */
public class CameraHandler {
    private final Activity activity;

    public CameraHandler(Activity activity) {
        this.activity = activity;
    }

    public void takePhoto(Uri output) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        activity.startActivityForResult(cameraIntent, 1);
    }
}
