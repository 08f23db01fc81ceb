/*
 * Supplies message tokens for the given message group ids.
 */
package nn.pp.rc;

public interface IErrorHandlerCallback {
    public String[] getTokens(int[] messageGroups);
}
