/*
 * A mutable bean that carries one name, set after construction.
 */
package com.mellavio.cas.wsock.object;

public class HelloMessage {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
