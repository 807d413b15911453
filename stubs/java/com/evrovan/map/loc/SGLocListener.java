// Stand-in for SGLocListener of the location SDK: told the position found.
package com.evrovan.map.loc;

public interface SGLocListener {
    void onLocationUpdate(SGLocation location);
}
