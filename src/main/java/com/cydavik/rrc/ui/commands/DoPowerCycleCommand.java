/*
 * Sends a power-off request for the first selected port through that port's device connector and
 * turns the XML reply into the command result. doExecute builds and sends the request, then reads
 * the reply's Error elements. Each failure path fills the result through setFailureResult, except
 * a negative error code, which gets a message prefixed with that code. isExecutable checks the
 * same first selected entry, so doExecute can rely on the selection holding a Port.
 */
package com.cydavik.rrc.ui.commands;

import com.cydavik.rrc.data.Device;
import com.cydavik.rrc.data.Port;
import com.cydavik.rrc.ui.RRCScreenContext;
import com.cydavik.tools.commands.AbstractCommand;
import com.cydavik.tools.commands.CommandResult;
import com.cydavik.tools.ui.ScreenContext;

import java.text.MessageFormat;
import java.util.ArrayList;

import elmetia.utils.RRCLogger;
import elmetia.utils.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DoPowerCycleCommand extends AbstractCommand {

    public final static String COMMAND_KEY = "doPowerCycleCommand";

    /**
     * Standard constructor
     *
     * @param scrContext the screen context for this command
     */
    public DoPowerCycleCommand(final ScreenContext scrContext) {
        super(scrContext);
    }

    /**
     * Returns the unique key for this command
     *
     * @return the unique key for this command
     */
    public String getKey() {
        return DoPowerCycleCommand.COMMAND_KEY;
    }

    /**
     * Command to do PowerCycle operation on device.
     *
     * @param commandResult the result of the command execution
     */
    public void doExecute(final CommandResult commandResult) {
        scrContext.getLogger().logTextDebug(" Started ");
        RRCScreenContext rrcContext = (RRCScreenContext)scrContext;
        // Only the first entry of the selection is acted on; an empty list skips to the Finished
        // log and leaves the result untouched.
        ArrayList<Port> ports = (ArrayList<Port>) rrcContext.getSelectedDevicesObservable().getComponent();
        if (!ports.isEmpty()) {
        	Port port = ports.get(0);
        	// The request wraps the port's strip target id, so an id of 7 gives
        	// <Power><Cycle>7</Cycle></Power>.
        	String request = "<Power><Cycle>" + port.getStripTargetDeviceId()+ "</Cycle></Power>";
        	String powerCycleResponse = port.getDeviceConnector().databaseRequest(request, 60000);
        	// Set by the null-reply, null-document and malformed-Error paths so that a single call
        	// after the checks fills the failure result.
        	boolean setFailureResult = false;
			if (powerCycleResponse != null) {
        		Document doc = null;
        		try {
        			doc = XMLParser.getXMLDocument(powerCycleResponse);
        		} catch (SAXException e) {
        			// A reply that cannot be parsed fails at once and returns, so the Finished
        			// debug line is not written.
        			RRCLogger.log(300, 1, e, "Invalid xml response " + powerCycleResponse);
        			setFailureResult(commandResult, port.getName());
        			return;
				}
				if (doc != null) { 
					
    				NodeList nodes = doc.getElementsByTagName("Error");
    				// A reply with no Error element counts as success: the method returns without
    				// changing the result and without logging Finished.
    				if (nodes.getLength() == 0) return;
    				String nodeText = null;
    				// Exactly one Error element with non-null text is accepted; two or more
    				// elements, or one whose text is null, are treated as a malformed reply.
    				if (nodes.getLength() == 1 && (nodeText = XMLParser.getTextContent(nodes.item(0))) != null) {
    					try {
    						int error = Integer.parseInt(nodeText.trim()); 
    						// Only a negative code is a failure; zero or a positive code falls
    						// through with the result unchanged. For Error text " -5 ", trim and
    						// parse give -5, and the status becomes "[-5]: " followed by the
    						// formatted message.
    						if (error < 0 ) {	            			
    							commandResult.setIsSuccess(false);
    							String msg = MessageFormat.format(getBundle().getString("POWER_OPERATION_CYCLE_ERR"), port.getName()); 
    							msg = "[" + error + "]: " + msg;
    							commandResult.setStatusMessage(msg);
    		    				commandResult.setErrorDescription(new Object[] { msg });
    	        		 		RRCLogger.log(300, 1, "Powercycle operation failed. Error code : " + error);
    							return;
    	        		 	}
    					} catch (NumberFormatException e) {
    						// Non-numeric Error text gets the generic message without a code
    						// prefix.
    						RRCLogger.log(300, 1, "incorrect response from server " + powerCycleResponse);
    						setFailureResult = true;
    					}
    				} else {
    					RRCLogger.log(300, 1, "incorrect response from server " + powerCycleResponse);
    					setFailureResult = true;
    				}
				} else {
					setFailureResult = true;
					RRCLogger.log(300, 1, "Parser config error");
				}
        	} else  {
        		setFailureResult = true;
        		RRCLogger.log(300, 1, "Null response from server ");
        	}
			if (setFailureResult) {
				setFailureResult(commandResult, port.getName());
			}
        }
        scrContext.getLogger().logTextDebug(" Finished ");
    }
    
    /**
     * Marks the result failed and sets the bundle's cycle error text, formatted with the port
     * name, as both the status message and the error description.
     */
    private void setFailureResult(final CommandResult commandResult, String portName) {
		commandResult.setIsSuccess(false);
		String msg = MessageFormat.format(getBundle().getString("POWER_OPERATION_CYCLE_ERR"), portName); 
		commandResult.setStatusMessage(msg);
		commandResult.setErrorDescription(new Object[] { msg} );
	}

	
    /**
     * This command is only executable when the first selected device is a
     * KVM or serial port that is an outlet
     *
     * @return true if this command can be executed
     */
    public boolean isExecutable() {

        RRCScreenContext rrcContext = (RRCScreenContext)scrContext;
        ArrayList<Port> ports = (ArrayList<Port>) rrcContext.getSelectedDevicesObservable().getComponent();

        // The first selected entry must be a Port whose device class is exactly "KVM" or "Serial"
        // (a case-sensitive match) and which reports itself as an outlet.
        if (ports != null && ports.size() > 0) {
            Device device = (Device)ports.get(0);
            if (device != null && device instanceof Port && (device.getDeviceClass().equals("KVM")
                    || device.getDeviceClass().equals("Serial") )
                    && ((Port) device).isOutletPort() ) {
            	// When the connector's usePowerControlFromCC flag is set, the connector's
            	// permission decides; otherwise a qualifying outlet port is always executable.
            	if (device.getDeviceConnector().usePowerControlFromCC) {
            		return device.getDeviceConnector().getCCPowerControlPermission(); 
            	}
                return true;            
            }
        }

        return false;
    }

}
