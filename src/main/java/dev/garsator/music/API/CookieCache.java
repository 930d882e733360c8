/*
 * An iterable collection of OkHttp cookies that can be filled in bulk and emptied.
 */
package dev.garsator.music.API;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {
    void addAll(Collection<Cookie> cookies);

    void clear();
}
