/*
 * Prints, for each given position, what the user would see. It starts a WfsServer on
 * routes.geojson and points the overlay_url preference at it before the activity is built, so
 * MainActivity loads routes from it. It then presses start and feeds each position as a GPS fix
 * through AppDriver. After each fix it prints the labels, the provider and accuracy text, and the
 * map's circles, markers and routes. The server is stopped whatever happens.
 */
package uk.co.mibetia.tracklocator;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import wfs.WfsServer;

import static org.junit.Assert.assertNotNull;

/**
 * The start command (see README.md), not a test: runs Track Locator under Robolectric as a user
 * does, with the route server stand-in on 127.0.0.1, feeds the positions of
 * -Dpositions="lat,lon lat,lon ..." as GPS fixes and prints what the screen shows after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        String positions = System.getProperty("positions");
        // Fails at once with usage text when the property is not set.
        assertNotNull("Give the fixes as -Dpositions=\"lat,lon lat,lon ...\"", positions);
        WfsServer server = new WfsServer("stubs/wfs/routes.geojson");
        try {
            // Set before AppDriver builds the activity, so the first start already uses this
            // server.
            AppDriver.setPreference("overlay_url", server.url());
            AppDriver app = new AppDriver();
            System.out.println("Terms accepted, location granted, routes from " + server.url());
            app.pressStart();
            // Splits on runs of whitespace. For example, "52.4821,-1.8899 52.4830,-1.8881" gives
            // two fixes.
            for (String position : positions.trim().split("\\s+")) {
                // A pair must have no spaces and must contain a comma, or indexing latLon[1] or
                // parseDouble throws.
                String[] latLon = position.split(",");
                app.fix(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
                System.out.println("== Fix " + position);
                System.out.println("   " + app.text(R.id.elr) + "| " + app.text(R.id.miles) + " | " + app.text(R.id.subMiles));
                System.out.println("   " + app.text(R.id.providerTextView) + " | " + app.text(R.id.accuracyTextView));
                for (CircleOptions circle : app.map.getCircles()) {
                    System.out.println("   circle around " + circle.getCenter() + ", radius " + circle.getRadius() + " m");
                }
                for (Marker marker : app.map.getMarkers()) {
                    System.out.println("   marker \"" + marker.getTitle() + "\" at " + marker.getPosition());
                }
                for (Polyline route : app.map.getPolylines()) {
                    // The first and last points are read, so every route drawn must have at least
                    // one point.
                    List<LatLng> points = route.getPoints();
                    System.out.println("   route of " + points.size() + " points from " + points.get(0)
                            + " to " + points.get(points.size() - 1));
                }
            }
        } finally {
            server.stop();
        }
    }
}
