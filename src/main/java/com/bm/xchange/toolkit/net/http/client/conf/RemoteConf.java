package com.bm.xchange.toolkit.net.http.client.conf;

/**
 * The auth server to talk to: protocol (http or https) and host with an optional :port.
 */
public class RemoteConf {
    private final String protocol;
    private final String host;

    public RemoteConf(String protocol, String host) {
        this.protocol = protocol;
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }
}
