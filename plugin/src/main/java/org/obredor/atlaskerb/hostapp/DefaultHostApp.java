/*
 * Base class of the host adapters. It holds the services it was built with and the product-neutral
 * logic they share: request classification, the steps after a Kerberos login, session handling,
 * group membership and user upkeep through CrowdService, and decryption through the host's own
 * classes. Subclasses supply the abstract product facts, such as the login page and the licence
 * check, and may override any generic answer; many of these are false, null or empty here. The
 * login flow reads settings through kerbConfManager, builds targets from request parameters and
 * redirects through safeRedirect, which calls back into getLoginPage. idpConfManager and
 * hasRestApi are not final and are set later, so the generic code checks idpConfManager for null.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.identityproviders.IdpConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.UserCleanupResult;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the plug-in needs of its host product. The generic bodies here serve every product; each
 * product's adapter overrides what its pages, users and licences do differently.
 */
public abstract class DefaultHostApp {

    private static final Logger log = LoggerFactory.getLogger(DefaultHostApp.class);

    /** Users are read into the SCIM cache this many at a time. */
    static final int USER_BATCH_SIZE = 100;

    protected final TransactionTemplate transactionTemplate;
    protected final ApplicationProperties applicationProperties;
    protected final AuthenticationListener authenticationListener;
    protected final EventPublisher eventPublisher;
    protected final CrowdService crowdService;
    protected final SafeRedirect safeRedirect;
    protected final KerbConfManager kerbConfManager;
    /** Set by the factory; null where identity providers are not configured. */
    protected IdpConfManager idpConfManager;

    /** Paths that are logged in preemptively; a trailing "*" matches as a prefix. */
    protected final List<String> preemptivePathMappings = new ArrayList<>();
    /**
     * False by default, which makes isRestApi false for every path until a subclass sets it.
     */
    protected boolean hasRestApi;

    public DefaultHostApp(
            TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties,
            AuthenticationListener authenticationListener, EventPublisher eventPublisher,
            AuthenticationController authenticationController,
            PluginAccessor pluginAccessor, CrowdDirectoryService crowdDirectoryService,
            CrowdService crowdService, SafeRedirect safeRedirect,
            KerbConfManager kerbConfManager, JsonWrapper jsonWrapper
    ) {
        this.transactionTemplate = transactionTemplate;
        this.applicationProperties = applicationProperties;
        this.authenticationListener = authenticationListener;
        this.eventPublisher = eventPublisher;
        this.crowdService = crowdService;
        this.safeRedirect = safeRedirect;
        this.kerbConfManager = kerbConfManager;
    }

    // Product facts

    public abstract boolean isProductMatch(String product);

    /**
     * SafeRedirect compares this against a path with the context path removed, so it must be
     * returned without the context path, for example "/login.jsp".
     */
    public abstract String getLoginPage();

    /**
     * Must not be null, because getLogoutPages wraps it with List.of, which rejects null.
     */
    public abstract String getMainLogoutPage();

    public abstract String getStandardAuthenticatorClassName();

    public abstract String getUserManagerLink();

    public abstract String getForgotPasswordUrl();

    /**
     * setDefaultGroups adds users to this group; a name unknown to CrowdService makes that call
     * return false.
     */
    public abstract String getDefaultLicenseGroup();

    /** The administrators' group, or null when the host has none of that name. */
    public abstract String getDefaultAdminGroupName();

    public abstract int getDefaultApiServerPort();

    public abstract boolean isSyncDirCompatible();

    public abstract boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion();

    /**
     * doesUserHaveApplicationLicense calls this only for users that CrowdService knows.
     */
    public abstract boolean isLicensed(Principal user);

    public abstract Try<Integer> getFailedLoginAttempts(Principal principal);

    public abstract Try<Void> setFailedLoginAttempts(Principal principal, int count);

    public boolean isModificationOnGetSupported() {
        return true;
    }

    public boolean shouldIncludeContextPathInWebResource() {
        return true;
    }

