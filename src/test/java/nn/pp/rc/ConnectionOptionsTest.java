/*
 * Starts the console against a DeviceRun and checks the SSL, proxy and NORBOX options from what
 * the device logs and what the console shows. Before all tests, keytool makes a device keystore
 * and a truststore holding its certificate, in a temporary directory shared by the class. Only the
 * SSL force test points the JVM at that truststore. The other TLS tests run with the default
 * truststore, so the device's certificate is untrusted there. The properties are cleared after
 * each test. The proxy test also needs unshare and tinyproxy on the machine.
 */
package nn.pp.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DeviceRun;

/**
 * The connection options SSL=force/try (SSLPORT), PROXY_HOST/PROXY_PORT and NORBOX/REAL_HOST,
 * against the stand-in device; certificates are made for the run with the JDK's keytool.
 */
class ConnectionOptionsTest {
    /**
     * Static because the static BeforeAll writes into it, so one directory serves the whole class.
     */
    @TempDir
    static Path dir;
    static Path keystore, truststore;

    @BeforeAll
    static void certificates() throws Exception {
        keystore = dir.resolve("device.p12");
        truststore = dir.resolve("trust.p12");
        Path cert = dir.resolve("device.cer");
        // An EC key pair valid for two days is exported as a certificate and imported into the
        // truststore the console is given.
        keytool("-genkeypair", "-alias", "device", "-keyalg", "EC", "-dname", "CN=standin-device", "-validity", "2",
            "-keystore", keystore.toString(), "-storepass", "secret123");
        keytool("-exportcert", "-alias", "device", "-keystore", keystore.toString(), "-storepass", "secret123",
            "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "device", "-file", cert.toString(),
            "-keystore", truststore.toString(), "-storepass", "trust123");
    }

    @AfterEach
    void defaultTrustStore() {
        // Without this, a truststore set by one test would let later tests trust the device's
        // certificate.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    void sslForceShowsTheScreenOverTls() throws Exception {
        // Set before the console starts, so its TLS connection trusts the certificate made in
        // setup.
        System.setProperty("javax.net.ssl.trustStore", truststore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust123");
        int sslPort = freePort();
        try (DeviceRun device = tlsDevice(sslPort)) {
            // SSLPORT before SSL: the application must not take SSLPORT's value for SSL
            ServerConsoleFrame frame = Consoles.start(device, "-SSLPORT", String.valueOf(sslPort), "-SSL", "force",
                "-username", "admin", "-password", "secret");
            // The TLS connection's lines carry [c1001]; the plain-port connection in the try test
            // carries [c1].
            device.await("[c1001] TLS TLSv1.");
            device.await("[c1001] login MD5, user 'admin', connection flags 0x0: accepted");
            device.await("[c1001] sent full update 800x600");
            Consoles.close(frame);
            device.await("[c1001] disconnected");
        }
    }

    @Test
    void anUntrustedCertificateIsRefusedAndForceTriesNothingElse() throws Exception {
        int sslPort = freePort();
        try (DeviceRun device = tlsDevice(sslPort)) {
            ServerConsoleFrame frame = Consoles.start(device, "-SSL", "force", "-SSLPORT", String.valueOf(sslPort),
                "-username", "admin", "-password", "secret");
            // No truststore is set here, so the console rejects the certificate and the device
            // logs certificate_unknown.
            device.await(Pattern.compile("TLS handshake with .* failed: .*certificate_unknown"));
            assertTrue(Consoles.panel(frame).stateline.getText().contains("Unable to load Protocol Version"),
                Consoles.panel(frame).stateline.getText());
            // With force, no plain connection follows the failed handshake: the device never logs
            // connected from.
            assertTrue(device.lines().stream().noneMatch(l -> l.contains("connected from")), "plain port tried");
            frame.dispose();
        }
    }

    @Test
    void sslTryFallsBackToThePlainPort() throws Exception {
        int sslPort = freePort();
        try (DeviceRun device = tlsDevice(sslPort)) {
            ServerConsoleFrame frame = Consoles.start(device, "-SSL", "try", "-SSLPORT", String.valueOf(sslPort),
                "-username", "admin", "-password", "secret");
            // The handshake fails as in the force test, and try then logs in on the plain port.
            device.await("[c1001] TLS handshake with"); // the certificate is not trusted
            device.await("[c1] login MD5, user 'admin', connection flags 0x0: accepted");
            device.await("[c1] sent full update");
            Consoles.close(frame);
        }
    }

    @Test
    void aProxyTunnelsToADeviceOnlyTheProxyCanReach() throws Exception {
        int proxyPort = freePort();
        // Started before the device; its log is read at the end.
        Process proxy = tinyproxy(proxyPort);
        Process app = null;
        try (DeviceRun device = new DeviceRun()) {
            // kvm-device is a name only the proxy's hosts file knows, so the direct connection fails.
            // The application runs as its user starts it, in a JVM of its own: this one runs with
            // assertions on, and Util.getURLCompatibleIP asserts that HOST resolves here.
            app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "nn.pp.rc.RemoteConsoleApplication",
                "-HOST", "kvm-device", "-PORT", String.valueOf(device.port),
                "-PROXY_HOST", "127.0.0.1", "-PROXY_PORT", String.valueOf(proxyPort),
                "-username", "admin", "-password", "secret")
                .redirectErrorStream(true).redirectOutput(dir.resolve("app.log").toFile()).start();
            // The device logs a login even though only the proxy can resolve kvm-device.
            device.await("login MD5, user 'admin', connection flags 0x0: accepted");
            device.await("sent full update 800x600");
            // tinyproxy at LogLevel Connect logs each CONNECT request, which shows the console
            // asked the proxy for the device by name.
            assertTrue(Files.readString(dir.resolve("tinyproxy.log")).contains("CONNECT kvm-device:" + device.port));
        } finally {
            // destroy ends the console JVM, which the try-with-resources does not close.
            if (app != null) app.destroy();
            proxy.destroy();
        }
    }

