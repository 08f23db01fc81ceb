package com.cydavik.tools.ui;

import elmetia.utils.RRCLogger;

/**
 * The logger of a screen context; writes to the application log (RRCLogger).
 */
public class ScreenLogger {

	public void logTextDebug(String text) {
		RRCLogger.log(200, 1, text);
	}
}
