package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

/**
 * This class handles port connections.
 */
public class ErlaConnector {

    public RFBProfile profile;
    boolean isSecure = false;
    String secDesc = "";
    protected String sockerr = "";

    /**
     * Create a new connector based upon the given rfb profile
     * @param p the profile which defines the connection
     * @param pp the protocol print stream
     * @param protocol an abbreviation of the protocol descriptor (contained in all messages)
     */
    public ErlaConnector(RFBProfile p, PrintStream pp, String protocol) {
	profile = p;
	logger = pp;
	this.protocol = protocol;
    }

    public Socket connect(String host, int port) {
	String hostAndPort = "" + host + ':' + port;
	logger.println(protocol + ": " + 
		       MessageFormat.format(T.__("trying connection to {0}"), 
					    new Object[] { hostAndPort } ));
	Socket sock = null;
	try {
	    sock = new Socket(host, port);
	    logger.println(protocol + ": " +
			   MessageFormat.format(T.__("connected successfully to {0}"), new Object[] { hostAndPort } ));
	    isSecure = false;
	    secDesc = T.__("Norm");
	} catch (Exception e) {
	    logger.println(protocol +": "+T.__("connect:")+" "+e);
	    logger.println(protocol + ": " +
			   MessageFormat.format(T.__("connection FAILED to {0}"), new Object[] { hostAndPort } ));
	    sockerr = e.getMessage();
	}
	return sock;
    }

    private String protocol;
    PrintStream logger;

    /**
     * Connect a socket tunneled over a proxy
     * @param host the host we want to reach
     * @param port the port there to connect to
     * @param proxy the host used as proxy
     * @param proxport the port to connect to on the proxy
     * @return a new socket connected over a tunneled proxy
     */

    public Socket connectProxy(String host, int port, String proxy, int proxport) {
	String proxyHostAndPort = "" + proxy + ':' + proxport;
	String hostAndPort = "" + host + ':' + port;
	logger.println(protocol + ": " + 
		       MessageFormat.format(T.__("trying to TUNNEL over proxy {0} to {1}"), 
					    new Object[] { hostAndPort, proxyHostAndPort } ));
	TunnelSocket s = null;
	try {
	    s  = new TunnelSocket(host, port, proxy, proxport);
	    logger.println(protocol + ": " +
			   MessageFormat.format(T.__("tunneled successfully to {0}"), new Object[] { proxyHostAndPort } ));
	    isSecure = true;
	    secDesc = T.__("tunneld SSL");
	} catch (Exception e) {
	    logger.println(protocol +": "+T.__("TUNNEL connect:")+" "+e);
	    logger.println(protocol + ": " +
			   MessageFormat.format(T.__("TUNNEL connection FAILED to {0}"), new Object[] { proxyHostAndPort } ));
	}
	return s;
    }
    
    
    /**
     * Connect a socket securely using SSL or TLS
     * @param host the host to connect to
     * @param port the port there to connect to
     * @return a socket connected to the desired host, using TLS or SSL
     */
    public Socket connectSSL(String host, int port) {
	SSLConnector sslConnector = null;
	String sslImplementation = null;

	// pick the SSL implementation matching the running JVM
	JVMVersionInfo jvmVersionInfo = JVMVersionInfo.getJVMVersionInfo();
	if(jvmVersionInfo.isJava15()) {
	    sslImplementation = "JSSE15";
	} else if(jvmVersionInfo.isJava14()) {
	    sslImplementation = "JSSE14";
	} else if(jvmVersionInfo.isJava13()) {
	    sslImplementation = "JSSE10"; 
	} else if(jvmVersionInfo.isNSJava()) {
	    sslImplementation = "NS";
	}

	// now create the appropriate connector
	if(sslImplementation != null) 
	    sslConnector = SSLConnector.getConnector(sslImplementation, logger, protocol);

	// fail if no connector available
	if(null == sslConnector) {
	    sockerr = T.__("no SSL implementation available");
	    logger.println(protocol +": "+T.__("SSL: WARNING:")+" "+sockerr);
	    return null;
	}

	// set the security description info
	isSecure = true;
	secDesc = T.__("SSL");

	// use the connector
	Socket sock = sslConnector.connect(host, port);
	
	// propagate the error string from the connector
	sockerr = sslConnector.error;

	return sock;
    }

    protected String binToHex(byte[] bytes) {
	String answer = "";
	for (int x = 0; x < bytes.length; x++) {
	    int unsignedByte = (bytes[x] & 0xFF);
	    if (unsignedByte <= 0xF) {
		answer += "0";
	    }
	    answer += Integer.toHexString(unsignedByte).toUpperCase();
	}
	return answer;
    }

    protected void getChallengeResponse(byte[] authChallenge, byte[] response, int ofs)
	throws IOException {
	MessageDigest digest;
	try {
	    digest = MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e) {
	    throw new IOException("Could not find MD5 algorithm.");
	}
	digest.update(authChallenge);
	digest.update(profile.connectId.getBytes("ISO-8859-1"), 0, profile.connectId.length());
	String digestHex = binToHex(digest.digest());
	System.arraycopy(digestHex.getBytes("ISO-8859-1"), 0, response, ofs, digestHex.length());
    }
    
}
