// Stand-in for Play Services' Status: no call through the stand-ins succeeds.
package com.google.android.gms.common.api;

public class Status {

    public boolean isSuccess() {
        return false;
    }
}
