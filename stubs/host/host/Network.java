/*
 * The device's network, which is the host's part: every http and https URL that the app opens,
 * whatever its host, goes to the backend stand-in on this machine. https is rewritten to
 * http://127.0.0.1:<port> with the same path and query; other http goes through a proxy on that
 * port. The URLs in the app's code stay as written, and nothing reaches an outside address.
 */
package host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;

public final class Network {

	private static final String PORT = "host.backend.port";

	private Network() {
	}

	/** Routes the app's traffic to port. The JVM takes a URL handler factory once, so the port is read per request. */
	public static synchronized void routeTo(int port) {
		System.setProperty(PORT, String.valueOf(port));
		if (System.getProperty("host.routing") != null) {
			return;
		}
		URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				return new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile()).openConnection();
			}
		} : null);
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if ("127.0.0.1".equals(uri.getHost())) {
					return Collections.singletonList(Proxy.NO_PROXY);
				}
				int port = Integer.parseInt(System.getProperty(PORT));
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		System.setProperty("host.routing", "on");
	}
}
