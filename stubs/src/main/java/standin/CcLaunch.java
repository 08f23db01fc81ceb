/*
 * Stand-in for the device's part in a CC launch (the applet's "connection" parameter), a part of
 * standin.Device; the device runs with -ccsession ID:KEY, the session the CC handed the applet.
 *
 * - The applet parameters over HTTPS: the client (nn.pp.rc.HttpsConnection) asks
 *   https://<ip>/appletparams?SessionID=ID&SessionKey=KEY, on the HTTPS port 443, and reads
 *   NAME=value lines. The device's TLS port (-sslport, with -keystore/-storepass, Tls.java)
 *   answers it; run as -sslport 443 so that the client finds it. The answer says SSL=force, so
 *   the session then goes over TLS to the applet's SSLPORT.
 * - The login with the RDM session (auth type 0x10, user "super"): the response is "ID":"KEY"
 *   with the quotes, then a NUL (RFBproto_01_26.authenticateRDMsession).
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class CcLaunch {
    /** The first 11 bytes of the client's request, as long as the RFB hello "e-RIC AUTH=". */
    static final String REQUEST = "GET /applet";

    private CcLaunch() {
    }

    /** The challenge response of an RDM session login, or null when the device has no CC session. */
    static String rdmResponse(Device.Config cfg) {
        if (cfg.ccSession == null) return null;
        int colon = cfg.ccSession.indexOf(':');
        return "\"" + cfg.ccSession.substring(0, colon) + "\":\"" + cfg.ccSession.substring(colon + 1) + "\"\0";
    }

    /** Answers the HTTP request whose first 11 bytes were read; the connection ends after it. */
    static void answer(Device.Config cfg, String id, DataInputStream in, DataOutputStream out) throws IOException {
        String target = "/applet" + line(in).split(" ")[0];
        while (!line(in).isEmpty()) {
            // the headers are not needed
        }
        String path = target, sessionId = null, sessionKey = null;
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            for (String p : target.substring(q + 1).split("&")) {
                int eq = p.indexOf('=');
                String v = eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
                if (p.startsWith("SessionID=")) sessionId = v;
                if (p.startsWith("SessionKey=")) sessionKey = v;
            }
        }
        String status, body = "";
        if (!path.equals("/appletparams")) {
            status = "404 Not Found";
        } else if (cfg.ccSession == null || !cfg.ccSession.equals(sessionId + ":" + sessionKey)) {
            status = "403 Forbidden";
        } else {
            status = "200 OK";
            body = "PORT=" + cfg.port + "\r\nSSLPORT=" + cfg.sslPort + "\r\nSSL=force\r\n";
        }
        byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
        out.write(Device.iso("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + b.length
            + "\r\nConnection: close\r\n\r\n"));
        out.write(b);
        out.flush();
        Device.log(id, "HTTPS GET %s (session id %s): %s", path, sessionId, status);
    }

    /** Reads a line of the request without its CR LF. */
    private static String line(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("request ended early");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }
}
