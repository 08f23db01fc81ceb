/*
 * Accepts every hostname for any SSL session, because verify always returns true.
 */
package com.cydavik.rrc.data;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class DummyHostNameVerifier implements HostnameVerifier {
    @Override
    public boolean verify (String hostname, SSLSession session) {
        return true;
    }
}
