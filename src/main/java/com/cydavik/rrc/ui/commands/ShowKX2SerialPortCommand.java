/*
 * Gives the serial-port command its own key, showKX2SerialPortCommand, and inherits all other
 * behaviour from ShowSerialPortCommand unchanged.
 */
package com.cydavik.rrc.ui.commands;

import com.cydavik.tools.ui.ScreenContext;

public class ShowKX2SerialPortCommand extends ShowSerialPortCommand
{
	
	public ShowKX2SerialPortCommand(ScreenContext screenContext) {
		super(screenContext);
	}

	public static final String COMMAND_KEY = "showKX2SerialPortCommand";
	
	@Override
	public String getKey() {
		return COMMAND_KEY;
	}
}
