/*
 * Looks up a login id's email and mobile number and turns each non-null value into a security
 * question. The question text is a label string and the answer is that value. The token type picks
 * which of the two columns are used. Unlike the fuller variant, a failed lookup is logged and
 * yields null instead of an empty challenge.
 */
package com.mellavio.login.auth.object;

import com.mellavio.cas.pm.flow.SecurityChallenge;
import com.mellavio.cas.pm.flow.SecurityQuestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class JSecuritySimpleDAOImpl implements JSecurityDAO {

    private final Log logger = LogFactory.getLog(getClass()); 
    private DataSource dataSource;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private JdbcTemplate jdbcTemplate;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public SecurityChallenge getUserSecurityChallenge(String username,
            String tokenType) {
        SecurityChallenge ret = null; 
        List<SecurityQuestion> lsq = new ArrayList<SecurityQuestion>();
        jdbcTemplate = new JdbcTemplate(dataSource);
        String[] questions = null;
        String[] mapRes = null;
        // Here the mapping is direct: email asks for the email, gsm asks for the mobile number,
        // and anything else, null included, asks for both in that order.
        if ("email".equals(tokenType)) {
            questions = "lbl.email".split(",");
            mapRes = "email".split(",");
        } else if ("gsm".equals(tokenType)) {
            questions = "lbl.mobile".split(",");
            mapRes = "mobileNumber".split(",");
        } else {
            questions = "lbl.email,lbl.mobile".split(",");
            mapRes = "email,mobileNumber".split(",");
        }
        String sql = "select  xe.email, xe.mobileNumber "
                + " from xemployee xe inner join xlogin xl on xe.npp = xl.npp "
                + "where xl.loginid=? ";
        try{
            // Throws for a non-numeric username or when the join does not give exactly one row;
            // either case skips building the challenge below.
            Map res = jdbcTemplate.queryForMap(sql, new Object[] {Integer.parseInt(username)});
            int i = 0;
            for(i=0;i<questions.length;i++){ 
                Object cres = res.get(mapRes[i]);
                if (cres!=null){
                    SecurityQuestion sq = new SecurityQuestion(questions[i],cres.toString()); 
                    lsq.add(sq);
                }
            }
            // Built only after every column was read, so callers get either a challenge with all
            // available questions or null.
            ret = new SecurityChallenge(username,lsq);
        }catch(Exception e){
            logger.error(username+":"+e.getMessage());
            
        } 
        return ret;
    }

    public void setUserSecurityChallenge(String username,
            SecurityChallenge securityChallenge) {

    }

    public SecurityChallenge getDefaultSecurityChallenge(String username) {
        return null;
    }

}
