/*
 * Serves captcha images over GET and POST, choosing the kind by the mode parameter, which defaults
 * to captcha. Util writes the image straight into the response stream. Codes stored in the session
 * under SCAPTCHACODE or QRCAPTCHACODE are used for one rendering and then removed. Other mode
 * values produce an empty response.
 */
package com.mellavio.captcha.service;

import com.mellavio.captcha.util.Util;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CaptchaGenServlet extends HttpServlet {

	private final Log logger = LogFactory.getLog(getClass());
	private String pubKeyStr = null;


	@Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String encodingAlgorithm = config.getInitParameter("encodingAlgorithm");
		String charEncoding = config.getInitParameter("charEncoding");
		// Kept for the QR mode, where it is passed with the session code to the QR image builder.
		pubKeyStr = config.getInitParameter("pubKeyStr");
    }

	@Override
	protected void doPost(HttpServletRequest request,
                HttpServletResponse response) throws ServletException, IOException {

		// Headers forbid caching so each request draws a fresh image.
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Max-Age", 0);
		String mode = request.getParameter("mode");
		if(mode==null) mode="captcha";

		HttpSession sess = request.getSession();

		if("scaptcha".equals(mode)){
			String scaptchaCode = (String) sess.getAttribute("SCAPTCHACODE");
			Util.createCaptcha(sess, scaptchaCode, request.getRemoteAddr(), response.getOutputStream());
			// Removed after drawing so the same code is not rendered twice.
			sess.removeAttribute("SCAPTCHACODE");
		}else if("captcha".equals(mode)){
			Util.createCaptcha(sess, request.getRemoteAddr(), response.getOutputStream());
		}else if("qr".equals(mode)){
			try{
				String sessQrCaptcha = (String) sess.getAttribute("QRCAPTCHACODE");
				if(sessQrCaptcha != null){
					System.out.println("Generating QR captcha");

					Util.createQRImage(pubKeyStr, sessQrCaptcha, response.getOutputStream());
					sess.removeAttribute("QRCAPTCHACODE");
				}else{
					// Without a stored code the QR image is built from the request itself.
					Util.createQRImage(request, response.getOutputStream());
				}
			}catch(Exception e){
				e.printStackTrace();
				// An error status can be sent only if no part of the image has been committed yet.
				if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest request,
                HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
}
