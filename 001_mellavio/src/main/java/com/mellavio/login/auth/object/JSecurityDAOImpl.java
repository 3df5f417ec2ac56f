/*
 * Builds a security challenge for a login id from one database row that joins the employee, login
 * and entity tables. The token type decides which columns become questions. Each question is
 * paired with its stored column value as the expected answer. A user-defined question and answer
 * are appended when both are present. Any failure is printed and leaves the list as built so far,
 * so a challenge object is always returned.
 */
package com.mellavio.login.auth.object;

import com.mellavio.cas.pm.flow.SecurityChallenge;
import com.mellavio.cas.pm.flow.SecurityQuestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class JSecurityDAOImpl implements JSecurityDAO {
    private DataSource dataSource;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public SecurityChallenge getUserSecurityChallenge(String username, String tokenType) {
        List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>();
        // Rebuilt on every call from the data source, so setDataSource must run before the first
        // lookup.
        jdbcTemplate = new JdbcTemplate(dataSource);
        String[] questions = null;
        String[] mapRes = null;
        // A gsm token is checked against the email and an email token against the mobile number;
        // any other type, null included, asks all four.
        if ("gsm".equals(tokenType)) {
            questions = "Email".split(",");
            mapRes = "email".split(",");
        } else if ("email".equals(tokenType)) {
            questions = "Mobile".split(",");
            mapRes = "mobileNumber".split(",");
        } else {
            questions = "DoB,Kode Unit,email,Mobile".split(",");
            mapRes = "DoB,accOffice,email,mobileNumber".split(",");
        }
        String sql = "select xe.DoB, xen.accOffice, xe.email, xe.mobileNumber, xe.secQuestion, xe.secAnswer  from xemployee xe inner join xlogin xl on xe.npp = xl.npp  inner join xentitas xen on xen.accOffice = xe.accOffice where xl.loginid=?";
        try{
            // The login id is bound as an integer, so a non-numeric username throws here.
            // queryForMap also throws unless exactly one row matches, and both cases leave the
            // challenge empty.
            Map res = jdbcTemplate.queryForMap(sql, new Object[] {Integer.parseInt(username)});
            int i = 0;
            for(i=0;i<questions.length;i++){ 
                // a column left empty gives no question to answer
                if (res.get(mapRes[i]) == null) continue;
                SecurityQuestion sq = new SecurityQuestion(questions[i],res.get(mapRes[i]).toString()); 
                lsq.add(sq);
            }
            String specQuestion = (String) res.get("secQuestion");
            String specAnswer = (String) res.get("secAnswer");
            // For example, with type gsm, a null email and both secret fields set, the challenge
            // holds only the secret question.
            if(StringUtils.isNotEmpty(specQuestion) && StringUtils.isNotEmpty(specAnswer)){
                lsq.add(new SecurityQuestion(specQuestion,specAnswer));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        SecurityChallenge ret = new SecurityChallenge(username,lsq);
        return ret;
    }
 
    public void setUserSecurityChallenge(String username,
            SecurityChallenge securityChallenge) {
    }

    public SecurityChallenge getDefaultSecurityChallenge(String username) {
        return null;
    }

}
