// Stand-in for Play Services' PendingResult: a result that never arrives.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    public void setResultCallback(ResultCallback<? super R> callback) {
    }
}
