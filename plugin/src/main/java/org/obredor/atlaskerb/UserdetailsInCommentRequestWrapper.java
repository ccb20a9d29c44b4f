/*
 * Rewrites an anonymous comment request on the fly so the product sees the writer's details ahead
 * of the text. For form posts, the parameter getters prefix the "comment" field. For REST calls,
 * the input stream, the reader and the content lengths all serve one rewritten JSON body, parsed
 * from the original stream on first use and cached in body. isRest picks exactly one of the two
 * modes, and null userdetails turns both off.
 */
package org.obredor.atlaskerb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * An anonymous comment request whose comment text starts with the details of the user who wrote
 * it: the "comment" form field, or the "body" of the REST JSON. Null details change nothing.
 */
public class UserdetailsInCommentRequestWrapper extends HttpServletRequestWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String userdetails;
    private final boolean isRest;
    /**
     * Null until the first REST read. After that it holds the only copy of the body, because the
     * original stream has been consumed.
     */
    private byte[] body;

    public UserdetailsInCommentRequestWrapper(HttpServletRequest request, String userdetails, boolean isRest) {
        super(request);
        this.userdetails = userdetails;
        this.isRest = isRest;
    }

    /**
     * Details "alice (Alice Example)" and comment "Hi" give "alice (Alice Example)\nHi".
     */
    private String prefixed(String comment) {
        return userdetails + "\n" + comment;
    }

    /** Whether the form field is the comment that gets the details. */
    private boolean prefixesField(String name) {
        return userdetails != null && !isRest && "comment".equals(name);
    }

    /** Whether the JSON body gets the details. */
    private boolean prefixesBody() {
        return userdetails != null && isRest;
    }

    @Override
    public String getParameter(String name) {
        String value = super.getParameter(name);
        return prefixesField(name) && value != null ? prefixed(value) : value;
    }

    @Override
    public String[] getParameterValues(String name) {
        String value = getParameter(name);
        // For the comment field only the single prefixed value is returned, so further values of a
        // repeated "comment" field are dropped. Other fields come from the wrapped request.
        return prefixesField(name) && value != null ? new String[]{value} : super.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
        // Only an existing "comment" key is replaced, and it goes through getParameterValues so
        // the map agrees with the other getters. The result is unmodifiable, as the servlet API
        // requires of this map.
        map.computeIfPresent("comment", (name, values) -> getParameterValues(name));
        return Collections.unmodifiableMap(map);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (!prefixesBody()) {
            return super.getInputStream();
        }
        // Each call makes a fresh stream over the cached bytes, so the body can be read more than
        // once.
        ByteArrayInputStream in = new ByteArrayInputStream(readBody());
        return new ServletInputStream() {
            @Override public int read() {
                return in.read();
            }

            @Override public boolean isFinished() {
                // Reports finished once every cached byte has been read.
                return in.available() == 0;
            }

            @Override public boolean isReady() {
                return true;
            }

            @Override public void setReadListener(ReadListener readListener) {
                // Non-blocking reads with a listener are not supported on the rewritten body.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Always decodes as UTF-8, which matches the bytes Jackson writes for the rewritten body.
        // The request's declared encoding is not consulted, in either mode.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public int getContentLength() {
        // Reports the rewritten length, which exceeds the original by the details and a newline,
        // so readers that trust the length get the whole body. The body is parsed here if it has
        // not been read yet.
        return prefixesBody() ? body().length : super.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return prefixesBody() ? body().length : super.getContentLengthLong();
    }

    private byte[] body() {
        try {
            return readBody();
        } catch (IOException e) {
            // getContentLength cannot throw IOException, so a failing read surfaces as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** The JSON body with its "body" text prefixed; read once from the request. */
    private byte[] readBody() throws IOException {
        if (body == null) {
            // The body must be a JSON object. A missing "body" field reads as empty text and
            // becomes the details followed by a newline.
            ObjectNode json = (ObjectNode) MAPPER.readTree(super.getInputStream());
            json.put("body", prefixed(json.path("body").asText()));
            body = MAPPER.writeValueAsBytes(json);
        }
        return body;
    }
}
