package nn.pp.rc;

//factory class that creates the console panel gui
public class ServerConsolePanelFactory
{
    /**
     * Builds the KX2 console for an applet in JAC mode (the KX2 family), else the lara panel;
     * the other panel classes are not created by this factory.
     */
    public static ServerConsolePanelBase createPanel(boolean jacMode)
    {
        return jacMode ? (ServerConsolePanelBase) new ServerConsolePanel_KX2_cydavik() : new ServerConsolePanel_lara();
    }
}
