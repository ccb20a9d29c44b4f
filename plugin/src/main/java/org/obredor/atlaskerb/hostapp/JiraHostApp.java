/*
 * Adapts the generic host-application behaviour of DefaultHostApp to Jira. It classifies request
 * paths as login, logout, service-desk customer portal (JSM), REST or preemptively handled pages,
 * and dispatchToLogin uses those checks to send an unauthenticated request to the Jira login page,
 * to the JSM portal login, or on down the filter chain. After a successful login,
 * authenticateWithProduct puts the principal into the Seraph session, publishes a
 * BeforeUserAuthenticate event on releases that support it, and records the login through a
 * LoginStore that the constructor locates by reflection. The remaining methods read and write user
 * data through Jira and Crowd services: failed-login counters, avatars, user properties, licence
 * and role checks, and a search for service-desk users with no recent activity. Version checks on
 * applicationProperties switch some behaviour per Jira release.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarServiceImpl;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.crowd.embedded.ofbiz.OfBizUser;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.opensymphony.module.propertyset.PropertySet;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.UserdetailsInCommentRequestWrapper;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.CryptoUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps per-instance reflective handles resolved once in the constructor, plus Jira managers
 * fetched from ComponentAccessor at construction time; the methods read them afterwards and never
 * reassign them.
 */
public class JiraHostApp extends DefaultHostApp {

  /**
   * Used with String.matches, so the regex must cover the whole internal path:
   * "/rest/api/2/issue/ABC-1/comment" matches, but "/rest/api/2/issue/ABC-1/comment/10000" does
   * not.
   */
  private static final String COMMENT_REST_URL = "/rest/api/2/issue/.*/comment";

  /**
   * Checked with startsWith, so a path such as "/secure/AddComment.jspa;jsessionid=x" still counts
   * as a comment form post.
   */
  private static final String COMMENT_POST_URL = "/secure/AddComment.jspa";

  /**
   * User properties are written in pairs: this prefix plus the attribute name holds the value that
   * Jira shows.
   */
  private static final String JIRA_VISIBLE_PROPERTY_PREFIX = "jira.meta.";

  /**
   * Keys under this prefix hold the name of the matching visible key; setUserProperties uses them
   * to tell which visible properties it owns and may remove.
   */
  private static final String JIRA_KSSO_PROPERTY_PREFIX = "jira.ksso.";

  /**
   * Remains null when LoginStore or a suitable recordLoginAttempt overload cannot be found;
   * registerSuccessfulLoginInLoginStore then does nothing.
   */
  private final Method recordLoginMethod;
  private final Object loginComponent;
  /**
   * Static ApplicationUsers.from(User), present only when recordLoginAttempt accepts an
   * ApplicationUser; otherwise it stays null.
   */
  private final Method fromUser;

  private final AvatarServiceImpl avatarServiceImpl;

  private final Logger log = LoggerFactory.getLogger(getClass());
  private final UserManager userManager;

  /**
   * True when recordLoginAttempt takes an ApplicationUser, so the principal must first be
   * converted through fromUser; false when the older User overload is used.
   */
  private boolean useApplicationUser;

  /**
   * Resolved from the parent class loader; it stays null if that loader is missing or the lookup
   * throws, and publishBeforeUserAuthenticateEvent checks for that.
   */
  private Class<?> beforeUserAuthenticateClass = null;
  private final AvatarManager avatarManager;
  private final AvatarService avatarService;

  public JiraHostApp(
      TransactionTemplate transactionTemplate,
      ApplicationProperties applicationProperties,
      AuthenticationListener authenticationListener,
      EventPublisher eventPublisher,
      AuthenticationController authenticationController,
      PluginAccessor pluginAccessor,
      CrowdDirectoryService crowdDirectoryService,
      CrowdService crowdService,
      SafeRedirect safeRedirect,
      KerbConfManager kerbConfManager,
      JsonWrapper jsonWrapper
  ) {
    super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
    hasRestApi = true;

    // Locals collect the reflective results so that each final field is assigned exactly once
    // after the try block, whether or not the lookups succeed.
    Method recordLoginMethod=null;
    Object loginComponent=null;
    Method fromUser = null;
    avatarManager = ComponentAccessor.getAvatarManager();
    avatarService = ComponentAccessor.getAvatarService();
    userManager = ComponentAccessor.getUserManager();
    avatarServiceImpl = ComponentAccessor.getComponent(AvatarServiceImpl.class);
    try {
      // The Jira core types are loaded from the parent of this class's loader rather than from the
      // loader that loaded JiraHostApp itself.
      ClassLoader parentClassLoader = getClass().getClassLoader().getParent();
      if(null!=parentClassLoader) {
        Class<?> loginStoreClass = parentClassLoader.loadClass("com.atlassian.jira.security.login.LoginStore");
        Class<?> applicationUserClass = parentClassLoader.loadClass("com.atlassian.jira.user.ApplicationUser");
        Class<?> applicationUsersClass = parentClassLoader.loadClass("com.atlassian.jira.user.ApplicationUsers");
        beforeUserAuthenticateClass = parentClassLoader.loadClass("com.atlassian.jira.event.user.BeforeUserAuthenticate");
          // Tries the ApplicationUser signature first. If that lookup or the ApplicationUsers.from
          // lookup throws NoSuchMethodException, the catch switches to the User overload and
          // leaves fromUser null.
          try {
            recordLoginMethod = loginStoreClass.getMethod("recordLoginAttempt", applicationUserClass, boolean.class);
            useApplicationUser = true;
            fromUser = applicationUsersClass.getMethod("from", User.class);
          } catch (NoSuchMethodException e) {
            recordLoginMethod = loginStoreClass.getMethod("recordLoginAttempt", User.class, boolean.class);
            useApplicationUser = false;
          }
        // The LoginStore instance is the target of the reflective recordLoginAttempt call.
        loginComponent = ComponentLocator.getComponent(loginStoreClass);
      }
    } catch (Exception e) {
      log.warn("Could not load JIRA LoginStore. Login count / time update disabled", e);
    }
    this.recordLoginMethod = recordLoginMethod;
    this.loginComponent = loginComponent;
    this.fromUser = fromUser;
    // Registers the Jira pages the inherited preemptive handling covers; isForceLoginRequestMapped
    // lets most of the same prefixes through unchanged.
    preemptivePathMappings.add("/"); // dashboard
    preemptivePathMappings.add("/issues/*");
    preemptivePathMappings.add("/browse/*");
    preemptivePathMappings.add("/projects/*");
    preemptivePathMappings.add("/secure/CreateIssue*");
    preemptivePathMappings.add("/secure/MyJiraHome.jspa");
    preemptivePathMappings.add("/secure/QuickSearch.jspa*");
    preemptivePathMappings.add("/secure/BrowseProjects.jspa*");
    preemptivePathMappings.add("/secure/BulkCreateSetupPage!default.jspa*");
    preemptivePathMappings.add("/secure/ConfigurePortalPages.jspa*");
    preemptivePathMappings.add("/secure/ManageFilters.jspa*");
    preemptivePathMappings.add("/sr/jira.issueviews:searchrequest-printable*");
    preemptivePathMappings.add("/secure/StructureBoard*");
    preemptivePathMappings.add("/plugins/servlet/jeditor_file_provider*");
    preemptivePathMappings.add("/secure/CommentAssignIssue*"); // Comment form POST
  }

