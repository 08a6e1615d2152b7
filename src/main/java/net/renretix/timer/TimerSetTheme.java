/*
 * Lists the entries of R.array.timer_themes in a grid through ThemeAdapter. onCreate sets the
 * layout and context, then initGrid wires the back button, copies the array and attaches the
 * adapter and click listener. Tapping an entry saves its string with TimerPrefs and leaves with
 * the same scale-out transition as the back button and back key.
 */
package net.renretix.timer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.ArrayList;

/**
 * Grid of theme colour pairs; picking one stores it and closes the screen.
 */
public class TimerSetTheme extends Activity {
	/**
	 * Set in initContext before initGrid, which uses it for resources, the adapter and later for
	 * saving the pick.
	 */
	private Context context;
	private ThemeAdapter themeAdapter;
	/**
	 * A copy of the resource array in its original order, which the item listener indexes by grid
	 * position.
	 */
	private ArrayList<String> themeColors;
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			closeActivity();
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes themeColors, which copies R.array.timer_themes in order, so the grid
			// and the list must stay aligned.
			String colors = themeColors.get(position);
			// The raw entry string is stored as it is; TimerPrefs decides how it is split into
			// colours.
			TimerPrefs.setThemeShadeColors(context, colors);
			closeActivity();
		}
	};

	private void initContext() {
		context = this;
	}

	private void initGrid() {
		ImageButton backButton = (ImageButton) findViewById(R.id.timer_settheme_back);
		backButton.setOnClickListener(backListener);

		// Loaded on every onCreate. An empty array gives an empty grid, and then no click can
		// reach the listener.
		String[] themes = context.getResources().getStringArray(
				R.array.timer_themes);
		themeColors = new ArrayList<String>();
		for (int i = 0; i < themes.length; i++) {
			themeColors.add(themes[i]);
		}

		GridView themeGrid = (GridView) findViewById(R.id.ac_timer_settheme_gv);
		themeAdapter = new ThemeAdapter(context, R.id.item_themebg_shader,
				themeColors);
		themeGrid.setAdapter(themeAdapter);
		themeGrid.setOnItemClickListener(itemClickListener);
	}

	/**
	 * finish followed directly by the transition, so the scale-out applies to this exit.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.ani_scale_stay,
				R.anim.ani_scale_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_settheme);

		initContext();
		initGrid();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			closeActivity();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
