package com.cydavik.rrc;

import com.cydavik.protocol.browser.DeviceNameAddressProvider;
import com.cydavik.rrc.data.ApplicationPreferences;
import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.DeviceConnector;
import com.cydavik.rrc.data.DeviceNameMigrator;
import com.cydavik.rrc.data.DeviceUnavailableException;
import com.cydavik.rrc.ui.CydavikToolTipManager;
import com.cydavik.rrc.ui.MainScreenMediator;
import com.cydavik.rrc.ui.RRCScreenContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.SwingUtilities;

import nn.pp.rc.RemoteConsoleApplication;

/**
 * Starts the desktop client on one device:
 *
 * <pre>
 * java com.cydavik.rrc.RRCApplication -HOST h -PORT p [-XMLPORT 443] -username u -password pw
 * </pre>
 *
 * (or -SESSION_ID id instead of the login). PORT is the device's remote console port, XMLPORT the
 * HTTPS port of its XML requests. Every -NAME value pair is an application property. A start that
 * fails (bad parameters, no port list from the device) prints why, opens no window and ends
 * with exit status 1.
 */
public class RRCApplication {

	private static final int DEFAULT_REQUEST_PORT = 443;

	public static void main(String[] argv) {
		// the parameters are read as the console application reads them
		RemoteConsoleApplication parameters = new RemoteConsoleApplication(argv);
		try {
			String host = parameters.readParameter("HOST", true);
			int port = Integer.parseInt(parameters.readParameter("PORT", true));
			String xmlPort = parameters.readParameter("XMLPORT", false);
			Map<String, String> properties = new HashMap<String, String>();
			for (int i = 0; i + 1 < argv.length; i += 2) {
				properties.put(argv[i].substring(1), argv[i + 1]);
			}

			ApplicationPreferences preferences = new ApplicationPreferences();
			preferences.importPreferences();
			preferences.importLoggerSettings();
			CydavikToolTipManager.getInstance().customizeToolTip();

			final RRCScreenContext context = new RRCScreenContext(Locale.getDefault(), properties);
			final Device device = new Device(new DeviceConnector(host, port,
					xmlPort != null ? Integer.parseInt(xmlPort) : DEFAULT_REQUEST_PORT,
					parameters.readParameter("username", false), parameters.readParameter("password", false),
					parameters.readParameter("SESSION_ID", false)));
			device.loadPorts();
			DeviceNameMigrator.migrate(device, new DeviceNameAddressProvider(Collections.singletonList(device)));

			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					new MainScreenMediator(context, device).setVisible(true);
				}
			});
		} catch (DeviceUnavailableException e) {
			System.err.println(e.getMessage() + (e.getCause() != null ? ": " + e.getCause() : ""));
			System.exit(1);
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
