/*
 * Connects to an HTTP proxy and, in the constructor, sends a CONNECT request to open a tunnel to
 * host:port. After a 200 reply, the socket's streams carry the tunneled connection. Any other
 * reply, or an early end of stream, makes the constructor throw an IOException.
 */
package nn.pp.rc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.MessageFormat;

public class TunnelSocket extends Socket {

    public TunnelSocket(String proxyhost, int proxyport, String host, int port) throws IOException {
        super(proxyhost, proxyport);

        doTunnelHandshake(host, port);
    }

    private void doTunnelHandshake(String host, int port) throws IOException {

        OutputStream out = getOutputStream();
        String cmd = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
                + "User-Agent: " + "e-RIC Remote Console Applet"
                + "\r\n\r\n";
        byte b[];
        try {        
            // If this charset name is not supported, the platform default encoding is used.
            b = cmd.getBytes("ASCII7");
        } catch (java.io.UnsupportedEncodingException uee) {
            b = cmd.getBytes();
        }
        out.write(b);
        out.flush();

        // Only the first 200 bytes of the status line are kept; longer lines are cut off.
        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false; /* Done on first newline */

        InputStream in = getInputStream();
        boolean error = false;

        // Stops at two '\n' with only '\r' between them, which is the blank line ending the
        // headers. Reading one byte at a time leaves any tunneled data unread in the stream.
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                throw new IOException(T.__("Unexpected EOF from proxy"));
            }
            // headerDone turns true at the first newline, so only the status line is captured.
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }
        String replyStr;
        try {        
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (java.io.UnsupportedEncodingException uee) {
            replyStr = new String(reply, 0, replyLen);
        }

        // Only a reply starting with "HTTP/1.0 200" or "HTTP/1.1 200" is accepted.
        if (!replyStr.startsWith("HTTP/1.0 200") && !replyStr.startsWith("HTTP/1.1 200")) {
            // Reports the target host and port and the proxy's status line.
            throw new IOException(
                MessageFormat.format(
                        T.__("Unable to tunnel through {0}:{1}. Proxy returns \"{2}\""), 
                        host, 
                        new Integer(port), 
                        replyStr));
        }
        /* 
         * tunnel established 
         */
    }
}
