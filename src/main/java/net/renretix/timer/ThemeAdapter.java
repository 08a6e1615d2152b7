/*
 * Renders each theme entry, a comma-separated pair of color strings, as a CircleShadeBg preview
 * row. getView reuses recycled rows through a holder kept in the view tag. It parses the entry's
 * colors on every bind through TimerPrefs.parseShadeColors.
 */
package net.renretix.timer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.renretix.timer.widget.CircleShadeBg;

public class ThemeAdapter extends ArrayAdapter<String> {

	public ThemeAdapter(Context context, int resource,
			List<String> objects) {
		super(context, resource, objects);
		
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		ThemeViewHolder tvh = null;
		
		String str = getItem(pos);
		// An empty or unparsable entry yields the default pair, and an entry without exactly two
		// parts yields two zeros.
		int[] colors = TimerPrefs.parseShadeColors(str);
		
		if(v != null) {
			tvh = (ThemeViewHolder) v.getTag();
		} else {
			tvh = new ThemeViewHolder();
			
			v = inflater.inflate(R.layout.item_themebg, null);
			tvh.shader = (CircleShadeBg) v.findViewById(R.id.item_themebg_shader);
			
			// The tag lets a recycled row skip inflation and the findViewById lookup on later
			// binds.
			v.setTag(tvh);
		}
		
		tvh.shader.setColors(colors[0], colors[1]);
		
		return v;
	}
	
	
	
	/* View Holder */
	class ThemeViewHolder {
		public CircleShadeBg shader;
	}
	
	protected Context context;
	protected LayoutInflater inflater;
}
