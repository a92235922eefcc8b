package com.selmedex.mrhelper.entites.user;

import java.io.Serializable;

/**
 * 地址本条目: what every address book entry has, its id and its name.
 */
public class AddressItem implements Serializable {
	protected String id;
	protected String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
