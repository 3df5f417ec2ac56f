/*
 * Builds Spring contexts from the server's own XML files for integration tests, and writes and
 * removes the test rows. load registers a placeholder configurer reading WEB-INF/cas.properties,
 * loads every file, then refreshes once, so ${...} values resolve against that file. Browser runs
 * one Web Flow from its XML definition over such a context. Its view resolver renders only message
 * texts, and it follows redirects like a browser. addUser and removeUser handle the rows of one
 * numeric login across xlogin, attrs, epfinger and xemployee.
 */
package com.mellavio;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.binding.message.Message;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.AbstractView;
import org.springframework.webflow.engine.builder.support.FlowBuilderServices;
import org.springframework.webflow.mvc.builder.MvcViewFactoryCreator;
import org.springframework.webflow.config.FlowBuilderServicesBuilder;
import org.springframework.webflow.config.FlowDefinitionRegistryBuilder;
import org.springframework.webflow.config.FlowExecutorBuilder;
import org.springframework.webflow.context.ExternalContextHolder;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.FlowExecution;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.execution.repository.FlowExecutionRepository;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.springframework.webflow.executor.FlowExecutorImpl;

/**
 * The server's own bean files, loaded with its WEB-INF/cas.properties, against the services that
 * bin/services starts (MariaDB, memcached, ActiveMQ).
 */
public final class TestContext {

	/**
	 * A relative path, resolved against the working directory, so the tests must run from the
	 * module root.
	 */
	private static final String WEB_INF = "src/main/webapp/WEB-INF/";

	private TestContext() {
	}

	/** Files under WEB-INF, or "classpath:" test files. */
	public static GenericXmlApplicationContext load(String... files) {
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		PropertySourcesPlaceholderConfigurer props = new PropertySourcesPlaceholderConfigurer();
		props.setLocation(new FileSystemResource(WEB_INF + "cas.properties"));
		// Added before refresh, so placeholders in the bean definitions are replaced as the
		// context starts.
		ctx.addBeanFactoryPostProcessor(props);
		for (String f : files) {
			// substring(10) drops the ten-character "classpath:" prefix. Any other name is taken
			// as a file under WEB-INF.
			ctx.load(f.startsWith("classpath:") ? new ClassPathResource(f.substring(10)) : new FileSystemResource(WEB_INF + f));
		}
		// A single refresh after all files are loaded lets beans refer to beans defined in another
		// file.
		ctx.refresh();
		return ctx;
	}

	/** The project's server bean files, with what CAS and the component scan give them. */
	public static GenericXmlApplicationContext server() {
		return load("spring-configuration/securityLoginContext.xml", "spring-configuration/securityServices.xml",
				"classpath:cas-host-test.xml");
	}

	/** A login and its employee, both valid for a year, password valid for 30 days. */
	public static void addUser(JdbcTemplate db, int loginid, String password) {
		// Removing first makes addUser repeatable when an earlier run left rows behind.
		removeUser(db, loginid);
		// npp holds the login id as text, while xlogin.loginid takes it as an int.
		db.update("insert into xemployee (npp, name, password, email, mobileNumber, expired, passwordExpired)"
				+ " values (?, 'Test User', ?, 'user@localhost', '0811111111', now() + interval 1 year, now() + interval 30 day)",
				String.valueOf(loginid), password);
		db.update("insert into xlogin (loginid, npp, expired) values (?, ?, now() + interval 1 year)", loginid, String.valueOf(loginid));
	}

	/**
	 * A browser session in one of the server's flows (WEB-INF/webflow/<id>/<id>-webflow.xml) with
	 * the context's beans; each view renders only the messages it would show.
	 */
	public static final class Browser {
		private final FlowExecutorImpl flows;
		private final String flowId;
		private final StringBuilder shown = new StringBuilder();
		public final MockHttpSession session = new MockHttpSession();
		private ServletExternalContext last;
		private String key;

		public Browser(ApplicationContext server, String flowId) {
			this.flowId = flowId;
			// A web application context whose parent is the server context, so the flow
			// definitions resolve the server's beans through it.
			GenericWebApplicationContext ctx = new GenericWebApplicationContext(new MockServletContext());
			ctx.setParent(server);
			ctx.refresh();
			MvcViewFactoryCreator views = new MvcViewFactoryCreator();
			views.setApplicationContext(ctx);
			// Every view name resolves to the same view. It appends each message text, preceded by
			// a space, to shown, and renders nothing else.
			views.setViewResolvers(Collections.<ViewResolver>singletonList((name, locale) -> new AbstractView() {
				@Override
				protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest rq, HttpServletResponse rs) {
					for (Message m : ((RequestContext) model.get("flowRequestContext")).getMessageContext().getAllMessages()) {
						shown.append(' ').append(m.getText());
					}
				}
			}));
			FlowBuilderServices services = new FlowBuilderServicesBuilder(ctx).setViewFactoryCreator(views).build();
			services.setApplicationContext(ctx);
			// Registers the single flow from its webflow XML file under its own id, so flowId must
			// match a directory name there.
			flows = (FlowExecutorImpl) new FlowExecutorBuilder(new FlowDefinitionRegistryBuilder(ctx, services)
					.addFlowLocation("file:" + WEB_INF + "webflow/" + flowId + "/" + flowId + "-webflow.xml", flowId).build(), ctx).build();
		}

		/**
		 * Starts the flow, or resumes it, with these name, value pairs; answers the state it paused
		 * in, followed by the messages it shows, or the end state.
		 */
		public String send(String... params) {
			// Cleared so the answer holds only the messages of this request.
			shown.setLength(0);
			MockHttpServletRequest req = new MockHttpServletRequest();
			req.setRemoteAddr("10.3.3.3");
			req.setSession(session);
			// Parameters come as name, value pairs. An odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < params.length; i += 2) req.addParameter(params[i], params[i + 1]);
			last = new ServletExternalContext(new MockServletContext(), req, new MockHttpServletResponse());
			// With no key yet, the call launches the flow. Later calls resume the paused execution
			// under that key.
			FlowExecutionResult r = key == null ? flows.launchExecution(flowId, null, last) : flows.resumeExecution(key, last);
			// The paused key is null once the flow has ended, so the next send launches a new
			// execution.
			key = r.getPausedKey();
			// Sending again with no parameters resumes under the new key, as the browser's request
			// after a redirect would. The answer is the one for the redirected page.
			if (last.getFlowExecutionRedirectRequested()) return send(); // the browser follows the redirect
			if (r.isEnded()) return r.getOutcome().getId();
			// The answer is the paused state's id followed directly by shown, e.g. a state id,
			// then a space and each message text.
			return execution().getActiveSession().getState().getId() + shown;
		}

		private FlowExecution execution() {
			// The execution repository finds the session through the external context holder, so
			// the last request's context is set first.
			ExternalContextHolder.setExternalContext(last);
			FlowExecutionRepository repo = flows.getExecutionRepository();
			return repo.getFlowExecution(repo.parseFlowExecutionKey(key));
		}
	}

	/**
	 * Deletes the login's rows from xlogin, attrs, epfinger and xemployee in that order. Rows that
	 * do not exist raise no error, so this also works before any addUser.
	 */
	public static void removeUser(JdbcTemplate db, int loginid) {
		String id = String.valueOf(loginid);
		db.update("delete from xlogin where loginid=?", loginid);
		db.update("delete from attrs where npp=?", id);
		db.update("delete from epfinger where userid=?", loginid);
		db.update("delete from xemployee where npp=?", id);
	}
}
