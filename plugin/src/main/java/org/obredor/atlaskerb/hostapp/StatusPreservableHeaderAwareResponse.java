/*
 * Wraps a servlet response and records every status and header passed through it, while still
 * forwarding each call to the wrapped response. The filter can then read the status and headers
 * from this wrapper after the chain has run. Status changes come from setStatus, both sendError
 * forms and sendRedirect. Header reads are answered only from what passed through this wrapper.
 */
package org.obredor.atlaskerb.hostapp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response that remembers the status and headers it was given, so the filter can read them
 * after the chain has run.
 */
public class StatusPreservableHeaderAwareResponse extends HttpServletResponseWrapper {

    /**
     * Stays 200 when nothing in the chain sets a status, so a response that was never touched
     * reads as OK.
     */
    private int status = SC_OK;
    /**
     * Insertion order is kept so getHeaderNames lists names in the order they were first set. Keys
     * are matched exactly as written.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<>();

    public StatusPreservableHeaderAwareResponse(HttpServletResponse response) {
        super(response);
    }

    @Override public void setStatus(int status) {
        this.status = status;
        super.setStatus(status);
    }

    @Override public void sendError(int status) throws IOException {
        this.status = status;
        super.sendError(status);
    }

    @Override public void sendError(int status, String message) throws IOException {
        this.status = status;
        super.sendError(status, message);
    }

    @Override public void sendRedirect(String location) throws IOException {
        // A redirect always records 302, because the servlet container sends that status for
        // sendRedirect.
        this.status = SC_FOUND;
        super.sendRedirect(location);
    }

    @Override public void setHeader(String name, String value) {
        // setHeader replaces all earlier values of the name with one value, matching the servlet
        // rule for setHeader.
        headers.put(name, new ArrayList<>(List.of(value)));
        super.setHeader(name, value);
    }

    @Override public void addHeader(String name, String value) {
        // addHeader appends, so two calls for "Set-Cookie" keep both values in order.
        headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        super.addHeader(name, value);
    }

    @Override public int getStatus() {
        return status;
    }

    @Override public String getHeader(String name) {
        List<String> values = headers.get(name);
        // Only the first recorded value is returned; an unknown name gives null.
        return values == null ? null : values.get(0);
    }

    @Override public Collection<String> getHeaders(String name) {
        // An unknown name gives an empty list rather than null.
        return headers.getOrDefault(name, List.of());
    }

    @Override public Collection<String> getHeaderNames() {
        return headers.keySet();
    }
}
