/*
 * Launches another app through an intent URI and checks whether a package is installed.
 * openAlipayQr fills a code into a fixed intent URI template and passes the result to
 * startIntentUri.
 */
package net.renretix.timer.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.net.URISyntaxException;

public class AlipayHelper {
    /**
     * 跳转到支付宝收款二维码界面并显示指定urlCode对应的收款码。
     */
    public static boolean openAlipayQr(Activity act, String urlCode) {
        String qrIntentUrl = "intent://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2F{urlCode}%3F_s%3Dweb-other&_t=1472443966571#Intent;scheme=alipayqr;package=com.eg.android.AlipayGphone;end";

        // Every {urlCode} placeholder in the template is replaced with urlCode before the URI is
        // parsed.
        return startIntentUri(act, qrIntentUrl.replace("{urlCode}", urlCode));
    }
    /**
     * 判断是否已经安装支付宝。
     */
    public static boolean isAlipayInstalled(Context cxt) {
        boolean installed = false;
        PackageManager pm = cxt.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so installed
            // stays false on that path.
            if (pm.getPackageInfo("com.eg.android.AlipayGphone", 0) != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }
    public static boolean startIntentUri(Activity act, String intentUri) {
        boolean result;
        try {
            // URI_INTENT_SCHEME parses the intent: form, which takes the target package and scheme
            // from the #Intent;...;end part.
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME );
            act.startActivity(intent);
            result = true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            // A malformed URI, or no activity that can handle the intent, returns false instead of
            // throwing.
            result = false;
            e.printStackTrace();
        }
        return result;
    }
}
