// Stand-in for the Aliyun IoT SDK entry (com.aliyun.iot.aep.sdk): init opens the push channel to the
// cloud stand-in; language and region are kept as set.
package com.aliyun.iot.aep.sdk;

import android.app.Application;

import com.aliyun.alink.linksdk.channel.mobile.api.MobileChannel;
import com.aliyun.alink.linksdk.channel.mobile.api.MobileConnectState;

public class IoTSmart {
    public static class Country {
        public String areaName;
        public String code;
        public String domainAbbreviation;
        public String isoCode;
        public String pinyin;
    }

    public interface ICountrySetCallBack {
        /** needRestartApp: the region changed after the SDK had served another one. */
        void onCountrySet(boolean needRestartApp);
    }

    private static String language;
    private static Country country;

    public static void init(Application application) {
        // The application is ignored and only the push channel's state is set, where the SDK's
        // init starts its components (API client, account and push channel) for the app.
        MobileChannel.getInstance().setConnectState(MobileConnectState.CONNECTED);
    }

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static void setCountry(Country newCountry, ICountrySetCallBack callBack) {
        boolean changed = country != null && newCountry != null && !String.valueOf(country.isoCode).equals(newCountry.isoCode);
        country = newCountry;
        if (callBack != null) callBack.onCountrySet(changed);
    }
}
