/*
 * Runs one process-wide tor client that reaches the network through an obfs4 pluggable transport,
 * and sends single HTTPS GET requests over it. start reads bridge lines from an app asset,
 * launches the transport, writes a torrc that points tor at the transport's local port, and binds
 * the tor service; any failure there is stored and thrown to every later request. get parses the
 * URL, polls the control connection until bootstrap ends, opens a SOCKS5 stream to the target,
 * layers checked TLS over it and reads one whole HTTP/1.0 reply. A counter of in-flight requests
 * puts tor to dormant again after the last one ends.
 */
package com.tc2.app;

import IPtProxy.Controller;
import IPtProxy.OnTransportEvents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.freehaven.tor.control.TorControlConnection;

import org.torproject.jni.TorService;

final class TorClient {
    private static final String TAG = "TorClient";
    private static final String BRIDGES_ASSET = "public/tor-bridges.txt";
    // Upper bound on a buffered HTTP response.
    private static final int MAX_RESPONSE = 256 * 1024;

    private static final Pattern PROGRESS = Pattern.compile("PROGRESS=(\\d+)");
    private static final Pattern SUMMARY = Pattern.compile("SUMMARY=\"([^\"]*)\"");
    private static final Pattern PORT = Pattern.compile(":(\\d+)");

    /**
     * Created lazily under the class lock in get, so every caller shares one tor setup.
     */
    private static TorClient instance;

    // Bootstrap status, reported through TorListPlugin.status.
    private volatile int progress;
    private volatile String summary = "Starting";
    /**
     * Set only when start fails and never cleared, so from then on every awaitTor throws it at
     * once.
     */
    private volatile String failure;