  @Override
  public Try<Integer> getFailedLoginAttempts(Principal principal) {
    // Computed before the Try so that the failure handlers can log even when principal itself is
    // null.
    String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);
    // A missing attribute fails through requireNonNull with NullPointerException, logged at warn.
    // A non-numeric value fails with NumberFormatException, logged at debug. Both still come back
    // as a failed Try.
    return Try.of(() ->
        Integer.parseInt(
            Objects.requireNonNull(
                getCrowdService().getUserWithAttributes(principal.getName()).
                    getValue("login.currentFailedCount")
            )
        )
    ).onFailure(NullPointerException.class,
        e -> log.warn("Could not obtain failed login count for user " + usernameForLog, e)
    ).onFailure(NumberFormatException.class,
        e -> log.debug("Failed to parse login attempts for user " + usernameForLog, e)
    );
  }

  @Override
  public Try<Void> setFailedLoginAttempts(Principal principal, int count) {
    String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);
    // The count is stored as a decimal string, for example 3 as "3", which getFailedLoginAttempts
    // parses back. A principal that is not a Crowd User fails the cast inside the Try and is
    // returned as a failure without a log line, because only OperationNotPermittedException is
    // logged.
    return Try.run(
        () -> getCrowdService().setUserAttribute((User) principal, "login.currentFailedCount", String.valueOf(count))
    ).onFailure(OperationNotPermittedException.class,
        e -> log.warn("An exception occurred while setting currentFailedCount after for user " + usernameForLog, e)
    );
  }

  private boolean isRootRequest(HttpServletRequest req) {
    // Compares the raw URI, so with context path "/jira" the request "/jira/" counts as root but
    // "/jira" without the trailing slash does not.
    return req.getRequestURI().equals(req.getContextPath() + "/");
  }

  @Override
  public boolean isProductMatch(String product) {
    return StringUtils.equalsIgnoreCase("jira", product);
  }

  @Override
  public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequest req) {
    // Treats Jira issue-view exports, such as printable search results under
    // "/sr/jira.issueviews", as built-in API requests.
    return StringUtils.startsWith(
        HttpUrlUtils.getInternalPath(req),
        "/sr/jira.issueviews"
    );
  }

  @Override
  public boolean isRequestMapped(HttpServletRequest req, String requestPath) {
    // The requestPath argument is ignored; mapping depends only on whether the request shows a
    // login form.
    return isPageWithLoginForm(req);
  }

  /**
   * Pages that show a login form: the main login pages, and with the legacy login experience also the
   * dashboard/home pages and, when user details in comments are enabled, the comment endpoints.
   */
  @Override
  public boolean isPageWithLoginForm(HttpServletRequest req) {
    String requestUri = HttpUrlUtils.getInternalPath(req);
    // && binds tighter than ||, so the main login pages always match. The remaining pages need the
    // legacy login experience, and the two comment endpoints additionally need the
    // user-details-in-comments option. Only the /secure/Dashboard.jspa check ignores case.
    return isMainLoginPage(req) || shouldUseLegacyLoginExperience() && (
        requestUri.equalsIgnoreCase("/secure/Dashboard.jspa")
        || requestUri.equals("/Dashboard.jspa")
        || requestUri.equals("/secure/MyJiraHome.jspa")
        || requestUri.equals("/secure/")
        || isRootRequest(req)
        ||

        kerbConfManager.isUserdetailsInCommentsEnabled() &&
        (requestUri.matches(COMMENT_REST_URL) || requestUri.startsWith(COMMENT_POST_URL)) // Comment form POST
    );
  }

  @Override
  public boolean isMainLoginPage(HttpServletRequest request) {
    final String internalPath = HttpUrlUtils.getInternalPath(request);

    // Only the exact "/login.jsp" path or a JSM portal login path qualifies.
    return internalPath.equals("/login.jsp") || isJsmLoginPage(internalPath);
  }

  @Override
  public boolean isJsmLogoutPage(HttpServletRequest req) {
    // Matches either the portal login page carrying logout=true, for example
    // "/servicedesk/customer/user/login?logout=true", or the dedicated
    // "/servicedesk/customer/user/logout" path.
    return isJsmLoginPage(req) && StringUtils.equals(req.getParameter("logout"), "true")
        || HttpUrlUtils.getInternalPath(req).equals(
        "/servicedesk/customer/user/logout");
  }

  private boolean isGadgetLoginRequest(HttpServletRequest req, String requestPath) {
    // All three conditions must hold: for example, POST "/rest/gadget/1.0/login" qualifies, but a
    // GET to the same path does not.
    return requestPath.startsWith("/rest/gadget/") &&
           requestPath.endsWith("/login") &&
           "POST".equals(req.getMethod());
  }

  @Override
  public boolean isForceLoginRequestMapped(HttpServletRequest req) {
    // A forwarded request never counts here, so the forwards that dispatchToLogin itself issues
    // are not forced through login again.
    if (isForwarded(req)) {
      return false;
    }
    String requestPath = HttpUrlUtils.getInternalPath(req);
    // Apart from "/", each page is matched by prefix, so query strings and suffixes such as
    // "/browse/ABC-1" are included.
    return super.isForceLoginRequestMapped(req) ||

           // pass through for the preemptively handled page
           requestPath.equals("/") || // dashboard

           requestPath.startsWith("/issues/") ||
           requestPath.startsWith("/browse/") ||
           requestPath.startsWith("/projects/") ||
           requestPath.startsWith("/secure/CreateIssue") ||
           requestPath.startsWith("/secure/QuickSearch.jspa") ||
           requestPath.startsWith("/secure/BrowseProjects.jspa") ||
           requestPath.startsWith("/secure/BulkCreateSetupPage!default.jspa") ||
           requestPath.startsWith("/secure/ConfigurePortalPages.jspa") ||
           requestPath.startsWith("/secure/ManageFilters.jspa") ||
           requestPath.startsWith("/sr/jira.issueviews:searchrequest-printable") ||
           requestPath.startsWith("/secure/StructureBoard") ||
           requestPath.startsWith("/plugins/servlet/jeditor_file_provider") ||
           requestPath.startsWith("/secure/CommentAssignIssue"); // Comment form POST
  }

  @Override
  public Option<String> getAnonymousBrowsingSettingsUrl() {
    return Option.of("/secure/admin/ViewPermissionSchemes.jspa");
  }

  @Override
  public boolean isLoginRequest(HttpServletRequest req) {
    if (isForwarded(req)) {
      return false;
    }
    // Uses the raw URI minus the context path rather than getInternalPath.
    String requestPath = req.getRequestURI().substring(req.getContextPath().length());

    // Grouped as (POST and (login.jsp or the default REST authentication endpoint)) or a gadget
    // login or (JSM login page and POST). The gadget check carries its own POST requirement.
    return "POST".equals(req.getMethod())
        && ("/login.jsp".equals(requestPath) || isDefaultRestEndpointForAuthentication(req))
        || isGadgetLoginRequest(req, requestPath) || isJsmLoginPage(requestPath) && "POST".equals(req.getMethod());
  }

  @Override
  public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
    if (req != null) {
      String requestPath = req.getRequestURI().substring(req.getContextPath().length());
      // On the portal login page, whether reached directly or by a forward, the SSO login script
      // hook can abort SSO and force a manual login.
      if (isJsmLoginPage(requestPath) || isForwardedServiceDesk(req)) {
        if (SsoScriptLoginHookUrlReadingCondition.shouldAbortSso(req)) {
          return true;
        }
      }
      // Any Jira or JSM logout page also forces a manual login, so SSO does not log the user
      // straight back in.
      if(isLogoutPage(req) || isJsmLogoutPage(req)) {
          return true;
      }
    }
    // A null request skips both Jira checks and is left entirely to the base class.
    return super.shouldLoginManually(req, res);
  }

  private boolean isForwardedServiceDesk(HttpServletRequest req) {
    // The servlet container stores the original URI, including the context path, in this attribute
    // when a request is forwarded.
    final String forwardedUri =
        (String) req.getAttribute("javax.servlet.forward.request_uri");
    if (forwardedUri == null) {
      return false;
    }
    // Strips the context path before the JSM check, which relies on the forwarded URI starting
    // with that context path.
    return isJsmLoginPage(forwardedUri.substring(req.getContextPath().length()));
  }

  @Override
  public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
      throws IOException, ServletException {
    String requestPath = HttpUrlUtils.getInternalPath(req);
    String qs = req.getQueryString();
    // The query string goes to the log only through SanitizedLogStatement, never raw.
    SanitizedLogStatement
        .of(qs)
        .andThenLog(
            sanitizedQuery ->
                log.debug("dispatchToLogin() requestPath: '{}', qs: '{}'", requestPath, sanitizedQuery)
        );
    log.debug("isKeytabConfigured: {}, isPreemptiveAuthEnabled: {}, isSendToLoginEnabled: {}, isTraditionalLoginDisabled: {}, isAnyProviderForcingReLoginAfterLogoutForJsm: {}", kerbConfManager.isKeytabConfigured(),
        kerbConfManager.isRequireLogin(), kerbConfManager.isForceLogin(), kerbConfManager.isTraditionalLoginPrevented(), idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm());
    // Comment endpoints are handed over entirely to addUserdetailsInAnonymousJiraComment, and
    // nothing below runs for them.
    if (requestPath.matches(COMMENT_REST_URL) || requestPath.startsWith(COMMENT_POST_URL)
        ) { // Comment form POST
      addUserdetailsInAnonymousJiraComment(chain, req, resp);
      return;
    }
    // A forward to "/login.jsp", such as the ones this method issues further down, passes straight
    // through so that it is not dispatched a second time.
    if (isForwarded(req) && "/login.jsp".equals(requestPath)) {
        log.debug("isForwarded()");
        chain.doFilter(req, resp);
        return;
    }

    // A request counts as JSM when its path or its referer contains "/servicedesk/customer/", so
    // follow-up requests from portal pages take the portal route too.
    if (isJsm(req)) {
      dispatchToJsmLogin(req, resp, chain, requestPath, qs);
    }
    else {
      // Pages under /secure/, except issue creation, are redirected to login.jsp. The path and the
      // query are encoded separately and joined by "%3F", an encoded "?", so the whole original
      // URL travels in the single os_destination parameter.
      if (!isForwarded(req)
          && (
                  requestPath.startsWith("/secure/") &&
                  !requestPath.startsWith("/secure/CreateIssue")
          )
      ) {
        log.debug("isDashboardOrJiraHome -> sendRedirect");
        resp.sendRedirect(
            req.getContextPath() + "/login.jsp?os_destination=" + HttpUrlUtils.urlEncode(requestPath) + "%3F" + HttpUrlUtils.urlEncode(qs));
      } else {
        if (requestPath.equals("/")) {
            log.debug("is call to path /");
          // The dashboard is sent to the login page only when both require-login and force-login
          // are set; otherwise anonymous users see it.
          if (kerbConfManager.isRequireLogin() && kerbConfManager.isForceLogin()) {
            resp.sendRedirect(req.getContextPath()+getLoginPage());
          } else {
            chain.doFilter(req, resp);
          }
        } else if (isRestApi(requestPath)) {
          log.debug("isRestApi()");
          // REST calls go on unauthenticated through a response wrapper and are never redirected
          // to an HTML login page.
          chain.doFilter(req, new StatusPreservableHeaderAwareResponse(resp));
        } else if (shouldDispatchToLoginPage(kerbConfManager)) {
          log.debug("shouldDispatchToLoginPage()");
          String encodedQuery = HttpUrlUtils.urlEncode(qs);
          // The login page itself, or a path carrying an encoded SAML logout response, is
          // forwarded to login.jsp with the original query attached.
          if ("/login.jsp".equals(requestPath) || requestPath.contains("logout%3FSAMLResponse")) {
            log.debug("shouldDispatchToLoginPage() + else, encodedQuery: '{}'", encodedQuery);
            req.getRequestDispatcher(
                    "/login.jsp?" + encodedQuery
            )
                .forward(req, resp);
          } else {
            // The "%3F" separator is added only when a query exists, so os_destination never ends
            // in a dangling encoded "?".
            String queryStringPart = StringUtils.isNotBlank(encodedQuery) ? "%3F" + encodedQuery : "";
            // My Jira Home gets a browser redirect with an encoded destination, while other pages
            // are forwarded on the server with the path left unencoded.
            if(requestPath.contains("/secure/MyJiraHome.jspa")) {
              log.debug("/secure/MyJiraHome.jspa, encodedQuery: '{}'", encodedQuery);
              resp.sendRedirect(req.getContextPath() + getLoginPage() + "?os_destination="
                                + HttpUrlUtils.urlEncode(requestPath) + queryStringPart);
            } else {
              log.debug("shouldDispatchToLoginPage() + login.jsp, encodedQuery: '{}'", encodedQuery);
              req.getRequestDispatcher(getLoginPage() + "?os_destination=" + requestPath + queryStringPart)
                  .forward(req, resp);
            }
          }
        } else {
          log.debug("dispatchToLogin default");
          // After a SAML logout returns to the login page, it is forwarded with an empty
          // os_destination, so the original destination is dropped.
          if (getLoginPage().equals(requestPath) && StringUtils.contains(qs, "logout%3FSAMLResponse")) {
            log.debug("login.jsp?os_destination={} qs: {}", requestPath, qs);
            req.getRequestDispatcher(getLoginPage() + "?os_destination=")
                    .forward(req, resp);
          }
          else {
            log.debug("else doFilter: {}, qs: {}: ", requestPath, qs);
            chain.doFilter(req, resp);
          }
        }
      }
    }
  }

  private void dispatchToJsmLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain,
                                  String requestPath, String qs) throws IOException, ServletException {
    // The first visit to the portal login page lacks "nokerberos" and gets a meta refresh back to
    // the same page with that marker added, and the refreshed request then passes straight through
    // in the branch above.
    if (isJsmLoginPage(requestPath)) {
      log.debug("isJSMServiceDesk");
      if (StringUtils.contains(qs, "nokerberos")) {
        log.debug("isJSM() and not federated SSO enabled or queryString contains nokerberos");
        chain.doFilter(req, resp);
      } else {
        // Refresh to the JSM login page with "nokerberos" appended so that the next request passes through
        StringBuffer url = new StringBuffer(req.getContextPath() + requestPath);
        if (isJsmLogoutPage(req)) {
          log.debug("isServiceManagementLogout");
            // On a portal logout, "noredirect" is added unless some identity provider forces a new
            // login after a JSM logout.
            if(!idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm()) HttpUrlUtils.addParameterToUrlQueryString(url, "noredirect", null);
        }
        String dest = req.getParameter("destination");
        if (dest != null) {
          // The destination and absolute parameters are carried across the refresh so that
          // postSuccessfulLoginWithKerberosAction and getRedirectTarget can still use them.
          HttpUrlUtils.addParameterToUrlQueryString(url, "destination", HttpUrlUtils.urlEncode(dest));
        }
        if ("true".equals(req.getParameter("absolute"))) {
          HttpUrlUtils.addParameterToUrlQueryString(url, "absolute", "true");
        }

          log.debug("isJSM() + metaRefresh, url: '{}'", url);

          // Appended last, after every other parameter, so the refreshed URL always carries the
          // pass-through marker.
          HttpUrlUtils.addParameterToUrlQueryString(url, "nokerberos", null);
        metaRefresh(resp, url.toString());

      }
    } else {
      // A portal page reached from another portal page, judged by its referer, passes through; any
      // other portal page is redirected to the portal login with the original path and query in
      // os_destination.
      if (StringUtils.contains(req.getHeader("referer"), getJsmUrlPart())) {
          log.debug("call with referer " + getJsmUrlPart());
        chain.doFilter(req, resp);
      } else {
          log.debug("isJSM() and not JSM login page");
        resp.sendRedirect(
            getJsmLoginPageUrl(req) + "?os_destination=" + HttpUrlUtils.urlEncode(requestPath) + "%3F" + HttpUrlUtils.urlEncode(qs));
      }
    }
  }

  @Override
  public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req,
                                                    HttpServletResponse res, FilterChain chain)
      throws IOException, ServletException {
    final String internalRequestPath = HttpUrlUtils.getInternalPath(req);
    // For the portal login, caching is disabled and the user is sent to the destination parameter,
    // or to the portal root when it is absent.
    if (isJsmLoginPage(internalRequestPath)) {
      preventCaching(res);
      String destination = req.getParameter("destination");
      if (destination != null) {
        String absolute = req.getParameter("absolute");
        String url = destination;
        // Unless absolute=true, the destination is taken as relative to the portal: "portal/2"
        // becomes "<context>/servicedesk/customer/portal/2". The redirect goes through
        // safeRedirect.
        if (!"true".equals(absolute)) {
          url = req.getContextPath() + "/servicedesk/customer/" + url;
        }
        safeRedirect.sendRedirect(url, req, res, this);
      } else {
        res.sendRedirect(req.getContextPath() + "/servicedesk/customer/");
      }
    } else if (isRestApi(internalRequestPath)) {
      preventCaching(res);
      chain.doFilter(req, res);
    } else {
      super.postSuccessfulLoginWithKerberosAction(user, req, res, chain);
    }
  }

  @Override
  public boolean shouldRequireCanLogin(HttpServletRequest req) {
    // Returns false only for the portal login page, so only portal logins skip the base class's
    // can-login requirement.
    return !isJsmLoginPage(HttpUrlUtils.getInternalPath(req));
  }

  @Override
  public boolean isJsmLoginPage(HttpServletRequest req) {
    return isJsmLoginPage(HttpUrlUtils.getInternalPath(req));
  }

  private static boolean isJsmLoginPage(String requestPath) {
    // Both "/servicedesk/customer/user/login" and "/servicedesk/customer/portal/1/user/login"
    // match.
    return requestPath.startsWith("/servicedesk/customer/") && requestPath.endsWith("/user/login");
  }

  private String getJsmLoginPageUrl(HttpServletRequest req) {
    return req.getContextPath() + "/servicedesk/customer/user/login";
  }

  public String getJsmUrlPart() {
    return "/servicedesk/customer/";
  }

  private boolean isJsm(HttpServletRequest req) {
    return StringUtils.contains(HttpUrlUtils.getInternalPath(req), getJsmUrlPart()) ||
           StringUtils.contains(req.getHeader("referer"), getJsmUrlPart());
  }

  @Override
  public String getRedirectTarget(HttpServletRequest req) {
    // For the portal login, a destination outside "/servicedesk/customer" and "/plugins/servlet/"
    // is taken as relative to the portal: "portal/3" becomes
    // "<context>/servicedesk/customer/portal/3", while "/plugins/servlet/x" becomes
    // "<context>/plugins/servlet/x".
    if (isJsmLoginPage(req.getRequestURI().substring(req.getContextPath().length()))) {
      String destination = req.getParameter("destination");
      if (destination != null) {
        if (!StringUtils.startsWith(destination, "/servicedesk/customer") && !StringUtils.startsWith(destination, "/plugins/servlet/")) {
          return req.getContextPath() + "/servicedesk/customer/" + destination;
        }
        return req.getContextPath() + destination;
      }
    }
    return super.getRedirectTarget(req);
  }

  @Override
  public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
    // Only values that CryptoUtils marks as encrypted are decrypted, through Jira's encryptor
    // class named here. If decryption fails, the input is returned unchanged, so a caller may
    // still receive the stored form.
    if (CryptoUtils.secretIndicatesEncryptedValue(ldapPasswordParameter)) {
      final String encryptorClassName = "com.atlassian.jira.crowd.embedded.encryptors.JiraEncryptor";
      final String componentManagerClassName = "com.atlassian.jira.component.pico.ComponentManager";
      return decryptLdapPassword(
          ldapPasswordParameter, encryptorClassName, componentManagerClassName
      )
          .getOrElse(ldapPasswordParameter);
    }

    return super.optionallyDecryptLdapPassword(ldapPasswordParameter);
  }

  @Override
  public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance) {
    // Every directory attribute is copied into a new map, with ldap.password replaced by its
    // optionally decrypted value, and the map is written back with setAttributes.
    final RemoteDirectory authoritativeDirectory = super.getAuthorativeDirectory(directoryInstance);

    try {
      final Method getKeysMethod = authoritativeDirectory.getClass().getMethod("getKeys");
      getKeysMethod.setAccessible(true);
      final Method getValueMethod = authoritativeDirectory.getClass().getMethod("getValue", String.class);
      getValueMethod.setAccessible(true);

      final Map<String, String> updatedAttributes = new HashMap<>();
      for (String key : authoritativeDirectory.getKeys()) {
        String value = authoritativeDirectory.getValue(key);
        if ("ldap.password".equals(key)) {
          value = optionallyDecryptLdapPassword(value);
        }

        updatedAttributes.put(key, value);
      }
      authoritativeDirectory.setAttributes(updatedAttributes);
    } catch (NoSuchMethodException e) {
      log.warn("Problem getting 'ldap.password' from RemoteDirectory");
    } catch (Exception e) {
      log.warn("Problem decrypting 'ldap.password' from RemoteDirectory");
    }

    return authoritativeDirectory;
  }


  @Override
  public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res,
                                           Principal user) {
    // The steps run in a fixed order: invalidate the session, publish the event, store the user,
    // then record the login. req.getSession() is called afresh at each step, so the attributes
    // land on whatever session is current after invalidation.
    seraphLikeInvalidateSession(req);
    publishBeforeUserAuthenticateEvent(user, req.getSession());
    // Put the principal into the Seraph session attributes
    req.getSession().setAttribute("seraph_defaultauthenticator_user", user);
    // Clears the Seraph logged-out marker so that the newly stored user is not treated as logged
    // out.
    req.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);
    registerSuccessfulLoginInLoginStore(user);
    return user;
  }

  @Override
  public void invalidateSession(HttpServletResponse res, HttpServletRequest req) {
    // After the base invalidation, Seraph's authenticator logs out and the Jira authentication
    // context is cleared; any failure in those two steps is only logged.
    super.invalidateSession(res, req);
    try {
      SecurityConfigFactory.getInstance().getAuthenticator().logout(req, res);
      JiraAuthenticationContext jiraAuthenticationContext = ComponentLocator.getComponent(JiraAuthenticationContext.class);
      jiraAuthenticationContext.clearLoggedInUser();
    } catch (Exception e) {
      log.warn("Failed to invalidate session", e);
    }
  }

  private void publishBeforeUserAuthenticateEvent(Principal user, HttpSession session) {
    // Runs only on Jira 8.22 and later, as hasBeforeUserAuthenticateSupport decides.
    if (hasBeforeUserAuthenticateSupport()) {
      try {
        if(beforeUserAuthenticateClass!=null) {
          Constructor<?>[] constructors = beforeUserAuthenticateClass.getConstructors();
          // Builds the event through the first public constructor, passing only the user name.
          Object event = constructors[0].newInstance(user.getName());
          eventPublisher.publish(event);
        }
        else {
          log.warn("Could not load beforeUserAuthenticateClass");
        }
      } catch (Exception e) {
        log.warn("Unable to publish BeforeUserAuthenticate event during Jira login", e);
      }
    }
  }

  private void registerSuccessfulLoginInLoginStore(Principal user) {
    if (null != recordLoginMethod && null != loginComponent) {
      try {
        final Object applicationUser;
        // The principal is converted with ApplicationUsers.from only when the ApplicationUser
        // overload was found; otherwise it is passed as is to the User overload.
        if (useApplicationUser && null != fromUser) {
          applicationUser = fromUser.invoke(null, user);
        } else {
           applicationUser = user;
        }
        // The true argument records a successful attempt; failures log only the exception message,
        // not the stack trace.
        recordLoginMethod.invoke(loginComponent, applicationUser, true);
      } catch (Exception e) {
        log.warn("Failed invoking JIRA LoginStore.recordLoginAttempt with the following exception {}", e.getMessage());
      }
    }
  }

  @Override
  public String getStandardAuthenticatorClassName() {
    return "com.atlassian.jira.security.login.JiraSeraphAuthenticator";
  }

  @Override
  public String getUserManagerLink() {
    return "/secure/admin/user/UserBrowser.jspa";
  }


  @Override
  public String getLoginPage() {
    return "/login.jsp";
  }

  @Override
  public String getMainLogoutPage() {
    return "/secure/Logout!default.jspa";
  }

  @Override
  public List<String> getLogoutPages() {
    // The main logout page comes first, followed by the two alternative Jira logout paths;
    // shouldAvoidKerberosDueToLogout matches referers against this whole list.
    List<String> logoutPages = new ArrayList<>();
    logoutPages.add(getMainLogoutPage());
    logoutPages.add("/secure/Logout.jspa");
    logoutPages.add("/logout");
    return logoutPages;
  }

  @Override
  public boolean isLogoutPage(HttpServletRequest req) {
      return super.isLogoutPage(req) || isJsmLogoutPage(req);
  }

  @Override
  public int getDefaultApiServerPort() {
    return 5501;
  }

  @Override
  public boolean isJiraCrowdRequest(HttpServletRequest req) {
    String internalPath = HttpUrlUtils.getInternalPath(req);
    String authHeader = req.getHeader("Authorization");
    // Base64 credentials never contain ":", so an encoded header such as "Basic dXNlcjpwYXNz"
    // qualifies while a raw "Basic user:pass" does not.
    boolean isJiraCrowdAuth = StringUtils.startsWith(authHeader, "Basic ") && !StringUtils.contains(authHeader, ":");
    // Option.of turns a null internal path into false instead of an exception; only paths under
    // "/rest/usermanagement/1/" qualify.
    return isJiraCrowdAuth && Option.of(internalPath).map(
        path -> path.startsWith("/rest/usermanagement/1/")
    ).getOrElse(false);
  }

  @Override
  public Map<String, String> mapNameToExternalId(List<User> userBatch, Map<String, String> userData) {
    for (User user : userBatch) {
      // Every user must be an OfBizUser, or the cast throws ClassCastException. The caller's map
      // is filled in place and returned, and an existing entry for the same name is overwritten.
      userData.put(user.getName(), ((OfBizUser) user).getExternalId());
    }
    return userData;
  }

  @Override
  public void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
    RemembermeUtils.setRememberMeCookie(request, response, username);
  }

  @Override
  public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
    return user.getValue("login.lastLoginMillis");
  }

  @Override
  public String getDefaultAdminGroupName() {

    // Returns null when no group named "jira-administrators" exists.
    if (this.getAllGroups().stream().anyMatch(group -> group.getName().equals("jira-administrators"))) {
      return "jira-administrators";
    } else {
      return null;
    }
  }

  @Override
  public boolean shouldCheckUserAccess() {
    return true;
  }

  /**
   * Checks whether the installed Jira version publishes the BeforeUserAuthenticate event
   * (Jira 8.22 and later).
   */
  public boolean hasBeforeUserAuthenticateSupport() {
    // For example, 8.21 gives false, 8.22 gives true, and 9.0 gives true, because the minor part
    // is ignored for majors above 8.
    Version version = new Version(applicationProperties.getVersion());
    boolean isJiraVersion8 = version.getMajor() == 8;
    boolean isJiraHigherThan8 = version.getMajor() > 8;
    boolean isJiraMinor22OrHigher = version.getMinor() >= 22;
    return isJiraHigherThan8 || (isJiraVersion8 && isJiraMinor22OrHigher);
  }

  @Override
  public boolean isSyncDirCompatible() {
    // Only the 8.14 releases are excluded: 7.x, 8.13 and 8.15 give true, 8.14 gives false, and any
    // major above 8 gives true.
    Version version = new Version(applicationProperties.getVersion());
    boolean isJiraVersionLowerThan8 = version.getMajor() < 8;
    boolean isJiraVersion8 = version.getMajor() == 8;
    boolean isJiraHigherThan8 = version.getMajor() > 8;
    boolean isJiraMinorLowerThan14 = version.getMinor() < 14;
    boolean isJiraMinor15OrHigher = version.getMinor() >= 15;
    return isJiraVersionLowerThan8 ||
        isJiraHigherThan8 ||
        (isJiraVersion8 && isJiraMinorLowerThan14) ||
        (isJiraVersion8 && isJiraMinor15OrHigher);
  }

  private boolean addUserdetailsInAnonymousJiraComment(FilterChain chain, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    // When the option is off, nothing is done and false is returned; the request is neither
    // filtered nor answered here.
    if(kerbConfManager.isUserdetailsInCommentsEnabled()) {
      String userdetails = (String) req.getAttribute("usernameAnonymousUser");
      if(userdetails!=null) {
        User user = crowdService.getUser(userdetails);
        if(user!=null) {
          userdetails="[" + user.getDisplayName() + "|mailto:" + user.getEmailAddress() + "]";
        }
        log.debug("Adding user details to anonymous comment: " + userdetails);
      }
      // Clears any lockout timestamp from the session before the comment is submitted;
      // getSession() creates a session if none exists.
      req.getSession().removeAttribute("lockout_timestamp");
      // The wrapper is told whether this is the REST endpoint or the form post, matched against
      // COMMENT_REST_URL in full.
      chain.doFilter(new UserdetailsInCommentRequestWrapper(req, userdetails, HttpUrlUtils.getInternalPath(req).matches(COMMENT_REST_URL)),
          new StatusPreservableHeaderAwareResponse(res));
      return true;
    }
    return false;
  }

  @Override
  public Map<String, String> getUsersProfilePicture(List<User> users) {
    // Maps each user name to an avatar URL; the value stays null when avatars are disabled, and a
    // repeated name keeps its last lookup.
    Map<String, String> usernameAvatarUriMap = new HashMap<String, String>();
    for(User u : users) {
        ApplicationUser aUser = userManager.getUserByName(u.getName());
        String avatarUri = null;
        try {
            // No permission check is made and no avatar size is requested.
            avatarUri = avatarServiceImpl.getAvatarUrlNoPermCheck(aUser, null).toString();
        } catch (AvatarsDisabledException e) {}
        usernameAvatarUriMap.put(u.getName(), avatarUri);
    }
    return usernameAvatarUriMap;
  }

  @Override
  public Map<String, String> getUsersProfilePictureForVelocity(List<CrowdUserWrapper> users) {
    // Same lookup as getUsersProfilePicture, fed from CrowdUserWrapper objects used by templates.
    Map<String, String> usernameAvatarUriMap = new HashMap<String, String>();
    for(CrowdUserWrapper u : users) {
        ApplicationUser aUser = userManager.getUserByName(u.getName());
        String avatarUri = null;
        try {
            avatarUri = avatarServiceImpl.getAvatarUrlNoPermCheck(aUser, null).toString();
        } catch (AvatarsDisabledException e) {}
        usernameAvatarUriMap.put(u.getName(), avatarUri);
    }
    return usernameAvatarUriMap;
  }

  @Override
  public void setUserProfilePicture(String userName, String fileExtension, byte[] imageBytes, Path avatarDirPath) {
    // The extension sets both the MIME type and the image format: "png" gives "image/png" and a
    // file named "<trimmed user>.png" in avatarDirPath.
    String contentType = "image/" + fileExtension;
    final String filename = userName.trim() + "." + fileExtension;

    final IconType iconType = IconType.USER_ICON_TYPE;
    File outputFile = new File(Paths.get(avatarDirPath.toString(), filename).toString());
    ApplicationUser appUser = userManager.getUserByName(userName);
    // Unknown users are skipped silently, before any file is written.
    if (appUser == null) return;
    try {
      IconOwningObjectId owner = new IconOwningObjectId(appUser.getKey());
      // The bytes are decoded and written to disk first; the avatar is then created from a stream
      // over that file. If ImageIO cannot decode the bytes, img is null and ImageIO.write throws
      // IllegalArgumentException, which is not in the catch list.
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(imageBytes));
      ImageIO.write(img, fileExtension, outputFile);
      Avatar avatar;
      try (BufferedInputStream iStream = new BufferedInputStream(Files.newInputStream(outputFile.toPath()))) {
        avatar = avatarManager.create(filename, contentType, iconType, owner, iStream, null);
      }
      // getDeclaredMethod finds only methods declared directly on the runtime class of
      // avatarService; setAccessible is needed because that method may not be public.
      Method setAvatarMethod = avatarService.getClass().getDeclaredMethod("setConfiguredAvatarIdFor", ApplicationUser.class, Long.class);
      setAvatarMethod.setAccessible(true);
      setAvatarMethod.invoke(avatarService, appUser, avatar.getId());
    } catch (IOException | SecurityException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Answers whether a user name holds global admin permission or any application role. invoke()
   * must run before the getters; until then both report false.
   */
  public static class CanUseStatus {
    private final ApplicationUser user;
    private boolean hasGlobalAdminPermission;
    private boolean hasAnyRole;

    public CanUseStatus(String username) {
      this.user = createApplicationUser(username);
    }

    @NotNull
    private ApplicationUser createApplicationUser(String userName) {
      // A minimal user built only from the name: key, username and name all equal the given name,
      // the directory id is 0, the user is active, and every other field is null.
      return new ApplicationUser() {
        @Override
        public String getKey() {
          return userName;
        }

        public String getUsername() {
          return userName;
        }

        @Override
        public String getName() {
          return userName;
        }

        @Override
        public long getDirectoryId() {
          return 0;
        }

        public boolean isActive() {
          return true;
        }

        public String getEmailAddress() {
          return null;
        }

        public String getDisplayName() {
          return null;
        }

        public User getDirectoryUser() {
          return null;
        }

        public Long getId() {
          return null;
        }
      };
    }

    public boolean hasGlobalAdminPermission() {
      return hasGlobalAdminPermission;
    }

    public boolean hasAnyRole() {
      return hasAnyRole;
    }

    /**
     * Both checks run with the context class loader switched to the one that loaded
     * GlobalPermissionManager, and the previous loader is restored in finally, even when a check
     * throws.
     */
    public CanUseStatus invoke() {
      Thread currentThread = Thread.currentThread();
      ClassLoader oldCcl = currentThread.getContextClassLoader();
      try {
        GlobalPermissionManager globalPermissionManager =
            ComponentLocator.getComponent(GlobalPermissionManager.class);
        currentThread.setContextClassLoader(GlobalPermissionManager.class.getClassLoader());
        hasGlobalAdminPermission =
            globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
        ApplicationRoleManager applicationRoleManager =
            ComponentLocator.getComponent(ApplicationRoleManager.class);
        hasAnyRole = applicationRoleManager.hasAnyRole(user);
      } finally {
        currentThread.setContextClassLoader(oldCcl);
      }
      return this;
    }
  }

  @Override
  public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
    // Adds Jira's field, remote-link, remote-event and gadget REST prefixes to those the base
    // class treats as internal.
    return super.isRestPathInternalAtlassianFunctionality(request) ||
        StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/api/2/field") ||
        StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/remote-link-aggregation") ||
        StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/remote-event-consumer") ||
        StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/gadgets");
  }

  @Override
  public boolean shouldEnableHardRedirect(HttpServletRequest req) {
    // Without identity provider configuration, the base decision applies unchanged.
    if(null==idpConfManager) return super.shouldEnableHardRedirect(req);
    boolean anyJsmUsingInstant = false;
    // The loop stops as soon as one enabled provider qualifies, so the flag is true when any
    // enabled provider uses the HARD JSM redirect policy. On a portal logout page, that provider
    // must also allow SSO after logout.
    for (Iterator<IdpConfiguration> idps = idpConfManager.getIdentityProviders().iterator(); idps.hasNext() && !anyJsmUsingInstant;) {
      IdpConfiguration idp = idps.next();
      if (idp.isEnabled()) {
        IdpConfiguration.RedirectPolicy redirectPolicy = idp.getJsmRedirectProperties().getRedirectPolicy();
        if (isJsmLogoutPage(req)) {
          // Make sure that we have at least one identity provider setup to act as logout page
          anyJsmUsingInstant = redirectPolicy == IdpConfiguration.RedirectPolicy.HARD && idp.isSsoAfterLogout();
        } else {
          anyJsmUsingInstant = redirectPolicy == IdpConfiguration.RedirectPolicy.HARD;
        }
      }
    }

    // The JSM-specific result needs the base decision, JSM login enabled and a qualifying
    // provider, and it is used only on the portal login page; every other page gets the plain base
    // decision.
    boolean shouldEnableRedirectForJsm = super.shouldEnableHardRedirect(req) && idpConfManager.isLoginEnabledForJSM() && anyJsmUsingInstant;
    log.debug("shouldEnableInstantRedirectForJsm: {}", shouldEnableRedirectForJsm);

    if (isJsmLoginPage(req)) {
      return shouldEnableRedirectForJsm;
    }
    return super.shouldEnableHardRedirect(req);
  }

  @Override
  public IdpConfiguration getInstantRedirectProvider(HttpServletRequest req, HttpServletResponse resp, SsoScriptLoginHookUrlReadingCondition loginScriptCondition) {
    // An instant redirect on the portal login also requires that the user is not forced to log in
    // manually, unless some provider forces a new login after a JSM logout.
    if (isJsmLoginPage(req) && shouldEnableHardRedirect(req) && (!shouldLoginManually(req, resp) || idpConfManager.isAnyProviderForcingReLoginAfterLogoutForJsm())) {
      List<IdpConfiguration> jsmHardRedirectIdps = idpConfManager.getProvidersByJsmRedirectPolicy(IdpConfiguration.RedirectPolicy.HARD);
      // Only a single HARD-policy provider is chosen directly; with none or several, the base
      // class decides.
      if (jsmHardRedirectIdps.size() == 1) return jsmHardRedirectIdps.get(0);
    }
    return super.getInstantRedirectProvider(req, resp, loginScriptCondition);
  }

  @Override
  public boolean isLicensed(Principal user) {
      // A user counts as licensed with any application role or with global admin permission.
      CanUseStatus canUseStatus = new CanUseStatus(user.getName()).invoke();
      return canUseStatus.hasAnyRole() || canUseStatus.hasGlobalAdminPermission();
  }

  @Override
  public boolean sendToDashboardAfterLogin() {
    return kerbConfManager.isSendToDashboardAfterLogin();
  }

  @Override
  public boolean isJsmUser(String username) {
    ApplicationUser user = userManager.getUserByName(username);
    // Unknown user names are not JSM users.
    if (user == null) return false;

    ApplicationAuthorizationService authService = ComponentAccessor.getComponent(ApplicationAuthorizationService.class);
    return authService.canUseApplication(user, ApplicationKeys.SERVICE_DESK);
  }

  @Override
  public Set<Group> getJSMGroups() {
    ApplicationRoleManager applicationRoleManager = ComponentAccessor.getComponent(ApplicationRoleManager.class);
      // Returns the groups of the service-desk role, or a new empty set when that role is not
      // configured.
      return applicationRoleManager.getRoles().stream()
              .filter(role -> role.getKey().equals(ApplicationKeys.SERVICE_DESK))
              .map(ApplicationRole::getGroups)
              .findFirst()
              .orElse(new HashSet<>());
  }

  /**
   * Finds service-desk users without recent activity. Activity is read from comments and change
   * histories on service_desk issues updated in the last updatedDaysSince days, and members of the
   * JSM groups with neither are returned, optionally restricted to unfilteredUsers.
   */
  public List<ApplicationUser> getUsersToJSMClean(String currentUsername, int updatedDaysSince, List<ApplicationUser> unfilteredUsers) {
    ApplicationUser currentUser = this.userManager.getUserByName(currentUsername);
    SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
    JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
    ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
    CommentManager commentManager = ComponentAccessor.getCommentManager();
    UserManager userManager = ComponentAccessor.getUserManager();
    // Both cut-offs come from the same number: with updatedDaysSince 30 the JQL is "updated >=
    // -30d" and searchAfterDate is the current time minus 30 days.
    String issuesJqlQuery = String.format("updated >= -%dd", updatedDaysSince);
    Calendar searchAfterCalendar = Calendar.getInstance();
    searchAfterCalendar.add(Calendar.DATE, -updatedDaysSince);
    Date searchAfterDate = searchAfterCalendar.getTime();
    List<Issue> issues;
    // The search runs inside Jira's thread-local pre/post calls, and postCall runs in finally
    // whether the search succeeds or fails.
    JiraThreadLocalUtils.preCall();
    try {
      // The search runs as the current user with an unlimited pager, so every matching issue
      // visible to that user is loaded into memory.
      issues = searchService.search(
              currentUser,
              jqlQueryParser.parseQuery(issuesJqlQuery),
              PagerFilter.getUnlimitedFilter()
      ).getResults();
    }
    catch (SearchException|JqlParseException e) {
      throw new RuntimeException("Problem in getUsersToJSMClean", e);
    } finally {
      JiraThreadLocalUtils.postCall();
    }

    // A null result list is passed on as null rather than as an empty list.
    if (issues == null) return null;
    // only support cleaning service desk projects
    issues = issues.stream().filter(
            i -> i.getProjectObject() != null &&
                    i.getProjectObject().getProjectTypeKey().getKey().equals("service_desk")
    ).collect(Collectors.toList());

    List<Comment> comments = new ArrayList<>();
    for (Issue i : issues) {
      // Collects the comments that getCommentsForUserSince returns for the current user on each
      // issue since the cut-off date.
      comments.addAll(commentManager.getCommentsForUserSince(i, currentUser, searchAfterDate));
    }
    List<ChangeHistory> issueChanges = new ArrayList<>();
    for (Issue i : issues) {
        issueChanges.addAll(changeHistoryManager.getChangeHistoriesSince(i, searchAfterDate));
    }

    // Keyed by user key, so a user who comments or changes issues several times counts once.
    Map<String, ApplicationUser> activeUsers = new HashMap<>();

    for (Comment c : comments) {
        // anonymous comments have no author
        if (c.getAuthorApplicationUser() == null) continue;
        String key = c.getAuthorApplicationUser().getKey();
        activeUsers.put(key, userManager.getUserByKey(key));
    }
    // Every change-history author counts as active.
    for (ChangeHistory c : issueChanges) {
        String key = c.getAuthorKey();
        activeUsers.put(key, userManager.getUserByKey(key));
    }

    Set<Group> jsmGroups = getJSMGroups();
    List<ApplicationUser> usersInactiveInJsm = new ArrayList<>();
    GroupManager groupManager = ComponentAccessor.getGroupManager();
    Map<String, ApplicationUser> jsmUserMap = new HashMap<>();
    // Collecting members by key removes duplicates for users who sit in several JSM groups.
    for (Group group: jsmGroups) {
        Collection<ApplicationUser> jsmAppUsers = groupManager.getUsersInGroup(group);
        jsmAppUsers.forEach(user -> jsmUserMap.put(user.getKey(), user));
    }

    // When a candidate list is given, only its members who are in a JSM group and inactive are
    // returned, in the list's order; otherwise all inactive JSM group members are returned in map
    // order.
    if (unfilteredUsers != null) {
        for (ApplicationUser user : unfilteredUsers) {
            if (jsmUserMap.containsKey(user.getKey()) && !activeUsers.containsKey(user.getKey()))
                usersInactiveInJsm.add(user);
        }
    }
    else {
        usersInactiveInJsm = jsmUserMap.values().stream()
                .filter(u -> !activeUsers.containsKey(u.getKey()))
                .collect(Collectors.toList());
    }

    return usersInactiveInJsm;
  }

  public ApplicationUser getApplicationUser(String username) {
    return userManager.getUserByName(username);
  }

  @Override
  public void readUsersIntoCache(ScimConfManager.ScimConfigState state, io.vavr.collection.List<ScimTenantConfig> tenantConfigs) {
    // Wraps the inherited cache fill in Jira's thread-local pre/post calls; postCall runs in
    // finally even when the fill throws.
    JiraThreadLocalUtils.preCall();
    try {
      super.readUsersIntoCache(state, tenantConfigs);
    } finally {
      JiraThreadLocalUtils.postCall();
    }
  }

  @Override
  public boolean isEditAccountGetRequest(HttpServletRequest req) {
    // The raw URI is matched by suffix, so any context path works; the HTTP method is compared
    // without regard to case.
    return StringUtils.endsWith(req.getRequestURI(),"/secure/ViewProfile.jspa") && "GET".equalsIgnoreCase(req.getMethod());
  }
  @Override
  public boolean isAdminEditAccountGetRequest(HttpServletRequest req) {
    // Jira is never treated as having an admin edit-account GET request.
    return false;
  }

  @Override
  public boolean isEditAccountPostRequest(HttpServletRequest req) {
    return StringUtils.endsWith(req.getRequestURI(),"/secure/EditProfile.jspa") && "POST".equalsIgnoreCase(req.getMethod());
  }

  @Override
  public boolean isAdminEditAccountPostRequest(HttpServletRequest req) {
    return StringUtils.endsWith(req.getRequestURI(),"/secure/admin/user/EditUser.jspa") && "POST".equalsIgnoreCase(req.getMethod());
  }

  @Override
  public String getEditAccountName(HttpServletRequest req) {
    // Accepts both spellings of the full-name parameter and prefers "fullname" when both are
    // present.
    String name = req.getParameter("fullname");
    return name != null ? name : req.getParameter("fullName");
  }

  @Override
  public String getEditAccountEmail(HttpServletRequest req) {
    return req.getParameter("email");
  }

  @Override
  public UserProfile getEditAccountUser(com.atlassian.sal.api.user.UserManager userManager, HttpServletRequest req) {
    String username = req.getParameter("editName");
    // The edited user comes from the admin form's editName parameter; the result is null when that
    // parameter is absent.
    return username != null ? userManager.getUserProfile(username) : null;
  }

  @Override
  public String getDatabaseUrl() {
    try {
      // getDatabaseMetaData is called by reflection on the runtime class of the SystemInfoUtils
      // component. Any failure is logged and yields null, and on success only the masked URL is
      // returned.
      Method method = ComponentLocator.getComponent(SystemInfoUtils.class).getClass().getMethod("getDatabaseMetaData");
      SystemInfoUtils.DatabaseMetaData dbMetadata =
          (SystemInfoUtils.DatabaseMetaData) method.invoke(ComponentLocator.getComponent(SystemInfoUtils.class));
      return dbMetadata.getMaskedURL();
    } catch (Exception e) {
      log.warn("Could not get database URL", e);
      return null;
    }
  }

  @Override
  public boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion() {
    final Version applicationVersion = Version.of(applicationProperties.getVersion());
    // The legacy login page is the default below 10.2: 10.1.x gives true, 10.2.0 gives false.
    return applicationVersion.isLowerThan(Version.of("10.2"));
  }

  @Override
  public String getForgotPasswordUrl() {
    return "/secure/ForgotLoginDetails.jspa";
  }

  @Override
  public String getDefaultLicenseGroup() {
    return "jira-software-users";
  }

  @Override
  public String[] getTargetUrlParameters() {
    return new String[]{"os_destination","destination"};
  }

  @Override
  public boolean shouldDoKerberosForURL(HttpServletRequest req) {
    // Kerberos runs on every page except the portal login; there it runs only when the page is not
    // a logout and Kerberos for JSM is enabled.
    return !isJsmLoginPage(req) ||
        isJsmLoginPage(req) && !isJsmLogoutPage(req) && kerbConfManager.isKerberosJsmEnabled();
  }

  @Override
  public boolean shouldAvoidKerberosDueToLogout(HttpServletRequest req) {
    final String refererHeader = req.getHeader("referer");
    // Applies only outside the legacy login experience: a referer containing any logout page from
    // getLogoutPages, ignoring case, suppresses Kerberos for this request.
    if (StringUtils.isNotBlank(refererHeader) && !shouldUseLegacyLoginExperience()) {
        //if we just came from logout, we return true.
        for (String logoutPage : getLogoutPages()) {
            if (StringUtils.containsIgnoreCase(refererHeader, logoutPage)) {
                return true;
            }
        }
    }
    return false;
  }

  @Override
  public boolean doesUserHaveApplicationLicense(String username) {
    ApplicationUser user = userManager.getUserByName(username);
    if (user == null) return false;

    ApplicationAuthorizationService authService = ComponentAccessor.getComponent(ApplicationAuthorizationService.class);
    // A user counts as licensed with access to any of service desk, core or software; unknown
    // users are not.
    io.vavr.collection.List<ApplicationKey> applicationKeys = io.vavr.collection.List.of(ApplicationKeys.SERVICE_DESK, ApplicationKeys.CORE, ApplicationKeys.SOFTWARE);
    for (ApplicationKey appKey : applicationKeys) {
      if (authService.canUseApplication(user, appKey)) return true;
    }
    return false;
  }


  @Override
  public void setUserProperties(User user, Map<String, String> properties, boolean isRemoveUnusedUserAttributes) {
    UserPropertyManager userPropertyManager = ComponentAccessor.getUserPropertyManager();
    ApplicationUser applicationUser = ComponentAccessor.getUserManager().getUserByName(user.getName());
    if ( applicationUser != null ) {

      // Null properties or an unknown user leave the stored properties untouched.
      if (properties != null) {
        PropertySet propertySet = userPropertyManager.getPropertySet(applicationUser);

        for (Map.Entry<String, String> entry : properties.entrySet()) {

          propertySet.setString(JIRA_VISIBLE_PROPERTY_PREFIX + entry.getKey(), entry.getValue());
          // For example, {dept: "IT"} writes "jira.meta.dept" = "IT" and "jira.ksso.dept" =
          // "jira.meta.dept".
          propertySet.setString(JIRA_KSSO_PROPERTY_PREFIX + entry.getKey(), JIRA_VISIBLE_PROPERTY_PREFIX + entry.getKey());
        }

        // Removal considers only marker keys: a marker whose attribute name is absent from
        // properties is removed together with its visible key, while visible keys without a marker
        // are never touched.
        if (isRemoveUnusedUserAttributes) {
          for (Object element : propertySet.getKeys()) {
            String key = (String) element;

            if (key.startsWith(JIRA_KSSO_PROPERTY_PREFIX) && !properties.containsKey(key.replace(JIRA_KSSO_PROPERTY_PREFIX, ""))) {
              propertySet.remove(key);
              propertySet.remove(key.replace(JIRA_KSSO_PROPERTY_PREFIX, JIRA_VISIBLE_PROPERTY_PREFIX));
            }
          }
        }
      }
    }
  }

  @Override
  public String getTargetAfterRedirect(HttpServletRequest request) {
    // Only for the portal login: when the inherited target lacks "/servicedesk/customer/", that
    // part is inserted right after the request's base URL so the user lands in the portal.
    final boolean isJsm = isJsmLoginPage(request);
    final String target = super.getTargetAfterRedirect(request);
    if(isJsm && !StringUtils.contains(target, getJsmUrlPart())) {
      final String baseUrl = HttpUrlUtils.extractRequestBaseUrl(request);
      return StringUtils.replace(target,baseUrl, baseUrl + getJsmUrlPart());
    }
    return target;
  }
}
