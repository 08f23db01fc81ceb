/*
 * Supplies the JSSE 1.4 SSL connector, whose sockets check server certificates through the
 * sun.plugin X509 trust manager; the base class drives the connection.
 */
package nn.pp.rc;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import sun.plugin.security.X509PluginTrustManager;

class JSSE14_SSLConnector extends JSSE_SSLConnector {
  public JSSE14_SSLConnector() {
    id = "JSSE14";
  }

  public SSLSocketFactory getSocketFactory()
      throws GeneralSecurityException {
    TrustManager[] trustAllCerts = new TrustManager[] {
      new X509PluginTrustManager()
    };
    SSLContext ctx = SSLContext.getInstance("TLS");
    // With null key managers and a null random source, init falls back to the installed providers'
    // defaults. A new context is built on every call.
    ctx.init(null, trustAllCerts, null);
    return ctx.getSocketFactory();
  }
}
