/*
 * Drives the TorList plugin's fetch, cached and status methods against a TLS server on loopback,
 * reached through the TorService from stubs, whose SOCKS port connects straight to the named host.
 * The server thread starts once, while port is still zero, and later tests reuse it. For each
 * request it writes the raw reply stored under its path, so a test can add replies to show how
 * fetch treats broken HTTP. The checks cover answers and error texts, what gets cached, bootstrap
 * status, the torrc written and the control signals sent.
 */
package com.tc2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.torproject.jni.TorService;

public class TorListPluginTest extends AppTest {
    /**
     * A two-element JSON array, used both as a reply body and as the value expected in the cache.
     */
    private static final String LIST = "[{\"name\":\"a\"},{\"name\":\"b\"}]";
    /** Raw replies by path, served over TLS for localhost on loopback. */
    private static final Map<String, String> REPLIES = new ConcurrentHashMap<>();
    /**
     * Zero until the server is listening; it doubles as the flag that the server is already
     * started.
     */
    private static int port;

    @Before
    public void server() throws Exception {
        // Android trusts the system store and checks host names; here the store is the server's key.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        if (port != 0) return;
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The same PKCS12 store feeds both factories, so the server presents its certificate and
        // the client trusts exactly that certificate.
        keys.load(getClass().getResourceAsStream("/localhost.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Making this context the default lets client code that uses the default TLS factories
        // accept the server's certificate.
        SSLContext.setDefault(tls);
        // Port 0 picks a free port, with a backlog of 50, and the server listens only on loopback.
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        Thread accept = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    // For a request line such as "GET /list.json HTTP/1.1" the second token is the
                    // path.
                    String path = in.readLine().split(" ")[1];
                    // Skips headers until the blank line; a connection that ends first makes
                    // readLine return null, and the exception is caught below.
                    while (!in.readLine().isEmpty()) { }
                    // A path with no reply makes get return null, which throws, so the socket
                    // closes without a reply.
                    s.getOutputStream().write(REPLIES.get(path).getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // the client may stop reading first
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        // Content-Length uses LIST.length(), which equals its byte count because LIST is ASCII
        // only.
        REPLIES.put("/list.json", "HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                + LIST.length() + "\r\n\r\n" + LIST);
        // No length header, so under HTTP/1.0 the body ends when the server closes the socket.
        REPLIES.put("/text", "HTTP/1.0 200 OK\r\n\r\nnot json");
    }

    private JSONObject fetch(String url) throws Exception {
        return call("TorList", "fetch", new JSONObject().put("url", url));
    }

    private JSONObject answer(String method) throws Exception {
        // For methods that take no options, this returns just the data object of the answer.
        return call("TorList", method, new JSONObject()).getJSONObject("data");
    }

    private static String url(String path) {
        // The host is localhost, the name the certificate and hostname verifier are expected to
        // accept.
        return "https://localhost:" + port + path;
    }

    @Test
    public void fetchGoesThroughTorAndCachesOnlyJson() throws Exception {
        launch();
        // Taken before the fetch, so the cached at time must be no earlier than this.
        long before = System.currentTimeMillis();
        JSONObject answer = fetch(url("/list.json"));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals(200, answer.getJSONObject("data").getInt("status"));
        assertEquals(LIST, answer.getJSONObject("data").getString("data"));

        JSONObject cached = answer("cached");
        assertEquals(LIST, cached.getString("data"));
        assertTrue(cached.getLong("at") >= before);

        JSONObject status = answer("status");
        // The tor used here reports a fixed phase taken from its torrc, so after a good start
        // status shows 100 and Done with a null error.
        assertEquals(100, status.getInt("progress"));
        assertEquals("Done", status.getString("summary"));
        assertTrue(status.isNull("error"));

        // The torrc carries the asset's obfs4 lines only, behind the transport's port.
        String torrc = new String(Files.readAllBytes(TorService.getTorrc(app).toPath()));
        // Splitting on the bridge prefix gives one more piece than there are bridge lines after
        // the first line, so 3 pieces means exactly 2 obfs4 bridges.
        assertEquals(3, torrc.split("\nBridge obfs4 ").length);
        assertFalse(torrc.contains("#"));

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Mirrors the control commands sent from now on into sent, so only the second fetch's
        // signals are captured.
        tor.getTorControlConnection().setDebugging(new PrintStream(sent, true));
        answer = fetch(url("/text"));
        assertEquals("not json", answer.getJSONObject("data").getString("data"));
        // A body that is not JSON is still returned, but the cache keeps the earlier list.
        assertEquals(LIST, answer("cached").getString("data"));
        // ACTIVE must come before DORMANT: the fetch wakes tor first and sends it back to dormant
        // afterwards.
        assertTrue(sent.toString(), sent.toString().matches("(?s).*SIGNAL ACTIVE.*SIGNAL DORMANT.*"));
    }

    @Test
    public void fetchRejectsRepliesItCannotRead() throws Exception {
        // A 404 comes back as a successful call carrying the status; the check below shows it is
        // not cached, so data is null and at is 0.
        REPLIES.put("/missing", "HTTP/1.0 404 Not Found\r\n\r\n{\"error\":1}");
        REPLIES.put("/chunked", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\n{}\r\n0\r\n\r\n");
        REPLIES.put("/gzip", "HTTP/1.0 200 OK\r\nContent-Encoding: gzip\r\n\r\n{}");
        REPLIES.put("/short", "HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\n{}");
        // The body is 262144 x characters plus four bracket and quote characters, and fetch must
        // refuse it as too large.
        REPLIES.put("/large", "HTTP/1.0 200 OK\r\n\r\n[\"" + "x".repeat(256 * 1024) + "\"]");
        // The headers never end with a blank line before the socket closes.
        REPLIES.put("/headless", "HTTP/1.0 200 OK\r\nContent-Type: application/json");
        REPLIES.put("/status", "HTTP/2 200\r\n\r\n{}");
        // Opening and closing a socket yields a port that nothing listens on, so the SOCKS connect
        // is refused and its reply carries status 5.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Map.of accepts at most ten pairs, and this map holds exactly ten, so one more reject
        // needs Map.ofEntries. Its iteration order is unspecified, so each reject has to stand on
        // its own.
        Map<String, String> rejects = Map.of(
                "", "https URLs only",
                "http://localhost:" + port + "/list.json", "https URLs only",
                url("/chunked"), "unexpected Transfer-Encoding: chunked",
                url("/gzip"), "unexpected Content-Encoding: gzip",
                url("/short"), "truncated response",
                url("/large"), "response too large",
                url("/headless"), "malformed HTTP response",
                url("/status"), "malformed status line",
                "https://localhost:" + closed.getLocalPort() + "/", "tor could not reach localhost (SOCKS error 5)",
                "https://127.0.0.1:" + port + "/list.json", "certificate is not for 127.0.0.1");
        launch();
        JSONObject answer = fetch(url("/missing"));
        assertEquals(404, answer.getJSONObject("data").getInt("status"));
        JSONObject cached = answer("cached");
        assertTrue(cached.isNull("data"));
        assertEquals(0, cached.getLong("at"));
        for (Map.Entry<String, String> reject : rejects.entrySet()) {
            answer = fetch(reject.getKey());
            assertFalse(reject.getKey(), answer.getBoolean("success"));
            assertEquals(reject.getKey(), reject.getValue(), answer.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void fetchGivesUpWhenTorIsNotReady() throws Exception {
        // A tor that started before it had its bridges never finishes bootstrapping.
        try (FileOutputStream out = new FileOutputStream(TorService.getTorrc(app))) {
            out.write("UseBridges 1\n".getBytes(StandardCharsets.UTF_8));
        }
        // Starting tor here makes it read the torrc above once, so its phase is fixed at 0% before
        // launch writes a full torrc.
        tor.getTorControlConnection();
        launch();
        // The expected message quotes that fixed phase, naming the missing obfs4 Bridge.
        JSONObject answer = call("TorList", "fetch", new JSONObject().put("url", url("/list.json")).put("timeout", 600));
        assertEquals("tor not ready (0% Waiting for an obfs4 Bridge)", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void aFailedStartIsReportedAndRejectsEveryFetch() throws Exception {
        File pt = new File(app.getFilesDir(), "pt");
        // A plain file named pt in the files directory blocks creating something there under that
        // name, so the plugin's start fails.
        assertTrue(pt.createNewFile());
        launch();
        String expected = "cannot create " + pt.getAbsolutePath();
        // The same message on both fetches and in status shows the start failure is kept and
        // reported each time.
        for (int i = 0; i < 2; i++) {
            JSONObject answer = fetch(url("/list.json"));
            assertEquals(expected, answer.getJSONObject("error").getString("message"));
        }
        assertEquals(expected, answer("status").getString("error"));
    }
}
