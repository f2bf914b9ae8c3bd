/*
 * Travels to the server and back within one call. The client sets the upload size and start time,
 * reply stamps the server side, and the client stamps the end.
 */
package nc.perf.test.vo;

import java.io.Serializable;

/**
 * 网络测试的一次远程调用：上行时带packetSize字节，下行时带服务器给的字节；四个时间均为服务器时间
 */
public class NetworkTestVO implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] packet;

	private long upBeginTime, upEndTime, downBeginTime, downEndTime;

	public void setPacketSize(int size) {
		packet = new byte[size];
	}

	public int getPacketSize() {
		return packet == null ? 0 : packet.length;
	}

	public void setUpBeginTime(long time) {
		upBeginTime = time;
	}

	public void setDownEndTime(long time) {
		downEndTime = time;
	}

	/**
	 * 服务器收到上行数据：记下收到的时间，换上下行的字节，记下发送的时间
	 */
	public void reply(int downloadSize) {
		// The download array is allocated between the two stamps, so that time counts in neither
		// leg; upBegin 1000 and upEnd 1040 give an up time of 40 ms. A negative downloadSize
		// throws NegativeArraySizeException.
		upEndTime = System.currentTimeMillis();
		setPacketSize(downloadSize);
		downBeginTime = System.currentTimeMillis();
	}

	public long getUpTime() {
		return upEndTime - upBeginTime;
	}

	public long getDownTime() {
		return downEndTime - downBeginTime;
	}
}
