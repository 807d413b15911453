package com.evrovan.event;

/**
 * Mutable pair of an int and an enabled flag, both set by the constructor.
 */
public class ToggleValue {
	public int value;
	public boolean enabled = false; // 默认关闭

	public ToggleValue(int value, boolean enabled) {
		this.value = value;
		this.enabled = enabled;
	}
}
