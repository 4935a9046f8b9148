// Stand-in for the phone's browser engine behind android.webkit.WebView (Robolectric's own loads nothing): loadUrl fetches the
// page from the network in the background, as the engine does, then tells the WebViewClient on the main thread. A redirect is
// offered to the client first (shouldOverrideUrlLoading) and a web one is followed; one to another scheme (the Facebook SDK's
// fbconnect://success) is only the client's to take. A page ends in onPageStarted and onPageFinished, a failed load in
// onReceivedError. Nothing is drawn. Registered in robolectric.properties.
package device;

import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

@Implements(WebView.class)
public class ShadowWebViewStandIn extends ShadowWebView {

	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		load(url);
	}

	private void load(final String url) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setInstanceFollowRedirects(false);
					int code = connection.getResponseCode();
					String location = connection.getHeaderField("Location");
					try (InputStream page = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
						if (page != null) page.readAllBytes();
					}
					return code / 100 == 3 && location != null ? URI.create(url).resolve(location).toString() : (Object) code;
				} catch (IOException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				WebViewClient client = getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
				if (result instanceof IOException) {
					client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, result.toString(), url);
				} else if (result instanceof String) {
					String next = (String) result;
					if (client.shouldOverrideUrlLoading(webView, next)) return;
					if (next.startsWith("http:") || next.startsWith("https:")) load(next);
					else client.onReceivedError(webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME", next);
				} else {
					client.onPageStarted(webView, url, null);
					client.onPageFinished(webView, url);
				}
			}
		}.execute();
	}
}
