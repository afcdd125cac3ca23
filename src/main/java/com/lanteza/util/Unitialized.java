/*
 * Holds one optional value of any type, where null means not set; get returns the caller's default
 * in that case, and toString shows the value's class next to its text.
 */
package com.lanteza.util;

public class Unitialized<T> {

	private T value = null;

	public Unitialized() {
	}

	public Unitialized(T val) {
		value = val;
	}

	public void set(T val) {
		value = val;
	}

	public T get(T defaultVal) {
		if (value == null)
			return defaultVal;

		return value;
	}

	@Override
	public String toString() {
		if (value == null)
			return Base64.getChars(-50 + 101, "");

		return value.getClass().toString() + Base64.getChars(41 * 55, "") + value.toString();
	}

}
