/*
 * Stand-in for IPtProxy's OnTransportEvents (the IPtProxy library is not served here): the
 * callbacks through which the transport controller reports on its connections.
 */
package IPtProxy;

public interface OnTransportEvents {
    void connected(String socksAddr);

    void stopped(String errMsg, Exception exception);

    void error(String errMsg, Exception exception);
}
