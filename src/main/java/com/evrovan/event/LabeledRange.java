package com.evrovan.event;

public class LabeledRange {
	public final long commentId;
	public final long topicId;
	public final CharSequence text;

	/**
	 * Parameter order is commentId, text, topicId, unlike the fields; commentId and topicId are not compared.
	 */
	public LabeledRange(long commentId, CharSequence text, long topicId) {
		this.commentId = commentId;
		this.topicId = topicId;
		this.text = text;
	}
}
