/*
 * A queued unit of work identified by a string key, with a delay in milliseconds and a Callback
 * for its result. Keys are built from a PushMessage's type and value by buildRouteKey or
 * buildTypedKey. Tasks compare by createdTime, newest first.
 */
package com.qihoo.pushsdk.task;

import com.qihoo.pushsdk.message.PushMessage;

public class Task implements Comparable {
	private static final String EMPTY = "";
	/**
	 * task的序列
	 */
	private static int counter = 200;
	public static final int serial = ++counter;

	public long createdTime;
	public final String key;
	public final long delay;
	public final Callback callback;
	public boolean consumed = false;

	/**
	 * 根据排队key创建一个task
	 * 
	 * @param group
	 *            排队key
	 * @param delay
	 *            delay ms
	 * @param callback
	 *            相关回调
	 */
	public Task(String group, long delay, Callback callback) {
		this.key = group;
		this.delay = delay;
		this.callback = callback;
	}

	/**
	 * 根据PushData创建一个task
	 */
	public Task(PushMessage data, long delay, Callback callback) {
		this(buildRouteKey(data), delay, callback);
	}

	/**
	 * 构建排队key
	 */
	public static String buildRouteKey(PushMessage data) {
		StringBuilder sb = new StringBuilder();
		int type = data.getType();
		switch (type) {
		case 2:
		case 5:
			sb.append(type + ":").append(getPkgName(data.getValue(EMPTY)));
			break;
		case 0:
			sb.append(type);
			break;
		default:
			break;
		}
		return sb.toString();
	}
 
	/**
	 * 构建key
	 */
	public static String buildTypedKey(PushMessage data) {
		StringBuilder sb = new StringBuilder();
		int type = data.getType();
		switch (type) {
		case 6:
			sb.append("2:");
			String pkg = data.getValue(EMPTY);
			if (pkg != null) {
				sb.append(pkg);
			}
			break;
		case 7:
			sb.append("5:");
			 pkg = data.getValue(EMPTY);
			if (pkg != null) {
				sb.append(pkg);
			}
			break;
		case 1:
			sb.append(0);
			break;
		default:
			break;
		}
		return sb.toString();
	}

	/**
	 * Returns the text between the first and second "@": "a@b@c" gives "b". A string without "@"
	 * gives an empty string.
	 */
	private static String getPkgName(String key) {
		String[] splits = key.split("@");
		if (splits.length > 1) {
			return splits[1];
		}
		return "";
	}

	public interface Callback {
		void onResult(String key, boolean success);
	}

	/**
	 * Reversed comparison: a larger createdTime sorts first. createdTime defaults to 0 unless the
	 * caller sets it.
	 */
	public int compareByTime(Task another) {
		return Long.compare(another.createdTime, this.createdTime);
	}

	@Override
	public int compareTo(Object another) {
		return compareByTime((Task) another);
	}
}
