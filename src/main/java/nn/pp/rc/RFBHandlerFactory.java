package nn.pp.rc;

import java.io.IOException;
import java.io.PrintStream;

public class RFBHandlerFactory
{
    /***
     * A receiving end should know which type of RFBHandler to load. The
     * protocol version is either taken from the profile or, if the profile has
     * none, read from the network, and the matching handler class is loaded.
     * 
     * @param profile the profile to connect with
     * @param logger the log stream for the version negotiation
     * @return the handler, or null if it could not be loaded
     */
    public static RFBHandler loadRfbHandler(RFBProfile profile, PrintStream logger)
    {
        // Any Throwable, such as an unknown class, a bad version string or a network failure, is
        // logged and turns into null.
        try
        {
            String majorStr = null;
            String minorStr = null;
            if (profile.protocol_version != null)
            {
                LoggerMediator.DEFAULT_STREAM.println("Have protocol version from profile:" + profile.protocol_version);
                // The profile version must be "MM.mm" with two digits each. For example, "03.08"
                // loads RFBHandler_03_08. A shorter string throws, and that throw leads to null.
                majorStr = profile.protocol_version.substring(0, 2);
                minorStr = profile.protocol_version.substring(3, 5);
                String rfb_classname = "nn.pp.rc.RFBHandler_" + majorStr + "_" + minorStr;
                Class handlerClass = Class.forName(rfb_classname);
                // The handler class needs a public no-arg constructor. This path sets neither
                // socket nor version.
                return (RFBHandler) handlerClass.newInstance();
            }
            else
            {
                LoggerMediator.DEFAULT_STREAM.println("Reading protocol version from network.");
                RFBprotoVersionNegotiator negotiator = new RFBprotoVersionNegotiator(profile, logger);
                negotiator.establishConnection();
                majorStr = "" + negotiator.serverMajor;
                // Zero-pads to two digits to match the profile form: 3 and 8 give "03" and "08".
                if (negotiator.serverMajor < 10) majorStr = "0" + majorStr;
                minorStr = "" + negotiator.serverMinor;
                if (negotiator.serverMinor < 10) minorStr = "0" + minorStr;
                String rfb_classname = "nn.pp.rc.RFBHandler_" + majorStr + "_" + minorStr;
                // Stored in the profile so a later load takes the profile branch without asking
                // the network again.
                profile.protocol_version = majorStr + "." + minorStr;
                Class handlerClass;
                RFBHandler handler;
                try
                {
                    handlerClass = Class.forName(rfb_classname);
                    handler = (RFBHandler) handlerClass.newInstance();
                    handler.setProtocolVersion(negotiator.serverMajor, negotiator.serverMinor);
                }
                catch (Throwable t)
                {
                    try
                    {
                        negotiator.sock.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                    throw t;
                }
                // Hands over the socket that carried the version exchange.
                handler.setSocket(negotiator.sock);
                return handler;
            }
        }
        catch (Throwable t)
        {
            LoggerMediator.DEFAULT_STREAM.println(t);
            return null;
        }
    }
}
