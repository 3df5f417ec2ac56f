/*
 * Detects conflicting logins from the audit trail. It finds the newest ticket-granting-ticket
 * creation within the expiry window, once by user and once by client IP. It reports that entry
 * only while its ticket is still in the ticket registry and it belongs to another IP or another
 * user. Results go into a map under BY_USERID and BY_CLIENTIP, and an empty map means no conflict
 * was found. Active sessions are read as resource names from a separate login6hrs table.
 */
package com.mellavio.login.auth.object;

import com.mellavio.login.auth.entity.JLoginDAO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class JSessionDAOImpl implements JSessionDAO {

	private static final Logger log = Logger
			.getLogger(JSessionDAOImpl.class);
	private DataSource dataSource;
	/**
	 * Passed to the SQL subtime function against now(), so it is a time string; with 01:00:00 only
	 * rows from the last hour count.
	 */
	private String expireTime;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private JdbcTemplate jdbcTemplate;
	
	@NotNull
	private TicketRegistry ticketRegistry;
	
	@Autowired
    @Qualifier("jloginDao")
    JLoginDAO jloginDao;
	public JSessionDAOImpl(TicketRegistry ticketRegistry) {
		this.ticketRegistry = ticketRegistry;
	}
	

	public Map<String,JSession> getSessionInfo(String userId, String ipAddress) {
		Map<String,JSession> ret = new HashMap<String,JSession>();
		JSession js = null;
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			String sql = "select * from COM_AUDIT_TRAIL cad1 where AUD_USER=? and AUD_ACTION='TICKET_GRANTING_TICKET_CREATED' and AUD_DATE > subtime(now(), ? ) order by AUD_DATE desc limit 1" ;
			js = (JSession) jdbcTemplate
					.queryForObject(sql, new Object[] { userId, expireTime},new JSessionRowMapper());
			// queryForObject throws rather than returning null when no row matches, so an empty
			// window ends in the catch block and adds nothing.
			if (js!=null){
				Ticket t = ticketRegistry.getTicket(js.getResource());
				if (t!=null ){
					// The same user from the same IP is not a conflict. A null ipAddress throws
					// here and is only logged at debug level.
					if (!ipAddress.equals(js.getClientIP()))
					  ret.put("BY_USERID", js);
				}
			}
		} catch (Exception e) {
			log.debug(e.getMessage());
		} 
		// Runs in its own try block, so a failed user lookup does not stop the IP check.
		try {
			 jdbcTemplate = new JdbcTemplate(dataSource);
			 String sql = "select * from COM_AUDIT_TRAIL where AUD_CLIENT_IP=? and AUD_ACTION='TICKET_GRANTING_TICKET_CREATED' and AUD_DATE > subtime(now(), ? ) order by AUD_DATE desc limit 1" ;
			 js = (JSession) jdbcTemplate
					.queryForObject(sql, new Object[] { ipAddress, expireTime},new JSessionRowMapper());
			 if (js!=null){
					Ticket t = ticketRegistry.getTicket(js.getResource());
					if (t!=null ){
						if (!userId.equals(js.getUserid()))
					      ret.put("BY_CLIENTIP", js);
					}
				}
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		return ret;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	@Override
	public void storeSession(String userId, String ipAddress) {

	}

	@Override
	public void releaseSession(String userId, String ipAddress) {

	}

	@Override
	public void releaseSession(String userId) {

	}

	@Override
	public Set<String> getActiveSession() {
		  
		Set<String> ret = new HashSet<String>();
		try {
			jdbcTemplate = new JdbcTemplate(dataSource);
			String sql = "select AUD_RESOURCE from login6hrs";
			List<String> lret = jdbcTemplate.queryForList(sql,String.class);
			ret.addAll(lret); 		
		} catch (Exception e) {
			log.debug(e.getMessage());
		} 		 
		return ret;  
	}
}
