/*
 * Extends the OkHttp cookie jar with two ways to drop stored cookies: clear and clearSession.
 */
package dev.garsator.music.API;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    void clear();

    void clearSession();
}
