/*
 * Adapts the generic host-application base class to Bamboo. It does this through Bamboo's login
 * and logout paths, forced-login path matching, session replacement after single sign-on,
 * failed-login counters, multipart upload reading and LDAP password decryption. Every user, group
 * and directory change inherited from the base class runs inside a SAL transaction. Before each
 * such call the request is flagged as mutative in Bamboo's per-request cache. Checked Crowd
 * exceptions are carried out of the transaction callback inside an unchecked wrapper and rethrown
 * with their original type. Bamboo internals that are not linked directly are reached by
 * reflection: the request cache, the login-information manager and the secret encryption service.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.bamboo.user.LoginInformationDao;
import com.atlassian.bamboo.user.LoginInformationManager;
import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.util.ContextClassLoaderSwitchingUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.UserManager;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BambooHostApp extends DefaultHostApp {

    /**
     * Key written into Bamboo's request cache map. Every transactional helper below sets it to
     * true before the transaction runs.
     */
    private static final String HTTP_REQUEST_IS_MUTATIVE_KEY = "bamboo.http.request.isMutative";

    private final UserManager userManager;
    private final BambooUserManager bambooUserManager;
    /**
     * Picked once in the constructor from the application version and used by every multipart
     * request this object builds.
     */
    private final BambooFileExtractor fileExtractor;
    /**
     * Static method with no arguments, resolved in the constructor. getRequestCache calls it with
     * a null target, and the constructor fails if it cannot be found.
     */
    private final Method getRequestCache;

    private static final Logger log = LoggerFactory.getLogger(BambooHostApp.class);
    private final LoginInformationManager loginInformationManager;
    private final LoginInformationDao loginInformationDao;

    public BambooHostApp(
            TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties,
            AuthenticationListener authenticationListener, EventPublisher eventPublisher,
            AuthenticationController authenticationController,
            PluginAccessor pluginAccessor, CrowdDirectoryService crowdDirectoryService,
            CrowdService crowdService, SafeRedirect safeRedirect,
            KerbConfManager kerbConfManager, JsonWrapper jsonWrapper
    ) {

        super(
                transactionTemplate, applicationProperties, authenticationListener, eventPublisher,
                authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect,
                kerbConfManager, jsonWrapper
        );
        preemptivePathMappings.add("/");
        preemptivePathMappings.add("/browse/*");
        preemptivePathMappings.add("/allPlans.action");
        preemptivePathMappings.add("/currentActivity.action");
        preemptivePathMappings.add("/myBamboo.action");
        preemptivePathMappings.add("/reports/*");
        preemptivePathMappings.add("/authors/*");
        preemptivePathMappings.add("/deploy/viewAllDeploymentProjects.action");

        hasRestApi = true;

        this.userManager = ComponentLocator.getComponent(UserManager.class);
        this.bambooUserManager = ComponentLocator.getComponent(BambooUserManager.class);
        // Only a version string starting with "5." selects the reflective extractor. For example,
        // "5.14.1" gives Bamboo5FileExtractor, while "6.0" or "9.2.1" gives Bamboo6FileExtractor.
        this.fileExtractor = applicationProperties.getVersion().startsWith("5.") ? new Bamboo5FileExtractor() : new Bamboo6FileExtractor();

        try {
            // The request-cache class is loaded through the parent of this class's loader, not
            // through this class's own loader.
            ClassLoader classLoader = getClass().getClassLoader().getParent();
            Class<?> requestCacheClass = classLoader.loadClass("com.atlassian.bamboo.util.RequestCacheThreadLocal");
            this.loginInformationManager = ComponentLocator.getComponent(LoginInformationManager.class);
            this.loginInformationDao = ComponentLocator.getComponent(LoginInformationDao.class);
            this.getRequestCache = requestCacheClass.getMethod("getRequestCache");
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // A missing class or method makes the whole object fail to construct, so
            // getRequestCache can rely on the field being set.
            throw new RuntimeException("Cannot RequestCacheThreadLocal", e);
        }
    }

    /**
     * Reads the counter through the login-information manager by principal name. On any failure
     * the result is a failed Try after a warning, not a thrown exception.
     */
    @Override
    public Try<Integer> getFailedLoginAttempts(Principal principal) {
        // A null principal fails inside the Try and is logged with the null-safe name.
        return Try.of(() ->
                loginInformationManager.getFailedLoginAttemptsCount(principal.getName()))
                .onFailure(e -> log.warn("An exception occurred while obtaining currentFailedCount after for user "
                        + UserManagerUtils.nullsafeUsernameOrAnonymous(principal), e));
    }

    @Override
    public Try<Void> setFailedLoginAttempts(Principal principal, int count) {
        // Computed outside the Try, so the failure and empty-record logs still get a usable name
        // when the principal is null.
        String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);
        // Loads the login record by name. A missing record yields an empty Option: nothing is
        // saved, only a warning is logged, and the Try still succeeds.
        return Try.run(() -> Option.of(loginInformationDao.getLoginInformationByUserName(principal.getName()))
                .map(loginInformation -> {
                    // Adds count to the stored attempt counter one increment at a time instead of
                    // replacing it. A stored 2 with count 3 is saved as 5, and a count of zero or
                    // less saves the record unchanged.
                    for (int i = 0; i < count; i++) {
                        loginInformation.incrementAuthAttemptCount();
                    }
                    return loginInformation;
                })
                .peek(loginInformationDao::save)
                .onEmpty(() -> log.warn("Could not save captcha count for user " + usernameForLog)))
                .onFailure(e -> log.warn("An exception occurred while setting currentFailedCount after for user "
                        + usernameForLog, e));
    }


    @Override
    public boolean isProductMatch(String product) {
        // Case-insensitive and null-safe, so "BAMBOO" matches and a null product returns false.
        return StringUtils.equalsIgnoreCase("bamboo", product);
    }

    @Override
    public boolean isModificationOnGetSupported() {
        return false;
    }

    @Override
    public boolean isRequestMapped(HttpServletRequest req, String r) {
        // The request is ignored; only the path prefix decides. Both the current and the legacy
        // login action match.
        return r.startsWith(getLoginPage()) || r.startsWith(getOldLoginPage());
    }

    @Override
    public boolean isForceLoginRequestMapped(HttpServletRequest req) {
        // Removes the context path and any ";jsessionid" suffix. For example,
        // "/bamboo/myBamboo.action;jsessionid=AB12" with context "/bamboo" becomes
        // "/myBamboo.action".
        String r = req.getRequestURI().substring(req.getContextPath().length());
        int jsessionIdx = r.indexOf(";jsessionid");
        if (jsessionIdx != -1) {
            r = r.substring(0, jsessionIdx);
        }

        // The base class's mapping is checked first. "/", "/allPlans.action",
        // "/currentActivity.action" and "/myBamboo.action" must match exactly. Reports, authors
        // and the deployment project list match by prefix.
        if (!super.isForceLoginRequestMapped(req) && !r.equals("/") &&
                !r.equals("/allPlans.action") && !r.equals("/currentActivity.action") && !r.equals("/myBamboo.action") && !r.startsWith("/reports/") &&
                !r.startsWith("/authors/") && !r.startsWith("/deploy/viewAllDeploymentProjects.action")) {
            // Unlisted paths still count when the request was forwarded from a "/browse/" URI. The
            // forwarded URI is assumed to start with the context path, which is cut off before
            // testing.
            String forwardedRequestUri = (String) req.getAttribute("javax.servlet.forward.request_uri");
            if (forwardedRequestUri != null) {
                forwardedRequestUri = forwardedRequestUri.substring(req.getContextPath().length());
                return forwardedRequestUri.startsWith("/browse/");
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest req) {
        return isMainLoginPage(req);
    }

    @Override
    public boolean isMainLoginPage(HttpServletRequest request) {
        String internalPath = HttpUrlUtils.getInternalPath(request);
        return internalPath.startsWith(getLoginPage()) || internalPath.startsWith(getOldLoginPage());
    }

    @Override
    public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        String queryString = req.getQueryString();

        // Forced-login paths go straight to the login page with trykerberos. The original path and
        // the encoded query are passed as os_destination, joined by an encoded question mark.
        if (isForceLoginRequestMapped(req) && shouldDispatchToLoginPage(kerbConfManager)) {
            resp.sendRedirect(req.getContextPath() + getLoginPage() + "?trykerberos&os_destination=" + HttpUrlUtils.urlEncode(requestPath) + "%3F" + HttpUrlUtils.urlEncode(req.getQueryString()));
        } else if (isPageWithLoginForm(req) || shouldDispatchToLoginPage(kerbConfManager)) {
            // A login page that already carries nokerberos or trykerberos passes through the
            // filter chain. This stops the login page from redirecting to itself again.
            if (requestPath.startsWith(getLoginPage()) && (StringUtils.contains(queryString, "nokerberos") || StringUtils.contains(queryString, "trykerberos"))) {
                chain.doFilter(req, new StatusPreservableHeaderAwareResponse(resp));
            } else {
                String nokerberos = "nokerberos&";
                // When the query already asks to try Kerberos, the nokerberos flag is left out of
                // the login URL.
                if (req.getQueryString() != null && req.getQueryString().contains("trykerberos")) {
                    nokerberos = "";
                }

                String targetUrl = HttpUrlUtils.urlEncode(requestPath) + "%3F" + HttpUrlUtils.urlEncode(req.getQueryString());
                // A logout URL carrying a SAML response is never used as the destination, so the
                // login page gets an empty os_destination.
                if (targetUrl.contains("logout%3FSAMLResponse")) {
                    targetUrl = "";
                }
                // Sends the browser to the login page through metaRefresh rather than a redirect
                // status.
                metaRefresh(resp, req.getContextPath() + getLoginPage() + "?" + nokerberos + "os_destination=" + targetUrl);
            }
        } else {
            chain.doFilter(req, new StatusPreservableHeaderAwareResponse(resp));
        }

    }


    @Override
    public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user) {
        // Any existing session is replaced before the user is recorded, so attributes from the
        // pre-login session are not carried into the logged-in one.
        invalidateSession(req);
        authenticationListener.authenticationSuccess(new Authenticator.Result.Success(user), req, res);
        // This is the same attribute that isAppLoggedIn checks, so storing it makes later requests
        // count as logged in to Bamboo.
        req.getSession().setAttribute("seraph_defaultauthenticator_user", user);
        resetCaptchaOnSsoLogin(user);
        return user;
    }

    private void resetCaptchaOnSsoLogin(Principal user) {
        try {
            log.debug("Resetting captcha for user {} during SSO login.", user.getName());
            // The manager class is loaded through the user manager's class loader and called by
            // reflection. Reflection failures are only logged and do not stop the SSO login.
            Object loginInformationManager = ComponentLocator.getComponent(userManager.getClass().getClassLoader().loadClass("com.atlassian.bamboo.user.LoginInformationManager"));
            Method resetFailedLoginAttemptsCount = loginInformationManager.getClass().getMethod("resetFailedLoginAttemptsCount", String.class);
            resetFailedLoginAttemptsCount.invoke(loginInformationManager, user.getName());
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            log.warn("Problem resetting capthca on SSO login", e);
        }
    }

    @Override
    public void publishUserAuthenticatedEvent(Principal user, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // The delegating overrides below wrap the base behaviour in a transaction. runTxUnchecked
        // is used where no checked Crowd exception has to get through.
        runTxUnchecked(() -> super.publishUserAuthenticatedEvent(user, httpServletRequest, httpServletResponse));
    }

    @Override
    public void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean isNewlyCreatedUser) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        // InactiveAccountException is declared here, so this variant lets it reach the caller
        // unchanged.
        runTxThrowingInactiveAccount(() -> super.optionallyUpdateUserFromRemoteDirectory(username, directory, isNewlyCreatedUser));
    }

    @Override
    public boolean createDelegatedUser(Directory directory, String username) {
        return runTxUnchecked(() -> super.createDelegatedUser(directory, username));
    }

    @Override
    public void addOrUpdateLdapUser(String username, DelegatedAuthenticationDirectory remote) throws UserNotFoundException, OperationFailedException {
        // This signature does not declare InactiveAccountException, so runTx rethrows it wrapped
        // in a RuntimeException.
        runTx(() -> {
            super.addOrUpdateLdapUser(username, remote);
        });
    }

    @Override
    public void optionallyUpdateDelegatedUser(Directory directory, User user) {
        runTxUnchecked(() -> super.optionallyUpdateDelegatedUser(directory, user));
    }

    @Override
    public void optionallyAddCrowdGroups(User user) {
        runTxUnchecked(() -> super.optionallyAddCrowdGroups(user));
    }

    @Override
    public boolean setDefaultGroups(Principal principal, Directory directory) {
        return runTxUnchecked(() -> super.setDefaultGroups(principal, directory));
    }

    @Override
    public boolean addUserToGroup(Principal principal, String groupName) {
        return runTxUnchecked(() -> super.addUserToGroup(principal, groupName));
    }

    @Override
    public boolean removeUserFromGroup(Principal principal, String groupName) {
        return runTxUnchecked(() -> super.removeUserFromGroup(principal, groupName));
    }

    @Override
    public void addUser(Directory directory, String username, String fullName, String email, Set<String> groups, boolean isActive) throws UserAlreadyExistsException {
        // UserAlreadyExistsException is checked and cannot leave the Runnable, so it is recorded
        // in this flag instead. After the transaction returns, a new exception is built from the
        // directory id and username; the original exception is not chained.
        AtomicBoolean failed = new AtomicBoolean(false);
        runTxUnchecked(() -> {
            try {
                super.addUser(directory, username, fullName, email, groups, isActive);
            } catch (UserAlreadyExistsException e) {
                failed.set(true);
            }
        });
        if (failed.get()) {
            throw new UserAlreadyExistsException(directory.getId(), username);
        }
    }

    @Override
    public void updateUser(Directory directory, String username, String fullName, String email, boolean isActive) {
        runTxUnchecked(() -> super.updateUser(directory, username, fullName, email, isActive));
    }

    @Override
    public UserCleanupResult cleanupInactiveUsers(String currentUserName, DryRunAttributes dryRunAttributes, DateTime runTimestamp, String runId) throws ConfigurationException {
        // A ConfigurationException cannot leave the transaction callback, so it is logged and
        // parked here while the callback returns null.
        AtomicReference<ConfigurationException> cleanupException = new AtomicReference<>();
        UserCleanupResult userCleanupResult = runTxUnchecked(() -> {
            try {
                return super.cleanupInactiveUsers(currentUserName, dryRunAttributes, runTimestamp, runId);
            } catch (ConfigurationException e) {
                log.error("Encountered an error while trying to execute user cleanup.", e);
                cleanupException.set(e);
                return null;
            }
        });
        // The exception is rethrown only when there is no result and one was recorded. A null
        // result without an exception is returned as null.
        if (userCleanupResult == null && cleanupException.get() != null) {
            throw cleanupException.get();
        } else {
            return userCleanupResult;
        }
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        // Reads the same attribute name that getLastLoginParameter reports.
        return user.getValue("lastAuthenticated");
    }

    @Override
    public String getLastLoginParameter() {
        return "lastAuthenticated";
    }

    @Override public String getDefaultAdminGroupName() {
        // Scans every group on each call. The name is returned only when a group with exactly that
        // name exists, otherwise null.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("bamboo-admin"))) {
            return "bamboo-admin";
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getRequestCache() {
        try {
            // Runs with the component locator's class loader as the context loader. Every failure,
            // including one thrown by the invoked method, becomes a RuntimeException.
            return ContextClassLoaderSwitchingUtil.runInContext(
                    ComponentLocator.class.getClassLoader(),
                    () -> (Map<String, Object>) getRequestCache.invoke(null)
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void invalidateSession(HttpServletRequest req) {
        // getSession(false) avoids creating a session just to destroy it. A fresh one is created
        // only when an old one was invalidated.
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
            req.getSession(true);
        }
    }

    @Override
    public boolean isLoginRequest(HttpServletRequest req) {
        // Only a POST counts as a login request. The URI is compared including the context path,
        // so "/bamboo/userlogin.action" matches under context "/bamboo".
        return "POST".equals(req.getMethod()) &&
                (req.getRequestURI().startsWith(req.getContextPath() + "/userlogin.action") || isDefaultRestEndpointForAuthentication(req));
    }

    @Override
    protected boolean isAppLoggedIn(HttpSession session) {
        return session.getAttribute("seraph_defaultauthenticator_user") != null;
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
        // With no request there are no cookies to inspect, so the base class decides.
        if (req == null) {
            return super.shouldLoginManually(null, res);
        }
        // The cookie is read before it may be deleted. On the main login page this call still
        // returns true once, and later requests no longer see the cookie.
        boolean hasManualLoginAfterLogoutCookie = hasManualLoginAfterLogoutCookie(req);

        if (isMainLoginPage(req)) {
            deleteManualLoginCookie(req, res);
        }

        return hasManualLoginAfterLogoutCookie;
    }

    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException {
        // Caching is disabled before any redirect is sent.
        preventCaching(res);
        if (isForceLoginRequestMapped(req)) {
            // For forced-login paths the browser goes back to the page it asked for. The redirect
            // falls through to os_destination only when no URL can be built.
            String url = getPossiblyForwardedRedirectURL(req);
            if (url != null) {
                res.sendRedirect(url);
                return;
            }
        }
        String origUrl = req.getParameter("os_destination");
        if (origUrl != null) {
            // os_destination is taken relative to the context path and goes through safeRedirect.
            // Without it the user lands on the context root.
            safeRedirect.sendRedirect(req.getContextPath() + origUrl, req, res, this);
        } else {
            res.sendRedirect(req.getContextPath() + "/");
        }

    }

    private String getPossiblyForwardedRedirectURL(HttpServletRequest req) {
        // A forwarded URI takes precedence and is used without any query string. Otherwise the
        // request URI gets its own query appended, for example "/bamboo/browse/PLAN" plus "a=1"
        // gives "/bamboo/browse/PLAN?a=1".
        String url = (String) req.getAttribute("javax.servlet.forward.request_uri");
        String queryString = null;
        if (url == null) {
            url = req.getRequestURI();
            queryString = req.getQueryString();
        }

        if (url != null) {
            if (queryString != null) {
                url += "?" + queryString;
            }
            return url;
        }

        return null;
    }

    @Override
    public MultipartHttpRequest getMultipartRequest(final HttpServletRequest req, long maxSize) {
        // Null when no Struts multipart wrapper sits in the request chain. The anonymous class
        // then reads plain parameters and reports no files.
        final MultiPartRequestWrapper wrapper = unwrap(req, MultiPartRequestWrapper.class);

        return new MultipartHttpRequest(wrapper) {
            @Override
            public String getParameter(String name) {
                if (wrapper != null) {
                    return wrapper.getParameter(name);
                } else {
                    return req.getParameter(name);
                }
            }

            @Override
            public byte[] getFile(String name) {
                if (wrapper != null) {
                    // Delegates to the version-specific extractor chosen in the constructor.
                    return fileExtractor.extractBytes(wrapper, name);
                } else {
                    return null;
                }
            }

            @Override
            public String getFilename(String name) {
                if (wrapper == null) {
                    return null;
                }
                String[] fileNames = wrapper.getFileNames(name);
                // Only the first file name for the field is returned. A null or empty array gives
                // null.
                return fileNames == null || fileNames.length == 0 ? null : fileNames[0];
            }
        };
    }

    /**
     * Checks the request itself first, then follows getRequest() through each wrapper layer. It
     * returns null once a layer is not a wrapper and nothing matched.
     */
    public <T extends HttpServletRequestWrapper> T unwrap(HttpServletRequest request, Class<T> clazz) {
        while (request != null) {
            if (clazz.isAssignableFrom(request.getClass())) {
                return clazz.cast(request);
            }

            request = request instanceof HttpServletRequestWrapper ? (HttpServletRequest) ((HttpServletRequestWrapper) request).getRequest() : null;
        }
        return null;
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.bamboo.user.authentication.BambooAuthenticator";
    }

    @Override
    public String getUserManagerLink() {
        return "/admin/user/viewUsers.action";
    }

    @Override
    public boolean canAddUser() {
        return userManager.isCreative();
    }

    @Override
    public String normalizeUsername(String username) {
        // Lower-cases with the JVM default locale, and a null username throws
        // NullPointerException.
        return username.toLowerCase();
    }

    @Override public String getLoginPage() {
        return "/userlogin.action";
    }

    /**
     * Legacy login action, treated as a login page alongside getLoginPage by the path checks
     * above.
     */
    private String getOldLoginPage() {
        return "/userlogin!doDefault.action";
    }

    @Override public String getMainLogoutPage() {
        return "/start.action";
    }

    @Override public int getDefaultApiServerPort() {
        return 5504;
    }

    /**
     * Adapts a Runnable into a callback that returns null, so both forms share one transaction
     * path.
     */
    private void runTxUnchecked(Runnable runnable) {
        TransactionCallback<Void> cb = () -> {
            runnable.run();
            return null;
        };

        runTxUnchecked(cb);
    }

    private <T> T runTxUnchecked(TransactionCallback<T> callback) {
        // Marks the request mutative for the transaction's duration. A previous value is written
        // back afterwards. When the key was absent before, it stays true after the call, because
        // only a non-null previous value is restored.
        Map<String, Object> cache = getRequestCache();
        Object prev = cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, true);
        try {
            return transactionTemplate.execute(callback);
        } finally {
            if (prev != null) {
                cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, prev);
            }
        }
    }

    private void runTx(UserDirectoryRunnable runnable) throws UserNotFoundException, OperationFailedException {
        try {
            // InactiveAccountException is not declared by this variant's callers, so it is turned
            // into an unchecked exception here.
            runTx(runnable.asCallable());
        } catch (InactiveAccountException e) {
            throw new RuntimeException("Unexpected checked exception", e);
        }
    }

    private void runTxThrowingInactiveAccount(UserDirectoryRunnable runnable) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
        runTx(runnable.asCallable());
    }

    /**
     * A TransactionCallback cannot throw checked exceptions. wrap therefore tunnels the three
     * Crowd exceptions in WrappedCrowdException, which is caught here and turned back into the
     * original checked type.
     */
    private <T> T runTx(UserDirectoryCallable<T> callable) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
        Map<String, Object> cache = getRequestCache();
        Object prev = cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, true);
        try {
            return transactionTemplate.execute(wrap(callable));
        } catch (WrappedCrowdException e) {
            // unwrap always throws. Its generic return type only lets this line compile as a
            // return.
            return unwrap(e);
        } finally {
            if (prev != null) {
                cache.put(HTTP_REQUEST_IS_MUTATIVE_KEY, prev);
            }
        }
    }

    /**
     * Rethrows the cause when it is one of the three declared Crowd exceptions. For any other
     * cause, the wrapper itself is rethrown unchecked.
     */
    private <T> T unwrap(WrappedCrowdException e) throws UserNotFoundException, OperationFailedException, InactiveAccountException {
        Throwable cause = e.getCause();
        if (cause instanceof UserNotFoundException) {
            throw (UserNotFoundException) cause;
        }
        if (cause instanceof OperationFailedException) {
            throw (OperationFailedException) cause;
        }
        if (cause instanceof InactiveAccountException) {
            throw (InactiveAccountException) cause;
        }
        throw e;
    }

    /**
     * Only these three exception types are wrapped. Anything unchecked thrown by the callable
     * passes through untouched.
     */
    private <T> TransactionCallback<T> wrap(UserDirectoryCallable<T> callback) {
        return () -> {
            try {
                return callback.call();
            } catch (UserNotFoundException | OperationFailedException | InactiveAccountException e) {
                throw new WrappedCrowdException(e);
            }
        };
    }

    /**
     * Callable form whose checked exceptions match the ones runTx knows how to tunnel and restore.
     */
    @FunctionalInterface
    interface UserDirectoryCallable<T> {
        T call() throws UserNotFoundException, OperationFailedException, InactiveAccountException;
    }

    @FunctionalInterface
    interface UserDirectoryRunnable {
        void run() throws UserNotFoundException, OperationFailedException, InactiveAccountException;

        /**
         * Lets void directory operations reuse the value-returning transaction path by returning
         * null.
         */
        default UserDirectoryCallable<Void> asCallable() {
            return () -> {
                run();
                return null;
            };
        }
    }

    /**
     * Reads the bytes of an uploaded file field from the Struts wrapper. The concrete class is
     * picked by version.
     */
    abstract static class BambooFileExtractor {
        public abstract byte[] extractBytes(MultiPartRequestWrapper wrapper, String name);
    }

    static class Bamboo5FileExtractor extends BambooFileExtractor {
        private final Method getFiles;

        Bamboo5FileExtractor() {
            try {
                // getFiles is looked up by name and parameter type. Construction fails only when
                // no getFiles(String) method exists.
                getFiles = MultiPartRequestWrapper.class.getMethod("getFiles", String.class);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("Bamboo5FileExtractor cannot be instanciated on Bamboo >=6", e);
            }
        }

        @Override public byte[] extractBytes(MultiPartRequestWrapper wrapper, String name) {
            File[] files;
            try {
                // Called through reflection, and the result must be a File array for the cast to
                // succeed.
                files = (File[]) getFiles.invoke(wrapper, name);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }

            if (files != null) {
                // Returns the bytes of the first file only. A null or empty array gives null, and
                // a read error becomes a RuntimeException.
                for (File file : files) {
                    try {
                        return FileUtils.readFileToByteArray(file);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            return null;
        }
    }

    static class Bamboo6FileExtractor extends BambooFileExtractor {
        @Override public byte[] extractBytes(MultiPartRequestWrapper wrapper, String name) {
            UploadedFile[] files = wrapper.getFiles(name);
            if (files != null) {
                for (UploadedFile file : files) {
                    // Entries that are not files are skipped. The first real file's content is
                    // cast to File and read whole.
                    if (file.isFile()) {
                        try {
                            return FileUtils.readFileToByteArray((File) file.getContent());
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Unchecked carrier that lets a checked Crowd exception leave a TransactionCallback. Only
     * runTx catches it.
     */
    private static class WrappedCrowdException extends RuntimeException {
        public WrappedCrowdException(CrowdException e) {
            super(e);
        }
    }

    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
        // Falls back to the parameter as given when decryption yields no value.
        return decryptLdapPassword(ldapPasswordParameter).getOrElse(ldapPasswordParameter);
    }

    /**
     * Decrypts the LDAP password through Bamboo's secret encryption service if it is encrypted,
     * otherwise returns it unchanged. Returns none if the service cannot be used.
     **/
    protected Option<String> decryptLdapPassword(String encryptedLdapPassword) {
        try {
            // The service class is loaded through the user manager's class loader, and all of its
            // methods are called by reflection.
            Object secretEncryptionServiceInternal = ComponentLocator.getComponent(
                    userManager.getClass().getClassLoader().loadClass("com.atlassian.bamboo.crypto.instance.SecretEncryptionServiceInternal")
            );
            Method isEncrypted = secretEncryptionServiceInternal.getClass().getMethod("isEncrypted", String.class);
            String ldapPassword = encryptedLdapPassword;
            // Only values the service reports as encrypted are decrypted; others are returned as
            // given. If decrypt returns null, Option.of gives none.
            boolean isEncryptedResult = (boolean) isEncrypted.invoke(secretEncryptionServiceInternal, encryptedLdapPassword);
            if (isEncryptedResult) {
                Method decrypt = secretEncryptionServiceInternal.getClass().getMethod("decrypt", String.class);
                ldapPassword = (String) decrypt.invoke(secretEncryptionServiceInternal, encryptedLdapPassword);
            }
            return Option.of(ldapPassword);
        } catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException e) {
            log.warn("Could not load method in LDAP password fetch: ", e);
        } catch (Exception e) {
            log.warn("Failed to fetch LDAP password: ", e);
        }
        return Option.none();
    }

    @Override
    public void hasUsedTraditionalLogin(HttpServletRequest request, HttpServletResponse response) {
        log.debug("Setting traditional login cookie");
        // Marks the browser as having used the normal login form.
        CookieUtil.setTraditionalLoginCookie(request, response);
    }

    @Override
    public void notLoginRequest(HttpServletRequest request, HttpServletResponse response) {
        log.debug("Removing traditional login cookie");
        // Drops the same cookie name that the traditional login marker uses.
        CookieUtil.removeCookie(request, response, "hasUsedTraditionalLogin");
    }

    @Override
    public boolean isSyncDirCompatible() {
        return false;
    }

    @Override
    public boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion() {
        // Parses the running version and compares it with 10.1 using the project's Version type.
        Version applicationVersion = Version.of(applicationProperties.getVersion());
        return applicationVersion.isLowerThan(Version.of("10.1"));
    }

    @Override
    public boolean isLicensed(Principal user) {
        // Looks up the Bamboo user by principal name, and canLogin decides licensing with no
        // second argument.
        BambooUser bambooUser = bambooUserManager.getBambooUser(user.getName());
        return canLogin(bambooUser, null);
    }

    @Override
    public String getForgotPasswordUrl() {
        return "/forgotPassword.action";
    }

    @Override public String getDefaultLicenseGroup() {
        return "bamboo-users";
    }

    @Override
    public boolean shouldIncludeContextPathInWebResource() {
        return false;
    }
}
