package com.fenvivik.mobility.models;

import org.apache.http.HttpResponse;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * Base of the classes that talk to the server: reads response bodies, and builds the client used
 * once the user has chosen to continue past an SSL certificate error.
 */
public class AuthenticatedRequest {

	/**
	 * The body as text, in the charset the response names, else its MIME type's own (UTF-8 for JSON).
	 */
	protected String getBodyFromResponse(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity());
	}

	/**
	 * A client that accepts any certificate and any host name for https. Only used after the user
	 * chose Continue on the SSL error dialog (Globals.isShouldIgnoreSSLError).
	 */
	protected DefaultHttpClient getDefaultHttpClientForBypassingInvalidSSLCertificate() {
		try {
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(new TrustStrategy() {
				public boolean isTrusted(X509Certificate[] chain, String authType) {
					return true;
				}
			}, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", 443, sslSocketFactory));

			return new DefaultHttpClient(new BasicClientConnectionManager(registry));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
