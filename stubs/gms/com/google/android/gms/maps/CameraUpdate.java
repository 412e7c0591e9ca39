// Stand-in for the Google Maps renderer, which cannot run here: a camera change, applied to the
// current camera and the map's size in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition camera, int width, int height) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            // The largest zoom at which the bounds fit inside the padded view, centred.
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1;
            }
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
            LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            return new CameraPosition(centre, (float) (Math.log(scale / Projection.TILE) / Math.log(2)), 0, camera.bearing);
        }
        return new CameraPosition(target != null ? target : camera.target,
                zoom != null ? zoom : camera.zoom, camera.tilt, camera.bearing);
    }
}
