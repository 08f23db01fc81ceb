/*
 * Turns numeric error codes from the remote protocol into user-facing text and shows it in an
 * error or warning dialog. getMessage maps a code to an English template, some with {0} or {1}
 * placeholders, and records it in the shared static errorMessage. handleError and handleWarning
 * then translate the template via T.__, may fill its placeholders from a callback and add the hex
 * code, and pass it to a dialog helper. The static showDialog flag is shared by every instance and
 * can suppress all dialogs while messages are still built. Dialogs are placed relative to the
 * parent given in the call, falling back to the instance's parent.
 */
package nn.pp.rc;

import java.awt.Component;
import java.text.MessageFormat;

public class ErrorHandlerImpl implements IErrorHandler {
	/**
	 * Fallback anchor for placing dialogs when a call passes a null parent; if this is also null,
	 * setLocationRelativeTo is never called.
	 */
	public Component parent = null;
	
	public ErrorHandlerImpl (Component parent) {
		this.parent = parent;
	}
    
	/**
	 * Static, so calling setShowDialog(false) silences dialogs for all instances, while getMessage
	 * still runs and errorMessage is still updated.
	 */
	private static boolean showDialog = true;
    
    public static void setShowDialog (boolean showDialog) {
        ErrorHandlerImpl.showDialog = showDialog;
    }

    /**
     * Holds the template from the latest getMessage call on any instance, before placeholder
     * substitution, translation or hex prefix.
     */
    public static String errorMessage = "";

	/**
	 * Returns an untranslated template whose {0} and {1} slots are filled only by the overloads
	 * that take a callback; unlisted codes fall to the default text.
	 */
	private String getMessage (int err) {
        String ret = null;
		
		switch(err) {
		case RFBproto.RFBNoSrvPasswd: ret = "Access denied. Your account is currently disabled.\nContact your system administrator."; break;
		case RFBproto.RFBAuthFailed: ret = "Authentication failed.\nPlease check your user name and password; then try again."; break;
		case RFBproto.RFBNoPerm: ret = "Permission denied to perform this operation.\nContact your system administrator."; break;
			
		case RFBproto.RFBExclAccess: ret = "Port sharing is unavailable.\nContact your system administrator."; break;
		case RFBproto.RFBKVMPortDenied: ret = "Connection to Port {0} denied.\nContact your system administrator."; break;
		case RFBproto.RFBTooManyClients: ret = "Maximum number of users are already connected to this port.\nPlease try again later."; break;
		case RFBproto.RFBPortConnectFailed: ret = "Connecting to Port {0} failed. This may be due to switching failure or could not detect video.\nPlease try again later."; break;
    	case RFBproto.RFBTooManyClientsPerPort: ret = "Maximum number of KVM connections has exceeded.\nPlease try again later."; break;
    	case RFBproto.RFBSwitchingVMShareDenied: ret = "Connection to port {0} denied.\nVirtual Media connection is active and VM Share Mode is set to OFF.\nPlease try again later."; break;
    	case RFBproto.RFBTooManyVMClients: ret = "Maximum number of virtual media connections reached on Port {0}.\nPlease try again later."; break;
        case RFBproto.RFBVMMFSConnFailed: ret = "Virtual Media mounting on Port {0} failed.\nUnable to connect to the File Server \nor incorrect File Server user name and password.\nContact your system administrator."; break;
        case RFBproto.RFBVMMFSConnDenied: ret = "Virtual Media mounting on Port {0} failed.\nConnection denied by File Server.\nContact your system administrator."; break;
    	case RFBproto.RFBVMShareDenied: ret = "Virtual Media mounting on Port {0} denied.\nVM Share Mode is set to OFF.\nContact your system administrator."; break;
    	case RFBproto.RFBVMBadParameter: ret = "Virtual Media mounting on Port {0} failed.\nThere is an unexpected communication error.\nPlease try again later."; break;
        case RFBproto.RFBVMDriveBusy: ret = "Virtual Media mounting on Port {0} failed.\nThe selected mass storage device is already in use."; break;
        case RFBproto.RFBVMPermissionDenied: ret = "Virtual Media mounting on Port {0} denied.\nContact your system administrator."; break;
        case RFBproto.RFBVMAlreadyOtherSession: ret = "A VM connection is currently in use. Please try again later."; break;
		
		case RFBproto.RFBUsbProfileSwitchDenied: ret = "Cannot switch to a different USB profile.\nVirtual Media connections are currently active.\nPlease close all the Virtual Media connections and try again."; break;
		case RFBproto.RFBUnexpected: ret = "There was a problem in the communication. Please try again.\nIf you receive this error repeatedly. Contact Cydavik technical support for assistance."; break;
		case RFBproto.RFBBadProtoVer: ret = "There was a problem communicating with this device. Please update your client application.\nIf you receive this error repeatedly, contact Cydavik techincal support for assistance."; break;
		case RFBproto.RFBProtoError: ret = "There was a problem communicating with this device. Please update your client application.\nIf you receive this error repeatedly, contact Cydavik techincal support for assistance."; break;
		case RFBproto.RFBInternalError: ret = "There was a problem in the communication. Please try again.\nIf you receive this error repeatedly. Contact Cydavik technical support for assistance."; break;
		// This code is matched by its literal value rather than by a named constant.
		case 268763141: ret = "Communication error due to unexpected receive error.\nContact your system administrator."; break;
			
		// A client-side code sharing the switch with the RFBproto codes, so its value must differ
		// from every other case label or the switch will not compile.
		case IClientError.GENERIC_ERROR: ret = "Invalid message from server. Please see logs (if enabled) for details"; break;
		
		case RFBproto.RFBCimFwUpgradeAvailable: ret = "WARNING: Your CIM has older firmware.\nSome of the newer features may not work.\nPlease upgrade your CIM to a newer firmware to take advantage\nof new features. Please refer to user manual for more details\non how to upgrade your CIM or contact your system administrator."; break;
		case RFBproto.RFBUsbProfileNotApplicable: ret = "Cannot switch to the specified USB Profile. This profile is not applicable for the connected CIM."; break;
		// The only template with two slots; the callback's tokens must supply both, or
		// MessageFormat leaves "{1}" in the text.
		case RFBproto.RFBUsbProfileNotPreferred: ret = "The currently active profile, ({0}) is different\nthan the designated preferred profile\n ({1}) for this target."; break;
		default: ret = "Unknown error.\nContact your system administrator."; break;
		}
        errorMessage = ret;
		return ret;
	}

