/*
 * Stand-in for the Java plug-in 1.4 trust manager, a host class no registry serves.
 * Like the deployment one, it hands the checks on to the JDK's default trust manager.
 */
package sun.plugin.security;

import java.security.GeneralSecurityException;

import com.sun.deploy.security.X509DeployTrustManager;

public class X509PluginTrustManager extends X509DeployTrustManager {
    public X509PluginTrustManager() throws GeneralSecurityException {
	super();
    }
}
