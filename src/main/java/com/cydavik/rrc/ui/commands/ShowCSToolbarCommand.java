/*
 * Shows or hides the CS toolbar view. The on/off choice comes from a command parameter and is
 * passed to the main screen mediator. Start and finish are logged at debug level, and the command
 * is always executable.
 */
package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

public class ShowCSToolbarCommand extends AbstractCommand {

    public final static String COMMAND_KEY = "showCSToolbarCommand";

    public ShowCSToolbarCommand(ScreenContext scrContext) {
        super(scrContext);
    }

    @Override
    public String getKey() {
        return COMMAND_KEY;
    }

    @Override
    public CommandResult execute() {
        scrContext.getLogger().logTextDebug(" Started ");
        // The parameter must hold a Boolean. If it is absent, unboxing the null into the primitive
        // throws a NullPointerException.
        boolean show = (Boolean) getContext().getCommandParameter("showCSToolbarMode");
        RRCScreenContext context = (RRCScreenContext) scrContext;
        context.getMainScreenMediator().selectCSToolBarView(show);
        scrContext.getLogger().logTextDebug(" Finished ");
        return new CommandResult();
    }

    @Override
    public boolean isExecutable() {
        return true;
    }

}
