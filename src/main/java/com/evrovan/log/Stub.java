/*
 * Holds one static method whose body is empty, so calling it has no effect.
 */
package com.evrovan.log;

public class Stub {
    public static void noop() {
    }
}
