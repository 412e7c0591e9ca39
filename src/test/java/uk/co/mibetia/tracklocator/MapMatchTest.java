/*
 * Checks how a location fix becomes a track match on the main screen, driven through AppDriver
 * once start is pressed. After each fix the test reads the joined label text and the accuracy
 * text. It also reads what the stub GoogleMap kept: the markers, the accuracy circle and the
 * camera.
 */
package uk.co.mibetia.tracklocator;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MapMatchTest {

    @Test
    public void fixShowsTheNearestTracksNameAndMileageInItsUnits() {
        AppDriver app = new AppDriver();
        app.pressStart();
        app.fix(52.4821, -1.8899);
        // The three label parts are joined with "|". 543 yards is 543 / 22 = 24.68 chains, which
        // is why this track shows chains after the yards.
        assertEquals("Main Line North |10+|543y (24.68ch)", app.labels());
        assertEquals("Horizontal Accuracy: 5m", app.text(R.id.accuracyTextView));
        List<Marker> markers = app.map.getMarkers();
        // The track marker is added before the user's marker, and the camera centres on the track
        // position (52.482), not on the fix (52.4821).
        assertEquals("Track Position", markers.get(0).getTitle());
        assertEquals(52.482, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("Your Position", markers.get(1).getTitle());
        assertEquals(52.4821, markers.get(1).getPosition().latitude, 1e-9);
        // The circle's radius is the same 5 m given as the horizontal accuracy.
        assertEquals(5, app.map.getCircles().get(0).getRadius(), 0);
        assertEquals(52.482, app.map.getCameraPosition().target.latitude, 1e-9);

        app.fix(52.4830, -1.8881);
        // A fix nearer the branch switches the match and gives that track's mileage in metres.
        assertEquals("Kiln Lane Branch |5+|433m", app.labels());
    }

    @Test
    public void elrThatTheLookupLacksGetsAStar() {
        AppDriver app = new AppDriver();
        app.pressStart();
        app.fix(52.4821, -1.8919);
        // The chain figure comes from the same rule: 1243 / 22 = 56.50.
        assertEquals("XYZ* |3+|1243y (56.50ch)", app.labels());
    }

    @Test
    public void farFixIsTooFarAndSouthernFixIsDropped() {
        AppDriver app = new AppDriver();
        app.pressStart();
        app.fix(52.60, -1.89);
        // With no track in reach, the second and third label parts stay empty, while the camera
        // still moves to the fix itself at zoom 16.
        assertEquals("Too far away from tracks||", app.labels());
        assertEquals(52.60, app.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16, app.map.getCameraPosition().zoom, 0);

        app.fix(52.4821, -1.8899);
        app.fix(0.05, -1.89);
        assertEquals("Main Line North |10+|543y (24.68ch)", app.labels());
    }
}
