/*
 * Drives JiraHostApp through its request, login, user, licence, cleanup and profile code against
 * the JiraStandin environment that start builds, reading each outcome back from that environment
 * or from the Spring mock request and response. Settings written by set take effect on the app's
 * next call, so a test can change behaviour partway through by writing a setting and repeating a
 * request. req and get build requests under context "/jira" with raw query parameters, and go runs
 * one step and reduces its outcome to a comparable string. start must run before any step, because
 * it replaces jira, host, alice and app together.
 */
package org.obredor.atlaskerb.hostapp;

import static org.junit.jupiter.api.Assertions.*;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.crowd.embedded.encryptors.JiraEncryptor;
import com.atlassian.jira.event.user.BeforeUserAuthenticate;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.scim.ScimTenantConfig;
import org.obredor.atlaskerb.wrapper.crowd.CrowdUserWrapper;
import org.springframework.mock.web.*;

import standin.CrowdStandin;
import standin.JiraStandin;

/**
 * Every test begins on version 9.12.0 with alice in jira-software-users. A test that needs another
 * version calls start again, which discards the previous environment and app.
 */
class JiraHostAppTest {

    /**
     * The customer portal login path, which several classification and redirect rules treat apart
     * from login.jsp.
     */
    private static final String JSM_LOGIN = "/servicedesk/customer/user/login";
    /**
     * Request attribute holding the original URI of a forwarded request; setting it makes a
     * request look forwarded to the app.
     */
    private static final String FORWARD = "javax.servlet.forward.request_uri";

    private JiraStandin jira;
    private CrowdStandin host;
    private UserTemplate alice;
    private JiraHostApp app;
    private MockFilterChain chain;
    /**
     * The lambda reads app and alice when it runs, not when the field is set, so it follows any
     * app created by a later start call.
     */
    private final Step after = (q, s, c) -> app.postSuccessfulLoginWithKerberosAction(alice, q, s, c);

    @BeforeEach
    void start() {
        start("9.12.0");
    }

    private JiraHostApp start(String version) {
        jira = JiraStandin.start(version);
        host = jira.crowd;
        alice = host.addUser("alice", "Alice Example", "alice@example.com", "jira-software-users");
        // create builds the host app from the environment just started. Once a CrowdStandin for
        // another product has been constructed, create throws IllegalStateException instead, as
        // the first test shows.
        return app = (JiraHostApp) HostAppFactory.create();
    }

    private void set(String name, String value) {
        // Every key gets the plugin prefix, so callers pass only the short name: "forceLogin"
        // becomes "org.obredor.atlaskerb.forceLogin".
        host.setSetting("org.obredor.atlaskerb." + name, value);
    }

    /** Enabled providers, HARD on the portal login page; "b" also logs in again after logout. */
    private void providers(String... names) {
        set("identityProviders", Arrays.stream(names).map(n -> "{\"name\":\"" + n + "\",\"enabled\":true,\"ssoAfterLogout\":"
                + n.equals("b") + ",\"jsmRedirectProperties\":{\"redirectPolicy\":\"HARD\"}}").collect(Collectors.joining(",", "[", "]")));
    }

