/*
 * Runs one request through the plug-in's host adapter from the command line. The first argument
 * picks the host, which is then seeded with the user alice and with keytab, requireLogin and
 * forceLogin switched on. HostAppFactory then supplies the adapter. The second argument becomes a
 * mock GET request, and the outcome of dispatchToLogin is printed field by field. The same request
 * then logs alice in through authenticateWithProduct, and the session attributes left behind are
 * listed.
 */
package org.obredor.atlaskerb.example;

import com.atlassian.crowd.embedded.api.User;

import java.util.Collections;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.DefaultHostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.BambooStandin;
import standin.CrowdStandin;
import standin.JiraStandin;

/**
 * Plays the host for one request: builds the stand-in host of the product named, seeds a user and
 * the Kerberos settings, starts the plug-in, sends it the request path given, then logs the user in.
 * Usage: Example jira|bamboo PATH[?QUERY]
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        String product = args.length > 0 ? args[0] : "jira";
        String path = args.length > 1 ? args[1] : "/";
        // Any product other than "bamboo", in any letter case, falls back to the JiraStandin host,
        // so a misspelt product name runs that host.
        CrowdStandin host = "bamboo".equalsIgnoreCase(product) ? new BambooStandin("9.6.0") : JiraStandin.start("9.12.0").crowd;
        User alice = host.addUser("alice", "Alice Example", "alice@example.com");
        // The keys are built exactly as KerbConfManager reads them, PREFIX plus the name. With a
        // keytab and forceLogin both set, the generic shouldDispatchToLoginPage answers true.
        host.setSetting(KerbConfManager.PREFIX + "keytab", "/etc/krb5.keytab");
        host.setSetting(KerbConfManager.PREFIX + "requireLogin", "true");
        host.setSetting(KerbConfManager.PREFIX + "forceLogin", "true");

        DefaultHostApp hostApp = HostAppFactory.create();
        System.out.println("Started " + hostApp.getClass().getSimpleName() + " for " + host.getDisplayName() + " " + host.getVersion());

        // Product "Jira" gives context path "/jira". The request URI below is this context path
        // plus the path part of the second argument.
        String contextPath = "/" + product.toLowerCase();
        // The split happens only at the first "?": "/browse?os_destination=/x&a" gives path
        // "/browse" and query "os_destination=/x&a". The loop below turns the query into
        // os_destination="/x" and a="". Values are not URL-decoded.
        String[] pathAndQuery = path.split("\\?", 2);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", contextPath + pathAndQuery[0]);
        request.setContextPath(contextPath);
        if (pathAndQuery.length > 1) {
            request.setQueryString(pathAndQuery[1]);
            for (String parameter : pathAndQuery[1].split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                request.addParameter(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
            }
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        hostApp.dispatchToLogin(request, response, chain);
        System.out.println("dispatchToLogin " + request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
        System.out.println("  status:    " + response.getStatus());
        System.out.println("  Location:  " + response.getRedirectedUrl());
        System.out.println("  forward:   " + response.getForwardedUrl());
        System.out.println("  body:      " + response.getContentAsString());
        // MockFilterChain keeps the request it was called with, so a null request means the chain
        // was never called.
        System.out.println("  chain:     " + (chain.getRequest() != null ? "passed on" : "stopped"));

        MockHttpServletResponse loginResponse = new MockHttpServletResponse();
        // The login reuses the request from the dispatch, so any session the dispatch created is
        // the one the login writes to. This response is separate and is not printed.
        hostApp.authenticateWithProduct(request, loginResponse, alice);
        System.out.println("authenticateWithProduct " + alice.getName());
        // getSession() creates an empty session when the login left none, and the loop then prints
        // nothing.
        for (String name : Collections.list(request.getSession().getAttributeNames())) {
            System.out.println("  session " + name + " = " + request.getSession().getAttribute(name));
        }
    }
}
