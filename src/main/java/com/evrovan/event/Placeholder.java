/*
 * Empty class with no fields or methods; only its type matters.
 */
package com.evrovan.event;

public class Placeholder {
}
