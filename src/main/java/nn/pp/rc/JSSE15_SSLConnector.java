/*
 * Supplies the JSSE 1.5 SSL connector, whose sockets check server certificates through the
 * com.sun.deploy X509 trust manager; the base class drives the connection.
 */
package nn.pp.rc;

import com.sun.deploy.security.X509DeployTrustManager;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class JSSE15_SSLConnector extends JSSE_SSLConnector {
  public JSSE15_SSLConnector() {
    id = "JSSE15";
  }

  public SSLSocketFactory getSocketFactory()
      throws GeneralSecurityException {
    TrustManager[] trustAllCerts = new TrustManager[] {
      new X509DeployTrustManager()
    };
    // Each call builds a new TLS context. The null key managers and null random source leave those
    // parts to provider defaults.
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, trustAllCerts, null);
    return ctx.getSocketFactory();
  }
}
