/*
 * Checks the Bamboo adapter built by HostAppFactory against a host seeded before each test. The
 * tests cover login routing and redirects, session handling, multipart uploads, provisioning
 * through transactions, inactive-user cleanup, secret decryption and version rules. Helpers build
 * requests under the "/bamboo" context and drive the adapter's filter entry point and post-login
 * step. Each test starts from a new host at 9.6.0 with one user, alice, so state does not leak
 * between tests.
 */
package org.obredor.atlaskerb.hostapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.util.RequestCacheThreadLocal;
import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.UserTemplate;
import com.opensymphony.xwork2.LocaleProvider;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.BambooStandin;

class BambooHostAppTest {

    /**
     * Every test changes users, groups, settings and counters through this object and then asserts
     * on it.
     */
    private BambooStandin host;
    /**
     * Alice is in "bamboo-users" and is the user most tests log in or check.
     */
    private UserTemplate alice;
    private BambooHostApp app;
    /**
     * Replaced on every dispatch, so assertions on it always see the most recent call.
     */
    private MockFilterChain chain;

    @BeforeEach
    void start() {
        // The host is built before the adapter, because create() reads the host's services and
        // version while it runs.
        host = new BambooStandin("9.6.0");
        alice = host.addUser("alice", "Alice Example", "alice@example.com", "bamboo-users");
        app = (BambooHostApp) HostAppFactory.create();
    }

