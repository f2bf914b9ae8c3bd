package nc.vo.pub.lang;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the NC platform's date-time value, shown as "yyyy-MM-dd HH:mm:ss". Text that is
 * not such a date-time gives an empty value whose toString() is "".
 */
public class UFDateTime implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private long millis;

	private boolean valid = true;

	public UFDateTime(Date date) {
		this(date.getTime());
	}

	public UFDateTime(long millis) {
		this.millis = millis;
	}

	public UFDateTime(String text) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
		sdf.setLenient(false);
		try {
			if (text == null || text.length() != FORMAT.length())
				throw new ParseException(text, 0);
			millis = sdf.parse(text).getTime();
		} catch (ParseException e) {
			valid = false;
		}
	}

	public long getMillis() {
		return millis;
	}

	public String toString() {
		return valid ? new SimpleDateFormat(FORMAT).format(new Date(millis)) : "";
	}
}
