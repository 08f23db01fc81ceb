package nn.pp.rc;

/**
 * Client specific errors that are reserved from 10000 range
 * 
 */
public interface IClientError {

	// Generic client error
	public static final int GENERIC_ERROR = 10001;
}
