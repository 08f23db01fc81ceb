package nn.pp.rc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/*
Dummy HostNameVerifier : always returns true to avoid 
IOException when host names do not match.
 */

class DummyHostNameVerifier implements HostnameVerifier {
  public boolean verify(String hostname, SSLSession session) {
    return true;
  }
}
