/*
 * Stand-in for IPtProxy's Controller (the IPtProxy library is not served here), with only what
 * TorClient calls. start opens the transport's local listener on a free loopback port and port
 * reports it. The listener accepts connections and closes them again: it speaks no transport and
 * never dials a bridge.
 */
package IPtProxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class Controller {
    private final OnTransportEvents events;
    private final Map<String, ServerSocket> listeners = new HashMap<>();

    public Controller(String stateDir, boolean enableLogging, boolean unsafeLogging, String logLevel,
                      OnTransportEvents events) {
        this.events = events;
    }

    public synchronized void start(String transport, String proxy) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        listeners.put(transport, listener);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = listener.accept()) {
                        events.connected(s.getRemoteSocketAddress().toString());
                    }
                    events.stopped(transport, null);
                }
            } catch (IOException e) {
                events.error(transport, e);
            }
        }, transport);
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized long port(String transport) {
        ServerSocket listener = listeners.get(transport);
        return listener == null ? 0 : listener.getLocalPort();
    }
}
