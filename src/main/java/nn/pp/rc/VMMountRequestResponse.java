/*
 * A data holder for one mount request or its response. toString joins the fields into one
 * bracketed line, printing retCode in hexadecimal and leaving password out.
 */
package nn.pp.rc;

public class VMMountRequestResponse {
	public int option;
	public int index;
	public int userLen;
	public int passwordLen;
	public int hostLen;
	public int imageLen;
	public String user;
	public String password;
	public String host;
	public String image;
	public int retCode;

	public String toString()
	{
		return
			"["
			+ ",option=" + option
			+ ",index=" + index
			+ ",userLen=" + userLen
			+ ",user=" + user
			+ ",hostLen=" + hostLen
			+ ",host=" + host
			+ ",imageLen=" + imageLen
			+ ",image=" + image
			+ ",retCode=" + Integer.toHexString(retCode)
			+ " "
			+ " "
			+ "]";
	}
}
