/*
 * Enforces login policy and manages passwords for Xlogin records and their linked Xemployee,
 * reading and writing them through a transaction-scoped JPA EntityManager. enfocePolicy, which
 * login delegates to, checks the lockout counter, the encoded password, the active and enabled
 * flags, the change-on-next-login flag, three expiry dates and password strength. It collects its
 * findings keyed by MsgType values and turns the lowest key into a Web Flow Event.
 * changePasswordClear verifies the old password and then calls setPasswordClear, which checks
 * history and eligibility before storing the new encoded password with a 30-day expiry. Failures
 * on both password paths are logged per message through CasLogger and rethrown.
 */
package com.mellavio.cas.service.pm;

import com.mellavio.cas.entity.Xemployee;
import com.mellavio.cas.entity.Xlogin;
import com.mellavio.login.auth.entity.LoginMessage;
import com.mellavio.login.auth.entity.PwdException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

import org.apache.log4j.Logger;
import org.jasig.cas.authentication.handler.PasswordEncoder;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.webflow.core.collection.LocalAttributeMap;
import org.springframework.webflow.execution.Event;

/**
 * Exported over JMX under this object name, so the methods marked ManagedOperation can be invoked
 * from a JMX console.
 */
@Named("pwdService")
@ManagedResource(objectName = "mbeans.abcd:name=pwdService", description = "Pwd Service.")
public class PasswordServiceImpl implements PasswordService {
	private static final Logger log = Logger.getLogger(PasswordServiceImpl.class);

	@Inject
	@Named("passwordEncoder")

	private PasswordEncoder passwordEncoder;
	private String baseDir = null;
	SimpleDateFormat dtformat = new SimpleDateFormat("yyyyMMdd");
	@Inject
	@Named("casEntityManagerFactory")
	EntityManagerFactory emf;

	@PersistenceContext(unitName = "cas.repo", type = PersistenceContextType.TRANSACTION)
	private EntityManager em;

	/**
	 * Logs in how many days the user and the login expire.
	 */
	@ManagedOperation
	public void getXlogin(int loginid) {
		// Expiry is reported in whole days from now; daysBetween truncates, so an expiry 36 hours
		// ahead logs 1 and a past date logs a negative count.
		java.util.Calendar c = java.util.Calendar.getInstance();
		DateTime dtNow = new DateTime(c.getTime());
		// Clearing detaches every entity held by the context, so the find below reads the current
		// row from the database.
		em.clear();

		Xlogin xl = em.find(Xlogin.class, loginid);
		Date userExpired = xl.getXemployee().getExpired();
		Date loginExpired = xl.getExpired();
		log.debug(String.format("user expired in (%d) (%s)",
				Days.daysBetween(dtNow, new DateTime(userExpired)).getDays(), userExpired));
		log.debug(String.format("login expired in (%d) (%s)",
				Days.daysBetween(dtNow, new DateTime(loginExpired)).getDays(), loginExpired));
	}

	/**
	 * Returns true only when both the login and its employee are active and enabled; otherwise it
	 * throws a PwdException with one message for each side that fails, so callers never receive
	 * false.
	 */
	private boolean isLoginEligable(Xlogin xl) throws PwdException {
		Xemployee xe = xl.getXemployee();
		boolean ret = xl.isActive() && xl.isEnabled() && xe.isActive() && xe.isEnabled();

		if (!ret) {
			PwdException pe = new PwdException("Login/User Not Eligable");
			if (!xl.isActive() || !xl.isEnabled()) {
				pe.addMessage(new LoginMessage(MsgType.LOGIN_DISABLED.getValue(), "Login Not Enabled/activated"));
			}
			if (!xe.isActive() || !xe.isEnabled()) {
				pe.addMessage(new LoginMessage(MsgType.USER_DISABLED.getValue(), "User Not Enabled/activated"));
			}

			throw pe;

		}
		return ret;
	}

	@Override
	@Transactional
	public Event login(int loginid, String pwd) throws PwdException {
		return enfocePolicy(loginid, pwd);
	}

	/**
	 * The %6s format pads on the left with spaces to width 6: "42" becomes "    42", and values of
	 * six or more characters come back unchanged.
	 */
	private String getSalt(String npp) {
		return String.format("%6s", npp);

	}

	/*
	 * Check login and user state, expiry dates and password strength.
	 */

