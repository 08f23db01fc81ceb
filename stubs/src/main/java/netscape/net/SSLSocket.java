/*
 * Stand-in for the SSL socket of the Netscape browser's Java VM, a host class no
 * registry serves. It hands the connection on to a JDK SSL socket made by the
 * default SSL socket factory (the run's trust store decides which servers are trusted).
 */
package netscape.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocket extends Socket {
    private final Socket ssl;

    public SSLSocket(String host, int port) throws IOException {
	ssl = SSLSocketFactory.getDefault().createSocket(host, port);
    }

    public InputStream getInputStream() throws IOException {
	return ssl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
	return ssl.getOutputStream();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
	ssl.setTcpNoDelay(on);
    }

    public void setSoTimeout(int timeout) throws SocketException {
	ssl.setSoTimeout(timeout);
    }

    public synchronized void close() throws IOException {
	ssl.close();
    }
}
