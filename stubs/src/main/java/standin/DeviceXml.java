/*
 * Stand-in for the KVM device's XML request service, which the desktop client (com.cydavik.rrc)
 * reaches through its device connector (com.cydavik.rrc.data.DeviceConnector.databaseRequest):
 * an XML request POSTed over HTTPS to /database, answered with XML. It is not the device's
 * firmware; it answers the two requests the client sends and prints each request with its reply:
 *
 *   <Ports><List/></Ports>             -> the device's ports (see com.cydavik.rrc.data.Device)
 *   <Power><Off>id</Off></Power>       -> the request itself, or <Power><Error>-1</Error></Power>
 *   <Power><Cycle>id</Cycle></Power>      when the power strip has no target with that id
 *
 * Anything else gets <Error>-1</Error>. The ports are fixed: port 4's target is listed with an
 * outlet id that the power strip does not have (as after the target was moved to another strip),
 * so a power request for it is answered with an error.
 *
 * standin.Device starts it with -xmlport n -keystore file -storepass pw, with the certificate the
 * TLS port uses (see Tls.java); a client run trusts it with -Djavax.net.ssl.trustStore=file
 * -Djavax.net.ssl.trustStorePassword=pw.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class DeviceXml implements HttpHandler {

    static final int MAX_REQUEST = 65536;

    /** The targets on the device's power strip, by id, and whether each is powered. */
    final Map<String, Boolean> outlets = new LinkedHashMap<>(Map.of("T1", true, "T2", true, "T3", true));
    final String deviceName;

    DeviceXml(String deviceName) {
        this.deviceName = deviceName;
    }

    /** Serves the requests on the port in a thread of its own, with the key of the key store. */
    static void start(int port, String keystore, String storepass, String deviceName) throws IOException {
        if (keystore == null || storepass == null) Device.Config.usage("-xmlport needs -keystore and -storepass");
        SSLContext ssl;
        try {
            char[] pass = storepass.toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(keystore), pass), pass);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("XML port: " + e, e);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/database", new DeviceXml(deviceName));
        server.start();
        Device.log("xml", "XML requests (HTTPS) on port %d", port);
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readNBytes(MAX_REQUEST);
            String request = new String(body, StandardCharsets.UTF_8).trim();
            String reply = answer(request);
            Device.log("xml", "%s from %s -> %s", request, exchange.getRemoteAddress().getAddress().getHostAddress(), reply);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String answer(String request) {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            return "<Error>-1</Error>";
        }
        Element op = firstChild(root);
        if (root.getTagName().equals("Ports") && op != null && op.getTagName().equals("List")) return ports();
        if (root.getTagName().equals("Power") && op != null && List.of("Off", "Cycle").contains(op.getTagName())) {
            String id = op.getTextContent().trim();
            if (!outlets.containsKey(id)) return "<Power><Error>-1</Error></Power>";
            boolean off = op.getTagName().equals("Off");
            outlets.put(id, !off);
            Device.log("xml", "outlet %s %s", id, off ? "switched off" : "switched off and on again");
            return "<Power><" + op.getTagName() + ">" + id + "</" + op.getTagName() + "></Power>";
        }
        return "<Error>-1</Error>";
    }

    static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) return child;
        }
        return null;
    }

    String ports() {
        return "<Ports device=\"" + deviceName.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\">"
            + "<Port id=\"1\" name=\"Target 1\" class=\"KVM\" type=\"DCIM\" outlet=\"T1\"/>"
            + "<Port id=\"2\" name=\"Target 2 (virtual media)\" class=\"KVM\" type=\"VM\" outlet=\"T2\">"
            + "<VM cim=\"active\"><Interface id=\"4\" multiLUN=\"false\" inUse=\"false\"/></VM></Port>"
            + "<Port id=\"3\" name=\"Serial 1\" class=\"Serial\" type=\"Serial\" outlet=\"T3\"/>"
            + "<Port id=\"4\" name=\"Target 4\" class=\"KVM\" type=\"DCIM\" outlet=\"T4\"/>"
            + "<Port id=\"5\" name=\"Target 5 (no outlet)\" class=\"KVM\" type=\"DCIM\"/>"
            + "</Ports>";
    }
}
