/*
 * An empty public class with no members and no behaviour.
 */
package com.evrovan.ttnews.entry;

public class EntryStub {
}
