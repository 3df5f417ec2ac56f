/*
 * Reads and writes jtoken and attrs rows through Spring's JdbcTemplate, so setDataSource must run
 * before any other call. Every finder goes through first, which puts its where clause between a
 * fixed column list and a newest-first ordering and maps the single row by bean property names
 * into a JToken. The token store is kept as JSON text. save serializes the JToken's TokenStore
 * into that text, and enrichToken parses it back. A token returned by a finder therefore has no
 * TokenStore object until enrichToken runs on it.
 */
package com.mellavio.login.auth.object;

import com.mellavio.login.auth.entity.JToken;
import com.mellavio.login.auth.entity.JTokenDAO;
import com.mellavio.login.auth.token.TokenStore;
import com.mellavio.sec.util.MD5Hash;

import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tokens in table jtoken. A token's flag is 0 while it waits for a password, 1 once one was
 * handed over (it stays 1 when the delivered secret is wiped).
 */
public class JTokenDAOImpl implements JTokenDAO {
	private final Log logger = LogFactory.getLog(getClass());

	private static final String SELECT = "select npp, email, mobileHash, emailhash, iphash, mode, apps, passHash, tokenStoreStr from jtoken ";
	/**
	 * Newest by created, with ties going to the higher id. limit 1 is MySQL/MariaDB syntax.
	 */
	private static final String LATEST = " order by created desc, id desc limit 1";

	private JdbcTemplate jdbcTemplate;
	private final ObjectMapper mapper = new ObjectMapper();

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Returns null instead of throwing when no row matches. The args bind to the ? marks in the
	 * order the where clause uses them.
	 */
	private JToken first(String where, Object... args) {
		List<JToken> l = jdbcTemplate.query(SELECT + where + LATEST, new BeanPropertyRowMapper<JToken>(JToken.class), args);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public JToken findByEmailHash(String ehash) {
		return first("where emailhash=?", ehash);
	}

	@Override
	public JToken findByNpp(String npp) {
		return first("where npp=?", npp);
	}

	@Override
	public JToken findByNpp(String npp, String target) {
		// <=> is MariaDB's null-safe equality. A null target therefore matches rows whose apps is
		// null, where plain = would match nothing.
		return first("where npp=? and apps <=> ?", npp, target);
	}

	@Override
	public JToken findByNpp(String npp, String target, Integer flag) {
		return first("where npp=? and apps <=> ? and flag=?", npp, target, flag);
	}

	@Override
	public JToken findByNppAppsFhash(String npp, String target, String ehash, String mhash, int flag) {
		return first("where npp=? and apps <=> ? and flag=? and (emailhash=? or mobileHash=?)", npp, target, flag, ehash, mhash);
	}

	/** The token of that hash asked for from that client address. */
	@Override
	public JToken findForFlag(String ehash, String ipaddress) {
		// The address is hashed before comparing, so iphash must hold the lower-case hex MD5 of
		// the client address.
		return first("where emailhash=? and iphash=?", ehash, MD5Hash.md5hash(ipaddress));
	}

	@Override
	public void enrichToken(JToken jt) {
		try {
			// A null string clears the store. A parse failure is only logged, and setTokenStore is
			// then never called, so any earlier TokenStore stays on the object.
			jt.setTokenStore(jt.getTokenStoreStr() == null ? null : mapper.readValue(jt.getTokenStoreStr(), TokenStore.class));
		} catch (Exception e) {
			logger.error("Unreadable token store of " + jt.getNpp(), e);
		}
	}

	@Override
	public void satitize(JToken jt) {
		// Clears the secrets of every row that matches all four columns, null-safely, not only the
		// newest one. flag is left as it is.
		jdbcTemplate.update("update jtoken set passHash=null, tokenStoreStr=null where npp=? and apps <=> ? and emailhash <=> ? and mobileHash <=> ?",
				jt.getNpp(), jt.getApps(), jt.getEmailhash(), jt.getMobileHash());
	}

	@Override
	public void save(JToken jt) {
		String store = jt.getTokenStoreStr();
		try {
			// A TokenStore object takes precedence over the existing string. If serialization
			// fails, the old string is kept and written.
			if (jt.getTokenStore() != null) store = mapper.writeValueAsString(jt.getTokenStore());
		} catch (Exception e) {
			logger.error("Unwritable token store of " + jt.getNpp(), e);
		}
		jt.setTokenStoreStr(store);
		// Inserts a new row on every call, so the finders see it as the newest. flag is 1 when a
		// store or a password hash is present, otherwise 0.
		jdbcTemplate.update("insert into jtoken (npp, email, mobileHash, emailhash, iphash, mode, apps, passHash, tokenStoreStr, flag, created)"
				+ " values (?,?,?,?,?,?,?,?,?,?,now())", jt.getNpp(), jt.getEmail(), jt.getMobileHash(), jt.getEmailhash(),
				jt.getIphash(), jt.getMode(), jt.getApps(), jt.getPassHash(), store, store != null || jt.getPassHash() != null ? 1 : 0);
	}

	@Override
	public void setTransitRepo(String npp, String target, String encPass) {
		// Only rows still at flag 0 receive the password. apps is compared with plain = here, so a
		// null target matches no row, unlike in the finders.
		jdbcTemplate.update("update jtoken set passHash=?, flag=1 where npp=? and apps=? and flag=0", encPass, npp, target);
	}

	@Override
	public void updateAttrsValue(String npp, String name, String value) {
		// update returns the number of rows changed. When that is 0, the name, value pair is
		// inserted instead.
		if (jdbcTemplate.update("update attrs set value=? where npp=? and name=?", value, npp, name) == 0) {
			jdbcTemplate.update("insert into attrs (npp, name, value) values (?,?,?)", npp, name, value);
		}
	}
}
