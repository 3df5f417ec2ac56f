/*
 * Dispatches one servlet request by its reqtype parameter to a security-token operation on the
 * injected SecurityTokenService, then renders the result as JSON through the idmServiceSuccessView
 * view. resetPassword returns whatever createTokenExternal yields for the login id. getPass and
 * setPass collect the same hash, mode and target parameters into one map. createTFAToken generates
 * a random code and stores it for the user. In the last two paths, exceptions are caught and
 * reported as a status string instead of being thrown.
 */
package com.mellavio.cas.pm.service;

import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.mail.service.MailUtils;
import com.mellavio.tools.util.JsonTools;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

@Controller
public class CasServiceController extends AbstractController {

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Length of the random code made for createTFAToken; it defaults to 6 when the property is
     * absent.
     */
    @Value("${cas.token.challenge.length:6}")
    private int CAS_TOKEN_LEN;

    @Autowired
    @Qualifier("securityTokenHandlerAction")
    private SecurityTokenService securityToken;

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request,
                                                 HttpServletResponse response) throws Exception {

        String reqtype = request.getParameter("reqtype");

        logger.info(reqtype);

        // Stays null when reqtype matches no branch, so null is what gets serialized into the json
        // model entry.
        Object ret = null;
        if ("resetPassword".equals(reqtype)) {
            String loginid = request.getParameter("loginid");
            ret = securityToken.createTokenExternal("email", loginid);
        } else if ("getPass".equals(reqtype) || "setPass".equals(reqtype)) {
            // Both request types build the same parameter map; setPass only adds the pass entry
            // and writes, while getPass reads.
            boolean isSetPass = "setPass".equals(reqtype);
            Map m = new HashMap();
            try {
                String ehash = request.getParameter("ehash");
                String mhash = request.getParameter("mhash");
                String mode = request.getParameter("mode");
                String npp = request.getParameter("npp");
                String target = request.getParameter("target");
                Map map = new HashMap();
                map.put("target", target);
                map.put("mode", mode);
                map.put("ehash", ehash);
                map.put("mhash", mhash);
                map.put("npp", npp);
                if (isSetPass) {
                    map.put("pass", request.getParameter("pass"));
                }


                logger.info(target);
                if (isSetPass) {
                    securityToken.setPass(map);
                    m.put("status", "ok");
                } else {
                    // A String result is returned under pass and any other non-null object under
                    // passStore; null means nothing is stored yet, reported as Pls-SetPassword.
                    Object passToken = securityToken.getPass(map);
                    if (passToken != null) {
                        if (passToken instanceof String) {
                            m.put("pass", passToken);
                        } else {
                            m.put("passStore", passToken);
                        }
                        m.put("status", "ok");
                    } else {
                        m.put("status", "Pls-SetPassword");

                    }
                }
            } catch (Exception e) {
                // The error reply carries the exception message and its first stack frame, and the
                // request still finishes through the success view.
                m.put("status", String.format("sys error (%s)(%s)",
                        e.getMessage(), e.getStackTrace()[0]));

            }
            ret = m;
        } else if ("createTFAToken".equals(reqtype)) {
            Map m = new HashMap();
            try {
                String mode = request.getParameter("mode");
                String npp = request.getParameter("npp");
                // The code is stored via createUserToken before it is put in the reply under hash,
                // so a failed store never returns a code.
                String hash = MailUtils.getRandomNum(CAS_TOKEN_LEN);

                securityToken.createUserToken(mode, npp, hash);

                m.put("status", "ok-set-user-token");
                m.put("hash", hash);

            } catch (Exception e) {
                m.put("status", String.format("sys error (%s)(%s)",
                        e.getMessage(), e.getStackTrace()[0]));

            }
            ret = m;

        }
        // Every reqtype, including unknown ones and caught failures, ends here with its result
        // serialized under the json key.
        ModelAndView success = new ModelAndView("idmServiceSuccessView");
        success.addObject("json", JsonTools.getJSONString(ret));

        return success;
    }

}
