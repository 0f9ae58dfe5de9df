/*
 * Sends the entries of a string map as a UTF-8 URL-encoded form POST on a background thread and
 * reports the response body, or a failure text, to a listener. The target URL is the first
 * argument to execute() unless the map holds a "linkz" entry, and a "codez" entry is parsed into
 * an int request code that is passed back with each callback. The listener must be set before
 * execute(), since both callbacks are made directly from doInBackground on the worker thread. The
 * return value reaches onPostExecute, which ignores it.
 */
package support;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressLint("TrulyRandom")
public class AsyncHttpPost extends AsyncTask<String, String, String> {

	/**
	 * Held by reference and read only when the task runs, so changes the caller makes to the map
	 * before then change the request.
	 */
	private HashMap<String, String> mData = null;
	OnAsyncResult onAsyncResult;

	public AsyncHttpPost(HashMap<String, String> data) {
		mData = data;
	}

	/**
	 * A null argument is ignored, so an earlier listener stays in place.
	 */
	public void setOnResultListener(OnAsyncResult event) {
		if (event != null) {
			this.onAsyncResult = event;
		}
	}

	@SuppressLint("TrulyRandom")
	@Override
	protected String doInBackground(String... params) {

		// Stays empty on any non-200 status or exception, and is returned as is.
		String result = "";
		// Stays 0 when the map has no "codez" entry or when a failure happens before that entry is
		// reached.
		int code = 0;
		try {
			SSLContext sslcontext;

			sslcontext = SSLContext.getInstance("TLS");

			// default trust managers: verify server certificates against the system store
			sslcontext.init(null, null, new java.security.SecureRandom());

			HttpClient httpClient = new DefaultHttpClient();

			SSLSocketFactory ssf = new CustomSSLSocketFactory(sslcontext);
			ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			ClientConnectionManager connectionManager = httpClient
					.getConnectionManager();

			SchemeRegistry registry = connectionManager.getSchemeRegistry();

			registry.register(new Scheme("https", ssf, 443));

			/*
			 * a "linkz" entry overrides the given url
			 */
			if (mData.containsKey("linkz")) {
				// Writes over the caller's argument array; with an empty array this throws, and
				// the outer catch reports it as a failure.
				params[0] = mData.get("linkz").toString();
			}

			HttpPost post = new HttpPost(params[0]);
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

			Iterator<String> itrkeys = mData.keySet().iterator();

			while (itrkeys.hasNext()) {
				String key = itrkeys.next();

				// "codez" is the request code handed back to the listener, not sent
				if (key.equals("codez")) {
					// A non-numeric value throws NumberFormatException, which the outer catch
					// reports with code still 0.
					code = Integer.parseInt(mData.get(key));
					continue;
				}

				// Only "codez" is skipped, so a "linkz" entry is also sent as an ordinary form
				// field.
				nameValuePairs.add(new BasicNameValuePair(key, mData.get(key)));
			}
			// Appended after the map's fields, so a map that already has an "os" key sends that
			// name twice.
			nameValuePairs.add(new BasicNameValuePair("os", "android"));
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpParams httpParams = new BasicHttpParams();
			// Only the connect timeout is set (10000 ms); no read timeout is given.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);

			HttpClient client = new DefaultHttpClient(httpParams);

			HttpResponse httpResponse = client.execute(post);
			StatusLine status = httpResponse.getStatusLine();
			// Any status other than 200, including other 2xx codes such as 201, is a failure whose
			// text is the status line, e.g. "HTTP/1.1 404 Not Found".
			if (status.getStatusCode() != HttpStatus.SC_OK) {
				onAsyncResult.onResultFail(code, status.toString());
				return result;
			}

			// Reads the whole body into memory before decoding it as UTF-8.
			byte[] res = EntityUtils.toByteArray(httpResponse.getEntity());

			result = new String(res, "UTF-8");

		} catch (Exception e1) {
			try {
				// The nested try swallows anything the listener throws, including the
				// NullPointerException raised when no listener was set.
				onAsyncResult.onResultFail(code, e1.toString());
			} catch (Exception e2) {
				;
			}
			return result;
		}

		// outside the try: an exception thrown by the listener is not reported as a failed request
		onAsyncResult.onResultSuccess(code, result);
		return result;
	}

	@Override
	protected void onPostExecute(String result) {

	}

	/**
	 * Both methods run on the background thread, so any UI work they do has to be posted to the
	 * main thread.
	 */
	public interface OnAsyncResult {
		public void onResultSuccess(int code, String result);

		public void onResultFail(int code, String result);
	}

	public class CustomX509TrustManager implements X509TrustManager {

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {

		}

	}

	/**
	 * Both createSocket overrides take their sockets from the wrapped SSLContext rather than from
	 * the superclass's own context.
	 */
	public class CustomSSLSocketFactory extends SSLSocketFactory {

		/**
		 * The field initializer runs before either constructor body, so the SSLContext constructor
		 * replaces this instance with the one passed in.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public CustomSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Null arguments make init use the default key managers, trust managers and random
			// source.
			sslContext.init(null, null, null);

		}

		public CustomSSLSocketFactory(SSLContext context)
				throws KeyManagementException, NoSuchAlgorithmException,
				KeyStoreException, UnrecoverableKeyException {
			// The cast picks the superclass's KeyStore constructor overload.
			super((KeyStore) null);
			sslContext = context;
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {

			// Layers TLS over an already connected plain socket for the given host and port,
			// closing that socket with this one if autoClose is true.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

	}

}
