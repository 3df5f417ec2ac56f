/*
 * Runs web-flow steps for application passwords and one-time-password seeds. doRequest sends a new
 * password for a target application to the hub service, together with the client IP and the
 * current time. createSeed makes a random seed and caches a gate in memcached under a per-user
 * key; the gate holds the seed's encrypted form and a numeric cover. It also shows the seed to the
 * user as a base64 QR image. validateSeed (web, with captcha) and updateSeed (mobile, with a
 * device check) read that entry back by the same key and, when the cover matches, store the
 * encrypted seed as the user's otpseed attribute, so createSeed must run first and its entry must
 * not have expired.
 */
package com.mellavio.cas.pm.service;

import com.mellavio.cas.mail.service.SeedManager;
import com.mellavio.cas.notification.NotificationService;
import com.mellavio.cas.token.PriviledgeGate;
import com.mellavio.http.service.HubService;
import com.mellavio.hub.service.SecretRepoService;
import com.mellavio.login.auth.entity.CaptchaService;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.MailService;
import com.mellavio.login.auth.entity.SecurityTokenService;
import com.mellavio.login.auth.entity.StompMapObject;
import com.mellavio.mail.service.MailUtils;
import com.mellavio.mail.service.QRUtils;

import edu.clayton.cas.support.token.util.Crypto;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import net.spy.memcached.MemcachedClientIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.inspektr.common.web.ClientInfoHolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Component;
import org.springframework.webflow.execution.RequestContext;

@Component
public class TargetManagerImpl implements TargetManager,SeedManager  {
		 private final Log logger = LogFactory.getLog(getClass());
		  
		 @Autowired
		 @Qualifier("securityTokenHandlerAction")
		 private SecurityTokenService securityToken;
		 
		 @Autowired
		 @Qualifier("hubService")
		 HubService hubService;
		 
		 @Autowired
		 @Qualifier("secretRepo")
         private SecretRepoService secretRepo;
		 /**
		  * SimpleDateFormat is not thread-safe and this bean's instance is shared by all requests,
		  * so every use locks on it.
		  */
		 private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
		 
		@Autowired
		@Qualifier("recaptchaValidationAction")
		private CaptchaService captchaService;
		 
		 /**
		  * Used both as a gate argument and as the memcached expiry in seconds, so the cached seed
		  * disappears after this time.
		  */
		 @Value("${cas.priviledge.challenge.expired}")
		 private Integer challengeExpired;
		 @Value("${cas.server.group.name}")private String casServerGroupName;
		 /**
		  * Digit count of the cover created in createSeed, 6 when the property is absent.
		  */
		 @Value("${cas.token.challenge.length:6}") private int CAS_TOKEN_LEN;
		 @Autowired
   		 @Qualifier("mailService")
			  private MailService mailService;
		 @Autowired
	     private JLoginDAO jlogindao;
		 final private @NotNull MemcachedClientIF client;
		 @Autowired
   		 @Qualifier("notificationService")
		 private NotificationService notificationService;		
		 
		 public TargetManagerImpl(MemcachedClientIF client){
			 this.client=client;
		 }
		 
		 /**
		  * Builds the cache key as context, then "_seed_s_", then the user, e.g. ("1234",
		  * "otpSeed") gives "otpSeed_seed_s_1234"; all three seed methods must use the same
		  * context so they reach one entry.
		  */
		 private String getKey(String _uid,String _context){  
			  return String.format("%s_seed_s_%s", _context,_uid);
		}
		
