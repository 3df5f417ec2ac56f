package com.mellavio.apps.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A client application, shown to a user who holds any of its attribute names.
 */
public class ClientApps {

	private List<String> attrs = new ArrayList<String>();

	public List<String> getAttrs() {
		return attrs;
	}

	public void setAttrs(List<String> attrs) {
		this.attrs = attrs;
	}
}
