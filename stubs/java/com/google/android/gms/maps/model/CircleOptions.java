// Stand-in for Google Maps' CircleOptions (see com.google.android.gms.maps.MapView): a circle the stand-in map draws.
package com.google.android.gms.maps.model;

public class CircleOptions {

    private LatLng center;
    private double radius;
    private int strokeColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
