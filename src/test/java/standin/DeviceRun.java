package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Test helper: runs the stand-in device (standin.Device) as its own process on a free port
 * and keeps the lines it prints, so a test can wait for what the device received.
 */
public final class DeviceRun implements AutoCloseable {
    public final int port;
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    public DeviceRun(String... options) throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "standin.Device", "-port", String.valueOf(port)));
        cmd.addAll(List.of(options));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        }, "device-output");
        reader.setDaemon(true);
        reader.start();
        await("on port " + port);
    }

    /** Waits (at most 20 s) for a line that contains the text, and returns it. */
    public String await(String text) {
        return await(Pattern.compile(Pattern.quote(text)));
    }

    /** Waits (at most 20 s) for a line in which the pattern is found, and returns it. */
    public String await(Pattern pattern) {
        long end = System.currentTimeMillis() + 20000;
        synchronized (lines) {
            for (int seen = 0; ; ) {
                for (; seen < lines.size(); seen++) {
                    if (pattern.matcher(lines.get(seen)).find()) return lines.get(seen);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("device never printed " + pattern + "; it printed:\n"
                    + String.join("\n", lines));
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** @return every line the device has printed so far */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