    /** A request under context "/jira"; query parameters are not decoded. */
    private static MockHttpServletRequest req(String method, String url) {
        // The limit of 2 keeps any later '?' inside the query string.
        String[] parts = url.split("\\?", 2);
        // Paths are given relative to the context, so "/browse/A-1" becomes the request URI
        // "/jira/browse/A-1".
        var req = new MockHttpServletRequest(method, "/jira" + parts[0]);
        req.setContextPath("/jira");
        if (parts.length > 1) {
            req.setQueryString(parts[1]);
            for (String pair : parts[1].split("&")) {
                // The limit of 2 keeps '=' inside values, and a bare key such as "nokerberos" gets
                // an empty value. Values keep their percent escapes, so
                // "x=logout%3FSAMLResponse%3Dabc" arrives unchanged.
                String[] kv = pair.split("=", 2);
                req.addParameter(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return req;
    }

    private static MockHttpServletRequest get(String url) {
        return req("GET", url);
    }

    private static MockHttpServletRequest with(MockHttpServletRequest req, String header, String value) {
        req.addHeader(header, value);
        return req;
    }

    private interface Step {
        void run(MockHttpServletRequest req, MockHttpServletResponse res, MockFilterChain chain) throws Exception;
    }

    /** Where the request went: "chain", "redirect URL", "forward URL", or the body written. */
    private String go(MockHttpServletRequest req, Step step) throws Exception {
        // A fresh chain per call lets tests read chain.getRequest() and chain.getResponse()
        // afterwards to see what the app passed on.
        var res = new MockHttpServletResponse();
        chain = new MockFilterChain();
        step.run(req, res, chain);
        // The checks run in this order, so a step that both invoked the chain and redirected
        // reports "chain". If none applies, the written body is returned, and the JSM tests search
        // it for target URLs.
        return chain.getRequest() != null ? "chain" : res.getRedirectedUrl() != null ? "redirect " + res.getRedirectedUrl()
                : res.getForwardedUrl() != null ? "forward " + res.getForwardedUrl() : res.getContentAsString();
    }

    private String go(String url) throws Exception {
        // The default step is dispatchToLogin on a GET, the path that anonymous page requests
        // take.
        return go(get(url), app::dispatchToLogin);
    }

    private static Set<String> keys(Collection<ApplicationUser> users) {
        // Compares users by key only, so order and object identity do not matter.
        return users.stream().map(ApplicationUser::getKey).collect(Collectors.toSet());
    }

    @Test
    void startResolvesTheLoginStoreThroughTheHostLoader() throws Exception {
        // Reads private fields by reflection to show that construction resolved each of them; a
        // null fails with the field's name.
        for (String field : new String[]{"recordLoginMethod", "loginComponent", "fromUser", "beforeUserAuthenticateClass"}) {
            var f = JiraHostApp.class.getDeclaredField(field);
            f.setAccessible(true);
            assertNotNull(f.get(app), field);
        }
        new CrowdStandin("Confluence", "8.0");
        // After a CrowdStandin for another product is constructed, create fails instead of
        // building another JiraHostApp.
        assertThrows(IllegalStateException.class, HostAppFactory::create);
    }

    @Test
    void classifiesRequests() {
        for (String login : new String[]{"/login.jsp", "/rest/auth/1/session", "/rest/gadget/1.0/login", JSM_LOGIN}) {
            assertTrue(app.isLoginRequest(req("POST", login)), login);
        }
        // Only POSTs count as login requests; a GET of the same page does not.
        assertFalse(app.isLoginRequest(get("/login.jsp")));
        assertTrue(app.isMainLoginPage(get(JSM_LOGIN)));
        assertTrue(app.isLogoutPage(get(JSM_LOGIN + "?logout=true")));
        assertTrue(app.isForceLoginRequestMapped(get("/browse/ABC-1")));
        assertTrue(app.isRestPathInternalAtlassianFunctionality(get("/rest/gadgets/1.0/x")));
        // A Basic header on the user-management REST path marks the request as a Crowd client
        // request.
        assertTrue(app.isJiraCrowdRequest(with(get("/rest/usermanagement/1/user"), "Authorization", "Basic YWxpY2U=")));
        assertTrue(app.shouldDoKerberosForURL(get("/browse/ABC-1")));
        // The portal login page is excluded from Kerberos by default; the kerberosJsm setting in
        // the next test lifts this.
        assertFalse(app.shouldDoKerberosForURL(get(JSM_LOGIN)));
        var afterLogout = with(get("/login.jsp"), "referer", "http://h/jira/logout");
        assertFalse(app.shouldAvoidKerberosDueToLogout(afterLogout)); // legacy login is the 9.x default
        set("legacyLoginExperience", "false");
        // With legacy login off, a login.jsp request whose referer is the logout URL now avoids
        // Kerberos.
        assertTrue(app.shouldAvoidKerberosDueToLogout(afterLogout));
    }

    @Test
    void forwardJsmKerberosCrowdAndLoginFormRules() {
        var forwarded = req("POST", "/login.jsp");
        forwarded.setAttribute(FORWARD, "/jira/x");
        // The forward attribute stops even a POST to login.jsp from counting as a login request.
        assertFalse(app.isLoginRequest(forwarded));
        forwarded.setRequestURI("/jira/browse/A-1");
        // While the request is still marked as forwarded, a browse path is not force-login mapped
        // either.
        assertFalse(app.isForceLoginRequestMapped(forwarded));
        set("kerberosJsm", "true");
        assertTrue(app.shouldDoKerberosForURL(get(JSM_LOGIN)));
        // kerberosJsm opens the portal login page to Kerberos, but its logout variant stays
        // excluded.
        assertFalse(app.shouldDoKerberosForURL(get(JSM_LOGIN + "?logout=true")));
        // A Basic value in plain "a:b" form is not taken as a Crowd request, and the next
        // assertion shows the path must also be the user-management one.
        assertFalse(app.isJiraCrowdRequest(with(get("/rest/usermanagement/1/user"), "Authorization", "Basic a:b")));
        assertFalse(app.isJiraCrowdRequest(with(get("/rest/api/2/user"), "Authorization", "Basic YWxpY2U=")));
        assertTrue(app.isPageWithLoginForm(get("/")));
        var comment = req("POST", "/rest/api/2/issue/A-1/comment");
        // A comment REST POST is not a login-form page until userdetailsInComments is on.
        assertFalse(app.isPageWithLoginForm(comment));
        set("userdetailsInComments", "true");
        assertTrue(app.isPageWithLoginForm(comment));
        // Only the POST that creates a comment qualifies; a GET of a single comment stays
        // excluded.
        assertFalse(app.isPageWithLoginForm(get("/rest/api/2/issue/A-1/comment/1")));
        set("legacyLoginExperience", "false");
        // With legacy login off, the dashboard no longer counts as a page with a login form.
        assertFalse(app.isPageWithLoginForm(get("/secure/Dashboard.jspa")));
    }

    @Test
    void dispatchToLoginSendsAnonymousPagesToTheLoginPage() throws Exception {
        // Path and query are both URL-encoded into os_destination: "/secure/ViewProfile.jspa?a=1"
        // becomes "%2Fsecure%2FViewProfile.jspa%3Fa%3D1".
        assertEquals("redirect /jira/login.jsp?os_destination=%2Fsecure%2FViewProfile.jspa%3Fa%3D1", go("/secure/ViewProfile.jspa?a=1"));
        set("forceLogin", "true");
        // forceLogin alone still lets an anonymous request for the root through.
        assertEquals("chain", go("/"));
        set("requireLogin", "true");
        // requireLogin sends the root to login.jsp with no destination, while the REST path below
        // is still passed on.
        assertEquals("redirect /jira/login.jsp", go("/"));
        assertEquals("chain", go("/rest/api/2/issue/A-1"));
        // The chain receives the app's response wrapper, not the mock response itself.
        assertInstanceOf(StatusPreservableHeaderAwareResponse.class, chain.getResponse());
        set("keytab", "http.keytab");
        // With a keytab set, the page is forwarded within the context instead of redirected. The
        // path stays raw and only the query is encoded: "?x=1" becomes "%3Fx%3D1".
        assertEquals("forward /login.jsp?os_destination=/browse/A-1%3Fx%3D1", go("/browse/A-1?x=1"));
        var forwarded = get("/login.jsp");
        forwarded.setAttribute(FORWARD, "/jira/browse/A-1");
        // A request already forwarded from the browse page passes through, so the forward above
        // does not repeat.
        assertEquals("chain", go(forwarded, app::dispatchToLogin));
    }

    @Test
    void jsmPagesGoToThePortalLoginAndSamlLogoutDropsTheTarget() throws Exception {
        // The body targets the portal login again with nokerberos appended and the HTML-escaped
        // "&amp;", re-encoding the destination so that "portal/1" becomes "portal%2F1". The next
        // assertion shows that the follow-up request is passed on.
        assertTrue(go(JSM_LOGIN + "?destination=portal/1").contains("url=/jira" + JSM_LOGIN + "?destination=portal%2F1&amp;nokerberos\""));
        assertEquals("chain", go(JSM_LOGIN + "?nokerberos"));
        // After logout the body targets login with noredirect and nokerberos. For provider "b",
        // whose ssoAfterLogout is true, noredirect is dropped.
        assertTrue(go(JSM_LOGIN + "?logout=true").contains("login?noredirect&amp;nokerberos\""));
        providers("b");
        assertTrue(go(JSM_LOGIN + "?logout=true").contains("login?nokerberos\""));
        // An anonymous portal page redirects to the portal login, not login.jsp. The encoded
        // destination ends in "%3F" even though the request had no query.
        assertEquals("redirect /jira" + JSM_LOGIN + "?os_destination=%2Fservicedesk%2Fcustomer%2Fportal%2F1%3F", go("/servicedesk/customer/portal/1"));
        // A referer under the customer portal lets an anonymous /secure request through.
        assertEquals("chain", go(with(get("/secure/x"), "referer", "/jira/servicedesk/customer/"), app::dispatchToLogin));
        // A parameter carrying a logout SAMLResponse leaves os_destination empty.
        assertEquals("forward /login.jsp?os_destination=", go("/login.jsp?x=logout%3FSAMLResponse%3Dabc"));
    }

    @Test
    void anonymousCommentCarriesTheUserDetails() throws Exception {
        set("userdetailsInComments", "true");
        var form = req("POST", "/secure/AddComment.jspa?comment=hi");
        form.setAttribute("usernameAnonymousUser", "alice");
        form.getSession().setAttribute("lockout_timestamp", 1L);
        assertEquals("chain", go(form, app::dispatchToLogin));
        var passed = chain.getRequest();
        assertEquals("[Alice Example|mailto:alice@example.com]\nhi", passed.getParameter("comment"));
        // The parameter map must agree with getParameter, so code reading either one sees the
        // rewritten comment.
        assertArrayEquals(new String[]{passed.getParameter("comment")}, passed.getParameterMap().get("comment"));
        // Passing the request on also removes the lockout_timestamp session attribute set above.
        assertNull(form.getSession().getAttribute("lockout_timestamp"));
        var rest = req("POST", "/rest/api/2/issue/A-1/comment");
        rest.setContent("{\"body\":\"hi\"}".getBytes());
        // bob has no account here, and the JSON body gets only the bare name as a prefix: "hi"
        // becomes "bob\nhi".
        rest.setAttribute("usernameAnonymousUser", "bob");
        assertEquals("chain", go(rest, app::dispatchToLogin));
        var body = chain.getRequest().getInputStream().readAllBytes();
        // The reported content length must match the rewritten body, which is longer than the
        // original.
        assertEquals(body.length, chain.getRequest().getContentLengthLong());
        assertEquals("bob\nhi", new ObjectMapper().readTree(body).get("body").asText());
    }

    @Test
    void afterLoginGoesToTheSafeTarget() throws Exception {
        var login = get("/login.jsp?os_destination=/browse/A-1");
        // The target is absolute, built from the mock's default http scheme and localhost host
        // plus the context and os_destination.
        assertEquals("http://localhost/jira/browse/A-1", app.getTargetAfterRedirect(login));
        // The redirect issued after login uses the context-relative form of that target.
        assertEquals("redirect /jira/browse/A-1", go(login, after));
        // An absolute destination on another host is not followed; the user lands on the context
        // root instead.
        assertEquals("redirect /jira/", go(get(JSM_LOGIN + "?absolute=true&destination=https://evil.example/x"), after));
        assertFalse(app.shouldLoginManually(login, null));
        // nokerberos forces a manual login, while a plain os_destination does not.
        assertTrue(app.shouldLoginManually(get("/login.jsp?nokerberos"), null));
    }

    @Test
    void afterLoginJsmRestDashboardAndManualLoginRules() throws Exception {
        // A destination under /plugins/servlet stays relative to the context, not the portal.
        assertEquals("/jira/plugins/servlet/x", app.getRedirectTarget(get(JSM_LOGIN + "?destination=/plugins/servlet/x")));
        assertEquals("http://localhost/jira/servicedesk/customer//browse/A-1", app.getTargetAfterRedirect(get(JSM_LOGIN + "?os_destination=/browse/A-1")));
        // "portal/1" resolves under /servicedesk/customer/, and an empty destination resolves to
        // that root.
        assertEquals("redirect /jira/servicedesk/customer/portal/1", go(get(JSM_LOGIN + "?destination=portal/1"), after));
        assertEquals("redirect /jira/servicedesk/customer/", go(get(JSM_LOGIN), after));
        // A REST request is passed on after login, and its os_destination is ignored.
        assertEquals("chain", go(get("/rest/api/2/myself?os_destination=/x"), after));
        set("sendToDashboardAfterLogin", "true");
        // sendToDashboardAfterLogin replaces the requested page with the context root.
        assertEquals("redirect /jira/", go(get("/browse/A-1"), after));
        assertTrue(app.shouldLoginManually(get("/secure/Logout!default.jspa"), null));
        // abortsso on the portal login, like the logout action, requires a manual login.
        assertTrue(app.shouldLoginManually(get(JSM_LOGIN + "?abortsso=true"), null));
    }

    @Test
    void authenticateWithProductLogsInOnAFreshSession() {
        var req = req("POST", "/login.jsp");
        var old = (MockHttpSession) req.getSession();
        app.authenticateWithProduct(req, null, alice);
        // The old session is invalidated, and the user is stored on a new session.
        assertTrue(old.isInvalid());
        assertSame(alice, req.getSession().getAttribute("seraph_defaultauthenticator_user"));
        // The first login sets the count to "1" and records the login time on the user.
        assertEquals("1", alice.getValue("login.count"));
        assertNotNull(alice.getValue("login.lastLoginMillis"));
        assertEquals("alice", ((BeforeUserAuthenticate) host.events.get(0)).getUsername());
        // start replaces host, so the event list checked next belongs to the 8.21.0 host, where
        // login fires no event.
        start("8.21.0").authenticateWithProduct(get("/"), null, alice);
        assertEquals(List.of(), host.events);
    }

    @Test
    void invalidateSessionEndsTheLogin() {
        var req = get("/logout");
        var session = (MockHttpSession) req.getSession();
        jira.loggedInUser = jira.getUserByName("alice");
        // Ends both the HTTP session and the user that jira holds as logged in.
        app.invalidateSession(new MockHttpServletResponse(), req);
        assertTrue(session.isInvalid());
        assertNull(jira.loggedInUser);
    }

    @Test
    void failedLoginCountIsKeptOnTheUser() {
        assertTrue(app.setFailedLoginAttempts(alice, 3).isSuccess());
        assertEquals(3, app.getFailedLoginAttempts(alice).get());
        var ghost = new UserTemplate("ghost", 1, "Ghost", "ghost@example.com", true);
        // A user the directory does not hold yields a failed result rather than an exception.
        assertTrue(app.setFailedLoginAttempts(ghost, 1).isFailure());
    }

    @Test
    void licencesComeFromApplicationRolesOrAdminRights() {
        jira.addRole(ApplicationKeys.SOFTWARE, "jira-software-users");
        jira.addRole(ApplicationKeys.SERVICE_DESK, "jsm-agents");
        host.addUser("bob", "Bob", null, "jsm-agents");
        var carol = host.addUser("carol", "Carol", null);
        assertTrue(app.isLicensed(alice));
        // carol is in no group, so she has no licence until she gets admin rights.
        assertFalse(app.isLicensed(carol));
        jira.addAdminUser("carol");
        assertTrue(app.isLicensed(carol));
        // Admin rights count for isLicensed but not for doesUserHaveApplicationLicense.
        assertFalse(app.doesUserHaveApplicationLicense("carol"));
        assertTrue(app.doesUserHaveApplicationLicense("bob"));
        assertTrue(app.isJsmUser("bob"));
        assertFalse(app.isJsmUser("alice"));
        // Only groups mapped to the Service Desk role count as JSM groups.
        assertEquals(Set.of("jsm-agents"), app.getJSMGroups().stream().map(g -> g.getName()).collect(Collectors.toSet()));
    }

    @Test
    void jsmCleanupListsAgentsWithoutRecentServiceDeskActivity() {
        jira.addRole(ApplicationKeys.SERVICE_DESK, "jsm-agents");
        for (String name : List.of("bob", "carol", "dave", "erin")) {
            host.addUser(name, name, null, "jsm-agents");
        }
        var now = new Date();
        jira.addIssue("SD-1", "service_desk", now);
        jira.addIssue("SW-1", "software", now);
        jira.addComment("SD-1", "bob", now);
        // A comment with no author must not break the scan.
        jira.addComment("SD-1", null, now);
        jira.addChange("SD-1", "carol", now);
        jira.addComment("SW-1", "dave", now);
        // 45 days ago, which is outside the 30-day window used below.
        jira.addComment("SD-1", "erin", new Date(now.getTime() - 45 * 86_400_000L));
        // bob commented on a service desk issue and carol changed one, so both count as active.
        // dave's only activity is on a software issue and erin's is 45 days old, so those two
        // remain; alice is not in jsm-agents.
        assertEquals(Set.of("dave", "erin"), keys(app.getUsersToJSMClean("alice", 30, null)));
        var given = List.of(jira.getUserByName("alice"), jira.getUserByName("bob"), jira.getUserByName("erin"));
        // Given an explicit list, only those users are checked: alice is not an agent and bob is
        // active, which leaves erin.
        assertEquals(Set.of("erin"), keys(app.getUsersToJSMClean("alice", 30, given)));
    }

    @Test
    void cleanupDeactivatesUsersInactiveForTheGivenDays() throws Exception {
        var now = DateTime.now();
        var bob = host.addUser("bob", "Bob", null);
        host.addUser("carol", "Carol", null).setValue("login.lastLoginMillis", "" + now.getMillis());
        alice.setValue("login.lastLoginMillis", "" + now.minusDays(40).getMillis());
        bob.setValue("login.lastLoginMillis", "" + now.minusDays(40).getMillis());
        // Under a 30-day limit, alice and bob are both 40 days idle, yet only bob is returned;
        // alice, the user named in the first argument, is left out.
        assertEquals(List.of("bob"), app.cleanupInactiveUsers("alice", new DryRunAttributes(true, 30), now, "1").getUsernames());
        // A dry run lists bob without deactivating him.
        assertTrue(bob.isActive());
        assertEquals(List.of("bob"), app.cleanupInactiveUsers("alice", new DryRunAttributes(false, 30), now, "2").getUsernames());
        assertFalse(bob.isActive());
        // A limit of zero days is rejected with ConfigurationException.
        assertThrows(ConfigurationException.class, () -> app.cleanupInactiveUsers("alice", new DryRunAttributes(false, 0), now, "3"));
    }

    @Test
    void scimCacheMapsNamesToExternalIdsOfTheTenantsGiven() throws Exception {
        // zed is created with the same number 2 that the tenant config "t2" carries.
        var zed = (UserTemplate) host.addUser(new UserTemplate("zed", 2, "Zed", "zed@example.com", true), null);
        var state = new ScimConfManager.ScimConfigState();
        app.readUsersIntoCache(state, io.vavr.collection.List.of(new ScimTenantConfig("t2", 2)));
        // Exact map equality shows that only zed enters t2's cache; alice is left out.
        assertEquals(Map.of("zed", zed.getExternalId()), state.getUserCache("t2"));
    }

    @Test
    void ldapPasswordIsDecryptedWithTheHostEncryptor() {
        var encrypted = new JiraEncryptor().encrypt("s3cret");
        assertEquals("s3cret", app.optionallyDecryptLdapPassword(encrypted));
        assertEquals("{ENC}%%", app.optionallyDecryptLdapPassword("{ENC}%%")); // undecryptable: kept
        var ldap = new DelegatedAuthenticationDirectory(2);
        ldap.setAttributes(Map.of("ldap.password", encrypted, "ldap.url", "ldap://ldap"));
        // The caching directory is unwrapped, and the directory it wraps is returned as the same
        // object.
        assertSame(ldap, app.getAuthorativeDirectory(new DbCachingRemoteDirectory(ldap)));
        // The password attribute is decrypted in place, while the other attributes keep their
        // values.
        assertEquals("s3cret", ldap.getValue("ldap.password"));
        assertEquals("ldap://ldap", ldap.getValue("ldap.url"));
    }

    @Test
    void userPropertiesAreWrittenAndOnlyMarkedOnesRemoved() {
        var props = jira.getPropertySet(jira.getUserByName("alice"));
        props.setString("jira.meta.own", "x");
        // Each property is stored under a "jira.meta." key, with a "jira.ksso." marker key whose
        // value names it.
        app.setUserProperties(alice, Map.of("dept", "R&D", "site", "Oslo"), false);
        assertEquals("jira.meta.dept", props.getString("jira.ksso.dept"));
        app.setUserProperties(alice, Map.of("dept", "Ops"), true);
        // With the remove flag set, the marked "site" and its marker are gone, "dept" is
        // rewritten, and the unmarked "jira.meta.own" stays.
        assertEquals(Set.of("jira.meta.own", "jira.meta.dept", "jira.ksso.dept"), new HashSet<>(props.getKeys()));
        assertEquals("Ops", props.getString("jira.meta.dept"));
    }

    @Test
    void avatarIsSetFromImageBytesAndReadBack(@TempDir Path dir) throws Exception {
        var png = new ByteArrayOutputStream();
        // A real 2 by 2 PNG, so that the bytes decode as an image.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        app.setUserProfilePicture("alice", "png", png.toByteArray(), dir);
        // The URL read back uses the id of the single stored avatar.
        var url = "/secure/useravatar?avatarId=" + jira.avatarImages.keySet().iterator().next();
        assertEquals(Map.of("alice", url), app.getUsersProfilePicture(List.of(alice)));
        assertEquals(Map.of("alice", url), app.getUsersProfilePictureForVelocity(List.of(new CrowdUserWrapper(alice))));
        // Bytes that are not an image are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> app.setUserProfilePicture("alice", "png", new byte[]{1}, dir));
        jira.avatarService.setAvatarsEnabled(false);
        // With avatars off the user maps to null; singletonMap is used because Map.of does not
        // accept null values.
        assertEquals(Collections.singletonMap("alice", null), app.getUsersProfilePicture(List.of(alice)));
    }

    @Test
    void jsmLoginPageRedirectsToTheOneHardProvider() {
        var jsm = get(JSM_LOGIN);
        providers("a");
        // Without jsmLogin there is no instant redirect, even with one HARD provider enabled.
        assertNull(app.getInstantRedirectProvider(jsm, null, null));
        set("jsmLogin", "true");
        assertEquals("a", app.getInstantRedirectProvider(jsm, null, null).getName());
        // noredirect suppresses the redirect.
        assertNull(app.getInstantRedirectProvider(get(JSM_LOGIN + "?noredirect"), null, null));
        var logout = get(JSM_LOGIN + "?logout=true");
        assertFalse(app.shouldEnableHardRedirect(logout));
        providers("b");
        // Hard redirect is off on the logout page, yet provider "b", which logs in again after
        // logout, is still returned there.
        assertEquals("b", app.getInstantRedirectProvider(logout, null, null).getName());
        providers("a", "b");
        // With two enabled HARD providers, none is chosen.
        assertNull(app.getInstantRedirectProvider(jsm, null, null));
    }

    @Test
    void rememberMeCookieIsIssuedForTheUser() {
        var res = new MockHttpServletResponse();
        app.setRememberMeCookie(req("POST", "/login.jsp"), res, "alice");
        // The cookie value is the token that jira maps back to alice.
        assertEquals("alice", jira.rememberMeTokens.get(res.getCookie("seraph.rememberme.cookie").getValue()));
    }

    @Test
    void databaseUrlIsMasked() {
        jira.databaseUrl = "jdbc:postgresql://db/jira?user=jira&password=secret";
        // Only the password value is masked; the user and the rest of the URL are kept.
        assertEquals("jdbc:postgresql://db/jira?user=jira&password=****", app.getDatabaseUrl());
    }

    @Test
    void editAccountRequestsAreRecognisedAndRead() {
        assertTrue(app.isEditAccountGetRequest(get("/secure/ViewProfile.jspa")));
        // Only a GET of the profile page counts as an edit-account GET.
        assertFalse(app.isEditAccountGetRequest(req("POST", "/secure/ViewProfile.jspa")));
        assertTrue(app.isEditAccountPostRequest(req("POST", "/secure/EditProfile.jspa")));
        var admin = req("POST", "/secure/admin/user/EditUser.jspa?editName=alice&fullName=Al");
        assertTrue(app.isAdminEditAccountPostRequest(admin));
        // Without "fullname" the name comes from "fullName"; once "fullname" is added, it takes
        // precedence.
        assertEquals("Al", app.getEditAccountName(admin));
        // The user is looked up by editName through the given host.
        assertEquals("alice", app.getEditAccountUser(host, admin).getUsername());
        admin.addParameter("fullname", "Alice");
        assertEquals("Alice", app.getEditAccountName(admin));
    }

    @Test
    void versionRulesAndAdminGroup() {
        // Null until a jira-administrators group exists.
        assertNull(app.getDefaultAdminGroupName());
        host.addGroup("jira-administrators");
        assertEquals("jira-administrators", app.getDefaultAdminGroupName());
        // version, syncDirCompatible, hasBeforeUserAuthenticateSupport, legacy login page by default
        for (String row : new String[]{"7.30 true false true", "8.13.5 true false true", "8.14.1 false false true",
                "8.22 true true true", "10.1.9 true true true", "10.2 true true false"}) {
            String version = row.split(" ")[0];
            // Each row restarts the environment at that version, replacing alice and app.
            start(version);
            // Rebuilding the whole row makes a failure show every flag for that version at once.
            assertEquals(row, version + " " + app.isSyncDirCompatible() + " " + app.hasBeforeUserAuthenticateSupport()
                    + " " + app.isLegacyLoginPageDefaultOnCurrentApplicationVersion());
        }
    }
}
