/*
 * Plain holder for one timer entry: label, id, duration in seconds and order.
 */
package net.renretix.timer;

public class TimerItem {
	public String label;
	public long id;
	
	public int durationSeconds;
	public int order;
}
