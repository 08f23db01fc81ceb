package nn.pp.rc;

import java.io.PrintStream;
import java.net.Socket;

abstract class SSLConnector //abstract base class for specific SSL Connector implementations, which are loaded by class name
{
    protected PrintStream logger;
    public String error;
    public String protocol;

    public abstract Socket connect(String host, int port);

    /******************************************************************
     * Get specific SSL Connector implementation
     * Loads the class nn.pp.rc.<connector>_SSLConnector; returns null if it can't be loaded
     * @param protocol - name of protocol to be used
     *
     *****************************************************************/
    public static SSLConnector getConnector(String connector, PrintStream logger, String protocol)
    {
	SSLConnector sslConnector  = null;
	try {
	    // Builds the class name from the connector name, e.g. "foo" loads
	    // nn.pp.rc.foo_SSLConnector, which needs a public no-argument constructor.
	    Class tmp = Class.forName("nn.pp.rc." + connector + "_SSLConnector");	
	    sslConnector = (SSLConnector)tmp.newInstance();
	    sslConnector.logger = logger;
	    sslConnector.protocol = protocol;
	} catch(Throwable e)
		{
		    logger.println(protocol+ ": " +  "getSSLConnector: " + e);
		}
	return sslConnector;
    }
}
