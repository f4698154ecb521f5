/*
 * Shows the brand introduction web page in the app's chosen language. Either the back icon or the
 * agree button closes the screen.
 */
package bluetooth.NEWBLE;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.aliyun.iot.demo.R;

import java.util.Locale;

/**
 * 品牌介绍页面
 */
public class ServicePolicyInfoActivity extends BaseActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_policy);
        findViewById(com.inuker.bluetooth.junhengbao.R.id.img_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tvTongYi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String str = getValueBySharedPreferences("yuyan");
        Locale locale;
        // An empty stored language falls back to the system configuration's locale.
        if (str.equals("")) {
            Configuration config = Resources.getSystem().getConfiguration();
            // 获取系统默认语言
            locale = config.locale;
        } else {
            locale = new Locale(str);
        }
        String url = "";
        // Any locale whose language code is zh, in any region, gets the Chinese page; all others
        // get the English one.
        if (locale.getLanguage().equalsIgnoreCase("zh")) {
            url = "https://www.brand.example/brand.asp";
        } else {
            url = "https://www.brand.example/en/brand.asp";
        }
        webView = (WebView) findViewById(R.id.webview);
        // Starts at 100% scale, and lays the page out on a wide viewport zoomed to fit the screen.
        webView.setInitialScale(100);
        //缩放到适合webview
        webView.getSettings().setLoadWithOverviewMode(true);
        //缩放到适合手机屏幕
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);
    }
}