		@Override
		public String doRequest(RequestContext context, String reqtype, String target, String username, String password) throws Exception {
			// Stays "fail" unless the hub reports that the password was set; an exception also
			// leaves it at "fail".
			String ret = "fail";
					try{
						logger.info(String.format("(%s)(%s)(%s)(*****)",target, reqtype,  username));
					     	
						 String ipAddr = ((HttpServletRequest) context.getExternalContext().getNativeRequest()).getRemoteAddr();
						 Properties p = new Properties();
						 p.setProperty("target", target);
						 p.setProperty("username", username);
						 p.setProperty("password", password);
						 p.setProperty("ipaddress", ipAddr);
						 // Takes the lock on the shared formatter.
						 synchronized (sdf) { p.setProperty("datetime", sdf.format(Calendar.getInstance().getTime())); }
						 boolean res = hubService.setTargetPassword(p);	
				
				         // The delivery mode is looked up and put in flash scope only after a
				         // successful set.
				         if(res){
				        	 String delMode = hubService.getDeliveryMode(target);
				        	 context.getFlashScope().put("deliveryMode",delMode);
				        	 ret = "success";
						 }
					}catch(Exception e){
							context.getMessageContext().addMessage(new MessageBuilder().error().defaultText(String.format("Maaf setting password apps -<b> %s </b>- belum berhasil",target)).build());
							// Prefers the wrapped cause so the page shows the underlying error
							// rather than a wrapper message.
							Throwable cause = e.getCause() != null ? e.getCause() : e;
							context.getRequestScope().put("errorDetail", cause.getMessage());
					}
					return ret;
		}

		 /**
		  * Sends a confirmation mail from the casChgPasswd.vm template; any failure is only
		  * logged, so a mail problem never breaks the caller's flow.
		  */
		 private void notifyPasswdChange(RequestContext req,String username,String target) {
			 try{
	        		Map map = new HashMap();
					map.put("reqtype", "not_chg_pass");
					map.put("loginid",username);
					map.put("ip", ((HttpServletRequest) req.getExternalContext().getNativeRequest()).getRemoteAddr());
					map.put("subject", "Konfirmasi Perubahan password Apps "+target);
					map.put("apps",target);
		            this.mailService.sendMapEmail(map, "casChgPasswd.vm");	
				}catch(Exception e){
					logger.error(e.getMessage());
				}			

		 }
		 
		 	//create new otp_seed, cache it in memcache and expose it as a QR code
			@Override
			public String createSeed(RequestContext context,String username) throws Exception {
				String ret = "fail";
				try{
					final  String seed = MailUtils.getRandom(20);
					// Only the encrypted seed goes into the cache and, later, the database; the
					// plain seed reaches the user only through flash scope and the QR code.
					String secretSeed = secretRepo.encrypt(seed);	
					String otpCover = MailUtils.getRandomNum(CAS_TOKEN_LEN);
					PriviledgeGate pg = new PriviledgeGate(PriviledgeGate.OTP, 1, challengeExpired,otpCover,secretSeed);		
					// Overwrites any earlier gate for this user, so only the newest cover
					// validates.
					this.client.set(this.getKey(username,"otpSeed"), challengeExpired, pg);	
					context.getFlashScope().put("seed",seed);
					// The key pads username to 10 and cover to 6 characters with leading spaces,
					// e.g. "1234" and "567890" give six spaces then "1234567890"; longer values
					// are not cut.
					String eseed = Crypto.encryptWithKey(seed, String.format("%10s%6s", username,otpCover));
					// The QR text carries the server group, username, encrypted seed and cover,
					// separated by commas.
					String plain = String.format(" Pass : %s,%s,%s,%s", casServerGroupName,username,eseed,otpCover);
					context.getFlashScope().put("seed64",createQrString64(plain));
					HttpServletRequest sreq = (HttpServletRequest)context.getExternalContext().getNativeRequest();
					// Keeps the cover in the session as well as in the cache entry.
					sreq.getSession().setAttribute("SCAPTCHACODE", otpCover);
					ret = "success";
				}catch(Exception e){
					context.getMessageContext().addMessage(new MessageBuilder().error().defaultText(String.format("createSeed -<b> %s </b>- belum berhasil",username)).build());
					context.getMessageContext().addMessage(new MessageBuilder().error().defaultText(e.getMessage()).build());
				}
				return ret;
			}  
			
