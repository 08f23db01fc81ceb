/*
 * Stand-in for the browser's Java-to-JavaScript bridge (netscape.javascript.JSObject
 * of the Java plug-in), which no registry serves; the JDK's own class has no getWindow.
 * It is compiled into the JDK's jdk.jsobject module (--patch-module, see pom.xml and README).
 * The page it stands for only prints the calls the applet makes on it.
 */
package netscape.javascript;

public class JSObject {
    /** @return the window of the page that holds the applet (java.applet.Applet, not named:
     *  the jdk.jsobject module does not read java.desktop) */
    public static JSObject getWindow(Object applet) {
	return new JSObject();
    }

    /** Calls the page script's function methodName. */
    public Object call(String methodName, Object[] args) {
	StringBuffer sb = new StringBuffer("page: ").append(methodName).append('(');
	for (int i = 0; args != null && i < args.length; i++) {
	    sb.append(i > 0 ? ", " : "").append(args[i]);
	}
	System.out.println(sb.append(')'));
	return null;
    }
}
