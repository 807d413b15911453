package flavor;

import android.app.Activity;

/**
 * Device administration request of the debug panel. This flavor asks for none.
 */
public class DeviceAdminHelper {

    public static void requestDeviceAdmin(Activity activity) {
    }
}
