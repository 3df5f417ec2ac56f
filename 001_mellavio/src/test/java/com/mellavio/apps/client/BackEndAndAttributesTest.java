/*
 * Integration tests against the server context. The backend controller is called directly with
 * login parameters, and its JSON model entry is parsed with Gson. Attribute release runs through
 * the organisation principal attributes repository, and the client filter chooses applications by
 * principal attributes. One test user with two attrs rows is added before the class and removed
 * after.
 */
package com.mellavio.apps.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.mellavio.TestContext;
import com.mellavio.auth.principal.CustomOrgaPrincipalAttributesRepository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.jasig.cas.authentication.principal.DefaultPrincipalFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.mvc.Controller;

/** The back-end login, attribute release and the application list, as the server wires them. */
public class BackEndAndAttributesTest {

	private static final int ID = 990007;
	private static GenericXmlApplicationContext ctx;
	private static JdbcTemplate db;

	@BeforeClass
	public static void wire() {
		ctx = TestContext.server();
		db = new JdbcTemplate(ctx.getBean("casBasicDataSource", DataSource.class));
		TestContext.addUser(db, ID, "Back3nd#12");
		// hrRole is an attribute the backend should report. otpseed sits in the same table and is
		// expected to stay out of the answer.
		db.update("insert into attrs (npp, name, value) values (?, 'hrRole', 'staff'), (?, 'otpseed', 'x')", String.valueOf(ID), String.valueOf(ID));
	}

	@AfterClass
	public static void close() {
		TestContext.removeUser(db, ID);
		ctx.close();
	}

	private Map<?, ?> backend(String password) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/backend");
		req.setParameter("reqtype", "login");
		req.setParameter("loginid", String.valueOf(ID));
		req.setParameter("hpassword", password);
		// The controller puts its reply as a JSON string in the model entry "json".
		String json = (String) ctx.getBean("backend", Controller.class).handleRequest(req, new MockHttpServletResponse())
				.getModel().get("json");
		// Parsed as a raw Map, so nested objects come back as maps and numbers as doubles.
		return new Gson().fromJson(json, Map.class);
	}

	@Test
	public void backEndLoginAnswersTheRoles() throws Exception {
		Map<?, ?> ok = backend("Back3nd#12");
		assertEquals("ok", ok.get("result"));
		assertEquals("staff", ((Map<?, ?>) ok.get("role")).get("hrRole"));
		assertNull(((Map<?, ?>) ok.get("role")).get("otpseed"));
		// A wrong password yields a reply with no "result" key.
		assertNull(backend("wrong").get("result"));
	}

	@Test
	public void rolesAreReleasedAsTheirPrivileges() {
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("hrRole", "manager");
		attrs.put("mailRole", "chief");
		attrs.put("deptRole", "head");
		// Points deptRole at "nofile" in the shared bean's key list. This change stays in the
		// context for any later test in this class.
		ctx.getBean("bniCustomAttribute", CustomAttribute.class).getPropKeyList().put("deptRole", "nofile");
		Map<String, Object> released = new CustomOrgaPrincipalAttributesRepository()
				.getAttributes(new DefaultPrincipalFactory().createPrincipal(String.valueOf(ID), attrs));
		// manager is expected to be released as HR_APPROVE. mailRole and deptRole pass unchanged,
		// and an organization attribute is added.
		assertEquals("HR_APPROVE", released.get("hrRole"));
		assertEquals("chief", released.get("mailRole"));
		assertEquals("head", released.get("deptRole"));
		assertEquals("Mellavio", released.get("organization"));
	}

	@Test
	public void applicationsOpenToThePrincipalsAttributes() {
		ClientFilter filter = ctx.getBean("clientFilter", ClientFilter.class);
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("mailAdmin", "yes");
		List<ClientApps> apps = filter.filterApplicationList(attrs);
		// mailAdmin=yes opens exactly one application, whose listed attributes are mailRole and
		// mailAdmin. An empty attribute map opens none.
		assertEquals(1, apps.size());
		assertEquals(Arrays.asList("mailRole", "mailAdmin"), apps.get(0).getAttrs());
		assertEquals(0, filter.filterApplicationList(new HashMap<String, Object>()).size());
	}
}
