/*
 * Static getter and setter pairs over the private preferences file "timersettingtag_v5". Each
 * setter commits at once and swallows any exception. Each getter returns its default when the key
 * is unset or reading fails, except isKeepScreenOn, whose exceptions reach the caller.
 * TimerSetting.loadSettings reads the same keys directly, so a renamed key or a changed default
 * must also change there. The theme helpers turn a "color,color" string into two ARGB ints.
 */
package net.renretix.timer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

public class TimerPrefs {

	/**
	 * commit() writes before returning, so a reader called right after sees the new value; its
	 * boolean result is not checked.
	 */
	@SuppressLint("CommitPrefEdits") 
	public static void setAlertTime(Context context, int position) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			// The position is in the alert-time label array, and readers index it without a range
			// check.
			sp.edit().putInt("timer_alerttime", position).commit();
			
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * The default 0 selects the first alert-time label.
	 */
	public static int getAlertTime(Context context) {
		int val = 0; 
		
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			val = sp.getInt("timer_alerttime", 0);
		} catch(Exception ex) {
			
		}
		
		return val;
	}
	
	@SuppressLint("CommitPrefEdits") 
	public static void setAlertVibrate(Context context, boolean enabled) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			sp.edit().putBoolean("timer_alertvibrate", enabled).commit();
						
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * Vibration defaults to off, while ring, screen-on and water-drop sound default to on.
	 */
	public static boolean isAlertVibrate(Context context) {
		boolean enabled = false;
		
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			enabled = sp.getBoolean("timer_alertvibrate", false);
			
		} catch(Exception ex) {
			
		}
		
		return enabled;
	}
	
	@SuppressLint("CommitPrefEdits") 
	public static void setAlertRing(Context context, boolean enabled) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			sp.edit().putBoolean("timer_alertring", enabled).commit();
						
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * Defaults to true both when the key is unset and when reading fails.
	 */
	public static boolean isAlertRing(Context context) {
		boolean enabled = true;
		
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			enabled = sp.getBoolean("timer_alertring", true);
			
		} catch(Exception ex) {
			
		}
		
		return enabled;
	}
	
	@SuppressLint("CommitPrefEdits") 
	public static void setRingtone(Context context, String uri) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			sp.edit().putString("timer_ringtype", uri).commit();
						
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * An empty string means no ringtone was picked; TimerSetting then shows the default alarm
	 * sound.
	 */
	public static String getRingtone(Context context) {
		String name = "";
		
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			name = sp.getString("timer_ringtype", "");
			
		} catch(Exception ex) {
			
		}
		
		return name;
	}
	
	@SuppressLint("CommitPrefEdits") 
	public static void setKeepScreenOn(Context context, boolean on) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			sp.edit().putBoolean("timer_keepScreenOn", on).commit();
						
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * Defaults to true, matching the fallback in TimerSetting.loadSettings.
	 */
	public static boolean isKeepScreenOn(Context context) {
		return context.getSharedPreferences("timersettingtag_v5", 
					Context.MODE_PRIVATE).getBoolean("timer_keepScreenOn", true);
	}
	
	@SuppressLint("CommitPrefEdits") 
	public static void setWaterdropSound(Context context, boolean on) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			sp.edit().putBoolean("timer_waterdropsound", on).commit();
						
		} catch(Exception ex) {
			
		}
	}
	
	public static boolean isWaterdropSound(Context context) {
		boolean enabled = true;
		
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			enabled = sp.getBoolean("timer_waterdropsound", true);
			
		} catch(Exception ex) {
			
		}
		
		return enabled;
	}

	@SuppressLint("CommitPrefEdits") 
	public static void setHelpSteps(Context context, String stepStr) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			sp.edit().putString("timer_helpsteps", stepStr).commit();
						
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * Returns five '0' characters when the key is unset or reading fails.
	 */
	public static String getHelpSteps(Context context) {
		String str = "00000";
		
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			str = sp.getString("timer_helpsteps", "00000");
			
		} catch(Exception ex) {
			
		}
		
		return str;
	}
	
	@SuppressLint("CommitPrefEdits")
	public static void setListDbInit(Context context, boolean inited) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			sp.edit().putBoolean("timer_listdbinit", inited).commit();
			
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * Defaults to false until setListDbInit(context, true) has been stored.
	 */
	public static boolean isListDbInit(Context context) {
		boolean inited = false;
		
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			inited = sp.getBoolean("timer_listdbinit", false);
			
		} catch(Exception ex) {
			
		}
		
		return inited;
	}
	@SuppressLint("CommitPrefEdits")
	public static void setThemeShadeColors(Context context, String colors) {
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			sp.edit().putString("timer_theme_shadecolors", colors).commit();
			
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * An empty or unreadable value gives the default pair. Otherwise the string is split on
	 * commas, and exactly two parts are each passed to Color.parseColor. For example,
	 * "#112233,#445566" gives both colors. A bad part such as " #445566" makes parseColor throw
	 * and gives the defaults. A single part such as "#112233" leaves the array at its zero initial
	 * values.
	 */
	public static int[] getThemeShadeColors(Context context) {
		int[] colors = new int[2];
		String str = "";
		
		try {
			SharedPreferences sp = context.getSharedPreferences("timersettingtag_v5", Context.MODE_PRIVATE);
			str = sp.getString("timer_theme_shadecolors", "");
			
		} catch(Exception ex) {
			
		}
		
		if(str.equals("")) {
			colors[0] = 0xFF1C8DC1;
			colors[1] = 0xFF5CC7E9;
		} else {
			// No trimming is done, so a space beside the comma makes parsing fail.
			String a[] = str.split(",");
			
			if(a.length == 2) {
				Log.d("ICY", "the theme in str:" + a[0] + "---" + a[1]);
				
				try {
					colors[0] = Color.parseColor(a[0]);
					colors[1] = Color.parseColor(a[1]);
				} catch(Exception ex) {
					colors[0] = 0xFF1C8DC1;
					colors[1] = 0xFF5CC7E9;
				}
			}
		}
		return colors;
	}
	
	/**
	 * Uses the same rules as getThemeShadeColors for a string already in hand, without reading
	 * preferences or logging. A null argument throws NullPointerException at equals.
	 */
	public static int[] parseShadeColors(String str) {
		int[] colors = new int[2];
		
		if(str.equals("")) {
			colors[0] = 0xFF1C8DC1;
			colors[1] = 0xFF5CC7E9;
		} else {
			String a[] = str.split(",");
			
			if(a.length == 2) {
				try {
					colors[0] = Color.parseColor(a[0]);
					colors[1] = Color.parseColor(a[1]);
				} catch(Exception ex) {
					colors[0] = 0xFF1C8DC1;
					colors[1] = 0xFF5CC7E9;
				}
			}
		}
		return colors;
	}
}
