// Stand-in for Crashlytics NDK: no native crash is reported.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
