/*
 * A plain holder of share-related strings with getters and setters. Its fields are
 * package-private, so code in the same package can also read author, pageName and number, which
 * have only setters.
 */
package com.evrovan.share;

public class ShareInfo {
	String title;
	String avatar;
	String author;
	String sgid;
	String userId;
	String pageName;
	String nickname;
	String number;

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}


	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSgid() {
		return sgid;
	}

	public void setSgid(String sgid) {
		this.sgid = sgid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
}
