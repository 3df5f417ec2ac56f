/*
 * Servlet filter doing the same lookup as CasLoginInterceptor. For a request with a username
 * parameter, it reads the user's deviceid and devmode through JLoginDAO and sets both as request
 * attributes. It then always passes the request down the chain.
 */
package com.mellavio.cas.filter;

import com.mellavio.login.auth.entity.JLoginDAO;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SimpleFingerFilter implements Filter {
	private static final Logger logger =LoggerFactory.getLogger(SimpleFingerFilter.class);
	@Autowired
	private JLoginDAO jlogindao;

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		String userid = servletRequest.getParameter ("username");
		if (userid != null) {
			Map<String, Object> attrs = 
					jlogindao.getAttrsMap(false, userid, Arrays.asList(new String[]{"deviceid", "devmode"} ));

			// Set only when both values exist, and before the chain runs, so later filters and the
			// login view can read them.
			if (attrs.get("deviceid") !=null && attrs.get("devmode") != null) {
				servletRequest.setAttribute("devmode", attrs.get("devmode"));
				servletRequest.setAttribute("deviceid", attrs.get("deviceid"));

			}
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}
}
