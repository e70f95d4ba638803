package com.rallero.video.download;

import android.net.Uri;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Backup hosts for a media URL. There is no host-list server, so a URL's hosts are just its own.
 */
final class MediaUrlUtils {

	/** The hosts that may serve baseUrl's media: here its own host (none for a URL without one). */
	static String[] fetchServerHosts(String baseUrl) {
		String host = baseUrl == null ? null : Uri.parse(baseUrl).getHost();
		return host == null ? new String[0] : new String[] { host };
	}

	/**
	 * Executes the request; when it fails with an IOException, it is tried again on each listed
	 * host it was not sent to yet. The last failure is thrown.
	 */
	static HttpResponse executeWithBackup(HttpClient client, String[] hosts, HttpGet request)
			throws IOException {
		URI uri = request.getURI();
		try {
			return client.execute(request);
		} catch (IOException e) {
			IOException last = e;
			for (String host : hosts) {
				if (host.equals(uri.getHost()))
					continue;
				try {
					request.setURI(new URI(uri.getScheme(), uri.getUserInfo(), host, uri.getPort(),
							uri.getPath(), uri.getQuery(), uri.getFragment()));
					return client.execute(request);
				} catch (URISyntaxException ex) {
				} catch (IOException ex) {
					last = ex;
				}
			}
			throw last;
		}
	}
}
