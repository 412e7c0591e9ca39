// Stand-in for the Google Maps renderer, which cannot run here: android-maps-utils makes one for
// its default polygon style; nothing here draws polygons.
package com.google.android.gms.maps.model;

public class PolygonOptions {
}
