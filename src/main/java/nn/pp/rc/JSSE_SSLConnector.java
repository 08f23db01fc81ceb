/*
 * Opens an SSL socket to host:port and forces the handshake, logging each step under the protocol
 * prefix and the subclass id. Subclasses decide certificate handling only through
 * getSocketFactory, while connect holds the shared connect, handshake and cleanup sequence. On any
 * failure connect returns null and leaves the exception message in error for the caller to report.
 */
package nn.pp.rc;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

abstract class JSSE_SSLConnector extends SSLConnector {
  /**
   * Short tag such as "JSSE14", set by each subclass constructor and inserted into every log
   * message below.
   */
  protected String id;

  public abstract SSLSocketFactory getSocketFactory() throws GeneralSecurityException;

  public Socket connect(String host, int port) {
    SSLSocket s = null;
    String address = "" + host + ":" + port;

    logger.println(protocol + ": " + MessageFormat.format(
	T.__("trying {0}-SSL connection to {1}"), new Object[] { id, address }));
    try {
      // The factory is fetched anew per connect, so a factory failure is caught and logged like a
      // connection failure.
      s = (SSLSocket)getSocketFactory().createSocket(host, port);
      logger.println(protocol + ": " + MessageFormat.format(
	  T.__("{0}-SSL connected successfully to {1}"), new Object[] { id, address }));
      logger.println(protocol + ": " + MessageFormat.format(
	  T.__("{0}-SSL running handshake..."), new Object[] { id }));
      // The handshake is run explicitly so certificate or protocol errors are thrown inside this
      // try, not on the caller's first read or write.
      s.startHandshake();
      logger.println(protocol + ": " + MessageFormat.format(
	  T.__("{0}-SSL handshake successful :-)"), new Object[] { id }));
      logger.println(protocol + ": " + MessageFormat.format(
	  T.__("{0}-SSL {1}"), new Object[] { id, s.getSession() }));
    } catch (Exception e) {
      logger.println(protocol + ": " + MessageFormat.format(
	  T.__("{0}-SSL connect:"), new Object[] { id }) + e);
      logger.println(protocol + ": " + MessageFormat.format(
	  T.__("{0}-SSL connection FAILED to {1}"), new Object[] { id, address }));
      error = e.getMessage();
      // A socket that was created but failed its handshake is closed here so it is not leaked. A
      // close error is ignored because the attempt has already failed.
      if (s != null) {
        try { s.close(); } catch (Exception ce) { }
      }
      s = null;
    }
    return s;
  }
}