    public boolean shouldCheckUserAccess() {
        return false;
    }

    public boolean canAddUser() {
        return true;
    }

    public String normalizeUsername(String username) {
        return username;
    }

    public Option<String> getAnonymousBrowsingSettingsUrl() {
        return Option.none();
    }

    public String getDatabaseUrl() {
        return null;
    }

    /** Request parameters that may carry the page to return to after login, in order. */
    public String[] getTargetUrlParameters() {
        // getRedirectTarget tries these names in order, and the first non-blank value wins.
        return new String[]{"os_destination"};
    }

    /** The user attribute holding the last login time in millis. */
    public String getLastLoginParameter() {
        return "login.lastLoginMillis";
    }

    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        // Returns the attribute's raw text. cleanupInactiveUsers skips users whose value is
        // missing or not all digits.
        return user.getValue(getLastLoginParameter());
    }

    // Requests

    public abstract boolean isRequestMapped(HttpServletRequest req, String requestPath);

    public abstract boolean isPageWithLoginForm(HttpServletRequest req);

    public abstract boolean isMainLoginPage(HttpServletRequest request);

    public abstract boolean isLoginRequest(HttpServletRequest req);

    public abstract void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException;

    /** Whether the request reached its page through a forward. */
    public boolean isForwarded(HttpServletRequest req) {
        // The servlet container sets this attribute on a forwarded request, so it is null for a
        // request that came straight from the client.
        return req.getAttribute("javax.servlet.forward.request_uri") != null;
    }

    public boolean isRestApi(String requestPath) {
        // A path that still carries the context path, such as "/jira/rest/x", does not match.
        return hasRestApi && requestPath.startsWith("/rest/");
    }

    /** A POST to the host's REST login endpoint. */
    public boolean isDefaultRestEndpointForAuthentication(HttpServletRequest req) {
        return "POST".equals(req.getMethod()) && "/rest/auth/1/session".equals(HttpUrlUtils.getInternalPath(req));
    }

    public List<String> getLogoutPages() {
        // Products with several logout pages override this. isLogoutPage matches the request's
        // internal path exactly against the list.
        return List.of(getMainLogoutPage());
    }

    public boolean isLogoutPage(HttpServletRequest req) {
        return getLogoutPages().contains(HttpUrlUtils.getInternalPath(req));
    }

    /** REST calls that the host's own pages make in the background. */
    public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
        String path = HttpUrlUtils.getInternalPath(request);
        // The match is by prefix, so "/rest/analytics/1.0/publish" counts; a null path gives
        // false.
        return StringUtils.startsWithAny(path, "/rest/webResources", "/rest/analytics", "/rest/capabilities");
    }

    /** Pages on which anonymous users are sent to log in; no generic page is. */
    public boolean isForceLoginRequestMapped(HttpServletRequest req) {
        return false;
    }

    public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequest req) {
        return false;
    }

    public boolean isJiraCrowdRequest(HttpServletRequest req) {
        return false;
    }

    public boolean isJsmLoginPage(HttpServletRequest req) {
        return false;
    }

    public boolean isJsmLogoutPage(HttpServletRequest req) {
        return false;
    }

    public boolean isEditAccountGetRequest(HttpServletRequest req) {
        return false;
    }

    public boolean isAdminEditAccountGetRequest(HttpServletRequest req) {
        return false;
    }

    public boolean isEditAccountPostRequest(HttpServletRequest req) {
        return false;
    }

    public boolean isAdminEditAccountPostRequest(HttpServletRequest req) {
        return false;
    }

    public String getEditAccountName(HttpServletRequest req) {
        return null;
    }

    public String getEditAccountEmail(HttpServletRequest req) {
        return null;
    }

    public UserProfile getEditAccountUser(com.atlassian.sal.api.user.UserManager userManager, HttpServletRequest req) {
        return null;
    }

    public boolean shouldDoKerberosForURL(HttpServletRequest req) {
        return true;
    }

    public boolean shouldAvoidKerberosDueToLogout(HttpServletRequest req) {
        return false;
    }

    public boolean shouldRequireCanLogin(HttpServletRequest req) {
        return true;
    }

    /** Anonymous users are sent to the login page when Kerberos is set up and login is forced. */
    public boolean shouldDispatchToLoginPage(KerbConfManager kerbConfManager) {
        // Both conditions must hold: a keytab with forceLogin off, or forceLogin without a keytab,
        // lets anonymous users through.
        return kerbConfManager.isKeytabConfigured() && kerbConfManager.isForceLogin();
    }

    /** The administrator's choice, or the default of the host's version. */
    public boolean shouldUseLegacyLoginExperience() {
        Boolean chosen = kerbConfManager.getLegacyLoginExperience();
        // An explicit "false" wins even on a version whose default is the legacy page. Only a
        // setting that was never made falls back to the version.
        return chosen != null ? chosen : isLegacyLoginPageDefaultOnCurrentApplicationVersion();
    }

    public MultipartHttpRequest getMultipartRequest(HttpServletRequest req, long maxSize) {
        // The generic reader sees only plain request parameters and never any files: getFile and
        // getFilename always return null, so products that accept uploads must override this.
        return new MultipartHttpRequest(req) {
            @Override public String getParameter(String name) {
                return request.getParameter(name);
            }

            @Override public byte[] getFile(String name) {
                return null;
            }

            @Override public String getFilename(String name) {
                return null;
            }
        };
    }

    // Login flow

    public abstract Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user);

    /** Logs in by hand, not with Kerberos: asked for by "nokerberos", or just after a logout. */
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
        // Without a request there is nothing to ask for, so Kerberos is not bypassed.
        if (req == null) {
            return false;
        }
        // "nokerberos" counts whenever it is present, even with no value, as in "?nokerberos".
        return req.getParameter("nokerberos") != null || hasManualLoginAfterLogoutCookie(req);
    }

    public boolean hasManualLoginAfterLogoutCookie(HttpServletRequest req) {
        return CookieUtil.hasCookie(req, CookieUtil.MANUAL_LOGIN_AFTER_LOGOUT_COOKIE);
    }

    public void deleteManualLoginCookie(HttpServletRequest req, HttpServletResponse res) {
        CookieUtil.removeCookie(req, res, CookieUtil.MANUAL_LOGIN_AFTER_LOGOUT_COOKIE);
    }

    public void hasUsedTraditionalLogin(HttpServletRequest request, HttpServletResponse response) {
    }

    public void notLoginRequest(HttpServletRequest request, HttpServletResponse response) {
    }

    protected boolean isAppLoggedIn(HttpSession session) {
        // The session must not be null. Only the presence of an attribute under this key is
        // checked.
        return session.getAttribute("seraph_defaultauthenticator_user") != null;
    }

    /** Sends the browser on to the URL with an HTML meta refresh. */
    public void metaRefresh(HttpServletResponse resp, String url) throws IOException {
        // Headers and content type are set before the body is written, because once the writer
        // flushes, the response is committed and later headers are lost. Setting the type before
        // getWriter also makes the writer use UTF-8.
        preventCaching(resp);
        resp.setContentType("text/html;charset=UTF-8");
        // Escaping stops a quote or angle bracket in the URL from ending the content attribute or
        // the tag early.
        resp.getWriter().write("<html><head><meta http-equiv=\"refresh\" content=\"0; url="
                + StringEscapeUtils.escapeHtml4(url) + "\"></head></html>");
    }

    public void preventCaching(HttpServletResponse res) {
        res.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        res.setHeader("Pragma", "no-cache");
        // Date 0 is the epoch, a time long past, so the page counts as expired at once.
        res.setDateHeader("Expires", 0);
    }

    /** The context path and the first target parameter given, or null. */
    public String getRedirectTarget(HttpServletRequest req) {
        for (String parameter : getTargetUrlParameters()) {
            String target = req.getParameter(parameter);
            if (StringUtils.isNotBlank(target)) {
                // The target is appended as it stands: with context "/jira" and os_destination
                // "/browse/X-1" the result is "/jira/browse/X-1". A blank value is skipped in
                // favour of the next parameter.
                return req.getContextPath() + target;
            }
        }
        return null;
    }

    /** The redirect target as an absolute URL on the request's host, or null. */
    public String getTargetAfterRedirect(HttpServletRequest request) {
        String target = getRedirectTarget(request);
        // Cuts the context path off again by its length and puts the request's base URL in its
        // place; for "/jira/browse/X-1" the part appended is "/browse/X-1".
        return target == null ? null : HttpUrlUtils.extractRequestBaseUrl(request) + target.substring(request.getContextPath().length());
    }

    public boolean sendToDashboardAfterLogin() {
        return false;
    }

    /**
     * Sends the user to the target after a Kerberos login, else to the dashboard when so set, else
     * on down the chain.
     */
    public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Caching is switched off first, so neither the redirect nor the page reached through the
        // chain is stored.
        preventCaching(res);
        String target = getRedirectTarget(req);
        if (target != null) {
            // The target still passes through SafeRedirect, so a target on another host or on the
            // login page ends at the context root instead.
            safeRedirect.sendRedirect(target, req, res, this);
        } else if (sendToDashboardAfterLogin()) {
            res.sendRedirect(req.getContextPath() + "/");
        } else {
            chain.doFilter(req, res);
        }
    }

    /** Gives the request a new session id, carrying the attributes over, as the host's login does. */
    public void seraphLikeInvalidateSession(HttpServletRequest req) {
        // getSession(false) leaves a request without a session untouched instead of creating one.
        HttpSession session = req.getSession(false);
        if (session == null) {
            return;
        }
        Map<String, Object> attributes = new HashMap<>();
        // Attributes are copied out before invalidate, because reading them from an invalidated
        // session throws IllegalStateException.
        Collections.list(session.getAttributeNames()).forEach(name -> attributes.put(name, session.getAttribute(name)));
        session.invalidate();
        // The new session has a new id; only the attributes are carried over from the old one.
        HttpSession fresh = req.getSession(true);
        attributes.forEach(fresh::setAttribute);
    }

    public void invalidateSession(HttpServletResponse res, HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    public void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
    }

    /** Tells the host's listeners that the user logged in. */
    public void publishUserAuthenticatedEvent(Principal user, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // The event carries only the user's name, so listeners must look up anything else
        // themselves.
        eventPublisher.publish(new UserAuthenticatedEvent(user.getName()));
    }

    /** A known, active user. */
    public boolean canLogin(Principal user, HttpServletRequest req) {
        // A null principal, an unknown name or an inactive user all give false.
        User crowdUser = user == null ? null : crowdService.getUser(user.getName());
        return crowdUser != null && crowdUser.isActive();
    }

    // Identity providers

    /** An instant redirect is possible with identity providers, unless "noredirect" is asked. */
    public boolean shouldEnableHardRedirect(HttpServletRequest req) {
        // This null check also guards getInstantRedirectProvider, which reads idpConfManager only
        // after this check has passed.
        return idpConfManager != null && req.getParameter("noredirect") == null;
    }

    /**
     * On the main login page, the one enabled provider that redirects at once; null with none or
     * several, or when the user logs in by hand.
     */
    public IdpConfiguration getInstantRedirectProvider(HttpServletRequest req, HttpServletResponse resp, SsoScriptLoginHookUrlReadingCondition loginScriptCondition) {
        // The checks short-circuit in order, so idpConfManager is never read while it is null, and
        // a manual login always shows the login page.
        if (!isMainLoginPage(req) || !shouldEnableHardRedirect(req) || shouldLoginManually(req, resp)) {
            return null;
        }
        List<IdpConfiguration> hard = idpConfManager.getIdentityProviders().stream()
                .filter(idp -> idp.isEnabled() && idp.getRedirectPolicy() == IdpConfiguration.RedirectPolicy.HARD)
                .collect(Collectors.toList());
        // Exactly one provider is needed: with two enabled HARD providers the user must choose, so
        // nothing redirects at once.
        return hard.size() == 1 ? hard.get(0) : null;
    }

    // Users

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public List<Group> getAllGroups() {
        return new ArrayList<>(crowdService.getGroups());
    }

    public void addUser(Directory directory, String username, String fullName, String email, Set<String> groups, boolean isActive) throws UserAlreadyExistsException {
        // The lookup comes first, so an existing name is reported with the given directory's id in
        // the exception and nothing is added.
        if (crowdService.getUser(username) != null) {
            throw new UserAlreadyExistsException(directory.getId(), username);
        }
        try {
            // No password is set. Groups are added one at a time once the user exists; an unknown
            // group is skipped, since addUserToGroup only returns false for it.
            User user = crowdService.addUser(new UserTemplate(username, directory.getId(), fullName, email, isActive), null);
            groups.forEach(group -> addUserToGroup(user, group));
        } catch (OperationNotPermittedException e) {
            // A refused add is logged and swallowed, so the caller sees no error and no groups are
            // added.
            log.warn("Could not add user {}", username, e);
        }
    }

    public void updateUser(Directory directory, String username, String fullName, String email, boolean isActive) {
        try {
            // The template replaces full name, email and active state together, so every field
            // must be passed, not only the changed ones.
            crowdService.updateUser(new UserTemplate(username, directory.getId(), fullName, email, isActive));
        } catch (OperationNotPermittedException e) {
            log.warn("Could not update user {}", username, e);
        }
    }

    /** False when the user or the group is unknown, or the host refuses. */
    public boolean addUserToGroup(Principal principal, String groupName) {
        return changeMembership(principal, groupName, true);
    }

    public boolean removeUserFromGroup(Principal principal, String groupName) {
        return changeMembership(principal, groupName, false);
    }

    private boolean changeMembership(Principal principal, String groupName, boolean add) {
        User user = crowdService.getUser(principal.getName());
        Group group = crowdService.getGroup(groupName);
        if (user == null || group == null) {
            return false;
        }
        try {
            // Adding checks membership first, so adding twice is harmless and still returns true;
            // removing is attempted without that check.
            if (!add) {
                crowdService.removeUserFromGroup(user, group);
            } else if (!crowdService.isUserMemberOfGroup(user, group)) {
                crowdService.addUserToGroup(user, group);
            }
            // True means the call went through, not that the membership changed.
            return true;
        } catch (OperationNotPermittedException e) {
            log.warn("Could not change the membership of user {} in group {}", user.getName(), groupName, e);
            return false;
        }
    }

    /** Adds the user to the product's default licence group. */
    public boolean setDefaultGroups(Principal principal, Directory directory) {
        // Returns false when the licence group is unknown to CrowdService or the host refuses the
        // change.
        return addUserToGroup(principal, getDefaultLicenseGroup());
    }

    /** Adds the user to the groups that the settings give every user who logs in. */
    public void optionallyAddCrowdGroups(com.atlassian.crowd.model.user.User user) {
        // Each group is tried on its own, so an unknown or refused group does not stop the rest.
        // Results are not reported.
        kerbConfManager.getCrowdGroups().forEach(group -> addUserToGroup(user, group));
    }

    /** Copies the user from the directory's LDAP into the host; false when that is not possible. */
    public boolean createDelegatedUser(Directory directory, String username) {
        RemoteDirectory remote = getRemoteDirectory(directory);
        // Only a directory that delegates authentication can copy users from LDAP; any other
        // directory gives false.
        if (!(remote instanceof DelegatedAuthenticationDirectory)) {
            return false;
        }
        try {
            addOrUpdateLdapUser(username, (DelegatedAuthenticationDirectory) remote);
            return true;
        } catch (UserNotFoundException | OperationFailedException e) {
            log.warn("Could not create delegated user {}", username, e);
            return false;
        }
    }

    public void addOrUpdateLdapUser(String username, DelegatedAuthenticationDirectory remote) throws UserNotFoundException, OperationFailedException {
        remote.addOrUpdateLdapUser(username);
    }

    /**
     * Refreshes a user of a delegated directory from its LDAP, unless just created from it, and
     * lets only active users on.
     */
    public void optionallyUpdateUserFromRemoteDirectory(String username, Directory directory, boolean isNewlyCreatedUser) throws OperationFailedException, UserNotFoundException, InactiveAccountException {
        RemoteDirectory remote = getRemoteDirectory(directory);
        // A user just copied from LDAP is not refreshed a second time.
        if (!isNewlyCreatedUser && remote instanceof DelegatedAuthenticationDirectory) {
            addOrUpdateLdapUser(username, (DelegatedAuthenticationDirectory) remote);
        }
        // The lookup comes after the refresh, so the active check sees the user as stored after
        // it.
        User user = crowdService.getUser(username);
        if (user == null) {
            throw new UserNotFoundException(username);
        }
        if (!user.isActive()) {
            throw new InactiveAccountException(username);
        }
    }

    /** Refreshes the user from the directory's LDAP when the directory is a delegated one. */
    public void optionallyUpdateDelegatedUser(Directory directory, com.atlassian.crowd.model.user.User user) {
        RemoteDirectory remote = getRemoteDirectory(directory);
        if (remote instanceof DelegatedAuthenticationDirectory) {
            try {
                addOrUpdateLdapUser(user.getName(), (DelegatedAuthenticationDirectory) remote);
            } catch (CrowdException e) {
                log.warn("Could not update delegated user {}", user.getName(), e);
            }
        }
    }

    private RemoteDirectory getRemoteDirectory(Directory directory) {
        // The loader is fetched on every call and maps the configured directory to its
        // implementation.
        return ComponentLocator.getComponent(DirectoryInstanceLoader.class).getDirectory(directory);
    }

    /**
     * Deactivates the active users whose last login is older than the run's time less the given
     * days, or only lists them on a dry run. Users who never logged in and the current user are
     * left alone.
     */
    public UserCleanupResult cleanupInactiveUsers(String currentUserName, DryRunAttributes dryRunAttributes, DateTime runTimestamp, String runId) throws ConfigurationException {
        // Zero or negative days would put the cutoff at or after the run time, which marks nearly
        // every user, so they are refused along with a missing request.
        if (dryRunAttributes == null || dryRunAttributes.getInactiveDays() < 1) {
            throw new ConfigurationException("User cleanup needs a number of inactive days of at least 1");
        }
        // With 30 inactive days the cutoff is the run time less 30 days, in millis. A last login
        // exactly at the cutoff is kept; one a millisecond earlier is listed.
        long cutoff = runTimestamp.minusDays(dryRunAttributes.getInactiveDays()).getMillis();
        List<String> inactive = new ArrayList<>();
        for (User user : crowdService.getUsers()) {
            String lastLogin = getLastLoginMillisFromUserWithAttributes(crowdService.getUserWithAttributes(user.getName()));
            // Skipped users are: inactive users, the user running the cleanup, users whose
            // last-login value is missing or not all digits, and users with recent logins.
            // isNumeric also rejects "" and a minus sign.
            if (!user.isActive() || user.getName().equals(currentUserName) || !StringUtils.isNumeric(lastLogin)
                    || Long.parseLong(lastLogin) >= cutoff) {
                continue;
            }
            // The name is listed before deactivation, and updateUser only logs a refusal, so a
            // listed user may still be active.
            inactive.add(user.getName());
            if (!dryRunAttributes.isDryRun()) {
                updateUser(user::getDirectoryId, user.getName(), user.getDisplayName(), user.getEmailAddress(), false);
            }
        }
        return new UserCleanupResult(runId, dryRunAttributes.isDryRun(), inactive);
    }

    /** Reads each tenant's users, in batches, into the tenant's cache of names to external ids. */
    public void readUsersIntoCache(ScimConfManager.ScimConfigState state, io.vavr.collection.List<ScimTenantConfig> tenantConfigs) {
        for (ScimTenantConfig tenant : tenantConfigs) {
            // Users are fetched anew for each tenant and filtered by that tenant's directory id.
            List<User> users = crowdService.getUsers().stream()
                    .filter(user -> user.getDirectoryId() == tenant.getDirectoryId())
                    .collect(Collectors.toList());
            // With 250 users in a tenant, the batches cover indexes 0 to 99, 100 to 199 and 200 to
            // 249; Math.min keeps the last batch within the list.
            for (int i = 0; i < users.size(); i += USER_BATCH_SIZE) {
                List<User> batch = users.subList(i, Math.min(users.size(), i + USER_BATCH_SIZE));
                // Each batch is mapped into a fresh map and merged into the tenant's cache, so a
                // name already cached takes the new value.
                state.getUserCache(tenant.getTenantId()).putAll(mapNameToExternalId(batch, new HashMap<>()));
            }
        }
    }

    public Map<String, String> mapNameToExternalId(List<User> userBatch, Map<String, String> userData) {
        for (User user : userBatch) {
            // The cast requires the users to be Crowd model users. A later user with the same name
            // overwrites the earlier entry, and the given map is filled and returned.
            userData.put(user.getName(), ((com.atlassian.crowd.model.user.User) user).getExternalId());
        }
        return userData;
    }

    public boolean isJsmUser(String username) {
        return false;
    }

    public Set<Group> getJSMGroups() {
        return Set.of();
    }

    public boolean doesUserHaveApplicationLicense(String username) {
        User user = crowdService.getUser(username);
        // Unknown users count as unlicensed without isLicensed being asked.
        return user != null && isLicensed(user);
    }

    public void setUserProperties(User user, Map<String, String> properties, boolean isRemoveUnusedUserAttributes) {
    }

    public Map<String, String> getUsersProfilePicture(List<User> users) {
        return Map.of();
    }

    public Map<String, String> getUsersProfilePictureForVelocity(List<CrowdUserWrapper> users) {
        return Map.of();
    }

    public void setUserProfilePicture(String userName, String fileExtension, byte[] imageBytes, Path avatarDirPath) {
    }

    // Directories

    /** The LDAP password as given; products that store it encrypted decrypt it. */
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
        return ldapPasswordParameter;
    }

    /**
     * Decrypts a secret with the host's encryptor: both classes are loaded by name from the host's
     * class loader, the component manager hands out the encryptor, which decrypts. None on failure.
     */
    protected Option<String> decryptLdapPassword(String secret, String encryptorClassName, String componentManagerClassName) {
        try {
            // Classes are resolved through the parent of this class's loader, not through the
            // plug-in's own loader.
            ClassLoader hostClassLoader = getClass().getClassLoader().getParent();
            Class<?> encryptorClass = hostClassLoader.loadClass(encryptorClassName);
            Class<?> componentManagerClass = hostClassLoader.loadClass(componentManagerClassName);
            // getComponent is static, hence the null target. It is handed the encryptor class and
            // returns an instance of it.
            Object encryptor = componentManagerClass.getMethod("getComponent", Class.class).invoke(null, encryptorClass);
            // Option.of turns a null decrypt result into none as well.
            return Option.of((String) encryptorClass.getMethod("decrypt", String.class).invoke(encryptor, secret));
        } catch (Exception e) {
            // Any failure, from a missing class to an exception thrown by decrypt or a non-String
            // result, is logged and gives none.
            log.warn("Could not decrypt the LDAP password", e);
            return Option.none();
        }
    }

    /** The remote directory that the caching directory copies from. */
    public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance) {
        // Callers get the remote source that the caching directory copies from, not the cached
        // copy.
        return directoryInstance.getRemoteDirectory();
    }

    /** Published when a user has logged in through the plug-in. */
    public static class UserAuthenticatedEvent {
        private final String username;

        public UserAuthenticatedEvent(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }
}
