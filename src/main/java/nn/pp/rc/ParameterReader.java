/*
 * Declares how callers obtain the remote host, named string or string-array parameters, and report
 * a parameter problem by message; every method may throw.
 */
package nn.pp.rc;

public interface ParameterReader {
	public final static int TYPE_NODE = 1;
	public final static int TYPE_ATTRIBUTE = 2;

	public String getRemoteHost() throws Exception;

	public String readParameter(String name, boolean b) throws Exception;

	public String readParameter(String name, boolean b, int type) throws Exception;

	public String[] readArrayParameter(String name) throws Exception;

	public void parameterError(String string) throws Exception;
}
