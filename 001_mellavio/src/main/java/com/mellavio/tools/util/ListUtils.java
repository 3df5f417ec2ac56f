package com.mellavio.tools.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ListUtils {

	public static List<String> getList(String src) {
		List<String> ret = null;
		// Comma-separated values are parsed into a list
		if(src == null) {
			ret = new ArrayList<String>();
		} else {
			// Copied into an ArrayList so callers can add items; split drops trailing empty
			// fields, so "a,b,," gives [a, b].
			ret = new ArrayList<String>(Arrays.asList(src.split(",")));	
		}
		return ret;
	}
	
	public static String getString(List<String> src) {
		String ret = "";
		// Values are joined into a comma-separated String
		if(src!=null && src.size()>0) {
			ret = StringUtils.join(src, ",");
		}
		return ret;
	}
}
