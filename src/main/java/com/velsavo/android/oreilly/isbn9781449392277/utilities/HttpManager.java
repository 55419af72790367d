package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.net.Uri;

import com.velsavo.android.oreilly.isbn9781449392277.VelsavoContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One HTTP client shared by the whole app, safe to use from several threads at once. Credentials
 * given with setCredentials are answered to the host's Basic challenges, so a 401 comes back as a
 * normal response only when none are known or they are refused.
 */
public final class HttpManager {

	/**
	 * Used both for connecting and for waiting on data, so a stalled read fails after 30 s instead
	 * of blocking its thread.
	 */
	private static final int TIMEOUT = 30 * 1000; // ms

	private static HttpManager sInstance;

	private final DefaultHttpClient mClient;

	/**
	 * Declared by the catalog fetches; carries the server's register URL, if any.
	 */
	public static class UnauthorizedException extends Exception {
		private static final long serialVersionUID = 1L;
		private final String mRegisterUrl;

		public UnauthorizedException(String registerUrl) {
			super("Unauthorized");
			mRegisterUrl = registerUrl;
		}

		public String getRegisterUrl() {
			return mRegisterUrl;
		}
	}

	private HttpManager() {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		// VelsavoContext must be ready before the first getInstance call, because its user agent
		// is read here once and kept for the client's life.
		HttpProtocolParams.setUserAgent(params, VelsavoContext.getInstance().getUserAgent());

		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// The thread-safe connection manager is what lets this single client serve several threads
		// at once.
		mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/**
	 * Synchronized so that two threads racing on first use cannot build two clients.
	 */
	public static synchronized HttpManager getInstance() {
		if (sInstance == null) {
			sInstance = new HttpManager();
		}
		return sInstance;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	/**
	 * The credentials apply to every request to the URL's host and port.
	 */
	public void setCredentials(String url, String username, String password) throws IllegalArgumentException {
		final Uri uri = url != null ? Uri.parse(url) : null;
		// A URL without a host, such as a relative path, is refused because the credential scope
		// needs one.
		if (uri == null || uri.getHost() == null) {
			throw new IllegalArgumentException("Invalid URL: " + url);
		}
		// getPort() is -1 when the URL names no port, and AuthScope reads -1 as any port, so the
		// credentials then cover every port on that host.
		mClient.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
				new UsernamePasswordCredentials(username, password));
	}
}
