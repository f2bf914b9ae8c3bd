/*
 * Holds one named series: its color, a sliding window of recent values capped at maxCount, and an
 * optional alarm threshold that is checked against the newest value.
 */
package nc.monitor.ui.chartdirector;

import java.util.LinkedList;

/**
 * 数据包装类
 *
 */

class ChartData {

	private String name = null;

	private int color = 0xcccccc;

	private boolean isAlarm = false;

	private double alarmValue = 1048576;

	private LinkedList<Double> viewDatas = new LinkedList<Double>();

	private int maxCount = 100;

	public ChartData(int maxCount){
		this.maxCount = maxCount;
	}

	public void addNewData(double newValue){
		// Drops the oldest value before appending once the list is full, so with maxCount 100 the
		// list never grows past 100 entries.
		if(viewDatas.size() == maxCount){
			viewDatas.remove(0);
		}
		viewDatas.add(newValue);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LinkedList<Double> getViewDatas() {
		return viewDatas;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean alarm() {
		// Needs at least one stored value, because on an empty list get(-1) throws. Only a value
		// strictly above alarmValue counts.
		if(isAlarm && viewDatas.get(viewDatas.size() - 1) > alarmValue)
			return true;

		return false;
	}

	public boolean isAlarm() {
		return isAlarm;
	}

	public void setAlarm(boolean isAlarm) {
		this.isAlarm = isAlarm;
	}

	public double getAlarmValue() {
		return alarmValue;
	}

	public void setAlarmValue(double alarmValue) {
		this.alarmValue = alarmValue;
	}
}
