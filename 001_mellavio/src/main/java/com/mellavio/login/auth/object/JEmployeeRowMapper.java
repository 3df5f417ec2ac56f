/*
 * Turns one xemployee row, as selected by findByNpp, into a JLogin. It never reads loginid,
 * active, enabled or login expiry, so those keep whatever JLogin starts with.
 */
package com.mellavio.login.auth.object;

import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.tools.util.ListUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class JEmployeeRowMapper implements RowMapper {

	@Override
	public JLogin mapRow(ResultSet rs, int rowNum) throws SQLException {
		JLogin jl = new JLogin();
		jl.setNpp(rs.getString("npp"));
		jl.setName(rs.getString("name"));
		jl.setPassword(rs.getString("password"));
		// For SQL NULL, getInt yields 0 and getBoolean yields false, so a null count or flag reads
		// as zero or false.
		jl.setFailCount(rs.getInt("failCount"));
		jl.setNextAllowedAttempt(rs.getTimestamp("nextAllowedAttempt"));
		jl.setLocked(rs.getBoolean("locked"));
		jl.setUserEnabled(rs.getBoolean("userEnabled"));
		jl.setUserExpired(rs.getTimestamp("userExpired"));
		jl.setCpwd(rs.getBoolean("cpwd"));
		jl.setPasswordExpired(rs.getTimestamp("passwordExpired"));
		jl.setPasswordHistory(rs.getString("passwordHistory"));
		jl.setEmail(rs.getString("email"));
		jl.setMobileNumber(ListUtils.getList(rs.getString("mobileNumber")));
		return jl;
	}

}