    static synchronized TorClient get(Context ctx) {
        // The application context is kept so that the singleton does not hold on to whatever
        // context the caller passed in.
        if (instance == null) instance = new TorClient(ctx.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private Controller transports;
    /**
     * Written by the service connection callbacks and read by request threads, hence volatile; it
     * is null until the bind completes and again after a disconnect.
     */
    private volatile TorService service;
    /**
     * Set before any work is done, so start runs at most once per process even when it fails.
     */
    private boolean started;
    /**
     * Guarded by this; counts the get calls that have passed start and not yet finished.
     */
    private int fetching;

    private TorClient(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Because the method is synchronized, concurrent callers block until the first start finishes,
     * and later callers return at once.
     */
    synchronized void start() {
        if (started) return;
        started = true;
        try {
            List<String> bridges = readBridges();
            if (bridges.isEmpty()) {
                throw new IOException("no obfs4 bridge in " + BRIDGES_ASSET);
            }
            File ptDir = new File(ctx.getFilesDir(), "pt");
            if (!ptDir.isDirectory() && !ptDir.mkdirs()) {
                throw new IOException("cannot create " + ptDir);
            }
            transports = new Controller(ptDir.getAbsolutePath(), false, false, "", new OnTransportEvents() {
                @Override
                public void connected(String socksAddr) {
                }

                @Override
                public void stopped(String errMsg, Exception exception) {
                    // Closed transport connections are routine; only log
                    // the ones that ended with an error.
                    if (exception != null) {
                        Log.w(TAG, errMsg + " connection closed: " + exception.getMessage());
                    }
                }

                @Override
                public void error(String errMsg, Exception exception) {
                    Log.w(TAG, errMsg + ": " + exception);
                }
            });
            // Started first so that port("obfs4") on the next step reports the local port tor must
            // use for obfs4.
            transports.start("obfs4", "");

            // Write the torrc before binding the service that starts tor.
            writeTorrc(transports.port("obfs4"), bridges);
            // The service field is filled in later, through connection, so awaitTor polls for it
            // rather than assuming it is set.
            ctx.bindService(new Intent(ctx, TorService.class), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Some exceptions carry no message; toString then at least gives the class name.
            failure = e.getMessage() == null ? e.toString() : e.getMessage();
            Log.e(TAG, "tor not started: " + failure);
        }
    }

    int progress() {
        return progress;
    }

    String summary() {
        return summary;
    }

    String failure() {
        return failure;
    }

    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    // Blocking HTTPS GET through tor's SOCKS port.
    Response get(String url, int timeoutMillis) throws Exception {
        URI uri = URI.create(url);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null) {
            throw new IllegalArgumentException("https URLs only");
        }
        host = host.toLowerCase(Locale.ROOT);
        int port = uri.getPort() < 0 ? 443 : uri.getPort();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();

        // One deadline covers the wait for tor, the connect, SOCKS, TLS and reading, and each step
        // gets only the time still left.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Calling start here makes a first fetch wait for start to finish instead of racing the
        // one begun by the plugin's load.
        start();
        // Count in-flight fetches; tor goes dormant once the last one ends.
        synchronized (this) {
            fetching++;
        }
        try {
            int socks = awaitTor(deadline);
            Socket sock = new Socket();
            try {
                sock.connect(new InetSocketAddress("127.0.0.1", socks), left(deadline));
                // This read timeout applies to each blocking read of the SOCKS exchange on the raw
                // socket.
                sock.setSoTimeout(left(deadline));
                // tor resolves the host name, no local DNS lookup
                socks5Connect(sock, host, port);

                // TLS over the tor stream, checked against the system trust
                // store and the host name.
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(sock, host, port, true);
                // createSocket with autoClose true layers TLS on the existing tor stream, so
                // closing sock in the finally also ends this connection.
                tls.setSoTimeout(left(deadline));
                tls.startHandshake();
                // startHandshake checks only the certificate chain; a layered SSLSocket does not
                // check the host name, so that check is made here.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.getSession())) {
                    throw new SSLPeerUnverifiedException("certificate is not for " + host);
                }

                // HTTP/1.0 with Connection: close makes the server end the stream after the body,
                // which readResponse relies on to find the end; the Host header names the port
                // only when it is not 443.
                String request = "GET " + path + " HTTP/1.0\r\n"
                        + "Host: " + (port == 443 ? host : host + ":" + port) + "\r\n"
                        + "Accept: application/json\r\n"
                        + "User-Agent: Mozilla/5.0\r\n"
                        + "Connection: close\r\n"
                        + "\r\n";
                OutputStream out = tls.getOutputStream();
                out.write(request.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return readResponse(tls.getInputStream());
            } finally {
                sock.close();
            }
        } finally {
            synchronized (this) {
                fetching--;
                // This runs after both success and failure; dormancy is sent only once bootstrap
                // has reached 100, and signal does nothing while the service is unbound.
                if (fetching == 0 && progress >= 100) signal("DORMANT");
            }
        }
    }

    // Polls tor's bootstrap state until it is done and returns its SOCKS port.
    private int awaitTor(long deadline) throws IOException, InterruptedException {
        // active is local, so every waiting call sends ACTIVE once, even when other requests
        // already did.
        boolean active = false;
        while (true) {
            // Checked on every pass so that a failed start ends the wait at once instead of at the
            // deadline.
            if (failure != null) throw new IOException(failure);
            TorControlConnection control = service == null ? null : service.getTorControlConnection();
            if (control != null) {
                // Wake tor from dormant mode once per wait.
                if (!active) {
                    control.signal("ACTIVE");
                    active = true;
                }
                String phase = control.getInfo("status/bootstrap-phase");
                Matcher m = PROGRESS.matcher(phase == null ? "" : phase);
                // progress and summary go into fields so that status can report them while a
                // request is still waiting.
                if (m.find()) progress = Integer.parseInt(m.group(1));
                m = SUMMARY.matcher(phase == null ? "" : phase);
                if (m.find()) summary = m.group(1);

                // If the listener is not listed yet, polling simply continues; once a port is
                // found, it is returned.
                if (progress >= 100) {
                    String socks = control.getInfo("net/listeners/socks");
                    m = PORT.matcher(socks == null ? "" : socks);
                    if (m.find()) return Integer.parseInt(m.group(1));
                }
            }
            // The deadline is checked only after one attempt, so even a zero timeout gets one look
            // at tor.
            if (System.currentTimeMillis() >= deadline) {
                throw new SocketTimeoutException("tor not ready (" + progress + "% " + summary + ")");
            }
            Thread.sleep(250);
        }
    }

    /**
     * Best effort: does nothing when no control connection exists, and a failed signal is only
     * logged.
     */
    private void signal(String name) {
        TorControlConnection control = service == null ? null : service.getTorControlConnection();
        if (control == null) return;
        try {
            control.signal(name);
        } catch (IOException e) {
            Log.w(TAG, "SIGNAL " + name + ": " + e);
        }
    }

    /**
     * SOCKSPort auto lets tor choose a free port, which is why awaitTor reads the listener back;
     * DormantCanceledByStartup keeps a dormant state saved earlier from holding tor asleep when it
     * starts.
     */
    private void writeTorrc(long socksPort, List<String> bridges) throws IOException {
        StringBuilder rc = new StringBuilder()
                .append("SOCKSPort auto\n")
                .append("HTTPTunnelPort 0\n")
                .append("DormantCanceledByStartup 1\n")
                .append("UseBridges 1\n")
                // obfs4 runs through the local IPtProxy SOCKS port.
                .append("ClientTransportPlugin obfs4 socks5 127.0.0.1:")
                .append(socksPort).append('\n');
        for (String b : bridges) rc.append("Bridge ").append(b).append('\n');
        // false truncates any earlier torrc instead of appending to it.
        try (FileOutputStream out = new FileOutputStream(TorService.getTorrc(ctx), false)) {
            out.write(rc.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Keeps only trimmed lines that begin with the transport name and a space, which skips blanks,
     * comments and other transports; a missing asset throws, and start records that as the
     * failure.
     */
    private List<String> readBridges() throws IOException {
        List<String> bridges = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(ctx.getAssets().open(BRIDGES_ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("obfs4 ")) bridges.add(line);
            }
        }
        return bridges;
    }

    /**
     * Speaks the client side of SOCKS5 without authentication and with a domain-name target, so
     * the name goes to tor instead of being resolved here.
     */
    private static void socks5Connect(Socket sock, String host, int port) throws IOException {
        OutputStream out = sock.getOutputStream();
        DataInputStream in = new DataInputStream(sock.getInputStream());

        // Greeting: version 5, one method offered, method 0.
        out.write(new byte[]{0x05, 0x01, 0x00}); // no authentication
        out.flush();
        byte[] choice = new byte[2];
        in.readFully(choice);
        // The server must echo version 5 and choose method 0.
        if (choice[0] != 0x05 || choice[1] != 0x00) {
            throw new IOException("SOCKS5 handshake refused");
        }

        byte[] hostBytes = host.getBytes(StandardCharsets.US_ASCII);
        // The name's length travels in one byte, hence the 255-byte limit.
        if (hostBytes.length > 255) throw new IOException("hostname too long");
        ByteArrayOutputStream connect = new ByteArrayOutputStream();
        // CONNECT request: version 5, command 1, reserved 0, address type 3 (domain), then the
        // length, the name bytes and the port in big-endian order; for example, 443 goes out as
        // 0x01 0xBB.
        connect.write(new byte[]{0x05, 0x01, 0x00, 0x03, (byte) hostBytes.length});
        connect.write(hostBytes);
        connect.write(new byte[]{(byte) (port >> 8), (byte) port});
        out.write(connect.toByteArray());
        out.flush();

        byte[] reply = new byte[4];
        in.readFully(reply);
        // Byte 1 of the reply is the status, and 0 means success.
        if (reply[1] != 0x00) {
            throw new IOException("tor could not reach " + host + " (SOCKS error " + reply[1] + ")");
        }
        // The reply ends in a bound address whose size depends on its type: 4 bytes for IPv4, 16
        // for IPv6, or a length byte followed by that many bytes for a domain; any other type is
        // rejected.
        int skip = reply[3] == 0x01 ? 4 : reply[3] == 0x04 ? 16 : reply[3] == 0x03 ? in.readUnsignedByte() : -1;
        if (skip < 0) throw new IOException("bad SOCKS5 reply");
        // Drained so that the TLS handshake starts at the first byte of the tunnelled stream.
        in.readFully(new byte[skip + 2]); // bound address + port
    }

    private static Response readResponse(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
            // Checked after every chunk, so at most one chunk beyond the limit is buffered before
            // the read fails.
            if (buf.size() > MAX_RESPONSE) throw new IOException("response too large");
        }
        byte[] data = buf.toByteArray();
        int split = -1;
        // Finds the first blank line between head and body; for data "HTTP/1.0 200 OK\r\n\r\n{}",
        // split is 15 and the body is the 2 bytes after it.
        for (int i = 0; i + 3 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                split = i;
                break;
            }
        }
        if (split < 0) throw new IOException("malformed HTTP response");
        // ISO-8859-1 maps each byte to one char, so the header text decodes without errors.
        String head = new String(data, 0, split, StandardCharsets.ISO_8859_1);
        String[] lines = head.split("\r\n");
        // Only the three-digit code is taken; the reason phrase is ignored.
        Matcher m = Pattern.compile("^HTTP/1\\.[01] (\\d{3})").matcher(lines[0]);
        if (!m.find()) throw new IOException("malformed status line");
        int status = Integer.parseInt(m.group(1));
        byte[] body = new byte[data.length - split - 4];
        System.arraycopy(data, split + 4, body, 0, body.length);
        // No decoding happens here, so a chunked or compressed reply must
        // fail loudly rather than be treated as text.
        for (int i = 1; i < lines.length; i++) {
            String h = lines[i].toLowerCase(Locale.ROOT);
            if (h.startsWith("transfer-encoding:") || h.startsWith("content-encoding:")) {
                throw new IOException("unexpected " + lines[i]);
            }
            // substring(15) skips the 15 characters of "content-length:"; a value that is not a
            // number throws NumberFormatException, which also fails the request.
            if (h.startsWith("content-length:")
                    && Integer.parseInt(h.substring(15).trim()) != body.length) {
                throw new IOException("truncated response");
            }
        }
        // A non-200 status is returned, not thrown, and the caller decides what to do with it.
        return new Response(status, new String(body, StandardCharsets.UTF_8));
    }

    /**
     * Gives the time left for the next step and throws once the deadline has passed, so it never
     * returns 0, which sockets treat as no timeout at all.
     */
    private static int left(long deadline) throws SocketTimeoutException {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) throw new SocketTimeoutException("timed out");
        return (int) left;
    }

    /**
     * Bound from start with the application context; its callbacks only publish or clear the
     * service that awaitTor and signal read.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((TorService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };
}
