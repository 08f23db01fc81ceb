package com.cydavik.tools.commands;

import com.cydavik.tools.resources.CydavikPropertyResourceBundle;
import com.cydavik.tools.resources.CydavikResourceBundle;
import com.cydavik.tools.ui.ScreenContext;

/**
 * A command of the client, run on the screen context it was made with. A caller fills the
 * command context with the parameters the command reads, asks isExecutable() and then calls
 * execute().
 */
public abstract class AbstractCommand {

	protected ScreenContext scrContext;

	protected CommandContext cmdContext = new CommandContext();

	public AbstractCommand(ScreenContext scrContext) {
		this.scrContext = scrContext;
	}

	/**
	 * @return the unique key of the command
	 */
	public abstract String getKey();

	/**
	 * @return whether the command can run on the current state of the screen context
	 */
	public abstract boolean isExecutable();

	/**
	 * Runs doExecute on a new result, which is a success until doExecute says otherwise.
	 * Commands that do their work here override this instead of doExecute.
	 */
	public CommandResult execute() {
		CommandResult result = new CommandResult();
		doExecute(result);
		return result;
	}

	/**
	 * The work of a command that leaves the result to execute(). Does nothing here.
	 */
	protected void doExecute(CommandResult commandResult) {
	}

	/**
	 * @return the parameters of this command
	 */
	public CommandContext getContext() {
		return cmdContext;
	}

	/**
	 * @return the messages in the locale of the screen context
	 */
	public CydavikPropertyResourceBundle getBundle() {
		return CydavikResourceBundle.getResourceBundle(scrContext.getLocale());
	}
}
