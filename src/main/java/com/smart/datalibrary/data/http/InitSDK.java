/*
 * Does nothing: the constructor ignores both arguments and keeps no state, so creating an instance
 * has no effect.
 */
package com.smart.datalibrary.data.http;

import android.app.Application;
import android.content.Context;

/**
 * Initialises the data library. {@link HttpHelper} needs nothing from the application: it talks to
 * the app server named by the setting {@link HttpHelper#BASE_URL_SETTING}.
 */
public class InitSDK {
    public InitSDK(Context context, Application application) {
    }
}
