// Stand-in for android.net.http.AndroidHttpClient, which is gone from Android: hands on to
// Apache httpclient 4.5.14 over plain sockets. Requests for the code's ".example" hosts go to the
// cloud stand-in whose base URL the system property smartplaces.cloud.url gives.
package android.net.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient {
    public static final String CLOUD_URL_PROPERTY = "smartplaces.cloud.url";

    private final CloseableHttpClient mClient;

    private AndroidHttpClient(String userAgent) {
        // Only "http": android-all's own org.apache.http.conn.ssl classes break httpclient's SSL
        // factory, and every host that the app reaches here is a stand-in on this machine.
        mClient = HttpClients.custom()
                .setUserAgent(userAgent)
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .disableRedirectHandling()
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpRequestBase request) throws IOException {
        URI uri = request.getURI();
        if (uri.getHost() != null && uri.getHost().endsWith(".example")) {
            String base = System.getProperty(CLOUD_URL_PROPERTY, "http://127.0.0.1:8089/cloud/");
            String rest = uri.getRawPath().substring(1) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            request.setURI(URI.create(base + rest));
        }
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
