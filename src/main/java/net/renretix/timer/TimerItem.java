package net.renretix.timer;

/**
 * One timer entry. durationSeconds is shown as mm:ss by TimeListAdapter.
 */
public class TimerItem {
	public String label;
	public long timeMillis;
	
	public int durationSeconds;
	public int index;
}