    /**
     * The URI carries the "/bamboo" prefix and the context path is set to match, so internal path
     * code strips it: "/bamboo/x" becomes "/x".
     */
    private static MockHttpServletRequest request(String method, String path) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/bamboo" + path);
        request.setContextPath("/bamboo");
        return request;
    }

    /**
     * Each name gets the plug-in prefix and is stored as "true", for example "keytab" becomes
     * PREFIX + "keytab".
     */
    private void enable(String... settings) {
        for (String setting : settings) {
            host.setSetting(KerbConfManager.PREFIX + setting, "true");
        }
    }

    /**
     * Returns the response so tests can read its redirect or body; the chain stays in the field
     * for checks on whether the request was passed on.
     */
    private MockHttpServletResponse dispatch(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        app.dispatchToLogin(request, response, chain);
        return response;
    }

    /**
     * Each call uses a new response, so one redirect never carries over into the next assertion.
     */
    private MockHttpServletResponse afterLogin(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        app.postSuccessfulLoginWithKerberosAction(alice, request, response, new MockFilterChain());
        return response;
    }

    @Test
    void startPicksTheFileExtractorByVersion() throws Exception {
        // Reflection reads the private field, because the chosen extractor has no accessor.
        java.lang.reflect.Field extractor = BambooHostApp.class.getDeclaredField("fileExtractor");
        extractor.setAccessible(true);
        assertInstanceOf(BambooHostApp.Bamboo6FileExtractor.class, extractor.get(app));
        // A new host at 5.10.3 is built only for its effect: the next create() must pick the
        // Bamboo 5 extractor, and the assertion depends on that.
        new BambooStandin("5.10.3");
        assertInstanceOf(BambooHostApp.Bamboo5FileExtractor.class, extractor.get(HostAppFactory.create()));
    }

    @Test
    void failedLoginCountAddsToTheStoredCount() {
        // With 1 stored, setting 2 must give 3, so the set call adds to the count rather than
        // replacing it.
        host.failedLoginAttempts.put("alice", 1);
        assertTrue(app.setFailedLoginAttempts(alice, 2).isSuccess());
        assertEquals(3, app.getFailedLoginAttempts(alice).get());
        // A principal the host does not know gives a failed result rather than an exception.
        assertTrue(app.getFailedLoginAttempts(() -> "nobody").isFailure());
    }

    @Test
    void classifiesRequests() {
        // The ";jsessionid" path parameter must not stop the page from being recognised.
        assertTrue(app.isForceLoginRequestMapped(request("GET", "/allPlans.action;jsessionid=AB")));
        assertFalse(app.isForceLoginRequestMapped(request("GET", "/build/admin/edit.action")));
        MockHttpServletRequest forwarded = request("GET", "/build/view.action");
        // The servlet forward attribute holds the original URI, and a forwarded request is judged
        // by it rather than by its own path.
        forwarded.setAttribute("javax.servlet.forward.request_uri", "/bamboo/browse/PLAN-1");
        assertTrue(app.isForceLoginRequestMapped(forwarded));
        assertTrue(app.isPageWithLoginForm(request("GET", "/userlogin!doDefault.action")));
        assertTrue(app.isRequestMapped(null, "/userlogin.action"));
        // Only POSTs count as login requests, for both the form action and the REST session
        // endpoint.
        assertTrue(app.isLoginRequest(request("POST", "/userlogin.action")));
        assertTrue(app.isLoginRequest(request("POST", "/rest/auth/1/session")));
        assertFalse(app.isLoginRequest(request("GET", "/userlogin.action")));
    }

    @Test
    void dispatchesToTheLoginPage() throws Exception {
        // With no settings enabled, nothing redirects and the request goes down the chain.
        assertNull(dispatch(request("GET", "/allPlans.action")).getRedirectedUrl());
        assertNotNull(chain.getRequest());

        enable("keytab", "forceLogin");
        // The destination is the internal path plus "?", encoded: "/allPlans.action?" becomes
        // "%2FallPlans.action%3F".
        assertEquals("/bamboo/userlogin.action?trykerberos&os_destination=%2FallPlans.action%3F",
                dispatch(request("GET", "/allPlans.action")).getRedirectedUrl());
        MockHttpServletRequest page = request("GET", "/build/view.action");
        page.setQueryString("a=1");
        // This page gets a body instead of a redirect. Its refresh URL uses "nokerberos" and an
        // HTML-escaped "&amp;", and the query "a=1" is kept in the encoded destination.
        assertTrue(dispatch(page).getContentAsString()
                .contains("url=/bamboo/userlogin.action?nokerberos&amp;os_destination=%2Fbuild%2Fview.action%3Fa%3D1\""));
        MockHttpServletRequest samlLogout = request("GET", "/logout");
        samlLogout.setQueryString("SAMLResponse=abc");
        // A SAML logout response gets an empty destination, so the user is not sent back to the
        // logout URL.
        assertTrue(dispatch(samlLogout).getContentAsString().contains("os_destination=\""));
        MockHttpServletRequest loginPage = request("GET", "/userlogin.action");
        loginPage.setQueryString("nokerberos");
        // The login page asked with "nokerberos" gets no body and is passed down the chain.
        assertEquals("", dispatch(loginPage).getContentAsString());
        assertNotNull(chain.getRequest());
    }

    @Test
    void authenticateGivesAFreshSessionAndResetsTheCaptcha() {
        // A count of 4 is seeded so the check below shows it reset to 0.
        host.failedLoginAttempts.put("alice", 4);
        MockHttpServletRequest request = request("GET", "/");
        HttpSession old = request.getSession();
        old.setAttribute("stale", "x");
        assertSame(alice, app.authenticateWithProduct(request, new MockHttpServletResponse(), alice));
        // A new session object must replace the old one, and the "stale" attribute must not carry
        // over.
        assertNotSame(old, request.getSession());
        assertNull(request.getSession().getAttribute("stale"));
        assertTrue(app.isAppLoggedIn(request.getSession()));
        assertEquals(0, host.failedLoginAttempts.get("alice"));
        // The login time is stored on the user record, which the cleanup test relies on.
        assertNotNull(alice.getValue("lastAuthenticated"));
    }

    @Test
    void manualLoginCookieIsReportedAndDeletedOnTheLoginPage() {
        Cookie manual = new Cookie(CookieUtil.MANUAL_LOGIN_AFTER_LOGOUT_COOKIE, "true");
        MockHttpServletRequest loginPage = request("GET", "/userlogin.action");
        loginPage.setCookies(manual);
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertTrue(app.shouldLoginManually(loginPage, response));
        // On the login page the cookie is reported and also deleted, shown by max age 0.
        assertEquals(0, response.getCookie(CookieUtil.MANUAL_LOGIN_AFTER_LOGOUT_COOKIE).getMaxAge());

        MockHttpServletRequest other = request("GET", "/allPlans.action");
        other.setCookies(manual);
        response = new MockHttpServletResponse();
        assertTrue(app.shouldLoginManually(other, response));
        // On any other page the cookie is reported but left in place.
        assertNull(response.getCookie(CookieUtil.MANUAL_LOGIN_AFTER_LOGOUT_COOKIE));
        assertFalse(app.shouldLoginManually(request("GET", "/userlogin.action"), response));
        // A null request gives false rather than an exception.
        assertFalse(app.shouldLoginManually(null, response));
    }

    @Test
    void afterKerberosLoginGoesBackOrToTheSafeTarget() throws Exception {
        MockHttpServletRequest forced = request("GET", "/allPlans.action");
        forced.setQueryString("a=1");
        // A login forced on a normal page returns to that page, keeping the query string.
        assertEquals("/bamboo/allPlans.action?a=1", afterLogin(forced).getRedirectedUrl());
        MockHttpServletRequest login = request("GET", "/userlogin.action");
        login.addParameter("os_destination", "/browse/PLAN-1");
        // An os_destination parameter is followed and prefixed with the context path.
        assertEquals("/bamboo/browse/PLAN-1", afterLogin(login).getRedirectedUrl());
        login.setParameter("os_destination", "/userlogin.action");
        // A destination pointing back at the login page falls back to the context root, as does
        // having no destination.
        assertEquals("/bamboo/", afterLogin(login).getRedirectedUrl());
        assertEquals("/bamboo/", afterLogin(request("GET", "/userlogin.action")).getRedirectedUrl());
    }

    @Test
    void multipartRequestGivesFieldsAndTheFirstFile() throws Exception {
        MockHttpServletRequest request = request("POST", "/admin/upload.action");
        request.setContentType("multipart/form-data; boundary=XX");
        // The body has one form field, "plan", and one file, "keytab", separated by the boundary
        // "XX" with CRLF line endings.
        request.setContent(("--XX\r\nContent-Disposition: form-data; name=\"plan\"\r\n\r\nPLAN-1\r\n"
                + "--XX\r\nContent-Disposition: form-data; name=\"keytab\"; filename=\"krb5.keytab\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nKEYTAB\r\n--XX--\r\n").getBytes(StandardCharsets.UTF_8));
        JakartaMultiPartRequest parser = new JakartaMultiPartRequest();
        // Limits: 65536 bytes in total, at most 8 files and 4096 characters per string field.
        parser.setMaxSize("65536");
        parser.setMaxFiles("8");
        parser.setMaxStringLength("4096");
        parser.setDefaultEncoding("UTF-8");
        MultiPartRequestWrapper struts = new MultiPartRequestWrapper(parser, request, System.getProperty("java.io.tmpdir"), new LocaleProvider() {
            @Override public Locale getLocale() {
                return Locale.ENGLISH;
            }

            @Override public boolean isValidLocaleString(String locale) {
                return true;
            }

            @Override public boolean isValidLocale(Locale locale) {
                return true;
            }
        });

        // The size passed here matches the parser's total limit set above.
        MultipartHttpRequest multipart = app.getMultipartRequest(struts, 65536);
        assertEquals("PLAN-1", multipart.getParameter("plan"));
        assertArrayEquals("KEYTAB".getBytes(StandardCharsets.UTF_8), multipart.getFile("keytab"));
        assertEquals("krb5.keytab", multipart.getFilename("keytab"));
        request.addParameter("plan", "PLAN-2");
        // A plain request gives its parameters but no file or file name.
        MultipartHttpRequest plain = app.getMultipartRequest(request, 65536);
        assertEquals("PLAN-2", plain.getParameter("plan"));
        assertNull(plain.getFile("keytab"));
        assertNull(plain.getFilename("keytab"));
    }

    @Test
    void provisioningRunsInTransactionsWithTheRequestMarkedMutative() throws Exception {
        // The flag is read from the same thread-local cache the adapter writes to, and is cleared
        // first so an earlier test cannot supply it.
        Map<String, Object> requestCache = RequestCacheThreadLocal.getRequestCache();
        requestCache.clear();
        // Directory 1 has no delegated directory behind it and plays the internal directory below.
        Directory internal = host.addDirectory(1, null);
        app.addUser(internal, "bob", "Bob", "bob@example.com", Set.of("bamboo-users"), true);
        assertEquals(true, requestCache.get("bamboo.http.request.isMutative"));
        assertTrue(host.transactions > 0);
        UserTemplate bob = (UserTemplate) host.getUser("bob");
        assertTrue(host.isUserMemberOfGroup(bob, host.getGroup("bamboo-users")));
        // Adding a name that already exists throws rather than updating the user.
        assertThrows(UserAlreadyExistsException.class, () -> app.addUser(internal, "bob", "Bob", null, Set.of(), true));

        assertTrue(app.removeUserFromGroup(bob, "bamboo-users"));
        assertFalse(host.isUserMemberOfGroup(bob, host.getGroup("bamboo-users")));
        assertTrue(app.setDefaultGroups(bob, internal));
        // An unknown group gives false, not an exception.
        assertFalse(app.addUserToGroup(bob, "no-such-group"));
        host.addGroup("developers");
        // The group named in the "crowdGroups" setting is the one optionallyAddCrowdGroups must
        // add.
        host.setSetting(KerbConfManager.PREFIX + "crowdGroups", "developers");
        app.optionallyAddCrowdGroups(bob);
        assertTrue(host.isUserMemberOfGroup(bob, host.getGroup("developers")));

        app.updateUser(internal, "bob", "Robert", "robert@example.com", false);
        assertEquals("Robert", bob.getDisplayName());
        // After the update with false as its last argument, looking bob up again throws
        // InactiveAccountException; an unknown name throws UserNotFoundException.
        assertThrows(InactiveAccountException.class, () -> app.optionallyUpdateUserFromRemoteDirectory("bob", internal, false));
        assertThrows(UserNotFoundException.class, () -> app.optionallyUpdateUserFromRemoteDirectory("nobody", internal, false));

        DelegatedAuthenticationDirectory ldap = new DelegatedAuthenticationDirectory(2);
        ldap.putLdapEntry("carol", "Carol", "carol@example.com");
        Directory delegated = host.addDirectory(2, ldap);
        // A user is created only from an existing entry in a delegated directory: an unknown name
        // or the internal directory gives false.
        assertTrue(app.createDelegatedUser(delegated, "carol"));
        assertEquals("Carol", host.getUser("carol").getDisplayName());
        assertFalse(app.createDelegatedUser(delegated, "nobody"));
        assertFalse(app.createDelegatedUser(internal, "carol"));
        ldap.putLdapEntry("carol", "Carol Smith", "carol@example.com");
        // A changed remote entry is copied into the local user, so the display name follows the
        // directory.
        app.optionallyUpdateUserFromRemoteDirectory("carol", delegated, false);
        assertEquals("Carol Smith", host.getUser("carol").getDisplayName());
    }

    @Test
    void cleanupDeactivatesUsersInactiveForTheGivenDays() throws Exception {
        DateTime now = DateTime.now();
        // Times are stored as epoch milliseconds in text form, 40 days before the fixed "now".
        String longAgo = String.valueOf(now.minusDays(40).getMillis());
        alice.setValue("lastAuthenticated", longAgo);
        UserTemplate bob = host.addUser("bob", "Bob", "bob@example.com");
        bob.setValue("lastAuthenticated", longAgo);
        host.addUser("carol", "Carol", "carol@example.com").setValue("lastAuthenticated", String.valueOf(now.minusDays(2).getMillis()));
        // Dave has no login time at all, and the expected lists show he is never picked.
        host.addUser("dave", "Dave", "dave@example.com");

        // With 30 days, only bob is listed: carol logged in 2 days ago, dave never did, and alice,
        // passed as the first argument, is left out though she is 40 days inactive too.
        assertEquals(List.of("bob"), app.cleanupInactiveUsers("alice", new DryRunAttributes(true, 30), now, "run-1").getUsernames());
        // A dry run only lists users; bob stays active.
        assertTrue(bob.isActive());
        assertEquals(List.of("bob"), app.cleanupInactiveUsers("alice", new DryRunAttributes(false, 30), now, "run-2").getUsernames());
        assertFalse(bob.isActive());
        assertTrue(alice.isActive());
        // Zero days is refused with ConfigurationException.
        assertThrows(ConfigurationException.class, () -> app.cleanupInactiveUsers("alice", new DryRunAttributes(true, 0), now, "run-3"));
    }

    @Test
    void ldapPasswordIsDecryptedThroughTheSecretService() {
        // A value encrypted by the host comes back in plain text, and a value without the marker
        // is returned unchanged.
        assertEquals("secret", app.optionallyDecryptLdapPassword(host.encrypt("secret")));
        assertEquals("plain", app.optionallyDecryptLdapPassword("plain"));
        // A value with the "{ENC}" marker that cannot be decrypted is returned unchanged rather
        // than throwing.
        assertEquals("{ENC}not base64!", app.optionallyDecryptLdapPassword("{ENC}not base64!"));
    }

    @Test
    void traditionalLoginCookieIsSetAndRemoved() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        app.hasUsedTraditionalLogin(request("POST", "/userlogin.action"), response);
        // A login POST sets the cookie to "true".
        assertEquals("true", response.getCookie(CookieUtil.TRADITIONAL_LOGIN_COOKIE).getValue());
        response = new MockHttpServletResponse();
        app.notLoginRequest(request("GET", "/"), response);
        // A non-login request deletes it, shown by max age 0.
        assertEquals(0, response.getCookie(CookieUtil.TRADITIONAL_LOGIN_COOKIE).getMaxAge());
    }

    @Test
    void licensedUsersAreKnownAndActive() {
        assertTrue(app.isLicensed(alice));
        assertFalse(app.isLicensed(() -> "nobody"));
        alice.setActive(false);
        // A known user stops counting as licensed once inactive.
        assertFalse(app.isLicensed(alice));
        assertTrue(app.canAddUser());
        host.creative = false;
        // canAddUser follows the host's "creative" flag.
        assertFalse(app.canAddUser());
    }

    @Test
    void versionRulesAndConstants() {
        assertTrue(app.isLegacyLoginPageDefaultOnCurrentApplicationVersion());
        // The admin group name is null until a group named "bamboo-admin" exists.
        assertNull(app.getDefaultAdminGroupName());
        host.addGroup("bamboo-admin");
        assertEquals("bamboo-admin", app.getDefaultAdminGroupName());
        new BambooStandin("10.1.0");
        // A host at 10.1.0 reports that the legacy login page is not the default, while 9.6.0
        // reports that it is.
        assertFalse(HostAppFactory.create().isLegacyLoginPageDefaultOnCurrentApplicationVersion());
    }
}
