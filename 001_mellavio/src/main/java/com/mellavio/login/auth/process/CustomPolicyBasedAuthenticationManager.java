/*
 * Authenticates CAS credentials with a configurable set of handlers, then applies a device-risk
 * confirmation step. authenticate routes through the trace-log aspect via AuthenticateClosure into
 * authenticateBody, which calls authenticateInternal to try each credential against each
 * supporting handler, resolve a principal and test the authentication policy. authenticateBody
 * then inspects the DeviceAuthenticationHandler result's warnings, may ask the user to confirm the
 * login through the notification service, drops that handler's success from the builder, and runs
 * the metadata populators before building the final Authentication.
 */
package com.mellavio.login.auth.process;

import com.mellavio.cas.notification.NotificationService;
import com.mellavio.login.auth.entity.CasEndPointCredential;
import com.mellavio.login.auth.entity.JLoginDAO;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.jasig.cas.MessageDescriptor;
import org.jasig.cas.authentication.AnyAuthenticationPolicy;
import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.AuthenticationBuilder;
import org.jasig.cas.authentication.AuthenticationException;
import org.jasig.cas.authentication.AuthenticationHandler;
import org.jasig.cas.authentication.AuthenticationManager;
import org.jasig.cas.authentication.AuthenticationMetaDataPopulator;
import org.jasig.cas.authentication.AuthenticationPolicy;
import org.jasig.cas.authentication.BasicCredentialMetaData;
import org.jasig.cas.authentication.Credential;
import org.jasig.cas.authentication.DefaultAuthenticationBuilder;
import org.jasig.cas.authentication.HandlerResult;
import org.jasig.cas.authentication.PreventedException;
import org.jasig.cas.authentication.UnresolvedPrincipalException;
import org.jasig.cas.authentication.principal.NullPrincipal;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.PrincipalResolver;
import org.jasig.inspektr.aspect.TraceLogAspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class CustomPolicyBasedAuthenticationManager implements AuthenticationManager {
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	private NotificationService notificationService;
	
	/**
	 * When a confirmation request gets back neither an accept bit nor a reject bit, this value
	 * decides whether the login continues.
	 */
	@Value("${cas.finger.noresponse.continue}")
	private boolean continueForNoReponse;
	
	@Autowired
	private JLoginDAO jlogindao;
	
	@NotNull
	private List<AuthenticationMetaDataPopulator> authenticationMetaDataPopulators = new ArrayList<>();
	
	@NotNull
	private AuthenticationPolicy authenticationPolicy = new AnyAuthenticationPolicy();
	
	/**
	 * Handlers mapped to their principal resolver; a null resolver means the handler's own
	 * principal is used. Handlers are tried in this map's iteration order.
	 */
	@NotNull
	private final Map<AuthenticationHandler, PrincipalResolver> handlerResolverMap;

	/**
	 * Built once at class load; authenticate combines it with the instance and credentials on each
	 * call.
	 */
	private static JoinPoint.StaticPart authenticateJoinPoint;

	static {
		initJoinPoints();
	}
	
	/**
	 * Delegates to the list constructor, so an empty varargs call fails its not-empty assertion.
	 */
	public CustomPolicyBasedAuthenticationManager(final AuthenticationHandler... handlers) {
		this(Arrays.asList(handlers));
	}
	
	public CustomPolicyBasedAuthenticationManager(final List<AuthenticationHandler> handlers) {
	      Assert.notEmpty(handlers, "At least one authentication handler is required");
	      // The LinkedHashMap keeps the handlers in their given order, and each gets a null
	      // resolver.
	      this.handlerResolverMap = new LinkedHashMap(handlers.size());
	      for (AuthenticationHandler handler: handlers) {
	          this.handlerResolverMap.put(handler, null);
	      }
	}
	
	public CustomPolicyBasedAuthenticationManager(final Map<AuthenticationHandler, PrincipalResolver> map) {
	      Assert.notEmpty(map, "At least one authentication handler is required");
	      // Keeps the caller's map itself, so its iteration order sets the order in which handlers
	      // are tried.
	      this.handlerResolverMap = map;
	}
	
	// Runs the authentication through the trace-log aspect.
	@com.codahale.metrics.annotation.Timed(name="AUTHENTICATE")
	@com.codahale.metrics.annotation.Metered(name="AUTHENTICATE")
	@com.codahale.metrics.annotation.Counted(name="AUTHENTICATE", monotonic=true)
	@org.jasig.inspektr.audit.annotation.Audit(action="AUTHENTICATION", actionResolverName="AUTHENTICATION_RESOLVER", resourceResolverName="AUTHENTICATION_RESOURCE_RESOLVER")
	@Override
	public final Authentication authenticate(final Credential... credentials) throws AuthenticationException {
		JoinPoint point = Factory.makeJP(authenticateJoinPoint, this, this, (Object) credentials);
		TraceLogAspect aspect = TraceLogAspect.aspectOf();
		// Slot order this, credentials, join point must match what AuthenticateClosure.run reads.
		Object[] state = new Object[3];
		state[0] = this;
		state[1] = credentials;
		state[2] = point;
		try {
			return (Authentication) aspect.traceMethod(new AuthenticateClosure(state).linkClosureAndJoinPoint(69648));
		} catch (AuthenticationException | RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new UndeclaredThrowableException(t);
		}
	}

	static final Authentication authenticateBody(CustomPolicyBasedAuthenticationManager manager,
			final Credential[] credentials, JoinPoint point) throws AuthenticationException {
		final AuthenticationBuilder builder = manager.authenticateInternal(credentials);
		final Authentication authentication = builder.build();
		final Principal principal = authentication.getPrincipal();

		// authenticateInternal starts the builder with NullPrincipal, so this holds only when no
		// success produced a non-null principal.
		if (principal instanceof NullPrincipal) {
			// No principal resolver recognized this credential type, we can't proceed
			throw new UnresolvedPrincipalException(authentication);
		}
		String loginid = authentication.getPrincipal().getId();
		if (loginid == null) throw new UnresolvedPrincipalException(authentication);
		boolean isContinue = true;
		// Each success adds its handler name under authenticationMethod; only the entry whose
		// handler name is DeviceAuthenticationHandler gets the risk checks below.
		for (org.jasig.cas.authentication.HandlerResult hr : authentication.getSuccesses().values()) {
			String name = hr.getHandlerName();
			builder.addAttribute("authenticationMethod", name);
			if ("DeviceAuthenticationHandler".equals(name)) {
				// Requires the first credential to be a CasEndPointCredential, or the cast throws
				// ClassCastException.
				CasEndPointCredential cpc = (CasEndPointCredential)credentials[0];
				boolean warn = false;
				// Only the first relevant warning counts. A BLOCK_FINGER warning with devmode bit
				// 1 set stops the login, and a RISK_USER or RISK_FINGER warning asks for
				// confirmation. A BLOCK_FINGER without bit 1 is passed over and the scan goes on.
				for (MessageDescriptor md : hr.getWarnings()) {
					if (md.getCode().equals("BLOCK_FINGER") && (cpc.getDevmode() & 1) != 0) {
						isContinue = false;
						break;
					}
					if (md.getCode().equals("RISK_USER") || md.getCode().equals("RISK_FINGER")) {
						warn = true;
						break;
					}
				}
				if (warn && isContinue) {
					// Timeout argument is 15 * 1000 = 15000. USER_REJECT is checked first, so a reply
					// with both bits set denies. A reply with neither bit set falls back to the
					// configured flag.
					int reply = manager.notificationService.confirmLogin(loginid, 15 * 1000);
					if ((reply & NotificationService.USER_REJECT) != 0) {
						isContinue = false;
					} else if ((reply & NotificationService.USER_ACCEPT) != 0) {
						// On accept, the handler name is recorded under the WIPE_WARNING
						// attribute, and with devmode bit 4 set the fingerprint and remote address
						// are stored for the user. Integer.valueOf needs a numeric login id, or it
						// throws NumberFormatException.
						builder.addAttribute(NotificationService.WIPE_WARNING, name);
						if ((cpc.getDevmode() & 4) != 0) {
							manager.jlogindao.updateFinger(Integer.valueOf(loginid), cpc.getFingerprint(), cpc.getRemoteAddr(), true);
						}
					} else {
						isContinue = manager.continueForNoReponse;
					}
				}
				// A denial stops the checks on any later successes.
				if (!isContinue) break;
			}
		}
		// Any denial, including a reply with no bits set while continueForNoReponse is false, ends
		// the login here, before the populators run.
		if (!isContinue) throw new LoginConfirmationException();
		// The device check is removed from the builder's successes, so the Authentication built at
		// the end lists only the other handlers.
		if (authentication.getSuccesses().containsKey("DeviceAuthenticationHandler"))
			builder.getSuccesses().remove("DeviceAuthenticationHandler");
		manager.logger.info("Authenticated {} with credentials {}.", principal, Arrays.asList(credentials));
		manager.logger.debug("Attribute map for {}: {}", principal.getId(), principal.getAttributes());

		// Every populator is offered every credential, so one credential can be populated by
		// several populators.
		for (AuthenticationMetaDataPopulator populator : manager.authenticationMetaDataPopulators) {
			for (Credential credential : credentials) {
				if (populator.supports(credential)) {
					populator.populateAttributes(builder, credential);
				}
			}
		}

		// Builds a fresh Authentication from the builder so that it carries the attributes added
		// above.
		return builder.build();
	}

	public final void setAuthenticationMetaDataPopulators(final List<AuthenticationMetaDataPopulator> populators) {
		this.authenticationMetaDataPopulators = populators;
	}

	public void setAuthenticationPolicy(final AuthenticationPolicy policy) {
		this.authenticationPolicy = policy;
	}

	/**
	 * Adds metadata for all credentials before trying any, so the result lists every credential
	 * even when it returns early.
	 */
	protected AuthenticationBuilder authenticateInternal(final Credential... credentials) throws AuthenticationException {
		final AuthenticationBuilder builder = new DefaultAuthenticationBuilder(NullPrincipal.getInstance());

		for (final Credential c : credentials) {
			builder.addCredential(new BasicCredentialMetaData(c));
		}

		for (final Credential credential : credentials) {
			boolean found = false;
			// Every handler that supports the credential is tried in map order until the policy is
			// met.
			for (final Map.Entry<AuthenticationHandler, PrincipalResolver> entry : this.handlerResolverMap.entrySet()) {
				final AuthenticationHandler handler = entry.getKey();
				if (handler.supports(credential)) {
					found = true;
					try {
						final HandlerResult result = handler.authenticate(credential);
						builder.addSuccess(handler.getName(), result);
						logger.info("{} successfully authenticated {}", handler.getName(), credential);

						final PrincipalResolver resolver = entry.getValue();
						final Principal principal;
						if (resolver == null) {
							principal = result.getPrincipal();
							logger.debug("No resolver configured for {}. Falling back to handler principal {}",
							             handler.getName(), principal);
						} else {
							principal = resolvePrincipal(handler.getName(), resolver, credential);
						}
						// A null principal keeps the previous one, so the last non-null principal
						// wins; if none is found the builder keeps NullPrincipal and
						// authenticateBody rejects it.
						if (principal != null) {
							builder.setPrincipal(principal);
						}
						// Checked after each success, so once the policy holds the remaining
						// credentials and handlers are skipped. Example: H1 fails with a
						// GeneralSecurityException and H2 succeeds; if the policy accepts that,
						// the builder returns holding one failure and one success.
						if (this.authenticationPolicy.isSatisfiedBy(builder.build())) {
							return builder;
						}
					} catch (CasExpiredException e) {
						logger.info("{} failed authenticating {} details: {}", handler.getName(), credential, e.getMessage());
						logger.debug("{} failed authenticating {} details: {} ", handler.getName(), credential, e.getMessage());
						builder.addFailure(handler.getName(), e.getClass());
						builder.addAttribute(e.getClass().getSimpleName(), e);
					} catch (final GeneralSecurityException e) {
						logger.info("{} failed authenticating {}", handler.getName(), credential);
						logger.debug("{} exception details: {}", handler.getName(), e.getMessage());
						builder.addFailure(handler.getName(), e.getClass());
						builder.addAttribute(e.getClass().getSimpleName(), e);
					} catch (final PreventedException e) {
						logger.error("{}: {}  (Details: {})", handler.getName(), e.getMessage(), e.getCause().getMessage());
						builder.addFailure(handler.getName(), e.getClass());
					}
				}
			}
			if (!found) {
				logger.warn("Cannot find authentication handler that supports {}, which suggests a configuration problem.",
				            credential);
			}
		}

		// An empty success set and an unmet policy both throw AuthenticationException with the
		// failures and successes collected so far.
		if (builder.getSuccesses().isEmpty()) {
			throw new AuthenticationException(builder.getFailures(), builder.getSuccesses());
		}
		if (!this.authenticationPolicy.isSatisfiedBy(builder.build())) {
			throw new AuthenticationException(builder.getFailures(), builder.getSuccesses());
		}
		return builder;
	}

	/**
	 * Returns null when the resolver does not support the credential or throws, so the caller
	 * keeps the principal it already had.
	 */
	protected Principal resolvePrincipal(final String handlerName, final PrincipalResolver resolver, final Credential credential) {
		if (resolver.supports(credential)) {
			try {
				final Principal p = resolver.resolve(credential);
				logger.debug("{} resolved {} from {}", resolver, p, credential);
				return p;
			} catch (final Exception e) {
				logger.error("{} failed to resolve principal from {}", resolver, credential, e);
			}
		} else {
			logger.warn("{} is configured to use {} but it does not support {}, "
					+ "which suggests a configuration problem.", handlerName, resolver, credential);
		}
		return null;
	}

	/**
	 * This field has no injection annotation, unlike jlogindao, so it stays null unless this
	 * setter is called, and confirmLogin then cannot run.
	 */
	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("CustomPolicyBasedAuthenticationManager.java",
				CustomPolicyBasedAuthenticationManager.class);
		authenticateJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("91", "authenticate",
				"com.mellavio.login.auth.process.CustomPolicyBasedAuthenticationManager",
				"[Lorg.jasig.cas.authentication.Credential;", "credentials",
				"org.jasig.cas.authentication.AuthenticationException", "org.jasig.cas.authentication.Authentication"),
				136);
	}
}
