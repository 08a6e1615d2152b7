/*
 * Settings screen that loads the stored preferences into switches and labels, then writes each
 * change back through TimerPrefs at once. The ringtone row opens the system picker with request
 * code 100, and onActivityResult stores the picked URI and refreshes its label. The alert-time row
 * opens a single-choice dialog that saves the chosen position. onResume reapplies the theme
 * colors, so changes made on the theme screen show on return. The back key and back button both
 * close with a scale animation.
 */
package net.renretix.timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import net.renretix.timer.widget.CircleShadeBg;

public class TimerSetting extends Activity {
	
	/* Class Overrides */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timer_setting);
		
		// The context must be set first because loadSettings and every listener use it.
		initContext();
		loadSettings();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean hasProcessed = false;
    	
    	switch (keyCode) {
    	// The back key is consumed so the exit plays the scale animation; all other keys go to the
    	// default handling.
    	case KeyEvent.KEYCODE_BACK:
    		closeWithAnimation();
    		hasProcessed = true;
    		break;
    		
		default:
			hasProcessed = super.onKeyDown(keyCode, event);
			break;
    	}
    	
    	return hasProcessed;
    }
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 matches the request code sent by ringtoneListener.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				try {
					// A null intent or picked URI throws inside the try, so nothing is saved and
					// the label is unchanged.
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					TimerPrefs.setRingtone(context, uri.toString());
					
					refreshRingtoneName();
				} catch(Exception ex) {
					
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs after onCreate and on every return, including from TimerSetTheme, so the background
		// always shows the latest stored pair.
		shadeColors = TimerPrefs.getThemeShadeColors(context);
		CircleShadeBg shader = (CircleShadeBg) findViewById(R.id.timer_setting_shadebg);
		shader.setColors(shadeColors[0], shadeColors[1]);
	}
	
	/* Private Methods */
	private void initContext() {
		context = this;
	}
	
	/**
	 * Reads the keys directly, with defaults equal to those of the TimerPrefs getters: screen on,
	 * drop sound and ring true, vibrate false, ringtone empty.
	 */
	private void loadSettings() {
		SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
		keepScreenOn = sp.getBoolean("timer_keepScreenOn", true);
		waterdropSound = sp.getBoolean("timer_waterdropsound", true);
		ringEnabled = sp.getBoolean("timer_alertring", true);
		vibrateEnabled = sp.getBoolean("timer_alertvibrate", false);
		String ringstr = sp.getString("timer_ringtype", "");
		ringtoneName = "";
		
		try {
			// An unset ringtone shows the default alarm sound's title, although the picker lists
			// ringtone-type sounds. If the lookup fails, the name stays empty.
			Uri uri = Uri.parse(ringstr.equals("")? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(): ringstr);
			ringtoneName = RingtoneManager.getRingtone(context, uri).getTitle(context);
		
		} catch(Exception ex) {
		}
		int alertTimePosition = sp.getInt("timer_alerttime", 0);
		// The stored position is used directly as an index into the alert-time labels.
		alertTimeLabel = this.context.getResources().getStringArray(R.array.timersetting_alerttime_str)[alertTimePosition];
		
		((ImageButton)findViewById(R.id.timer_setting_ibt_back)).setOnClickListener(backListener);
		
		Switch s = (Switch)findViewById(R.id.st_keep_screen_on);
		s.setChecked(keepScreenOn);
		// The listener is attached after setChecked, so setting the initial state does not write
		// it back.
		s.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TimerPrefs.setKeepScreenOn(context, isChecked);
			}	
		});
		
		s = (Switch)findViewById(R.id.st_timing_water_sound);
		s.setChecked(waterdropSound);
		s.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TimerPrefs.setWaterdropSound(context, isChecked);
			}	
		});
		
		
		s = (Switch)findViewById(R.id.st_alert_ring);
		s.setChecked(ringEnabled);
		s.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TimerPrefs.setAlertRing(context, isChecked);
			}	
		});
		
		
		s = (Switch)findViewById(R.id.st_alert_vibrate);
		s.setChecked(vibrateEnabled);
		s.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TimerPrefs.setAlertVibrate(context, isChecked);
			}	
		});
		
		
		// The four tappable rows open the ringtone picker, the alert-time dialog, the theme screen
		// and the about screen.
		RelativeLayout lb = (RelativeLayout) findViewById(R.id.timer_setting_rlbt_ringtype);
		lb.setOnClickListener(ringtoneListener);
				
		lb = (RelativeLayout)findViewById(R.id.timer_setting_rlbt_alerttime);
		lb.setOnClickListener(alertTimeListener);
		
		lb = (RelativeLayout)findViewById(R.id.timer_setting_rlbt_theme);
		lb.setOnClickListener(themeListener);
		
		lb = (RelativeLayout) findViewById(R.id.timer_setting_rlbt_about);
		lb.setOnClickListener(this.aboutListener);
		
		((TextView)findViewById(R.id.timer_setting_tv_ringtype_name)).setText(ringtoneName);
		((TextView)findViewById(R.id.timer_setting_tv_alerttime_time)).setText(alertTimeLabel);
	}
	
	private void refreshRingtoneName() {
		try {
			TextView tv = (TextView)findViewById(R.id.timer_setting_tv_ringtype_name);
			
			String ringstr = TimerPrefs.getRingtone(context);
			// Uses the same empty-means-default-alarm fallback as loadSettings, but a failure here
			// shows a toast instead of leaving the label blank.
			Uri uri = Uri.parse(ringstr.equals("")? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(): ringstr);
			Ringtone t = RingtoneManager.getRingtone(context, uri);
			tv.setText(t.getTitle(context));
			
		} catch(Exception ex) {
			Toast.makeText(context, context.getResources().getText(R.string.ac_timer_setting_tip_error_getring), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void refreshAlertTime() {
		TextView tv = (TextView) findViewById(R.id.timer_setting_tv_alerttime_time);
		int alertTimePosition = TimerPrefs.getAlertTime(context);
		
		// The position is used directly as an index into the labels, as in loadSettings.
		tv.setText(this.context.getResources().getStringArray(R.array.timersetting_alerttime_str)[alertTimePosition]);
	}
	
	private void closeWithAnimation() {
		// overridePendingTransition right after finish replaces the default exit animation with
		// the scale-out.
		finish();
		overridePendingTransition(R.anim.ani_scale_stay, R.anim.ani_scale_out);
	}
	
	
	/* UI Events */
	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			closeWithAnimation();
		}
	};
		
	private OnClickListener ringtoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent itt = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				itt.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				// The silent option is hidden, so the picker cannot return a "none" choice.
				itt.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				itt.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, context.getResources().getString(R.string.ac_timer_setting_label_choosering));
				
				// The result comes back through onActivityResult with this same code.
				startActivityForResult(itt, 100);
				
			} catch(Exception ex) {
				Toast.makeText(context, context.getResources().getText(R.string.ac_timer_setting_tip_error_getring), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
	/**
	 * Filled once by loadSettings only to seed the switches and labels; they are not updated when
	 * a switch changes.
	 */
	private boolean ringEnabled;
	private boolean vibrateEnabled;
	private boolean keepScreenOn = true;
	private boolean waterdropSound;
	
	private String ringtoneName;
	private String alertTimeLabel;
	
	private OnClickListener alertTimeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checked row is the stored position. Tapping a row saves its position at once and
			// closes the dialog. Cancel changes nothing.
			new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.ac_timer_setting_dialogtitle_setringtime))
				.setSingleChoiceItems(context.getResources().getStringArray(R.array.timersetting_alerttime_str), 
									  TimerPrefs.getAlertTime(context), 
									  new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The row position is the stored value, so reordering
											// the string array changes what saved positions mean.
											TimerPrefs.setAlertTime(context, which);
											// Rereads the saved position so the row label matches
											// what was just stored.
											refreshAlertTime();
											
											// A single-choice list does not close by itself, so it
											// is dismissed here after saving.
											dialog.dismiss();
										}
									   })
		   		.setNegativeButton(context.getResources().getString(R.string.g_label_cancel), null)
		   		.show();
		}
	};
	
	
	/**
	 * Opens the theme screen; its result reaches this screen only through the colors that onResume
	 * reads.
	 */
	private OnClickListener themeListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(context, TimerSetTheme.class);
			
			startActivity(i);
			overridePendingTransition(R.anim.ani_scale_in, R.anim.ani_scale_stay);
		}
	};
	
	private OnClickListener aboutListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(context, AboutUs.class);
			
			startActivity(i);
			overridePendingTransition(R.anim.ani_scale_in, R.anim.ani_scale_stay);
		}
	};
	
	/**
	 * Refreshed from preferences on each onResume.
	 */
	private int[] shadeColors;
	
	
	/**
	 * Always this activity, set by initContext before anything else uses it.
	 */
	private Context context;
}
