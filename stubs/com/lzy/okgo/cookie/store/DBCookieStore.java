// Stand-in for OkGo 3's persistent cookie store (com.lzy.okgo.cookie.store): cookies are kept per
// host in the app's private storage (SharedPreferences "okgo_cookies"), so sessions survive
// restarts; expired ones are dropped when loaded.
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class DBCookieStore implements CookieStore {
    private final SharedPreferences prefs;

    public DBCookieStore(Context context) {
        // Cookies are kept in SharedPreferences here, not in the SQLite database that OkGo's
        // DBCookieStore uses, and there is no in-memory cache, so every load reads the stored
        // strings again.
        prefs = context.getSharedPreferences("okgo_cookies", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        List<Cookie> kept = loadCookie(url);
        for (Cookie c : cookies) {
            for (int i = kept.size() - 1; i >= 0; i--) {
                Cookie k = kept.get(i);
                if (k.name().equals(c.name()) && k.domain().equals(c.domain()) && k.path().equals(c.path())) kept.remove(i);
            }
            if (c.expiresAt() > System.currentTimeMillis()) kept.add(c);
        }
        Set<String> texts = new HashSet<>();
        for (Cookie c : kept) texts.add(c.toString());
        prefs.edit().putStringSet(url.host(), texts).apply();
    }

    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> list = new ArrayList<>();
        for (String text : prefs.getStringSet(url.host(), new HashSet<String>())) {
            Cookie c = Cookie.parse(url, text);
            if (c != null && c.expiresAt() > System.currentTimeMillis()) list.add(c);
        }
        return list;
    }
}
