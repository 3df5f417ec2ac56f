/*
 * Contract for checking a captcha within a Web Flow request, either from the request alone or with
 * an explicit response.
 */
package com.mellavio.login.auth.entity;

import org.springframework.webflow.execution.RequestContext;

public interface CaptchaService {

	boolean validateCaptcha(RequestContext context);

	boolean validateCaptcha(RequestContext context, String response);
}
