// Stand-in for SGLocation of the location SDK: a position with its time and, when asked for, its address.
package com.evrovan.map.loc;

import android.location.Address;
import android.location.Location;

public class SGLocation {

    private final Location mLocation;
    private final Address mAddress;

    SGLocation(Location location, Address address) {
        mLocation = location;
        mAddress = address;
    }

    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    public long getCreateTime() {
        return mLocation.getTime();
    }

    public String getProvince() {
        return mAddress == null ? "" : mAddress.getAdminArea();
    }

    public String getCity() {
        return mAddress == null ? "" : mAddress.getLocality();
    }

    public String getCounty() {
        return mAddress == null ? "" : mAddress.getSubLocality();
    }
}
