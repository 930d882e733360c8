/*
 * Sends error messages to Android's logger under the given tag.
 */
package dev.garsator.music;

public class Log {
    public static void e(String TAG, String message) {
        android.util.Log.e(TAG, message);
    }
}
