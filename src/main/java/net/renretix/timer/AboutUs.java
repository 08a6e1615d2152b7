/*
 * Shows the about screen: onCreate sets the layout, stores the activity as context and calls
 * initViews, which wires the back and donate buttons and fills the version label from the package
 * manager. The email listener puts that same version name into its subject. Both the back button
 * and the back key finish with the same scale-out transition.
 */
package net.renretix.timer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.renretix.timer.helper.AlipayHelper;

public class AboutUs extends Activity {
	/**
	 * Set to this activity in initContext during onCreate, so it is null until then; the email
	 * listeners and toasts read it.
	 */
	private Context context;

	/**
	 * Filled by initViews from the package info, or set to an empty string when the lookup fails;
	 * the label and the email subject both show it.
	 */
	private String versionName;

	/**
	 * Closes the screen with the same animation pair that onKeyDown uses for the back key.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.ani_scale_stay,
					R.anim.ani_scale_out);
		}
	};

	/**
	 * Builds an ACTION_SENDTO intent addressed by the contact string resource, with a subject made
	 * of the about title followed by the version in parentheses and an empty body.
	 */
	private View.OnClickListener emailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// ACTION_SENDTO filters for email apps (and only email apps)
				Resources r = context.getResources();
				Uri mailUri = Uri.parse(r.getString(R.string.g_emailaddress_contact));
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailUri);
				String emailSubject = getString(R.string.ac_about_cotitle)
						+ "(" + versionName + ")";
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(emailIntent);
			} catch (Exception e) {
				Toast.makeText(context,
						context.getString(R.string.g_tip_noemail_service),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	
	/**
	 * Opens the payment QR flow only when AlipayHelper reports the app installed; otherwise it
	 * only shows a short toast.
	 */
	private View.OnClickListener donateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean supportAlipay = AlipayHelper.isAlipayInstalled(AboutUs.this);
			if(supportAlipay) {
				AlipayHelper.openAlipayQr(AboutUs.this, "YOUR_ALIPAY_QR_CODE");
			} else {
				Toast.makeText(AboutUs.this, "需要安装支付宝客户端", Toast.LENGTH_SHORT).show();
			}
		}
	};

	
	
	/**
	 * Same flow as the email listener, but the subject is the join title with no version name.
	 */
	private View.OnClickListener joinListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// ACTION_SENDTO filters for email apps (and only email apps)
				Uri mailUri = Uri.parse(getResources().getString(R.string.g_emailaddress_contact));
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailUri);
				String emailSubject = context.getResources().getString(R.string.ac_about_jointile);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(emailIntent);
			} catch (Exception e) {
				Toast.makeText(context,
						context.getString(R.string.g_tip_noemail_service),
								Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void initContext() {
		context = this;
	}

	private void initViews() {
		ImageButton backButton = (ImageButton) findViewById(R.id.timer_about_ibt_back);
		backButton.setOnClickListener(backListener);

		RelativeLayout donateButton = (RelativeLayout) findViewById(R.id.rlbt_donate);
		donateButton.setOnClickListener(donateListener);

		TextView versionTextView = (TextView) findViewById(R.id.about_tv_versioncode);
		// A failed package lookup sets versionName to an empty string, which the label then shows.
		try {
			PackageManager pm = this.getPackageManager(); // 获得PackageManager对象
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(),
					0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			versionName = "";
			e.printStackTrace();
		}
		versionTextView.setText(versionName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, because the platform
		// rejects feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_about);

		// context must be set before any listener that reads it can fire.
		initContext();
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			overridePendingTransition(R.anim.ani_scale_stay,
					R.anim.ani_scale_out);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
