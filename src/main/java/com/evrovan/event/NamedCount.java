package com.evrovan.event;

/**
 * Both fields are final and set only here; name is not null-checked.
 */
public class NamedCount {
	public final String name;
	public final int count;

	public NamedCount(String name, int count) {
		this.name = name;
		this.count = count;
	}
}
