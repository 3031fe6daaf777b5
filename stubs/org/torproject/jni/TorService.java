/*
 * Stand-in for tor-android's TorService, whose tor runs through Android-only native code that
 * cannot load here. It keeps only what TorClient calls. The first getTorControlConnection starts
 * "tor": it reads the torrc that TorClient wrote, opens a SOCKS5 listener and a control listener on
 * loopback, and bootstraps. Bootstrap is done only when the torrc uses bridges, names an obfs4
 * bridge and an obfs4 transport whose local port accepts a connection; it never dials a bridge.
 * The SOCKS listener stands in for tor's exit: it resolves the requested name and connects to it
 * from this machine.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.freehaven.tor.control.TorControlConnection;

public class TorService extends Service {
    private static final String TAG = "TorService";
    private static final Pattern TRANSPORT =
            Pattern.compile("(?m)^ClientTransportPlugin obfs4 socks5 127\\.0\\.0\\.1:(\\d+)$");

    public class LocalBinder extends Binder {
        public TorService getService() {
            return TorService.this;
        }
    }

    private TorControlConnection control;
    private volatile String phase;
    private volatile int socksPort;

    public static File getTorrc(Context context) {
        return new File(context.getFilesDir(), "torrc");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Unlike tor-android, whose service starts tor when it is created, nothing runs here until the
     * first call. A torrc written before this call is the one read.
     */
    public synchronized TorControlConnection getTorControlConnection() {
        if (control != null) return control;
        try {
            File torrc = getTorrc(this);
            // The phase is worked out once and never changes, whereas a real tor's bootstrap phase
            // advances while it connects; here 0% stays 0% for the life of the service.
            phase = bootstrap(torrc.exists() ? new String(Files.readAllBytes(torrc.toPath()), StandardCharsets.UTF_8) : "");
            ServerSocket socks = listen(this::socks);
            socksPort = socks.getLocalPort();
            ServerSocket controlPort = listen(this::control);
            control = new TorControlConnection(new Socket(InetAddress.getLoopbackAddress(), controlPort.getLocalPort()));
        } catch (IOException e) {
            Log.w(TAG, "tor not started: " + e);
        }
        return control;
    }

    private static String bootstrap(String torrc) {
        String missing = null;
        Matcher transport = TRANSPORT.matcher(torrc);
        if (!Pattern.compile("(?m)^UseBridges 1$").matcher(torrc).find()) {
            missing = "UseBridges 1";
        } else if (!Pattern.compile("(?m)^Bridge obfs4 \\S").matcher(torrc).find()) {
            missing = "an obfs4 Bridge";
        } else if (!transport.find()) {
            missing = "an obfs4 ClientTransportPlugin";
        } else {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(transport.group(1)))) {
                return "NOTICE BOOTSTRAP PROGRESS=100 TAG=done SUMMARY=\"Done\"";
            } catch (IOException e) {
                missing = "a running obfs4 transport";
            }
        }
        return "NOTICE BOOTSTRAP PROGRESS=0 TAG=starting SUMMARY=\"Waiting for " + missing + "\"";
    }

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    private interface Task {
        void run() throws IOException;
    }

    private static ServerSocket listen(Handler handler) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket s = listener.accept();
                daemon(() -> {
                    try (s) {
                        handler.handle(s);
                    }
                });
            }
        });
        return listener;
    }

    private static void daemon(Task body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (IOException e) {
                Log.d(TAG, "closed: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // Answers the commands TorClient sends in the control protocol's reply format.
    private void control(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("GETINFO status/bootstrap-phase")) {
                out.write("250-status/bootstrap-phase=" + phase + "\r\n250 OK\r\n");
            } else if (line.equals("GETINFO net/listeners/socks")) {
                out.write("250-net/listeners/socks=\"127.0.0.1:" + socksPort + "\"\r\n250 OK\r\n");
            } else if (line.startsWith("SIGNAL ")) {
                out.write("250 OK\r\n");
            } else {
                out.write("510 Unrecognized command\r\n");
            }
            out.flush();
        }
    }

    // SOCKS5 without authentication, CONNECT to a domain name only.
    private void socks(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        in.readUnsignedByte();
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[]{0x05, 0x00});
        byte[] request = new byte[4];
        in.readFully(request);
        // Only the domain-name address type is taken here; tor's SOCKS5 port also accepts IPv4 and
        // IPv6 addresses in a CONNECT.
        if (request[1] != 0x01 || request[3] != 0x03) {
            reply(out, 0x08);
            return;
        }
        byte[] name = new byte[in.readUnsignedByte()];
        in.readFully(name);
        int port = in.readUnsignedShort();
        Socket target;
        try {
            target = new Socket(new String(name, StandardCharsets.US_ASCII), port);
        } catch (ConnectException e) {
            reply(out, 0x05);
            return;
        } catch (IOException e) {
            reply(out, 0x04);
            return;
        }
        reply(out, 0x00);
        daemon(() -> pipe(target.getInputStream(), out, client, target));
        pipe(in, target.getOutputStream(), client, target);
    }

    private static void reply(OutputStream out, int status) throws IOException {
        out.write(new byte[]{0x05, (byte) status, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    // Copies until either side closes, then closes both.
    private static void pipe(InputStream from, OutputStream to, Socket a, Socket b) throws IOException {
        try {
            from.transferTo(to);
        } finally {
            a.close();
            b.close();
        }
    }
}
