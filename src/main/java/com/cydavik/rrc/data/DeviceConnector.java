package com.cydavik.rrc.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import elmetia.utils.RRCLogger;

/**
 * The way to a device: its host, the port of its remote console sessions, the port of its XML
 * requests (HTTPS) and the login of the user.
 */
public class DeviceConnector {

	/** The path the device takes XML requests on. */
	private static final String REQUEST_PATH = "/database";

	/**
	 * Set when the device is managed by the CC, whose permission then decides power
	 * control; never set by this client, which talks to the device itself.
	 */
	public boolean usePowerControlFromCC = false;

	private final String host;
	private final int consolePort;
	private final int requestPort;
	private final String username;
	private final String password;
	private final String sessionId;

	/**
	 * @param host the device's host name or address
	 * @param consolePort the port of the remote console (RFB) sessions
	 * @param requestPort the HTTPS port of the XML requests
	 * @param username user for the console sessions, or null when a session id is given
	 * @param password password of the user, or null
	 * @param sessionId an existing session of the device to log in with, or null
	 */
	public DeviceConnector(String host, int consolePort, int requestPort, String username, String password,
			String sessionId) {
		this.host = host;
		this.consolePort = consolePort;
		this.requestPort = requestPort;
		this.username = username;
		this.password = password;
		this.sessionId = sessionId;
	}

	public String getHost() {
		return host;
	}

	public int getConsolePort() {
		return consolePort;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @return whether the CC lets the user control power; the CC grants nothing to
	 *         this client (see usePowerControlFromCC)
	 */
	public boolean getCCPowerControlPermission() {
		return false;
	}

	/**
	 * Sends an XML request to the device and waits for its reply.
	 *
	 * @param xmlRequest the request, e.g. "&lt;Power&gt;&lt;Off&gt;id&lt;/Off&gt;&lt;/Power&gt;"
	 * @param timeout the time in ms to wait for the connection and for the reply
	 * @return the device's XML reply, or null if the device could not be reached or refused the
	 *         request (the reason is logged)
	 */
	public String databaseRequest(String xmlRequest, int timeout) {
		try {
			return request(xmlRequest, timeout);
		} catch (DeviceUnavailableException e) {
			RRCLogger.log(300, 1, e.getCause(), e.getMessage());
			return null;
		}
	}

	/**
	 * Posts the request over HTTPS. The device's certificate must be trusted by the trust store
	 * of the run; its host name is not checked, as devices are mostly reached by address.
	 *
	 * @throws DeviceUnavailableException if there is no reply, with the reason as its cause
	 */
	String request(String xmlRequest, int timeout) throws DeviceUnavailableException {
		try {
			HttpsURLConnection con = (HttpsURLConnection) new URL("https", host, requestPort, REQUEST_PATH)
					.openConnection();
			con.setHostnameVerifier(new DummyHostNameVerifier());
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			try {
				out.write(xmlRequest.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			InputStream in = con.getInputStream();
			try {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					reply.write(buffer, 0, n);
				}
				return reply.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DeviceUnavailableException("No reply from device " + host + " to " + xmlRequest, e, host);
		}
	}
}
