package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.rrc.ui.controller.DeviceTreeController;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

/**
* Command to refresh the device navigator tree
*
*/
public class DoRefreshNavigatorCommand extends AbstractCommand {

    public final static String COMMAND_KEY = "doRefreshNavigatorCommand";
 
    
    
    /**
	 * @param context the screen context for this command
	 */
	public DoRefreshNavigatorCommand(ScreenContext context) {
		super(context);
	}

	/**
     * Returns the unique key for this command
     *
     * @return the unique key for this command
     */
    public String getKey() {
        return DoRefreshNavigatorCommand.COMMAND_KEY;
    }

    /**
     * Command to refresh the tree view
     *
     * @return the result of the command execution
     */
    public CommandResult execute() {
        scrContext.getLogger().logTextDebug(" Started ");
        DeviceTreeController.getInstance((RRCScreenContext)scrContext).refreshTree();
        scrContext.getLogger().logTextDebug(" Finished ");
        return new CommandResult();
    }

    /**
     * Executable only when no "connection" application property is set
     */
    public boolean isExecutable() {
    	// Any value set for the "connection" property disables the refresh, whatever that value
    	// is.
    	if( scrContext.getApplicationProperty( "connection" ) != null ){
			return false;
		}
        return true;
    }

}
