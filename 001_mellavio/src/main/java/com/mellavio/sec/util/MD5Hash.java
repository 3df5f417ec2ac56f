/*
 * Delegates to HashTool.md5. JTokenDAOImpl hashes client addresses with it.
 */
package com.mellavio.sec.util;

import com.mellavio.tools.util.HashTool;

public final class MD5Hash {

	private MD5Hash() {
	}

	public static String md5hash(String text) {
		return HashTool.md5(text);
	}
}