	@Override
	@Transactional
	public Event enfocePolicy(int loginid, String pwd) {
		// Findings are keyed by MsgType value. Lockout, wrong password and forced change throw at
		// once, while the remaining checks accumulate so that several problems are reported
		// together; any finding at all reaches the catch block through the throw at the end.
		Map<Integer, Object> attrs = new HashMap<Integer, Object>();
		Event ret = null;
		Xlogin xl = null;
		java.util.Calendar c = java.util.Calendar.getInstance();
		try {
			xl = em.find(Xlogin.class, loginid);
			if (xl == null) {
				// An unknown login id returns a bare error event without touching any counters.
				return new Event(this, "error");
			}
			Xemployee xe = xl.getXemployee();
			String spwd = encodePassword(pwd);
			boolean pwdMatch = spwd.equals(xe.getPassword());
			// The lockout test runs before the password comparison, so after three recorded
			// failures even a correct password is refused.
			if (xl.getFailed() >= 3) {
				attrs.put(MsgType.MAX_LOGIN.getValue(), "max login");
				throw new PwdException("max login");
			}
			if (!pwdMatch) {
				attrs.put(MsgType.WRONG_PASSWORD.getValue(), "Wrong Password");
				throw new PwdException("Wrong Password");
			}
			if (!xl.isActive()) {
				attrs.put(MsgType.LOGIN_INACTIVE.getValue(), "Login inactive");
			}
			if (!xl.isEnabled()) {
				attrs.put(MsgType.LOGIN_DISABLED.getValue(), "Login Disabled");
			}
			if (!xe.isActive()) {
				attrs.put(MsgType.USER_INACTIVE.getValue(), "User inactive");
			}
			if (!xe.isEnabled()) {
				attrs.put(MsgType.USER_DISABLED.getValue(), "User Disabled");
			}
			if (xe.isCpwdNextLogin()) {
				attrs.put(MsgType.MUSTCHANGE_PASSWORD.getValue(), "Change Pwd Pls");
				throw new PwdException("Change Pwd Pls");
			}
			DateTime dtNow = new DateTime(c.getTime());
			// Less than one whole day left counts as expired: an expiry 20 hours ahead gives 0 and
			// is flagged, and a past date gives a negative count that is stored as the value.
			int loginExpired = Days.daysBetween(dtNow, new DateTime(xl.getExpired())).getDays();
			if (loginExpired < 1) {
				attrs.put(MsgType.LOGIN_EXPIRE.getValue(), loginExpired);
			}
			int userExpired = Days.daysBetween(dtNow, new DateTime(xe.getExpired())).getDays();
			if (userExpired < 1) {
				attrs.put(MsgType.USER_EXPIRE.getValue(), userExpired);
			}
			int passwordExpired = Days.daysBetween(dtNow, new DateTime(xe.getPasswordExpired())).getDays();
			if (passwordExpired < 1) {
				attrs.put(MsgType.EXPIRED_PASSWORD.getValue(), passwordExpired);
			}
			// check if valid password
			boolean isValidPasswordPattern = isPasswordPattenSafe(pwd);
			if (!isValidPasswordPattern) {
				attrs.put(MsgType.WEAK_PASSWORD.getValue(), "weak password");
			}
			if (attrs.size() > 0) {
				throw new PwdException("");
			}
		} catch (PwdException pe) {
			// The smallest key among the findings decides the outcome, starting from the SUCCESS
			// value: below 10 is an error, below 20 needs user action and below 30 is a warning.
			// At 30 or more, ret stays null and becomes success further down.
			int retStatus = MsgType.SUCCESS.getValue();
			for (Integer key : attrs.keySet()) {
				if (key < retStatus) {
					retStatus = key;
				}
			}
			if (ret == null) {
				if (retStatus < 10) {
					ret = new Event(this, "error", new LocalAttributeMap(attrs));
				} else if (retStatus < 20) {
					ret = new Event(this, "actionRequired", new LocalAttributeMap(attrs));
				} else if (retStatus < 30) {
					ret = new Event(this, "showWarning", new LocalAttributeMap(attrs));
				}
			}
			// Each finding is written to CasLogger, and a wrong password also increments the
			// failure counter that the lockout test reads.
			for (Integer key : attrs.keySet()) {

				CasLogger.log(loginid, key, attrs.get(key).toString());
				if (key == MsgType.WRONG_PASSWORD.getValue()) {
					xl.setFailed(xl.getFailed() + 1);
					em.merge(xl);
				}
			}
		}
		if (ret == null) {
			ret = new Event(this, "success");
		}

		// Every outcome other than error counts as a login, including warnings and required
		// actions: the last-login time is stamped and the failure counter is reset.
		if (!ret.getId().equals("error")) {
			xl.setLastLogin(c.getTime());
			xl.setFailed(0);
			em.merge(xl);
		}
		return ret;
	}

	@Override
	@Transactional
	public void activateUser(int loginid) throws Exception {
		// Reactivates both the login and its employee and clears the failure counter, which lifts
		// the three-failure lockout in enfocePolicy.
		Xlogin xl = em.find(Xlogin.class, loginid);
		xl.setActive(true);
		xl.setEnabled(true);
		xl.setFailed(0);
		xl.getXemployee().setActive(true);
		xl.getXemployee().setEnabled(true);

		em.merge(xl);
		em.merge(xl.getXemployee());
	}

