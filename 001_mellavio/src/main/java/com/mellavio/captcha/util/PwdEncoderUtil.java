/*
 * Hashes a password with its salt appended using an MD5 UTF-8 encoder created on first use;
 * synchronization ensures that creation happens once.
 */
package com.mellavio.captcha.util;

import org.jasig.cas.authentication.handler.DefaultPasswordEncoder;

public class PwdEncoderUtil {

	private static DefaultPasswordEncoder encoder = null;

	private static void initDecoder(){
		encoder = new DefaultPasswordEncoder("MD5");
		encoder.setCharacterEncoding("UTF-8");
	}

	public synchronized static String encode(String plain, String salt){
		if(encoder == null) initDecoder();
		return encoder.encode((plain + salt));
	}
}
