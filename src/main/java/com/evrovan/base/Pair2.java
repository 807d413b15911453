/*
 * Holds two untyped values in public fields so they travel as one object.
 */
package com.evrovan.base;

public class Pair2 {
	public Object first;

	public Object second;
}
