package nn.pp.rc;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Runs the Remote Console client as an application, reading parameters from the command line.
 */
public class RemoteConsoleApplication implements ParameterReader {
    private String[] params;

    private RemoteConsoleLoader loader;

    /**
     * Parameter error.
     * 
     * @param s
     *            string containing error message to display.
     * @exception Exception
     *                exception thrown.
     */
    public void parameterError(String s) throws Exception {
        // Unlike the applet, a missing required parameter throws here, so callers must handle
        // Exception.
        throw new Exception(s);
    }

    /**
     * Remote host. Return the hostname of the server on which the Remote
     * Console is running.
     * 
     * @return remote host.
     * @exception Exception
     *                exception thrown.
     */
    public String getRemoteHost() throws Exception {
        return readParameter("HOST", true);
    }
    
    /**
     * Reads a parameter.
     * 
     * @param name
     *            parameter name.
     * @param required
     *            required.
     * @return parameter.
     * @exception Exception
     *                exception thrown.
     */
    public String readParameter(String name, boolean required) throws Exception {
        name = name.toUpperCase();
        String val = null;
        for (int i = 0; i < params.length; i++) {
            String arg = params[i].toUpperCase();
            // Matching is case-insensitive on the whole "/NAME" or "-NAME", and the first
            // match wins. For {"-host","h1"}, reading "HOST" gives "h1". A switch given as the
            // last argument yields null.
            if (arg.equals("/" + name) || arg.equals("-" + name)) {
                if (i + 1 < params.length)
                    val = params[i + 1];
                break;
            }
        }
        if (val == null && required)
            parameterError(MessageFormat.format(T.__("Required parameter \"{0}\" not found"), name));
        return val;
    }
    
    /**
     * Reads an array parameter.
     * 
     * @param base
     *            parameter name.
     * @return an array of parameter values.
     * @exception Exception
     *                exception thrown.
     */
    public String[] readArrayParameter(String base) throws Exception {
        int i = 0;
        // Counts consecutive NAME0, NAME1, ... and stops at the first missing index.
        while (null != readParameter(base + i, false)) {
            i++;
        }
        String mlist[] = new String[i];
        for (int j = 0; j < i; j++)
            mlist[j] = readParameter(base + j, false);
        return mlist;
    }
    
    /**
     * Constructor.
     * 
     * @param argv
     *            an array of arguments.
     */
    public RemoteConsoleApplication(String[] argv) {
        params = argv;
    }
    
    /**
     * Returns a remote console client loader.
     * 
     * @return a remote console client loader.
     */
    public Panel getRemoteConsole() {
        // There is no applet or state-message receiver in application mode. One of the
        // getRemoteConsole methods must be called before runRemoteConsole, which uses this loader.
        loader = new RemoteConsoleLoader(null, this, null);
        return loader;
    }
    
    /**
     * Returns a remote console client loader.
     * 
     * @return a remote console client loader.
     */
    public Panel  getRemoteConsole(int _port,String _channelName,String _portPermission,boolean _vm_avaliable,boolean showLogpane){
        loader = new RemoteConsoleLoader(null,this,null,_port,_channelName,_portPermission,_vm_avaliable,showLogpane);
        return loader;
    }

    public void runRemoteConsole (boolean inFrame,Locale locale) throws Exception{
        loader.init(inFrame, null, null,locale);
    }

    public void runRemoteConsole (boolean inFrame) throws Exception{
        loader.init(inFrame, null, null);
    }

    /**
     * Returns the remote console client loader.
     * 
     * @return the remote console client loader.
     */
    public RemoteConsoleLoader getLoader(){
        return loader;
    }

    /**
     * Clears the remote console client loader.
     */
    public void setLoader(){
        // Only drops the reference; the loader itself is not destroyed.
        loader = null;
    }


    
    /**
     * Main method.  This runs Remote Console client in the application mode.
     * 
     * @param argv
     *            an array of arguments.
     */
    public static void main(String[] argv) {
        RemoteConsoleApplication app = new RemoteConsoleApplication(argv);
        try {
            MyFrame frame = new MyFrame();
            // The loader is added to the frame before init runs on it. Startup errors are only
            // printed.
            frame.add(app.getRemoteConsole(), BorderLayout.CENTER);
            app.runRemoteConsole(true);
        } catch (Exception e) {
            LoggerMediator.DEFAULT_STREAM.println(e);
        }
    }

    public String readParameter(String location, boolean required, int mode) throws Exception {
        // Application mode has no connection parameter, so this lookup always returns null.
        return null;
    }

}
