/*
 * Immutable pair of a long id and a name, with getters only.
 */
package com.pridarix.model.contact;

public class IdName {
	private long id;
	private String name;

	public IdName(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
}