	@Override
	@Transactional
	public void changePasswordClear(int loginid, String _opwd, String _npwd) throws PwdException {
		try {
			Xlogin xl = em.find(Xlogin.class, loginid);
			Xemployee xe = xl.getXemployee();
			String sopwd = encodePassword(_opwd);
			PwdException pe = null;
			// Only encoded passwords are stored, so the old password is checked by comparing
			// encoded forms.
			if (!sopwd.equals(xe.getPassword())) {
				pe = new PwdException("Unmatch old Password");
				pe.addMessage(new LoginMessage(MsgType.WRONG_PASSWORD.getValue(), "Unmatch old Password"));
				throw pe;

			} else {

				// setPasswordClear applies the history rule, the eligibility rule and the new
				// expiry; the must-change flag is cleared only after it returns without throwing.
				setPasswordClear(loginid, _npwd);
				xe.setCpwdNextLogin(false);

				em.merge(xe);
			}
		} catch (PwdException pe) {
			// Each message attached to the exception is logged before the exception is rethrown to
			// the caller.
			for (LoginMessage lm : pe.getLmsg()) {
				CasLogger.log(loginid, lm.getMsgType(), lm.getMsg());
			}
			throw pe;
		}
	}

	/**
	 * Trims the history in place to its two newest entries, rejects the new encoded password if it
	 * matches either one, then appends it, so at most three entries remain: [a, b, c, d] with new
	 * e becomes [c, d, e], while new d throws USED_PASSWORD.
	 */
	private List<String> shiftPasswordList(List<String> olst, String secPassword) throws PwdException {
		while (olst.size() > 2) {
			olst.remove(0);
		}
		for (String chpwd : olst) {
			if (chpwd.equals(secPassword)) {
				PwdException pe = new PwdException("old list");
				pe.addMessage(new LoginMessage(MsgType.USED_PASSWORD.getValue(), "last Used Password"));
				throw pe;
			}
		}
		olst.add(secPassword);
		return olst;
	}

	private String encodePassword(String password) {
		return passwordEncoder.encode(password);
	}

	/**
	 * Digests the salt followed by the password bytes and returns lowercase hex, or null if the
	 * digest algorithm is unavailable.
	 */
	private String secPassword(String passwordToHash, byte[] salt) {
		String generatedPassword = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(salt);
			byte[] bytes = md.digest(passwordToHash.getBytes());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				// Adding 0x100 and dropping the first digit yields exactly two hex digits per
				// byte: 0x0a becomes 10a, then 0a.
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			generatedPassword = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return generatedPassword;
	}

	public boolean isPasswordPattenSafe(final String pwd) {
		// Requires at least one digit, one lowercase letter, one uppercase letter and one of
		// !@#$%^&+=, no whitespace, and 5 to 10 characters: Ab1!x passes, ab1!x fails for lacking
		// an uppercase letter.
		String pattern = "(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&+=])(?=\\S+$).{5,10}";
		boolean isValid = pwd.matches(pattern);
		return isValid;
	}

	@Override
	@Transactional
	public void setPasswordClear(int loginid, String _npwd) throws PwdException {
		try {
			Xlogin xl = em.find(Xlogin.class, loginid);
			Xemployee xe = xl.getXemployee();
			String snpwd = encodePassword(_npwd);
			// The history check runs before the eligibility check, so a reused password is
			// reported even for a disabled login; both throw before anything is changed.
			List<String> finalPwdList = shiftPasswordList(xe.getPasswordHistory(), snpwd);
			isLoginEligable(xl);
			java.util.Calendar c = java.util.Calendar.getInstance();
			// The new password expires 30 days from now, and enfocePolicy flags it once less than
			// a day remains.
			DateTime dtNow30 = new DateTime(c.getTime()).plusDays(30);

			xe.setPasswordExpired(dtNow30.toDate());
			xe.setPassword(snpwd);
			xe.setPasswordHistory(finalPwdList);

			em.merge(xe);
		} catch (PwdException pe) {
			for (LoginMessage lm : pe.getLmsg()) {
				CasLogger.log(loginid, lm.getMsgType(), lm.getMsg());
			}
			throw pe;
		}
	}

	/**
	 * Increments the failure counter on a fresh lookup of the login.
	 */
	private void recordFailedLogin(int loginid) {
		Xlogin xl = em.find(Xlogin.class, loginid);
		xl.setFailed(xl.getFailed() + 1);
		em.merge(xl);
	}

	@PostConstruct
	public void postContruct() {
		log.info("postConstruct");
	}

	/**
	 * Lets the encoder be set directly instead of by injection; every stored hash and password
	 * comparison depends on it.
	 */
	public void setPasswordEncoder(final PasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}

}
