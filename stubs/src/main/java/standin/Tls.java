/*
 * The stand-in device's TLS port (SSLPORT of the client; SSL=force or SSL=try).
 *
 * TLS wraps the connection from its first byte (the client has no STARTTLS), so after the
 * handshake a connection is served exactly like one on the plain port. The certificate is the
 * one made for the run with the JDK's keytool, e.g.
 *
 *   keytool -genkeypair -alias device -keyalg RSA -dname CN=127.0.0.1 -validity 2 \
 *           -keystore /tmp/device.p12 -storepass secret123
 *   java -cp target/classes standin.Device -port 5900 -sslport 5901 -keystore /tmp/device.p12 -storepass secret123
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class Tls {
    private Tls() {
    }

    /** Listens for TLS clients on the port in a thread of its own; each one becomes a Session. */
    static void serve(Device device, int port, String keystore, String storepass) throws IOException {
        if (keystore == null || storepass == null) Device.Config.usage("-sslport needs -keystore and -storepass");
        ServerSocket server;
        String subject;
        try {
            char[] pass = storepass.toCharArray();
            KeyStore ks = KeyStore.getInstance(new File(keystore), pass);
            String alias = Collections.list(ks.aliases()).stream().filter(a -> isKey(ks, a)).findFirst()
                .orElseThrow(() -> new GeneralSecurityException("no private key in " + keystore));
            subject = ((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            server = ctx.getServerSocketFactory().createServerSocket(port);
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS port: " + e, e);
        }
        Device.log("-", "TLS on port %d, certificate %s", port, subject);
        Thread acceptor = new Thread(() -> {
            for (int n = 1001; ; n++) {
                try {
                    Socket s = server.accept();
                    int id = n;
                    new Thread(() -> handshake(device, id, (SSLSocket) s), "tls-client-" + n).start();
                } catch (IOException e) {
                    Device.log("-", "TLS port closed: %s", e);
                    return;
                }
            }
        }, "tls-accept");
        acceptor.start();
    }

    private static boolean isKey(KeyStore ks, String alias) {
        try {
            return ks.isKeyEntry(alias);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Runs the handshake, so that a client refusing the certificate is seen here, then serves it. */
    private static void handshake(Device device, int n, SSLSocket s) {
        try {
            s.startHandshake();
        } catch (IOException e) {
            Device.log("c" + n, "TLS handshake with %s failed: %s", s.getRemoteSocketAddress(), e.getMessage());
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            return;
        }
        Device.log("c" + n, "TLS %s %s", s.getSession().getProtocol(), s.getSession().getCipherSuite());
        device.new Session(n, s).run();
    }
}
