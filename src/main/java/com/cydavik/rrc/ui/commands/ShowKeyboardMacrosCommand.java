/*
 * Its execute only logs debug start and finish markers and reports success, and the command is
 * always executable.
 */
package com.cydavik.rrc.ui.commands;

import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

public class ShowKeyboardMacrosCommand extends AbstractCommand {

    public final static String COMMAND_KEY = "showKeyboardMacrosCommand";

    public ShowKeyboardMacrosCommand(ScreenContext scrContext) {
        super(scrContext);
    }

    @Override
    public String getKey() {
        return COMMAND_KEY;
    }

    @Override
    public CommandResult execute() {
        scrContext.getLogger().logTextDebug(" Started ");
        scrContext.getLogger().logTextDebug(" Finished ");
        // Reports success with an empty message; no other work is done.
        return new CommandResult(true, "");
    }

    @Override
    public boolean isExecutable() {
        return true;
    }
}
