/*
 * Loads, saves and removes OkHttp cookies in batches, and can clear them all at once.
 */
package dev.garsator.music.API;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookiePersistor {
    List<Cookie> loadAll();

    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
