/*
 * Abstract view of a form post with files, wrapped around the raw servlet request, which each
 * product's adapter fills in with its own way of reading fields and uploads.
 */
package org.obredor.atlaskerb;

import javax.servlet.http.HttpServletRequest;

/**
 * The form fields and uploaded files of a request, as the product's web framework hands them on.
 */
public abstract class MultipartHttpRequest {

    protected final HttpServletRequest request;

    protected MultipartHttpRequest(HttpServletRequest request) {
        this.request = request;
    }

    public abstract String getParameter(String name);

    /** The bytes of the first file of the field, or null. */
    public abstract byte[] getFile(String name);

    public abstract String getFilename(String name);
}
