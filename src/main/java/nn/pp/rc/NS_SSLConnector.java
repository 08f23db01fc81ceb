/*
 * Opens an SSL socket through the Netscape SSLSocket class, logging the attempt and its outcome
 * with the inherited logger and protocol label. On any exception it returns null and keeps the
 * exception's message in the inherited error field for the caller.
 */
package nn.pp.rc;

import java.net.Socket;
import java.text.MessageFormat;

import netscape.net.SSLSocket;

class NS_SSLConnector extends SSLConnector {
        public Socket connect(String host, int port) {
            Socket s = null;
            String addr = "" + host + ':' + port;
             
            logger.println(protocol + ": "  +  MessageFormat.format(T.__("trying NS-SSL connection to {0}"),addr)) ;
             
            try {
                s = new SSLSocket(host, port);
                logger.println(protocol + ": "  +  MessageFormat.format(T.__("NS-SSL connected successfully to {0}"),addr)) ;
                
            } catch (Exception e) {
                logger.println(protocol + ": "  + T.__("NS-SSL connect:") + " " + e);
                logger.println(protocol + ": "  +  MessageFormat.format(T.__("NS-SSL connection FAILED to {0}"),addr)) ;
                error =  e.getMessage();
            }

            return s;
        }
        
}
