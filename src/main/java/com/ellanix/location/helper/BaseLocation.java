/*
 * Copies an android Location through its copy constructor and carries an extra radius that stays
 * zero until setRadius is called.
 */
package com.ellanix.location.helper;

import android.location.Location;

public class BaseLocation extends Location {

    private long mRadius = 0;

    public BaseLocation(Location l) {
        super(l);
    }

    public void setRadius(long radius) {
        mRadius = radius;
    }
    public long getRadius() {
        return mRadius;
    }
}
