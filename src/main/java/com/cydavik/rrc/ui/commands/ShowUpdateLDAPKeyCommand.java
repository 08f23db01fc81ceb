package com.cydavik.rrc.ui.commands;

import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

/**
 * Command to Update LDAP Security Key for the Cydavik Remote Client
 */
public class ShowUpdateLDAPKeyCommand extends AbstractCommand
{

	/* Command Name */

	public static final String COMMAND_KEY = "showUpdateLDAPKeyCommand";

	/* ^^^^^ Class variables ^^^^^ */

	/* ===== Constructors ===== */

	public ShowUpdateLDAPKeyCommand(final ScreenContext scrContext)
	{
		super(scrContext);
	}

	/* ===== Accessors ===== */

	@Override
	public String getKey()
	{
		return COMMAND_KEY;
	}

	/* ===== Instance Methods ===== */

	@Override
	public CommandResult execute()
	{
		scrContext.getLogger().logTextDebug(" Started ");
		CommandResult retval;

		// Reports success with an empty message whatever happens; this method performs no key
		// update.
		retval = new CommandResult(true, "");

		scrContext.getLogger().logTextDebug(" Finished ");
		return retval;
	}

	/**
	 * Always false, so callers that check it never find this command executable.
	 */
	@Override
	public boolean isExecutable()
	{

		return false;
	}

}
