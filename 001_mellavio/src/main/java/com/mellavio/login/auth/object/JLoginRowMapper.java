/*
 * Turns one row of findById's xlogin–xemployee join into a JLogin. It also covers the login-side
 * fields loginid, enabled and loginexpired, which JEmployeeRowMapper does not read.
 */
package com.mellavio.login.auth.object;

import com.mellavio.login.auth.entity.JLogin;
import com.mellavio.tools.util.ListUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class JLoginRowMapper implements RowMapper {

	@Override
	public JLogin mapRow(ResultSet rs, int rowNum) throws SQLException {
		JLogin jl = new JLogin();
		jl.setLoginid(rs.getInt("loginid"));
		jl.setNpp(rs.getString("npp"));
		jl.setPassword(rs.getString("password"));
		jl.setActive(rs.getBoolean("active"));
		jl.setFailCount(rs.getInt("failCount"));
		jl.setNextAllowedAttempt(rs.getTimestamp("nextAllowedAttempt"));
		jl.setLocked(rs.getBoolean("locked"));
		// This is the xlogin flag; the employee flag arrives under the userEnabled alias.
		jl.setEnabled(rs.getBoolean("enabled"));
		// Reads the loginexpired alias of xl.expired, so the query must select that alias or this
		// read fails.
		jl.setLoginExpired(rs.getTimestamp("loginexpired"));
		jl.setUserEnabled(rs.getBoolean("userEnabled"));
		jl.setUserExpired(rs.getTimestamp("userExpired"));
		jl.setCpwd(rs.getBoolean("cpwd"));
		jl.setPasswordExpired(rs.getTimestamp("passwordExpired"));
		jl.setPasswordHistory(rs.getString("passwordHistory"));
		jl.setEmail(rs.getString("email"));
		jl.setName(rs.getString("name"));
		jl.setMobileNumber(ListUtils.getList(rs.getString("mobileNumber")));
		return jl;
	}

}
