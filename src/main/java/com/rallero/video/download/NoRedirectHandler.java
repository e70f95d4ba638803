/*
 * Declines every redirect: isRedirectRequested returns false and getLocationURI returns null, so
 * the HTTP client hands 3xx responses back unchanged for the download code to examine.
 */
package com.rallero.video.download;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

// redirects are handled by the download thread itself
final class NoRedirectHandler implements RedirectHandler {
    final DownloadThread owner;

    NoRedirectHandler(DownloadThread thread) {
        owner = thread;
    }

    public final boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        return false;
    }

    public final URI getLocationURI(HttpResponse response, HttpContext context)
            throws ProtocolException {
        return null;
    }
}
