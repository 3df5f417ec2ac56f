/*
 * Reads and writes login records over JDBC: the xemployee table keyed by npp and the xlogin table
 * keyed by loginid, joined on npp, plus the attrs/attrsbin name-value tables and the epfinger
 * device table. Lookups map rows through JLoginRowMapper or JEmployeeRowMapper into JLogin.
 * markFail writes the failure counters and markSuccess clears them, and delayAttempt and
 * getDeviceRiskRating read them. Query methods build a new template from the injected DataSource
 * on each call, so setDataSource must run before any of them. Password changes go through
 * setPasswordClear, which checks a short hash history before any write.
 */
package com.mellavio.login.auth.object;

import com.mellavio.cas.pm.exception.UserIdException;
import com.mellavio.cas.service.pm.CasLogger;
import com.mellavio.cas.service.pm.MsgType;
import com.mellavio.login.auth.entity.CasEndPointCredential;
import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.login.auth.entity.JLoginDAO;
import com.mellavio.login.auth.entity.LoginMessage;
import com.mellavio.login.auth.entity.PwdException;
import com.mellavio.sec.dao.PasswordMatcher;
import com.mellavio.tools.util.HashTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.authentication.handler.PasswordEncoder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class JLoginDAOImpl implements JLoginDAO {
	/** Logger instance. */
	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Every query method wraps this in a fresh template. The template fields below are overwritten
	 * on each call rather than configured once.
	 */
	private DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private PasswordEncoder passwordEncoder;
	private PasswordMatcher passwordMatcher;
	/**
	 * Days added to the current time for both password and login expiry in setPasswordClear.
	 */
	private int passwordExpireDays = 30;
	/**
	 * markFail locks once the count stored before this failure already reaches this value: with 5,
	 * the sixth failure writes locked=1 and failCount=6.
	 */
	private int maxFailAttemptBeforeLock = 5;
	/**
	 * delayAttempt holds attempts back once failCount exceeds this: with 3, a fourth failure
	 * delays no matter what nextAllowedAttempt holds.
	 */
	private int maxFailAttemptBeforeDelay = 3;
	/**
	 * When false, shiftPasswordList rejects a new password that matches a kept history entry.
	 */
	private boolean allowUsedPassword = false;
	/**
	 * Query for getDeviceRiskRating. It gets the login id and the fingerprint as its two
	 * positional parameters and must return date and valid columns.
	 */
	@Value("${cas.device.rating.sql}")
	private String casRatingDeviceSql;
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Joins xlogin to xemployee so the row carries both login and employee fields for
	 * JLoginRowMapper. Any failure, including no matching row, is logged and returns null, so
	 * callers must check for null.
	 */
	@Override
	public JLogin findById(int loginid) {
		JLogin jl = null;
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			String sql = "select xl.loginid, xl.enabled, xe.active, xl.expired as loginexpired, xe.npp, xe.password,xe.failCount, xe.nextAllowedAttempt, xe.locked, xe.enabled as userEnabled, xe.expired as userExpired, xe.passwordExpired, xe.cpwd, xe.passwordHistory, xe.email, xe.mobileNumber, xe.name from xlogin xl inner join xemployee xe on xl.npp = xe.npp where xl.loginid= ?";
			jl = (JLogin) jdbcTemplate.queryForObject(sql, new Object[]{loginid}, new JLoginRowMapper());
		} catch (Exception e) {
			logger.error(e.getMessage()); 
		}
		return jl;
	}
	
	
	/**
	 * Reads xemployee alone, so the result has no loginid or login expiry. Returns null on a
	 * missing row or any error.
	 */
	@Override
	public JLogin findByNpp(String npp) {
		JLogin jl = null;
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			String sql = "select xe.npp, xe.password,xe.failCount, xe.nextAllowedAttempt, xe.active, xe.locked, xe.enabled as userEnabled, xe.expired as userExpired, xe.passwordExpired, xe.cpwd, xe.passwordHistory, xe.email, xe.mobileNumber, xe.name from xemployee xe where xe.npp= ?";
			jl = (JLogin) jdbcTemplate.queryForObject(sql, new Object[]{npp}, new JEmployeeRowMapper());
		} catch (Exception e) {
			logger.error(e.getMessage()); 
		}
		return jl;
	}

	/**
	 * Builds the SET clause from parts. It adds the lock first if the count before this failure is
	 * at the lock limit, then the incremented count, then a retry time nextMin minutes after the
	 * database clock. Errors are logged, not thrown.
	 */
	@Override
	public void markFail(JLogin jl, int nextMin) {
		try {
			List<String> updateLst = new ArrayList<>();
			CasLogger.log(jl.getLoginid(), 0, "Login Failed");
			String sql;
			if (jl.getFailCount() >= maxFailAttemptBeforeLock) {
				updateLst.add("xe.locked = 1");
			}
			updateLst.add(String.format("xe.failCount=%d", (jl.getFailCount() + 1)));
			// Uses the database's now(), the same clock delayAttempt compares against. Example:
			// nextMin 5 puts nextAllowedAttempt five minutes ahead.
			updateLst.add(String.format("xe.nextAllowedAttempt = date_add(now(), INTERVAL %d MINUTE)", (nextMin)));
			sql = String.format("update xemployee xe inner join xlogin xl on  xl.npp = xe.npp set %s where xl.loginid= ?", String.join(", ", updateLst));
			jdbcTemplate = new JdbcTemplate(dataSource);
			jdbcTemplate.update(sql, new Object[] { jl.getLoginid() });
		} catch (Exception e) {
			logger.error(e.getMessage()); 
		}
	}

	@Override
	public void markSuccess(JLogin jl) {
		markSuccess(jl.getLoginid());
	}

	/**
	 * Clears the fail count and lock and sets the next allowed time to now, so delayAttempt's time
	 * test is false at once. Errors are printed, not thrown.
	 */
	@Override
	public void markSuccess(int loginid) {
		try {
			String sql = "update xemployee xe inner join xlogin xl on  xl.npp = xe.npp set xe.failCount=0, xe.locked=0, " + 
						 " xe.nextAllowedAttempt = (now()) where xl.loginid= ?";
			
			jdbcTemplate = new JdbcTemplate(dataSource);
			jdbcTemplate.update(sql, new Object[] { loginid });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the record first because the other overload builds its update from the record's
	 * current failCount.
	 */
	@Override
	public void markFail(int loginid, int nextMin) {
		JLogin jl = findById(loginid);
		markFail(jl, nextMin);
	}

	/**
	 * Returns true when the account is locked, has more than maxFailAttemptBeforeDelay failures,
	 * or has at least two failures with a retry time still ahead. Example with defaults: failCount
	 * 2 with nextAllowedAttempt ten minutes ahead delays, and failCount 4 delays at any time.
	 */
	@Override
	public boolean delayAttempt(int loginid) throws UserIdException {
		boolean ret = false;
		try {
			// The || operators are read as logical OR, which is MySQL's default reading, so the
			// select yields one boolean value.
			String sql = "select " +
						 "xe.locked " + 
						 " || xe.failCount > %d " +
						 " || (xe.failCount > 1 && xe.nextAllowedAttempt > now()) " + 
						 "from xemployee xe inner join xlogin xl on xe.npp = xl.npp " + 
						 "where xl.loginid= :loginid";
			// Only the limit is formatted into the text; the login id stays a bound named
			// parameter.
			sql = String.format(sql, maxFailAttemptBeforeDelay);
			Map<String, Integer> namedParameters = Collections.singletonMap("loginid", loginid);
			namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
			// NULL comes from a missing next-allowed time, which never delays
			ret = Boolean.TRUE.equals(namedParameterJdbcTemplate.queryForObject(sql, namedParameters, Boolean.class));
		} catch (EmptyResultDataAccessException e) {
			// No row means the id is unknown. It is reported as a message key with the id
			// appended, e.g. user.not.exist,42.
			throw new UserIdException(String.format("user.not.exist,%d", loginid));
		} catch (Exception e) {
			e.printStackTrace();
			// a check that cannot be made holds the attempt back
			ret = true;
		}
		
		return ret;
	}

	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}
	
	public void setPasswordMatcher(PasswordMatcher passwordMatcher) {
		this.passwordMatcher = passwordMatcher;
	}
	
	/**
	 * Writes the full record to both joined tables in one statement, then reads the password back
	 * only to log whether it was stored. Any failure becomes a PwdException carrying a
	 * SYSTEM_ERROR message.
	 */
	private void updateJlogin(JLogin jl) throws PwdException {
		PwdException pe = null;
		try {
			String sql = "update xemployee xe inner join xlogin xl on  xl.npp = xe.npp set " + 
						 " xe.password=?, xe.locked=?, xe.failCount=?, xe.cpwd=?, " + 
						 " xe.passwordHistory=?, xe.passwordExpired=?, xe.expired=?, xl.expired=?,xe.nextAllowedAttempt = (now()), xe.active=? where xl.loginid= ?";
			jdbcTemplate = new JdbcTemplate(dataSource);
			jdbcTemplate.update(sql, new Object[] { 
							jl.getPassword(), 
							jl.isLocked(), 
							jl.getFailCount(),
							jl.isCpwd(),
							jl.getPasswordHistory(),
							jl.getPasswordExpired(),
							jl.getUserExpired(),
							jl.getLoginExpired(),
							jl.isActive(),
							jl.getLoginid()
				});
			
			
			String pwd = jdbcTemplate.queryForObject("select password from xemployee where npp=?", String.class, new Object[]{jl.getNpp()});
			logger.info(pwd != null ? "Password stored" : "Password not stored");
		} catch (Exception e) {
			pe = new PwdException("System Error");
			pe.addMessage(new LoginMessage(MsgType.SYSTEM_ERROR.getValue(), e.getMessage()));
			throw pe;
		}
	}
	
	
	/**
	 * Verifies the old password by encoding it with passwordEncoder and comparing the result to
	 * the stored value, then delegates to setPasswordClear. Every PwdException message is logged
	 * against the login id before it is rethrown.
	 */
	@Override
	public void changePasswordClear(int loginid, String _opwd, String _npwd)
			throws PwdException {
		try {
			
			JLogin jl = findById(loginid);
			String sopwd = passwordEncoder.encode(_opwd);
			
			PwdException pe;
			if (!sopwd.equals(jl.getPassword())) {
				pe = new PwdException("Unmatch old Password");
				pe.addMessage(new LoginMessage(MsgType.WRONG_PASSWORD.getValue(), "Unmatch old Password"));
				throw pe;
			}
			jl.setCpwd(false);
			setPasswordClear(jl, _npwd);
		} catch (PwdException pe) {
			for (LoginMessage lm: pe.getLmsg()) {
				CasLogger.log(loginid, lm.getMsgType(), lm.getMsg());
			}
			throw pe;
		}
	}

	/**
	 * Keeps the two newest entries of the comma-separated history and rejects the new hash if it
	 * equals either, unless allowUsedPassword is set; it then appends the new hash. Example:
	 * 'h1,h2,h3' trims to h2,h3, and a new h4 returns 'h2,h3,h4'. A null history returns just the
	 * new hash.
	 */
	private String shiftPasswordList(String olst, String secPassword) throws PwdException {
		List<String> pwdList = null;
		
		if (olst == null) {
			pwdList = new ArrayList<String>();
		} else {
			pwdList = new ArrayList<String>(Arrays.asList(olst.split(",")));
		}
		
		while (pwdList.size() > 2)
			pwdList.remove(0);
		// The history stores the MD5 of the value passed in, which is pwdPrintHash of the clear
		// password.
		String md5_pass = HashTool.md5(secPassword);
		if (!allowUsedPassword) {
			for (String chpwd : pwdList) {
				if (chpwd.equals(md5_pass)) {
					PwdException pe = new PwdException("old list");
					pe.addMessage(new LoginMessage(MsgType.USED_PASSWORD.getValue(), "last Used Password"));
					throw pe;
				}
			}
		}
		pwdList.add(md5_pass);
		return StringUtils.join(pwdList, ",");
 	}
	
	@Override
	@Transactional
	public void setPasswordClear(String npp, String _npwd) throws PwdException {
		JLogin jl = findByNpp(npp);
		setPasswordClear(jl, _npwd);
	}
	
	/**
	 * Returns the last ten characters, or the whole string when it is shorter: 'abcdefghijkl'
	 * gives 'cdefghijkl'. Two passwords ending in the same ten characters therefore map to the
	 * same history entry.
	 */
	private String pwdPrintHash(String orgPass) {
		int plen = orgPass.length();
		return orgPass.substring(Math.max(0, plen-10));
	}
	
	/**
	 * Runs the history check before changing the record, so a rejected password leaves both the
	 * object and the row unchanged. It then stores a newly salted hash, sets both expiries to now
	 * plus passwordExpireDays and clears cpwd.
	 */
	@Transactional
	public void setPasswordClear(JLogin jl, String _npwd) throws PwdException {
		try {
			String snpwd = passwordMatcher.encodeNewSalt(_npwd);
			String finalPwdList = shiftPasswordList(jl.getPasswordHistory(), pwdPrintHash(_npwd));

			Calendar c = Calendar.getInstance();
			DateTime dtNow30 = new DateTime(c.getTime()).plusDays(passwordExpireDays);
			jl.setPasswordExpired(dtNow30.toDate());
			jl.setLoginExpired(dtNow30.toDate());
			jl.setPassword(snpwd);
			jl.setPasswordHistory(finalPwdList);
			jl.setCpwd(false);
			// Updates xemployee only, by npp; the login expiry set on jl above is not written to
			// xlogin here.
			String sql = "update xemployee xe set " + 
						 " xe.password=?, xe.locked=?, xe.failCount=?, xe.cpwd=?, " +
						 " xe.passwordHistory=?, xe.passwordExpired=?, xe.expired=?,xe.nextAllowedAttempt = (now()), xe.active=? where xe.npp= ?";
			jdbcTemplate = new JdbcTemplate(dataSource);
			jdbcTemplate.update(sql, new Object[] { 
							jl.getPassword(), 
							jl.isLocked(), 
							jl.getFailCount(),
							jl.isCpwd(),
							jl.getPasswordHistory(),
							jl.getPasswordExpired(),
							jl.getUserExpired(),
							jl.isActive(),
							jl.getNpp()
							});
		} catch (PwdException pe) {
			for (LoginMessage lm: pe.getLmsg()) {
				// The npp is parsed as the numeric id for logging, so a non-numeric npp raises
				// NumberFormatException here instead.
				CasLogger.log(Integer.valueOf(jl.getNpp()), lm.getMsgType(), lm.getMsg());
			}
			throw pe;
		}
	}

	


	public void setAllowUsedPassword(boolean allowUsedPassword) {
		this.allowUsedPassword = allowUsedPassword;
	}

	public void setPasswordExpireDays(int passwordExpireDays) {
		this.passwordExpireDays = passwordExpireDays;
	}

	public void setMaxFailAttemptBeforeLock(int maxFailAttemptBeforeLock) {
		this.maxFailAttemptBeforeLock = maxFailAttemptBeforeLock;
	}


	public void setMaxFailAttemptBeforeDelay(int maxFailAttemptBeforeDelay) {
		this.maxFailAttemptBeforeDelay = maxFailAttemptBeforeDelay;
	}


	/**
	 * Reads every attribute of npp, from attrsbin when isBin is true and from attrs otherwise.
	 * Returns null, not an empty map, when there are no rows; if a name repeats, the last row's
	 * value wins.
	 */
	public Map<String, Object> getAttrsMap(boolean isBin, String npp){
		jdbcTemplate = new JdbcTemplate(dataSource);
		Map<String, Object> ret = null;
		String sql = String.format("select name, value from attrs%s where npp=?", isBin ? "bin":"");
		List<Map<String, Object>> rows = jdbcTemplate.queryForList( sql, new Object[]{ npp });
		if (rows.size() > 0) {
			ret = new HashMap<>();
		}
		for (Map<String, Object> crow:rows){
			ret.put((String) crow.get("name"), crow.get("value"));
		}
		return ret;
	}
	
	/**
	 * Named parameters expand attlist into the IN list. The result is an unmodifiable map that is
	 * empty on no rows or on a logged error, so callers can call get without a null check.
	 */
	@Override
	public Map<String, Object> getAttrsMap(boolean isBin, String npp, List<String> attlist){
		NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		Map<String, Object> ret = new HashMap<>();
		try {
			String sql = String.format("select name, value from attrs%s where npp=:npp and name in (:attlist)", isBin ? "bin":"");
			Map<String, Object> pmap = new HashMap<>();
			pmap.put("npp", npp);
			pmap.put("attlist", attlist);
			List<Map<String, Object>> rows = jdbcTemplate.queryForList( sql, pmap);
			
			for (Map<String, Object> crow:rows){
				ret.put((String) crow.get("name"), crow.get("value"));
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return Collections.unmodifiableMap(ret);
	}
	

	/**
	 * Returns the value read as a String, or null when no row exists or the query fails.
	 */
	@Override
	public Object getAttr(boolean isBin, String npp, String name) {
		Object ret = null;
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			String tabname = String.format("attrs%s", isBin ? "bin" : "");
			String sql = String.format("select value from %s where npp=? and name=?", tabname);
			ret = jdbcTemplate.queryForObject(sql, String.class, new Object[]{npp, name});
		} catch(Exception e) {
			logger.error(e.getMessage());
		}
		return ret;
	}

	/**
	 * Counts matching rows, then either updates them or inserts a new row. Errors are printed and
	 * swallowed.
	 */
	@Override
	public void updateAttrs(boolean isBin, String npp, String name, Object value) {
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			String tabname = String.format("attrs%s", isBin ? "bin" : "");
			Integer count = jdbcTemplate.queryForInt(String.format("select count(*) from %s where npp=? and name=?", tabname), new Object[]{npp, name});
			String sql = null;
			if (count > 0) {
				 sql = "update " + tabname + " set value=? where npp=? and name=?";
				 jdbcTemplate.update(sql, new Object[]{value, npp, name});
			} else {
				 sql = "insert into " + tabname + " (npp, name, value) values (?,?,?)";
				 jdbcTemplate.update(sql, new Object[]{npp, name, value});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reactivates both records, clears failures and sets cpwd=1. Dates count from now: password
	 * expiry and xl.expired three months ahead, the other expiries one year ahead, and
	 * nextAllowedAttempt one day back so no delay applies.
	 */
	public void initLogin(Integer loginid) {
		try {
			DateTime dtNow = new DateTime(Calendar.getInstance().getTime());
			String sql = "update xemployee xe inner join xlogin xl on xl.NPP = xe.NPP " + 
					     "set xe.active=1, xe.cpwd=1, xe.enabled=1, xe.passwordExpired=?, " + 
					     "xe.expired=?, xe.locked=0, xe.nextAllowedAttempt=?, xe.failCount=0, " + 
					     "xe.userExpired=?, " + 
					     "xl.active=1, xl.enabled=1, xl.failed=0, xl.expired=?, xl.loginExpired=? " + 
					     "where xl.loginid=?";
			jdbcTemplate = new JdbcTemplate(dataSource);
			jdbcTemplate.update( sql, new Object[]{dtNow.plusMonths(3).toDate(), dtNow.plusYears(1).toDate(), dtNow.minusDays(1).toDate(), dtNow.plusYears(1).toDate(), dtNow.plusMonths(3).toDate(), dtNow.plusYears(1).toDate(), loginid });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts xemployee by npp and xlogin by a login id equal to the numeric npp, so npp must
	 * parse as an int. Written xlogin rows get zero orgaid, jobid and jobseq, and the position
	 * code as positionid.
	 */
	@Override
	public void saveLogin(JLogin jl) {
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			Integer count = jdbcTemplate.queryForInt("select count(*) from xemployee where npp=?", new Object[]{jl.getNpp()});
			String sql = null;
			if (count < 1) {
				sql = "insert into xemployee(NPP, email,Name,active,enabled) value(?,?,?,1,1)";
				jdbcTemplate.update(sql, new Object[]{jl.getNpp(), jl.getEmail(), jl.getName()});
			} else {
				sql = "update xemployee set email=?,Name=?,active=1,enabled=1 where NPP=?";
				jdbcTemplate.update(sql, new Object[]{jl.getEmail(), jl.getName(), jl.getNpp()});
			}
			count = jdbcTemplate.queryForInt("select count(*) from xlogin where loginid=?", new Object[]{jl.getNpp()});
			if (count < 1) {
				sql = "insert into xlogin(loginid, NPP,orgaid,jobid,jobseq,positionid,active,enabled) value(?,?,0,0,0,?,1,1)";
				jdbcTemplate.update(sql, new Object[]{Integer.parseInt(jl.getNpp()), jl.getNpp(), jl.getPositionCode()});
			} else {
				sql = "update xlogin set NPP=?,orgaid=0,jobid=0,jobseq=0,positionid=?,active=1,enabled=1 where loginid=?";
				jdbcTemplate.update(sql, new Object[]{Integer.parseInt(jl.getNpp()), jl.getPositionCode(), jl.getNpp()});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Disables the xlogin row only; the employee row and its flags stay as they are.
	 */
	public void suspendLogin(Integer loginid) {
		try {
			String sql = "update xlogin set enabled=0 where loginid=?";
			jdbcTemplate = new JdbcTemplate(dataSource);
			jdbcTemplate.update(sql, new Object[]{loginid});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setCpwd(String npp, boolean ncpwd) {
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			jdbcTemplate.update("update xemployee set cpwd=? where NPP=?", new Object[]{ncpwd, npp});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a column name of v_login_previlegde1 to the app entry that getAppsPriv returns.
	 */
	Map<String, Map<String, String>> appsList;
	
	public void setAppsList(Map<String, Map<String, String>> appsList) {
		this.appsList = appsList;
	}
	
	
	
	/**
	 * queryForMap expects exactly one row for the login id and throws otherwise. An app is
	 * included when its key is a column of that row holding a non-null value, in appsList's key
	 * order.
	 */
	@Override
	public List<Map<String, String>> getAppsPriv(int loginid) {
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		jdbcTemplate = new JdbcTemplate(dataSource);
		Map pmap = jdbcTemplate.queryForMap("select * from v_login_previlegde1 where loginid =?", new Object[]{ loginid });
		for (String capps: appsList.keySet()) {
			if (pmap.containsKey(capps)) {
				if (pmap.get(capps) != null) {
					ret.add(appsList.get(capps));
				}
			}
		}
		return ret;
	}
	
	/**
	 * Builds a bit set: 2 for locked, 1 for more than one failure, 4 when device checking (devmode
	 * bit 8) finds no fingerprint rows, and 8 when a fingerprint row is marked invalid. Example:
	 * locked, failCount 3, devmode 8 and an unknown fingerprint give 2|1|4 = 7.
	 */
	@Override
	public int getDeviceRiskRating(CasEndPointCredential epc) {
		int rating = 0;
		int loginid;
		try {
			loginid = Integer.parseInt(epc.getId());
		} catch (NumberFormatException e) {
			// a name with letters is no login id: like an unknown id, it has no device to rate
			return rating;
		}
		JLogin jl = findById(loginid);
		if (jl != null) {				
			if (jl.isLocked()) {
				rating |= 2;
			}
			if (jl.getFailCount() > 1) {
				rating |= 1;
			}
			
		}
		
		// Attributes are keyed by the credential id string, the same value that parsed to loginid.
		Map<String, Object> attrs = getAttrsMap(false, epc.getId(), Arrays.asList( new String[]{ "deviceid", "devmode" }));
		if (attrs.get("deviceid") != null) {
			
			try {
				// A missing or non-numeric devmode leaves the credential's existing devmode in
				// place.
				epc.setDevmode(Integer.valueOf((String)attrs.get("devmode")));
			}
			catch (Exception e) {}
			epc.setDeviceid((String)attrs.get("deviceid"));
			if ((epc.getDevmode() & 8) != 0) {
				jdbcTemplate = new JdbcTemplate(this.dataSource);
				String sql = this.casRatingDeviceSql;
				List<Map<String, Object>> ls = jdbcTemplate.queryForList(sql, new Object[]{Integer.valueOf(loginid), epc.getFingerprint() });
				if (ls.size() > 0) {
					// The first row with valid 0 sets bit 8 and stops the loop; if every row is
					// valid, nothing is added.
					for (Map<String, Object> cmap: ls) {
						Date dt = (Date)cmap.get("date");
						int isValid = (Integer)cmap.get("valid");
						if (isValid == 0) {
							rating |= 8;
							break;
						}
					}
				} else {
					rating |= 4;
				}
			}
		}
		
		return rating;
	}

	/**
	 * Refreshes the date, validity and address of the (userid, fingerprint) row, and inserts a row
	 * when the update touched none. The time comes from the JVM clock, not the database's now()
	 * used by markFail.
	 */
	@Override
	public void updateFinger(int userid, String finger, String remoteAddr, boolean isValid) {
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			String sql = null;
			Date now = Calendar.getInstance().getTime();
			sql = "update epfinger set date=?, valid=?, ipaddr=? where userid=? and fprint=?";
			int nrow = jdbcTemplate.update( sql, new Object[]{now, isValid, remoteAddr, userid, finger});
			if (nrow == 0){
				sql = "insert into epfinger (date, valid, ipaddr, userid, fprint) values (?,?,?,?,?)";
				jdbcTemplate.update( sql, new Object[]{now, isValid, remoteAddr, userid, finger});
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

}
