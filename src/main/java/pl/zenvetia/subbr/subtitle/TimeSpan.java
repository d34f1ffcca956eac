/*
 * Holds a signed duration as a double count of milliseconds, built from clock parts, raw
 * milliseconds or a frame count at a frame rate. Component getters round the absolute value and
 * split it into hours, minutes, seconds and milliseconds, with getSign carrying the direction.
 * toString joins them as "hh:mm:ss,mmm". Instances are mutable through the add, sub and setTime
 * methods.
 */
package pl.zenvetia.subbr.subtitle;

import android.annotation.SuppressLint;

import java.io.Serializable;

public class TimeSpan implements Serializable, Comparable<TimeSpan> {
	
	public static final long SECONDS_IN_MINUTE = 60;
	public static final long MINUTES_IN_HOUR = 60;
	public static final long MILLISECONDS_IN_SEC = 1000;
	
	/**
	 * Fractions of a millisecond are kept here; rounding happens only in the component getters.
	 */
	private double mTotalMilliseconds;
	
	public TimeSpan(TimeSpan timeSpan) {
		mTotalMilliseconds = timeSpan.mTotalMilliseconds;
	}
	
	/**
	 * Example: sign -1 with 1 h 2 min 3 s 4 ms gives 4 + 1000 * (3 + 60 * (2 + 60 * 1)) = 3723004,
	 * then -3723004.
	 */
	public static TimeSpan fromTime(int sign, int hours, int minutes, int seconds, int milliseconds) {
		TimeSpan ts = new TimeSpan();
		ts.mTotalMilliseconds = milliseconds +
				MILLISECONDS_IN_SEC * (seconds + SECONDS_IN_MINUTE * (minutes + MINUTES_IN_HOUR * hours));
		ts.mTotalMilliseconds *= sign;
		return ts;
	}
	
	public static TimeSpan fromMilliseconds(double totalMilliseconds) {
		TimeSpan ts = new TimeSpan();
		ts.mTotalMilliseconds = totalMilliseconds;
		return ts;
	}
	
	/**
	 * Each frame lasts 1000 / frameRate ms; a frame rate of 0 yields 0 instead of dividing by
	 * zero.
	 */
	public static TimeSpan fromFrames(double totalFrames, double frameRate) {
		TimeSpan ts = new TimeSpan();
		ts.mTotalMilliseconds = frameRate != 0 ? MILLISECONDS_IN_SEC / frameRate * totalFrames : 0;
		return ts;
	}
	
	public static TimeSpan zero() {
		return new TimeSpan();
	}
	
	public int getSign() {
		return mTotalMilliseconds >= 0 ? 1 : -1;
	}
	
	public int getHours() {
		return (int)Math.abs(Math.round(mTotalMilliseconds) / (MILLISECONDS_IN_SEC * SECONDS_IN_MINUTE * MINUTES_IN_HOUR));
	}
	
	/**
	 * The accuracy overloads first round the total to the nearest multiple of accuracy; 1234.6 ms
	 * at accuracy 10 becomes 123 * 10 = 1230, so getMilliseconds(10) returns 230.
	 */
	public int getHours(long accuracy) {
		return (int)Math.abs(Math.round(mTotalMilliseconds / accuracy) * accuracy / (MILLISECONDS_IN_SEC * SECONDS_IN_MINUTE * MINUTES_IN_HOUR));
	}
	
	public int getMinutes() {
		// Example: 3723004 ms divided by 60000 gives 62 whole minutes, and 62 % 60 = 2.
		return (int)(Math.abs(Math.round(mTotalMilliseconds) / (MILLISECONDS_IN_SEC * SECONDS_IN_MINUTE)) % MINUTES_IN_HOUR);
	}
	
	public int getMinutes(long accuracy) {
		return (int)(Math.abs(Math.round(mTotalMilliseconds / accuracy) * accuracy / (MILLISECONDS_IN_SEC * SECONDS_IN_MINUTE)) % MINUTES_IN_HOUR);
	}
	
	public int getSeconds() {
		return (int)(Math.abs(Math.round(mTotalMilliseconds) / MILLISECONDS_IN_SEC) % SECONDS_IN_MINUTE);
	}
	
	public int getSeconds(long accuracy) {
		return (int)(Math.abs(Math.round(mTotalMilliseconds / accuracy) * accuracy / MILLISECONDS_IN_SEC) % SECONDS_IN_MINUTE);
	}
	
	public int getMilliseconds() {
		return (int)(Math.abs(Math.round(mTotalMilliseconds)) % MILLISECONDS_IN_SEC);
	}
	
	public int getMilliseconds(long accuracy) {
		return (int)(Math.abs(Math.round(mTotalMilliseconds / accuracy) * accuracy) % MILLISECONDS_IN_SEC);
	}
	
	public double getTotalMilliseconds() {
		return mTotalMilliseconds;
	}
	
	/**
	 * Inverse of fromFrames: 10000 ms at 25 fps gives 10000 / 40 = 250 frames.
	 */
	public double getTotalFrames(double frameRate) {
		return frameRate != 0 ? mTotalMilliseconds / (MILLISECONDS_IN_SEC / frameRate) : 0;
	}
	
	public void addMilliseconds(double totalMilliseconds) {
		mTotalMilliseconds += totalMilliseconds;
	}

	public void subMilliseconds(double totalMilliseconds) {
		mTotalMilliseconds -= totalMilliseconds;
	}
	
	public void setTime(TimeSpan ts) {
		mTotalMilliseconds = ts.mTotalMilliseconds;
	}
	
	public void setTime(int sign, int hours, int minutes, int seconds, int milliseconds) {
		TimeSpan ts = fromTime(sign, hours, minutes, seconds, milliseconds);
		mTotalMilliseconds = ts.mTotalMilliseconds;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// The components are absolute values, so a negative span gets a leading minus: -1500 ms
		// prints as "-00:00:01,500".
		return mTotalMilliseconds >= 0 ?
				String.format("%02d:%02d:%02d,%03d", getHours(), getMinutes(), getSeconds(), getMilliseconds()) :
				String.format("-%02d:%02d:%02d,%03d", getHours(), getMinutes(), getSeconds(), getMilliseconds());
	}
	
	private TimeSpan() { }

	@Override
	public int compareTo(TimeSpan timeSpan) {
		// Orders spans by their total milliseconds.
		return Double.compare(mTotalMilliseconds, timeSpan.mTotalMilliseconds);
	}
}
