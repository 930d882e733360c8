// Stand-in for Play Services' Api: a token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {
}
