// Stand-in for SGErrorListener of the location SDK: told when no position can be had.
package com.evrovan.map.loc;

public interface SGErrorListener {
    void onError(int errorCode, String errorMsg);
}
