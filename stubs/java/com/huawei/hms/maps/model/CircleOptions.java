// Stand-in for HMS Map Kit's CircleOptions (not served): a circle the stand-in map draws.
package com.huawei.hms.maps.model;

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
