/*
 * Binds TimerItem entries to rows that show the label and the duration as minutes:seconds.
 * Recycled rows keep their two TextViews in a holder stored in the view tag, so lookups happen
 * only once per inflated row. A duration is formatted fresh on each bind from durationSeconds.
 */
package net.renretix.timer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class TimeListAdapter extends ArrayAdapter<TimerItem> {

	public TimeListAdapter(Context context, int resource,
			List<TimerItem> objects) {
		super(context, resource, objects);
		
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	private String formatInt(int v) {
		// The "00" pattern pads to at least two digits: 5 gives "05", and 123 stays "123".
		DecimalFormat df = new DecimalFormat("00");
		
		return df.format(v);
	}
	
	/**
	 * Minutes are never wrapped into hours: 125 gives s=5, m=2 and "02:05", while 3725 gives
	 * "62:05".
	 */
	private String formatDuration(int seconds) {
		int s = seconds % 60;
		int m = (seconds - s) / 60;
		
		return formatInt(m) + ":" + formatInt(s);
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		TimeViewHolder tvh = null;
		
		TimerItem t = getItem(pos);
		
		if(v != null) {
			tvh = (TimeViewHolder)v.getTag();
		} else {
			tvh = new TimeViewHolder();
			
			v = inflater.inflate(R.layout.timer_item_timelist, null);
	
			tvh.nameView = (TextView) v.findViewById(R.id.time_item_timelist_tv_name);
			tvh.timeView = (TextView) v.findViewById(R.id.time_item_timelist_tv_time);
			
			v.setTag(tvh);
		}

		tvh.nameView.setText(t.label);
		// The duration is recomputed from seconds on every bind, so an edited item shows its new
		// time once the list is refreshed.
		tvh.timeView.setText(formatDuration(t.durationSeconds));
		
		return v;
	}
	
	/* View Holder */
	class TimeViewHolder {
		public TextView nameView;
		public TextView timeView;
	}
	
	protected Context context;
	protected LayoutInflater inflater;
}
