/*
 * Provides a device location that is cached in preferences and refreshed through SGLocClient.
 * getCachedLocation and getLocation read the saved location and start a request when none is saved
 * or it is more than three hours old. Requests always run on the main thread via mainHandler. A
 * successful update is converted to LocationInfo for the callback and written by saveLocation,
 * which readSavedLocation later reads.
 */
package com.evrovan.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.map.loc.SGErrorListener;
import com.evrovan.map.loc.SGLocClient;
import com.evrovan.map.loc.SGLocListener;
import com.evrovan.map.loc.SGLocation;
import com.taltevel.common.util.RegexUtil;

public class LocationHelper {

    /**
     * onSuccess receives fresh or cached data; onFailure is called when the location client
     * reports an error.
     */
    public static abstract interface LocationCallback {
        void onSuccess(LocationInfo info);

        void onFailure();
    }

    /**
     * Location data held as strings; coordinates pass through RegexUtil.formatDecimal with 3 when
     * set, and createTime is what the three-hour staleness check compares against.
     */
    public static class LocationInfo {
        String latitude;
        String longitude;
        long createTime;
        String province;
        String city;
        String county;

        public LocationInfo() {

        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCounty(String county) {
            this.county = county;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            // An empty string is kept as it is; null or non-numeric text makes Double.parseDouble
            // throw.
            if (!"".equals(latitude)) {
                this.latitude = RegexUtil.formatDecimal(Double.parseDouble(latitude), 3);
            } else {
                this.latitude = latitude;
            }
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            if (!"".equals(longitude)) {
                this.longitude = RegexUtil.formatDecimal(Double.parseDouble(longitude), 3);
            } else {
                this.longitude = longitude;
            }
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        /**
         * Longitude comes first, then latitude, separated by a comma.
         */
        public String getLongitudeLatitude() {
            return getLongitude() + "," + getLatitude();
        }

        @Override
        public String toString() {
            return "SogouSearchLocation{" +
                    "latitude='" + latitude + '\'' +
                    ", longitude='" + longitude + '\'' +
                    ", createTime=" + createTime +
                    ", province='" + province + '\'' +
                    ", city='" + city + '\'' +
                    ", conty='" + county + '\'' +
                    '}';
        }
    }

    /**
     * Created when the class loads, so SogouApplication.getInstance() must already be set by then.
     */
    private static Handler mainHandler = new Handler(SogouApplication.getInstance().getMainLooper());

    /**
     * Returns at once with the saved value, which may be null or stale; the refresh has no
     * callback, so its result only reaches preferences.
     */
    public static LocationInfo getCachedLocation() {
        LocationInfo locationInfo = null;
        locationInfo = readSavedLocation();
        if (locationInfo == null) {
            requestLocation(null, true);
        } else if (Math.abs(System.currentTimeMillis() - locationInfo.getCreateTime()) > 1000 * 60 * 60 * 3) {
            requestLocation(null, true);
        }

        return locationInfo;
    }

    /**
     * A fresh saved location calls onSuccess synchronously before returning. Otherwise the
     * callback fires later from the request, while the value returned here is still the old one or
     * null.
     */
    public static LocationInfo getLocation(LocationCallback callback) {
        LocationInfo locationInfo = null;
        locationInfo = readSavedLocation();
        if (locationInfo == null) {
            requestLocation(callback, false);
        } else if (Math.abs(System.currentTimeMillis() - locationInfo.getCreateTime()) > 1000 * 60 * 60 * 3) {
            requestLocation(callback, false);
        } else if (callback != null) {
            callback.onSuccess(locationInfo);
        }

        return locationInfo;
    }

    /**
     * Posts to the main thread when called from another thread, so startLocationClient always runs
     * on the main looper.
     */
    public static void requestLocation(final LocationCallback callback, final boolean destroy) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startLocationClient(callback, destroy);
                }
            });
        } else {
            startLocationClient(callback, destroy);
        }
    }

    /**
     * Each call creates a new client with the same settings and listeners; an exception while
     * building or requesting is printed, and no callback is invoked.
     */
    private static void startLocationClient(final LocationCallback callback, final boolean destroy) {
        try {
            Context context = null;
            if (SogouApplication.getInstance() != null) {
                context = SogouApplication.getInstance().getApplicationContext();
            }
            if (context != null) {
                SGLocClient loc = new SGLocClient(context);
                loc.setKey("");
                loc.setStrategy(4);
                loc.setProp("go2map-coordinate", "latlon");
                loc.setExtra(1);   //请求地址信息
                loc.addLocListener(new SGLocListener() {
                    @Override
                    public void onLocationUpdate(SGLocation sgLocation) {
                        // A null update is ignored; otherwise the callback gets the converted data
                        // before the raw values are saved.
                        if (sgLocation != null) {
                            if (callback != null) {
                                LocationInfo locationInfo = toLocationInfo(sgLocation);
                                callback.onSuccess(locationInfo);
                            }
                            saveLocation(sgLocation);
                        }
                    }
                });

                loc.addErrorListener(new SGErrorListener() {
                    public void onError(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
                loc.requestLocation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null location.
     */
    private static LocationInfo toLocationInfo(SGLocation sgLocation) {
        LocationInfo locationInfo = null;
        if (sgLocation != null) {
            locationInfo = new LocationInfo();
            locationInfo.setLatitude("" + sgLocation.getLatitude());
            locationInfo.setLongitude("" + sgLocation.getLongitude());
            locationInfo.setCreateTime(sgLocation.getCreateTime());
            locationInfo.setProvince(sgLocation.getProvince());
            locationInfo.setCity(sgLocation.getCity());
            locationInfo.setCounty(sgLocation.getCounty());
        }
        return locationInfo;
    }

    /**
     * Builds a client with the same settings as startLocationClient and calls destroy on it; any
     * Throwable is caught.
     */
    public static void destroyLocationClient() {
        try {
            Context context = null;
            if (SogouApplication.getInstance() != null) {
                context = SogouApplication.getInstance().getApplicationContext();
            }
            if (context != null) {
                SGLocClient loc = new SGLocClient(context);
                loc.setKey("");
                loc.setStrategy(4);
                loc.setProp("go2map-coordinate", "latlon");
                loc.setExtra(1);   //请求地址信息
                loc.destroy();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //从SharedPreferences中读取存储的经纬度，若无，返回null
    public static LocationInfo readSavedLocation() {
        LocationInfo saved = null;
        SogouPreferences sp = SogouPreferences.getInstance();
        String latitude = sp.getString("pref.location.latitude", "");
        String longitude = sp.getString("pref.location.longitude", "");
        String province = sp.getString("pref.location.province", "");
        String city = sp.getString("pref.location.city", "");
        String county = sp.getString("pref.location.conty", "");

        // Both coordinates must be non-empty for a saved location to count; province, city and
        // county may be empty.
        if (!(TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude))) {
            // A missing time reads as 0, which the getters treat as stale.
            long createTime = sp.getLong("pref.location.createtime", 0L);
            saved = new LocationInfo();
            saved.setLatitude(latitude);
            saved.setLongitude(longitude);
            saved.setCreateTime(createTime);
            saved.setProvince(province);
            saved.setCity(city);
            saved.setCounty(county);
        }

        return saved;
    }

    /**
     * Writes under the same keys readSavedLocation reads; commit blocks until the write finishes.
     */
    private static void saveLocation(SGLocation location) {
        SharedPreferences.Editor et = SogouPreferences.getInstance().edit();
        et.putString("pref.location.longitude", String.valueOf(location.getLongitude()));
        et.putString("pref.location.latitude", String.valueOf(location.getLatitude()));
        et.putLong("pref.location.createtime", location.getCreateTime());
        et.putString("pref.location.province", location.getProvince());
        et.putString("pref.location.city", location.getCity());
        et.putString("pref.location.conty", location.getCounty());//县
        et.commit();
    }
}
