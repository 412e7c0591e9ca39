// Stand-in for the Google Maps renderer, which cannot run here: the Web Mercator projection of
// a map whose whole world is 256 pixels wide at zoom 0 and twice as wide at each zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    static final double TILE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** The view's box around the camera target; bearing and tilt are not drawn, so not applied. */
    public VisibleRegion getVisibleRegion() {
        double scale = TILE * Math.pow(2, camera.zoom);
        double centreX = x(camera.target.longitude);
        double centreY = y(camera.target.latitude);
        double halfWidth = width / 2.0 / scale;
        double halfHeight = height / 2.0 / scale;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(latitude(centreY + halfHeight), longitude(centreX - halfWidth)),
                new LatLng(latitude(centreY - halfHeight), longitude(centreX + halfWidth))));
    }

    /** The world's width is 1: x runs east from 180W, y south from the top of the map. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
