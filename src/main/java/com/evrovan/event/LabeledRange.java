package com.evrovan.event;

public class LabeledRange {
	public final long start;
	public final long end;
	public final CharSequence label;

	/**
	 * Parameter order is start, label, end, unlike the fields; start and end are not compared.
	 */
	public LabeledRange(long start, CharSequence label, long end) {
		this.start = start;
		this.end = end;
		this.label = label;
	}
}
