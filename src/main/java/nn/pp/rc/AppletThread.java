/*
 * Background worker that sleeps on the applet object's monitor and, after each wakeup with the
 * valid-awake flag set, handles one console request. A switch request tells the console loaded for
 * the "from" port to switch its KVM port. A new-connection request either brings an existing
 * console for that port to the front or starts a new one. Callers set the request fields and
 * validAwake, then notify while holding the applet's lock. Setting terminate, followed by a
 * notify, ends the loop.
 */
package nn.pp.rc;

import javax.swing.JFrame;

class AppletThread extends Thread {
	private RemoteConsoleApplet	rca	= null;	
	/**
	 * Checked after every wakeup; a thread blocked in wait() only sees the change once rca is
	 * notified.
	 */
	private boolean				terminate	= false;
	/**
	 * Marks a wakeup as a real request; it is cleared before the request is handled, so each
	 * notify with the flag set is acted on once.
	 */
	private boolean				validAwake	= false;
	
	public AppletThread(RemoteConsoleApplet Parent) {
		rca = Parent;		
		this.setName("AppletThread");
	}
	public void run() {
		RemoteConsoleLoader rcl = null;
		while (!terminate) {
			synchronized (rca) {
				try {
					LoggerMediator.DEFAULT_STREAM.println("Applet Thread Waiting......");
					// wait releases the lock on rca, so the notifier must hold it. Wakeups without
					// validAwake set do nothing.
					// A connect() made before this thread got here has set validAwake already.
					if (!isValidAwake()) rca.wait();
				} catch (InterruptedException e) {
					LoggerMediator.DEFAULT_STREAM.println(e);
				}
				if(terminate) {
					break;
				} else {
					if(isValidAwake()) {
						setValidAwake(false);				
						LoggerMediator.DEFAULT_STREAM.println("Applet Thread Awake......");
						// A value of 1 selects the port-switch path; any other value is treated as
						// a request for a new connection.
						if(rca.getIsSwitch()==1) 
						{
			    			/***************
			    			 * Switch port *
			    			 *************** */
			    			LoggerMediator.logDebug( "Applet thread switching event" );
			    			// The loader list is keyed by Integer port numbers; if no console is
			    			// loaded for the "from" port, the switch request is silently dropped.
			    			rcl = (RemoteConsoleLoader) rca.getLoaderList().get(new Integer(rca.getFromPort()));
			    			if (rcl != null) {
			    				LoggerMediator.logDebug( "Switch from port " +rca.getFromPort() + " to port " +rca.getPort());
			    				rcl.setStatus(3); 
			    				rcl.scpanel.writeKvmSwitchEvent((short) rca.getPort(),rca.getChannelName(),rca.getPortPermission(),rca.isVMAvailableOnCim(rca.getPortType()) , rca.isVMPermissionString());
			    			}
			    		}
			    		else
			    		{
			    			try {
			    				/***********************
			    				 * Launch new instance *
			    				 ******************** */
			    				LoggerMediator.logDebug( "Applet thread new connection event" );
			    				// An existing loader for the requested port means it is already
			    				// connected, so its frame is maximized instead of opening a second
			    				// console.
			    				rcl = (RemoteConsoleLoader) rca.getLoaderList().get(new Integer(rca.getPort()));
			    				if (rcl != null) {
			    					LoggerMediator.DEFAULT_STREAM.println("Port " + rca.getPort() + " already connected");	
			    					rcl.scframe.setExtendedState(JFrame.MAXIMIZED_BOTH);
			    				} else {
			    					LoggerMediator.logDebug( "Connect to port " +rca.getPort() );
			    					rca.runRemoteConsole();
			    				}
			    			} catch (Exception e) {
			    				LoggerMediator.DEFAULT_STREAM.println(e);
			    			}
			    		}				
					}
				}
			}
		}	
		LoggerMediator.DEFAULT_STREAM.println("Applet thread stopped...");
	}
	
	public boolean isTerminate() {
		return terminate;
	}	
	public void setTerminate(boolean t) {
		terminate = t;
	}
	public boolean isValidAwake() {
		return validAwake;
	}
	public void setValidAwake(boolean va) {
		this.validAwake = va;
	}
	
}
