/*
 * Spring MVC interceptor. For a request with a username parameter, it looks up that user's
 * deviceid and devmode and copies them onto the request as attributes of the same names, where
 * handlers can read them. It never blocks a request.
 */
package com.mellavio.cas.filter;

import com.mellavio.login.auth.entity.JLoginDAO;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component ("casLoginInterceptor")
public class CasLoginInterceptor extends HandlerInterceptorAdapter {
	private static final Logger logger =LoggerFactory.getLogger(CasLoginInterceptor.class);
	@Autowired
	private JLoginDAO jlogindao;
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		String userid = request.getParameter ("username");
		if (userid != null) {
			Map<String, Object> attrs = 
					jlogindao.getAttrsMap(false, userid, Arrays.asList(new String[]{"deviceid", "devmode"} ));

			// Both values must be present. If either is missing, neither attribute is set.
			if (attrs.get("deviceid") !=null && attrs.get("devmode") != null) {
				request.setAttribute("devmode", attrs.get("devmode"));
				request.setAttribute("deviceid", attrs.get("deviceid"));

			}
		}
		// Always true, so the handler runs whether or not attributes were found.
		return true;
	}
	
	
}
