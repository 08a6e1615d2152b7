/*
 * Opens the about screen, checks its version label, then clicks donate twice. Without the Alipay
 * client installed, the expected result is a toast with the given text. Once that client's package
 * is registered with the shadow package manager, the expected result is a started activity with
 * the alipayqr scheme aimed at that package.
 */
package net.renretix.timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

    @Test
    public void showsTheVersionAndDonatesOnlyThroughTheAlipayClient() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_tv_versioncode)).getText().toString());

        about.findViewById(R.id.rlbt_donate).performClick();
        assertEquals("需要安装支付宝客户端", ShadowToast.getTextOfLatestToast());

        // Registering this package name is what changes the second click's expected result from a
        // toast to a started activity.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(about.getPackageManager()).installPackage(alipay);
        about.findViewById(R.id.rlbt_donate).performClick();
        Intent qr = shadowOf(about).getNextStartedActivity();
        assertEquals("alipayqr", qr.getScheme());
        assertEquals(alipay.packageName, qr.getPackage());
    }
}