	/**
	 * A new ConfirmDialog is built for each call and disposed once setVisible returns.
	 */
	private void showErrorDialog (String message, Component parent) {
        if (!showDialog) {
            return;
        }

		ConfirmDialog cd = new ConfirmDialog (message, T.__("Error"), 0, true);
		// The parent passed to the call takes priority over the field.
		if (parent != null) {
			cd.setLocationRelativeTo (parent);
		} else if (this.parent != null) {
			cd.setLocationRelativeTo (this.parent);
		}	
		cd.setVisible (true);
		cd.dispose ();
	}
	
	public void handleError(int err, Component parent) {
        String message = getMessage (err);
        if (message != null) {
            // For example, err 255 gives "[0xff]: " plus the translated text; toHexString yields
            // lowercase digits with no padding, and a negative code shows as eight hex digits.
            message = "[0x" + Integer.toHexString (err) + "]: " + T.__(message);
            showErrorDialog (message, parent);
        } else {
            LoggerMediator.logDebug("Message is null for error code: " + err);
        }
	}
	
	public void handleError (int err, Component parent, IErrorHandlerCallback callback) {
        String message = getMessage (err);
        if (message != null) {
            if (callback != null) {
                // The callback receives a one-element array holding the code and returns the
                // strings for the template's slots.
                String tokens[] = callback.getTokens(new int[]{ err });
                message = MessageFormat.format (T.__(message), tokens);
                // The hex prefix is added only when a callback is present; without one the
                // template is shown with its placeholders left in.
                message = "[0x" + Integer.toHexString (err) + "]: " + message;
            } else {
                LoggerMediator.logDebug("IErrorHandlerCallback is null for error code: " + err);
            }

            // Without a callback, this is the only translation the template gets.
            message = T.__(message);

            showErrorDialog (message, parent);
        } else {
            LoggerMediator.logDebug("Message is null for error code: " + err);
        }
	}
    
    /**
     * The key is itself looked up through T.__, so no hex prefix or placeholder substitution takes
     * place.
     */
    public void handleError (String bundleKey, Component parent) {

        if(bundleKey != null) {            
            String message = T.__(bundleKey);
            showErrorDialog (message, parent);
        }
        else
            LoggerMediator.logDebug("bundleKey is null");
    }

    /**
     * Builds the message exactly as the three-argument handleError does; only the dialog title
     * differs.
     */
    public void handleWarning(int err, Component parent, IErrorHandlerCallback callback) {
        String message = getMessage (err);
        if (message != null) {
            if (callback != null) {
                String tokens[] = callback.getTokens(new int[]{ err });
                message = MessageFormat.format (T.__(message), tokens);
                message = "[0x" + Integer.toHexString (err) + "]: " + message;
            } else {
                LoggerMediator.logDebug("IErrorHandlerCallback is null for error code: " + err);
            }
			
			message = T.__(message);

            showWarningDialog (message, parent);
        } else {
            LoggerMediator.logDebug("Message is null for error code: " + err);
        }
    }
    
    /**
     * Follows the same showDialog rule and parent fallback as showErrorDialog, with the title
     * "Warning".
     */
    private void showWarningDialog (String message, Component parent) {
        if (!showDialog) {
            return;
        }

		ConfirmDialog cd = new ConfirmDialog (message, T.__("Warning"), 0, true);
		if (parent != null) {
			cd.setLocationRelativeTo (parent);
		} else if (this.parent != null) {
			cd.setLocationRelativeTo (this.parent);
		}	
		cd.setVisible (true);
		cd.dispose ();
    }
}
