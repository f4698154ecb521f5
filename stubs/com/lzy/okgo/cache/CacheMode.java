// Stand-in for OkGo 3's cache policy (com.lzy.okgo.cache).
package com.lzy.okgo.cache;

public enum CacheMode {
    /**
     * Only NO_CACHE exists here; OkGo 3's CacheMode has four other modes.
     */
    NO_CACHE
}
