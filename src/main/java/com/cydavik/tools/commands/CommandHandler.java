package com.cydavik.tools.commands;

import com.cydavik.tools.ui.ScreenContext;

/**
 * Carries out the part of a command that belongs to a view, e.g. refreshing its screen.
 */
public interface CommandHandler {

	public void handleCommand(AbstractCommand command, ScreenContext context);
}
