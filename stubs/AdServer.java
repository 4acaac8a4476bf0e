/*
 * Stand-in for the ad server, which can't be had here; not the real service. It listens on
 * 127.0.0.1:443 (HTTPS, key and certificate in stubs/adserver.p12) and 127.0.0.1:80 (HTTP),
 * answers any request with a sid with the ad stored under that sid in the data file it is given
 * (404 for an unknown sid), serves the images in stubs/ by file name, answers the install
 * tracking POSTs 200, and records every request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {
    private static final Path DIR = Paths.get("stubs");
    private static final Pattern SID = Pattern.compile("(?:^|&)sid=([^&]*)");
    private static final List<String> mRequests = new CopyOnWriteArrayList<String>();
    private static volatile JSONObject mAds;
    private static boolean mStarted = false;

    private AdServer() {
    }

    /*
     * start both servers once; each call serves the given data file and forgets earlier requests
     */
    public static synchronized void start(Path data) throws Exception {
        mAds = new JSONObject(Files.readString(data));
        mRequests.clear();
        if (mStarted) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("adserver.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", AdServer::handle);
            server.start();
        }
        mStarted = true;
    }

    /*
     * every request so far, each as "METHOD scheme://host/path?query body"
     */
    public static List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
        mRequests.add(exchange.getRequestMethod() + " " + scheme + exchange.getRequestHeaders().getFirst("Host") + uri + " " + body);

        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        Matcher sid = SID.matcher(query);
        Path image = DIR.resolve(uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1));
        byte[] answer = new byte[0];
        int status = 404;
        if (sid.find()) {
            JSONObject ad = mAds.optJSONObject(sid.group(1));
            if (ad != null) {
                status = 200;
                answer = ad.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
        } else if (uri.getPath().startsWith("/track_install/")) {
            status = 200;
        } else if (image.toString().endsWith(".png") && Files.isRegularFile(image)) {
            status = 200;
            answer = Files.readAllBytes(image);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }

        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