			/**
			 * Writes the QR image for the text into memory and returns it base64-encoded; any
			 * failure becomes IllegalStateException, which createSeed's catch turns into flow
			 * error messages.
			 */
			private String createQrString64(String plain) {	
				String ret = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					QRUtils.createQr(plain,baos);
					byte[] bs = baos.toByteArray();
					byte[] ret64 = Base64.encode(bs);
					ret = new String(ret64);
				} catch (Exception e) {
					throw new IllegalStateException("QR code not made", e);
				}
				return ret;
			}

			
			//reading otp_seed from memcached & save to CAS database
			@Override
			public String validateSeed(RequestContext context,String username,String otpCover) throws Exception {
					String ret = "fail";
					try{
						// A null here means createSeed never ran for this user or its entry has
						// expired, and the result is "fail" with no message.
						PriviledgeGate pg= (PriviledgeGate)client.get(this.getKey(username,"otpSeed"));
						if(pg!=null){
						     boolean isCoverValid = this.captchaService.validateCaptcha(context,otpCover);
						     // Both the captcha check and an exact match with the cached cover are
						     // required; a null otpCover reaches equals only after the captcha
						     // check and then fails in the catch.
						     if(isCoverValid && otpCover.equals(pg.getHash1())){
						    	 String secretSeed = pg.getHash2();
						    	 jlogindao.updateAttrs(false,username,"otpseed",secretSeed);
						    	 ret = "success";
						     }
						}
				
					}catch(Exception e){
						context.getMessageContext().addMessage(new MessageBuilder().error().defaultText(String.format("validate -<b> %s </b>- belum berhasil",username)).build());
						context.getMessageContext().addMessage(new MessageBuilder().error().defaultText(e.getMessage()).build());
					}
					return ret;
			}  

			
			//update seed (otpseed,fcmid,deviceid) from mobile, notify on result (save/reject)
			@Override
			public boolean updateSeed(String cover,Map<String,String> emap,String fcmid) {
				boolean ret = false;
				try{
					String userid = emap.get("userid");
					String deviceid = emap.get("deviceid");
					// A null cover or a missing userid ends in the catch below and returns false.
					PriviledgeGate pg= (PriviledgeGate)client.get(this.getKey(userid,"otpSeed"));
					if(pg!=null && cover.equals(pg.getHash1())){
				    	 String secretSeed = pg.getHash2();
				    	 List<String> attrList = new ArrayList<String>(Arrays.asList("otpseed","deviceid"));
						 Map<String, Object> attsMap = jlogindao.getAttrsMap(false,userid, attrList);
                        	
                         String dbDeviceid = (String)attsMap.get("deviceid");
                         StompMapObject smo = new StompMapObject();
                         ClientInfoHolder.getClientInfo();
                         smo.getMap().put("fcmid", fcmid);
                         // The seed is rejected only when a device is already stored and differs
                         // from the caller's; a first install with no stored device always saves.
                         if (dbDeviceid!=null && !deviceid.equals(dbDeviceid)) {
                        		smo.setType("seedReject");     
                        		smo.getMap().put("loginid", userid);                                                                                                          
                        		smo.getMap().put("result", "reject");
                        		smo.getMap().put("reason", "installed on other device");
                         }else {                   
                    		 // Saves the encrypted seed, push id and device id together, and sets
                    		 // devmode to "13".
                    		 jlogindao.updateAttrs(false,userid,"otpseed",secretSeed);
          				     jlogindao.updateAttrs(false,userid,"fcmid",fcmid);
          				     jlogindao.updateAttrs(false,userid,"deviceid",deviceid);
  						     jlogindao.updateAttrs(false,userid,"devmode","13");

                    		 smo.setType("seedConfirmation");
                    		 smo.getMap().put("loginid", userid);                                                                                                          
                    		 smo.getMap().put("result", "save");
                         }
                	       
                	         // The notification goes out for both outcomes, and true is returned
                	         // whenever the cover matched, even when the device was rejected.
                	         String senderId = "CAS System";
                	         this.notificationService.notify(senderId,"seed confirmation",smo);                    		 
				    	 ret = true;
				     }
				}catch(Exception e){
					// Errors are only logged, so callers see them just as false.
					logger.error(e.getMessage(), e);
				}
				return ret;
			}
}
