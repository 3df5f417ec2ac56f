/*
 * Maps one COM_AUDIT_TRAIL row onto a JSession, copying id, user, client IP, resource, action and
 * timestamp; a missing column makes mapRow throw SQLException.
 */
package com.mellavio.login.auth.object;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class JSessionRowMapper implements RowMapper {

	@Override
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		JSession js = new JSession();
		js.setId(rs.getInt("id"));
		js.setUserid(rs.getString("AUD_USER"));
		js.setClientIP(rs.getString("AUD_CLIENT_IP"));
		js.setResource(rs.getString("AUD_RESOURCE"));
		js.setAction(rs.getString("AUD_ACTION"));
		js.setTime(rs.getTimestamp("AUD_DATE"));
	    return js;
	}
 
}