    @Test
    void aProxyThatAnswersInHttp11AlsoTunnels() throws Exception {
        try (DeviceRun device = new DeviceRun(); ServerSocket proxy = new ServerSocket(0)) {
            // This proxy hands every CONNECT on to the device, and PORT is closed, so the console
            // reaches the device only through the tunnel.
            int closedPort = freePort();
            CompletableFuture<String> request = new CompletableFuture<>();
            Thread relay = new Thread(() -> {
                try (Socket client = proxy.accept(); Socket target = new Socket("127.0.0.1", device.port)) {
                    InputStream in = client.getInputStream();
                    StringBuilder head = new StringBuilder();
                    while (!head.toString().endsWith("\n\r\n")) head.append((char) in.read());
                    request.complete(head.toString());
                    // An HTTP/1.1 status line, which the console must accept as well.
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // Copies from device to console while this thread copies from console to
                    // device.
                    Thread back = new Thread(() -> {
                        try {
                            target.getInputStream().transferTo(client.getOutputStream());
                        } catch (IOException e) {
                        }
                    });
                    back.start();
                    in.transferTo(target.getOutputStream());
                } catch (IOException e) {
                }
            });
            // A daemon, so a relay still blocked at the end does not keep the JVM alive.
            relay.setDaemon(true);
            relay.start();
            // The frames open before main, so only the console opened by this test is closed.
            List<Frame> before = Arrays.asList(Frame.getFrames());
            RemoteConsoleApplication.main(new String[] {"-HOST", "127.0.0.1", "-PORT", String.valueOf(closedPort),
                "-PROXY_HOST", "127.0.0.1", "-PROXY_PORT", String.valueOf(proxy.getLocalPort()),
                "-username", "admin", "-password", "secret"});
            // The tunnel must target the -PORT value; the trailing space ends the port number, so
            // a longer number does not match.
            assertTrue(request.get(10, TimeUnit.SECONDS).startsWith("CONNECT 127.0.0.1:" + closedPort + " "));
            device.await("sent full update 800x600");
            for (Frame f : Frame.getFrames()) {
                if (f instanceof ServerConsoleFrame && !before.contains(f)) Consoles.close((ServerConsoleFrame) f);
            }
        }
    }

    @Test
    void norboxTakesItsTargetAndTheRealHost() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            // the target before NORBOX: reading NORBOX must not take NORBOX_IPV6TARGET's value
            ServerConsoleFrame frame = Consoles.start(device, "-NORBOX_IPV6TARGET", "::1", "-REAL_HOST", "localhost",
                "-NORBOX", "ipv6", "-username", "admin", "-password", "secret");
            device.await("sent full update 800x600");
            RFBProfile profile = Consoles.panel(frame).getProfile();
            // Each option kept its own value, and REAL_HOST became the real remote host.
            assertEquals("ipv6", profile.norbox);
            assertEquals("::1", profile.norbox_ipv6target);
            assertEquals("localhost", profile.getRealRemoteHost());
            Consoles.close(frame);
        }
    }

    @Test
    void norboxWithoutItsTargetDoesNotConnect() throws Exception {
        try (DeviceRun device = new DeviceRun()) {
            List<Frame> before = Arrays.asList(Frame.getFrames());
            // NORBOX ipv4 is given without its target.
            RemoteConsoleApplication.main(new String[] {"-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port),
                "-NORBOX", "ipv4", "-username", "admin", "-password", "secret"});
            // No new console window opens, and the device's log shows no connection.
            assertTrue(Arrays.stream(Frame.getFrames()).noneMatch(f -> f instanceof ServerConsoleFrame
                && !before.contains(f)), "a console window opened");
            assertFalse(device.lines().stream().anyMatch(l -> l.contains("connected from")), "the device was called");
        }
    }

    private static DeviceRun tlsDevice(int sslPort) throws IOException {
        DeviceRun device = new DeviceRun("-sslport", String.valueOf(sslPort), "-keystore", keystore.toString(),
            "-storepass", "secret123");
        // Waits until the device reports TLS on the port, so the console does not connect before
        // it listens.
        device.await("TLS on port " + sslPort);
        return device;
    }

    /**
     * Starts tinyproxy (Debian's tinyproxy-bin) in a mount namespace of its own, where /etc/hosts
     * also names this machine kvm-device.
     */
    private static Process tinyproxy(int port) throws Exception {
        Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost\n127.0.0.1 kvm-device\n");
        Path conf = Files.writeString(dir.resolve("tinyproxy.conf"),
            "Port " + port + "\nListen 127.0.0.1\nLogLevel Connect\nMaxClients 5\nTimeout 60\n");
        // unshare -m gives the shell its own mount namespace, so the bind mount over /etc/hosts is
        // seen only there. exec replaces the shell with tinyproxy, kept in the foreground by -d,
        // so destroy stops tinyproxy itself.
        Process p = new ProcessBuilder("unshare", "-m", "sh", "-c",
            "mount --bind " + hosts + " /etc/hosts && exec tinyproxy -d -c " + conf)
            .redirectErrorStream(true).redirectOutput(dir.resolve("tinyproxy.log").toFile()).start();
        // Up to 50 tries 100 ms apart, about 5 s, until the port accepts a connection.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        p.destroy();
        // The log holds tinyproxy's output, which tells why it did not start.
        throw new AssertionError("tinyproxy did not start: " + Files.readString(dir.resolve("tinyproxy.log")));
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read before waitFor so a full pipe cannot stall keytool, and it serves as
        // the failure message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before the number is
        // returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
