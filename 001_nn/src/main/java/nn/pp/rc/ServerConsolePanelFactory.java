package nn.pp.rc;

//factory class that creates the console panel gui
public class ServerConsolePanelFactory
{
    /**
     * Always builds the lara panel; the other panel classes are not created by this factory.
     */
    public static ServerConsolePanelBase createPanel()
    {
        return new ServerConsolePanel_lara();
    }
}
