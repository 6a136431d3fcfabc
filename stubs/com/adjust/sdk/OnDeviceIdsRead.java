/*
 * Stand-in for the Adjust SDK's OnDeviceIdsRead: told the Google advertising id once it is read.
 */
package com.adjust.sdk;

public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
