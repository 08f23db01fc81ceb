/*
 * Stand-in for the Java plug-in's trust manager (Java deployment 1.5 and later),
 * a host class no registry serves. It hands the checks on to the JDK's default
 * trust manager, so a certificate is trusted when the trust store of the run
 * (javax.net.ssl.trustStore) holds it.
 */
package com.sun.deploy.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509DeployTrustManager implements X509TrustManager {
    private final X509TrustManager jdk;

    public X509DeployTrustManager() throws GeneralSecurityException {
	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	tmf.init((KeyStore) null);
	TrustManager[] tms = tmf.getTrustManagers();
	X509TrustManager found = null;
	for (int i = 0; i < tms.length && found == null; i++) {
	    if (tms[i] instanceof X509TrustManager) found = (X509TrustManager) tms[i];
	}
	if (found == null) throw new GeneralSecurityException("no X509 trust manager");
	jdk = found;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	jdk.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	jdk.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
	return jdk.getAcceptedIssuers();
    }
}
