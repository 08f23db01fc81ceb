/*
 * Loads images by name and caches each one in a hashtable keyed by that name, so repeated requests
 * return the same Image object. On a JVM whose vendor starts with "Netscape", the class loader
 * resource is read into bytes and turned into an image. When the version info reports PJava, the
 * name is resolved as a URL against codeBase. Otherwise the class loader resource URL is passed to
 * the Toolkit.
 */
package nn.pp.rc;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 ********************************************************************
 * ImageLoader: Load images via getResource or via an URL by using
 *              getImage.
 */
public class ImageLoader {

    /**
     * Storage for images.
     */
    private Hashtable imghash;
    Toolkit kit = Toolkit.getDefaultToolkit();
    private URL codeBase;
	private JVMVersionInfo verInfo;
     /**
     * Constructor.
     */
    public ImageLoader(URL codeBase) {

        // Init hash
        imghash = new Hashtable(5);
		verInfo = JVMVersionInfo.getJVMVersionInfo();
        this.codeBase = codeBase;
    }
    /**
     * A null name returns null; a cached name returns the stored image without loading again.
     */
    public Image loadImage(String name) {
		Image im = null;
	
        // Name != null
        // Image in Hash?
        if ((null != name) && (null ==
                               (im = (Image)imghash.get(name)))) {
			if (System.getProperty("java.vendor").startsWith("Netscape")) {
		    	im = this.getImageOldJava(name);
			} else if (verInfo.isPJava()) {
				if (codeBase != null) {
					try {
						// The leading "/" makes the name resolve from the root path of the
						// codeBase host, not from the codeBase directory.
						URL imageurl = new URL(codeBase, new StringBuffer().append("/").append(name).toString());
						im = Toolkit.getDefaultToolkit().getImage(imageurl);
					} catch (MalformedURLException e) { }
				
				}
			
			} else {
	            URL imageurl = getClass().getClassLoader().getResource(name);
	            im = Toolkit.getDefaultToolkit().getImage(imageurl);
			}
            // Only non-null images are cached, so a failed load is retried on the next call.
            if (im != null) {
                imghash.put(name, im);
            }
        }

        return im;
    }
    
    private Image getImageOldJava(String name) {
	    Image im = null;

	    try {
			// A missing resource returns null. Otherwise the stream is copied in 4096-byte chunks
			// until read returns -1.
			InputStream in = this.getClass().getClassLoader().getResourceAsStream(name);
			if (null == in) {
			    return null;
			}

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
			    bout.write(buf, 0, n);
			}
			byte[] bimg = bout.toByteArray();

			im = Toolkit.getDefaultToolkit().createImage(bimg);
	    } catch (IOException e) {

			// A read error is printed and null is returned.
			System.err.println("ImageLoader: getImageOldJava: "+e);
	    }

	    return im;
    }


}
