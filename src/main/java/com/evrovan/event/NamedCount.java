package com.evrovan.event;

/**
 * Both fields are final and set only here; accountId is not null-checked.
 */
public class NamedCount {
	public final String accountId;
	public final int subscribed;

	public NamedCount(String accountId, int subscribed) {
		this.accountId = accountId;
		this.subscribed = subscribed;
	}
}
