// Stand-in for SGLocClient of the location SDK: answers with the newest last known position of Android's LocationManager (address from Geocoder when asked), or reports an error when there is none.
package com.evrovan.map.loc;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SGLocClient {

    private static final int ERROR_NO_LOCATION = 1;

    private final Context mContext;
    private final List<SGLocListener> mLocListeners = new ArrayList<>();
    private final List<SGErrorListener> mErrorListeners = new ArrayList<>();
    private int mExtra;

    public SGLocClient(Context context) {
        mContext = context;
    }

    // Key, strategy and properties choose the vendor's service and coordinate system; LocationManager
    // needs none of them and answers in latitude and longitude.
    public void setKey(String key) {
    }

    public void setStrategy(int strategy) {
    }

    public void setProp(String name, String value) {
    }

    /** 1 asks for the address (province, city, county) as well. */
    public void setExtra(int extra) {
        mExtra = extra;
    }

    public void addLocListener(SGLocListener listener) {
        mLocListeners.add(listener);
    }

    public void addErrorListener(SGErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void requestLocation() {
        Location best = null;
        String error = "no last known location";
        try {
            LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            error = e.getMessage();
        }
        if (best == null) {
            for (SGErrorListener listener : mErrorListeners) {
                listener.onError(ERROR_NO_LOCATION, error);
            }
            return;
        }
        SGLocation location = new SGLocation(best, mExtra == 1 ? addressOf(best) : null);
        for (SGLocListener listener : mLocListeners) {
            listener.onLocationUpdate(location);
        }
    }

    private Address addressOf(Location location) {
        try {
            List<Address> addresses = new Geocoder(mContext)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    public void destroy() {
        mLocListeners.clear();
        mErrorListeners.clear();
    }
}
