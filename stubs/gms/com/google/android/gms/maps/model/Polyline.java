// Stand-in for the Google Maps renderer, which cannot run here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final PolylineOptions options;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getColor() {
        return options.getColor();
    }

    /** Nothing is drawn, so there is nothing to click. */
    public void setClickable(boolean clickable) {
    }

    public void remove() {
        map.remove(this);
    }
}
