/*
 * Maps a role to a privilege for each application by reading one properties file per application,
 * located through the Spring context and cached in a static map shared by all instances.
 * getPrivilege checks the cache first and loads the file on a miss.
 */
package com.mellavio.apps.client;

import com.mellavio.cas.webflow.helper.SpringContextUtil;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class CustomAttribute {

	private final Log logger = LogFactory.getLog(getClass());

	private Map<String, String> attrMap;

	private Map<String, String> propKeyList;

	private String baseConfigDir;

	public Map<String, String> getPropKeyList() {
		return propKeyList;
	}

	public void setPropKeyList(Map<String, String> propKeyList) {
		this.propKeyList = propKeyList;
	}

	/**
	 * Static, so files loaded by one instance serve every instance; entries are never removed.
	 */
	private static Map<String, Properties> pmap = new ConcurrentHashMap<String, Properties>();

	public void setBaseConfigDir(String baseConfigDir){
		this.baseConfigDir = baseConfigDir;
	}

	public Map<String, String> getAttrMap() {
		return attrMap;
	}

	public void setAttrMap(Map<String, String> attrMap) {
		this.attrMap = attrMap;
	}

	private Properties loadProp(String apps){
		Properties ret = null;
		try{
			// For example, baseConfigDir "conf" with apps mapped to "x" gives "conf/x.properties".
			String fname = String.format("%s/%s.properties", baseConfigDir, propKeyList.get(apps));
        	logger.trace(fname);
        	Resource rsc = SpringContextUtil.getApplicationContext().getResource(fname);
        	InputStream inputStream = rsc.getInputStream();

        	ret = new Properties();
        	ret.load(inputStream);
        	inputStream.close();

        	pmap.put(apps, ret);
        }catch(Exception e){
        	e.printStackTrace();
        }
		return ret;
	}

	public String getPrivilege(String apps, String role){
		String ret = null;
		Properties p;
		// A failed load returns null and caches nothing, so the next call retries the file.
		if((p = pmap.get(apps))==null){
			p = loadProp(apps);
		}
		if(p!=null){
			ret = p.getProperty(role);
		}
		return ret;
	}
}
