/*
 * Stand-in for the support library's base activity, kept under the ProGuard-renamed name that
 * AcMain extends. AcMain uses nothing beyond a plain Activity, so this adds nothing to it.
 */
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
