package nn.pp.rc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches the applet parameters of a CC session from the device over HTTPS.
 * The device answers with one "NAME=value" line per parameter.
 */
public class HttpsConnection {
    private final String sessionId;
    private final String sessionKey;
    private final String baseUrl;

    public HttpsConnection(String sessionId, String sessionKey, String baseUrl) {
	this.sessionId = sessionId;
	this.sessionKey = sessionKey;
	this.baseUrl = baseUrl;
    }

    /** @return the parameters by name, or null when they can't be fetched */
    public Map getAppletParameterMap() {
	try {
	    URL url = new URL(baseUrl + "/appletparams?SessionID=" + URLEncoder.encode(sessionId, "UTF-8")
			      + "&SessionKey=" + URLEncoder.encode(sessionKey, "UTF-8"));
	    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
	    con.setHostnameVerifier(new DummyHostNameVerifier());
	    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
	    Map params = new HashMap();
	    try {
		String line;
		while ((line = in.readLine()) != null) {
		    int eq = line.indexOf('=');
		    if (eq > 0) params.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
	    } finally {
		in.close();
	    }
	    return params;
	} catch (Exception e) {
	    LoggerMediator.log("Applet parameters not fetched: " + e);
	    return null;
	}
    }
}
