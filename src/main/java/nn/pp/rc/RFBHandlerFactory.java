package nn.pp.rc;

import java.io.Closeable;
import java.io.PrintStream;

public class RFBHandlerFactory
{
    /***
     * A receiving end should know which type of RFBHandler to load. The
     * protocol version is either taken from the profile or, if the profile has
     * none, read from the network, and the matching handler class is loaded.
     * 
     * @param mothers_ab the profile to connect with
     * @param logger the log stream for the version negotiation
     * @return the handler, or null if it could not be loaded
     */
    public static RFBHandler loadRfbHandler(RFBProfile mothers_ab, PrintStream logger)
    {
        // Any Throwable, such as an unknown class, a bad version string or a network failure, is
        // logged and turns into null.
        try
        {
            String dotdot = null;
            String dotone = null;
            if (mothers_ab.protocol_version != null)
            {
                LoggerMediator.DEFAULT_STREAM.println("Have protocol version from profile:" + mothers_ab.protocol_version);
                // The profile version must be "MM.mm" with two digits each. For example, "03.08"
                // loads RFBHandler_03_08. A shorter string throws, and that throw leads to null.
                dotdot = mothers_ab.protocol_version.substring(0, 2);
                dotone = mothers_ab.protocol_version.substring(3, 5);
                String rfb_classname = "nn.pp.rc.RFBHandler_" + dotdot + "_" + dotone;
                Class handlerClass = Class.forName(rfb_classname);
                RFBHandler genfab;
                // The handler class needs a public no-arg constructor. This path sets neither
                // socket nor version.
                genfab = (RFBHandler) handlerClass.newInstance();
                return genfab;
            }
            else
            {
                LoggerMediator.DEFAULT_STREAM.println("Reading protocol version from network.");
                RFBprotoVersionNegotiator vnfab = new RFBprotoVersionNegotiator(mothers_ab, logger);
                vnfab.establishConnection();
                dotdot = "" + vnfab.serverMajor;
                // Zero-pads to two digits to match the profile form: 3 and 8 give "03" and "08".
                if (vnfab.serverMajor < 10) dotdot = "0" + dotdot;
                dotone = "" + vnfab.serverMinor;
                if (vnfab.serverMinor < 10) dotone = "0" + dotone;
                String rfb_classname = "nn.pp.rc.RFBHandler_" + dotdot + "_" + dotone;
                // Stored in the profile so a later load takes the profile branch without asking
                // the network again.
                mothers_ab.protocol_version = dotdot + "." + dotone;
                Class handlerClass;
                RFBHandler genfab;
                try
                {
                    handlerClass = Class.forName(rfb_classname);
                    genfab = (RFBHandler) handlerClass.newInstance();
                    genfab.setProtocolVersion(vnfab.serverMajor, vnfab.serverMinor);
                }
                catch (Throwable t)
                {
                    closeQuietly(vnfab.sock);
                    throw t;
                }
                // Hands over the socket that carried the version exchange.
                genfab.setSocket(vnfab.sock);
                return genfab;
            }
        }
        catch (Throwable cneffe)
        {
            LoggerMediator.DEFAULT_STREAM.println(cneffe);
            return null;
        }
    }

    private static void closeQuietly(Object sock)
    {
        if (sock instanceof Closeable)
        {
            try
            {
                ((Closeable) sock).close();
            }
            catch (Throwable ignored)
            {
            }
        }
    }
}
