/*
 * Data model shared by chart viewers: it keeps one ChartData per indicator name, plus parallel
 * histories of timestamps and point-type flags trimmed to maxCount. addNewDatas is the entry point
 * for a sample. It appends each value to its series, creating unknown series on the fly, then
 * records the timestamp, recomputes the sampling interval and asks every registered
 * BaseChartViewer to update its view port. addPoint and addPoints go through addNewDatas with the
 * current time and then notify the IModelChangeListeners. getTimeStamps and getPointType return
 * arrays of exactly maxCount entries.
 */
package nc.monitor.ui.chartdirector;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nc.monitor.ui.graph.DefaultPoint;
import nc.monitor.ui.graph.IDataModel;
import nc.monitor.ui.graph.IModelChangeListener;
import nc.monitor.ui.graph.IPoint;

/**
 * 值包装类
 *
 */
public class ChartViewerModel implements IDataModel {

	/**
	 * Keyed by indicator name in a HashMap, so getDatas and getIndNames return no fixed order.
	 */
	private Map<String, ChartData> datas = new HashMap<String, ChartData>();

	private List<BaseChartViewer> chartViewers = new LinkedList<BaseChartViewer>();

	/**
	 * 保留的历史最大数据点数
	 */
	public int maxCount = 100;

	/**
	 * Stored timestamps and point types beyond the new cap are dropped, oldest first. Only series
	 * created after this call use the new cap. Existing ChartData objects keep the maxCount they
	 * were built with.
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
		while(timeStamps.size() > maxCount){
			timeStamps.remove(0);
			pointType.remove(0);
		}
	}

	private LinkedList<Date> timeStamps = new LinkedList<Date>();

	private LinkedList<Double> pointType = new LinkedList<Double>();

	private double markInterval = 1048576;

	/**
	 * Milliseconds between the last two samples; it stays 5000 until a second sample arrives, and
	 * getTimeStamps uses it to extend the time axis.
	 */
	private long interval = 5 * 1000;

	private float maxValue = 0.f;

	private String title = null;

	/**
	 * listener for model
	 */
	private List<IModelChangeListener> alListener = new ArrayList<IModelChangeListener>();

	public ChartViewerModel(Map<String,Integer> values){
		ChartData data;
		for(Map.Entry<String, Integer> value : values.entrySet()){
			data = new ChartData(maxCount);
			data.setName(value.getKey());
			data.setColor(value.getValue());
			datas.put(value.getKey(), data);
		}
	}

	public ChartViewerModel(){

	}

	public void addNewDatas(Date ts, Map<String,Double> values){
		ChartData data;
		for(Map.Entry<String, Double> value : values.entrySet()){
			data = datas.get(value.getKey());
			if(data == null){
				data = new ChartData(maxCount);
				data.setName(value.getKey());
				datas.put(value.getKey(), data);
			}
			data.addNewData(value.getValue());
		}
		boolean isAlarm = false;
		//点类型标志，当前始终记为0
		if(pointType.size() == maxCount){
			pointType.remove(0);
		}

		if(isAlarm)
			pointType.add(1d);
		else
			pointType.add(0d);


		//时间戳记录
		if(timeStamps.size() == maxCount){
			timeStamps.remove(0);
		}
		timeStamps.add(ts);
		if(timeStamps.size() > 1){
			// The interval follows only the latest gap: stamps at 0 and 5000 ms give 5000, and a
			// next stamp at 7000 ms changes it to 2000.
			interval = timeStamps.get(timeStamps.size() - 1).getTime() - timeStamps.get(timeStamps.size() - 2).getTime();
		}


		//刷新数据
		if(chartViewers.size() > 0){
			for (BaseChartViewer chartViewer : chartViewers) {
				// updateViewPort(true, false) makes ChartDirector raise a view-port change, which
				// BaseChartViewer's listener turns into a drawChartViewer call.
				chartViewer.updateViewPort(true,false);
			}
		}
	}

	public void setAlarmValue(String name, double alarmValue){
		// Unknown names are ignored, so thresholds apply only to series that already exist through
		// the constructor, addNewDatas or setColor.
		if(datas.containsKey(name)){
			ChartData data = datas.get(name);
			data.setAlarm(true);
			data.setAlarmValue(alarmValue);
		}
	}

	public Collection<ChartData> getDatas() {
		return this.datas.values();
	}

	public ChartData getData(String key){
		return this.datas.get(key);
	}

	/**
	 * Always returns maxCount entries, and an empty history gives all nulls. Otherwise the tail is
	 * extrapolated from the newest stamp. With 3 stamps, last T and interval 5000, slots 3, 4 and
	 * 5 get T+5000, T+10000 and T+15000.
	 */
	public Date[] getTimeStamps() {
		int tsSize = this.timeStamps.size();
		Date [] result = new Date[maxCount];
		for (int i = 0; i < tsSize; i++) {
			result[i] = this.timeStamps.get(i);
		}
		if(tsSize > 0 && tsSize < maxCount){
			long mill = this.timeStamps.get(tsSize - 1).getTime();
			for (int i = tsSize; i < maxCount; i++) {
				result[i] = new Date(mill + (i - tsSize + 1) * this.interval);
			}
		}
		return result;
	}

	public void addChartViewer(BaseChartViewer chartViewer){
		chartViewers.add(chartViewer);
	}

	public double[] getPointType() {
		// Slots past the stored history stay 0, the same flag that ordinary points get.
		double[] result = new double[maxCount];
		for (int i = 0; i < pointType.size(); i++) {
			result[i] = pointType.get(i);
		}
		return result;
	}


	public double getMarkInterval() {
		return markInterval;
	}

	public void setMarkInterval(double markInterval) {
		this.markInterval = markInterval;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void addModelChangedListener(IModelChangeListener l) {
		this.alListener.add(l);
	}

	public void addPoint(String indexName, IPoint point) {

		Map<String,Double> values = new HashMap<String,Double>();
		// Only the point's y value is used; its x is dropped and the time comes from the clock.
		values.put(indexName, (double) point.getY());
		addNewDatas(new Date(), values);
		firedChanged();
	}


	public void addPoints(Map<String, Double> values) {
		addNewDatas(new Date(), values);
		firedChanged();
	}

	private void firedChanged() {
		for (int i = 0; i < alListener.size(); i++) {
			alListener.get(i).dataChanged();
		}
	}

	public Color getColor(String indName) {
		// The name must already have a series, because the map lookup is not checked for null.
		return new Color(this.datas.get(indName).getColor());
	}

	public ArrayList<String> getIndNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.addAll(this.datas.keySet());
		return names;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public LinkedList<IPoint> getPoints(String indName) {
		List<Double> values = getData(indName).getViewDatas();
		LinkedList<IPoint> points = new LinkedList<IPoint>();
		IPoint point;
		for(int i=0;i<values.size();i++){
			// x is fixed at -1 for every point; only the values carry information, in stored order
			// with the oldest first.
			point = new DefaultPoint(-1.0f, values.get(i).floatValue(),null);
			points.add(point);
		}
		return points;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setColor(String indName, Color color) {
		ChartData data = this.datas.get(indName);
		// As in addNewDatas, setting a color for an unknown name creates an empty series with the
		// current maxCount.
		if(data == null){
			data = new ChartData(maxCount);
			data.setName(indName);
			datas.put(indName,data);
		}
		data.setColor(color.getRGB());
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}
}
