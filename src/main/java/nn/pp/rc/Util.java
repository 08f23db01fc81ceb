/*
 * Static helpers: mapping keyboard locales to numeric codes and back, mapping mouse positions into
 * dpyDimension coordinates, OS and free-memory checks, key-code lookup and IP string formatting.
 * The mouse path starts at getAdjustedMouseEvent, which hands off to getScaledMouseEvent in scaled
 * mode. getScaledDimension, getXOffset, getYOffset and isPointInVDORect supply the fitted size,
 * the centering offsets and the hit test.
 */
package nn.pp.rc;

import com.util.kbd.KeyHIDValue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.swing.KeyStroke;

public class Util {

	private Util() {
		// no instantiation of Util
	}

	/**
	 * Locale.equals compares language, country and variant, so only exact matches count.
	 * Locale.GERMAN has no country, so a de_DE locale falls through to 0, the same code as
	 * Locale.US. getLocale is the inverse for codes 0 to 14.
	 */
	public static int getLanguageNumber(Locale locale) {
		if (Locale.US.equals(locale)) {
			return 0;
		}
		if (Locale.GERMAN.equals(locale)) {
			return 3;
		}
		if (Locale.FRANCE.equals(locale)) {
			return 4;
		}
		if (Locale.JAPAN.equals(locale)) {
			return 1;
		}
		if (Locale.KOREA.equals(locale)) {
			return 5;
		}
		if (Locale.UK.equals(locale)) {
			return 2;
		}
		if (KeyHIDValue.BELGIUM.equals(locale)) {
			return 6;
		}
		if (KeyHIDValue.NORWAY.equals(locale)) {
			return 7;
		}
		if (KeyHIDValue.DENMARK.equals(locale)) {
			return 8;
		}
		if (KeyHIDValue.SWEDEN.equals(locale)) {
			return 9;
		}
		if (KeyHIDValue.SWITZERLAND_GERMAN.equals(locale)) {
			return 10;
		}
		if (KeyHIDValue.HUNGARY.equals(locale)) {
			return 11;
		}
		if (KeyHIDValue.SPAIN.equals(locale)) {
			return 12;
		}
		if (Locale.ITALY.equals(locale)) {
			return 13;
		}
		if (KeyHIDValue.SLOVENIA.equals(locale)) {
			return 14;
		}
		return 0;
	}

	/**
	 * Any number outside 0 to 14 throws. Every locale that getLanguageNumber does not recognize
	 * comes back from here as Locale.US.
	 */
	public static Locale getLocale(int languageNumber) {
		switch (languageNumber) {
	        case 0: return Locale.US;
	        case 1: return Locale.JAPAN;
	        case 2: return Locale.UK;
	        case 3: return Locale.GERMAN;
	        case 4: return Locale.FRANCE;
	        case 5: return Locale.KOREA;
	        case 6: return KeyHIDValue.BELGIUM;
	        case 7: return KeyHIDValue.NORWAY;
	        case 8: return KeyHIDValue.DENMARK;
	        case 9: return KeyHIDValue.SWEDEN;
	        case 10: return KeyHIDValue.SWITZERLAND_GERMAN;
	        case 11: return KeyHIDValue.HUNGARY;
	        case 12: return KeyHIDValue.SPAIN;
	        case 13: return Locale.ITALY;
	        case 14: return KeyHIDValue.SLOVENIA;
		}
		throw new IllegalArgumentException("Unknown language number " + languageNumber);
	}

	public static MouseEvent getAdjustedMouseEvent(MouseEvent mouseEvent,
			Dimension dpyDimension, Dimension vdoDimension, Rectangle scrollpanePortViewRect,
			boolean scaledMode, boolean usePanningMode) {
		
		// Without all three sizes there is nothing to map against, so the event is returned
		// unchanged.
		if (dpyDimension == null || vdoDimension == null || scrollpanePortViewRect == null) {
			return mouseEvent;
		}

		if (scaledMode) {
			return Util.getScaledMouseEvent(mouseEvent, dpyDimension, vdoDimension,
					scrollpanePortViewRect, usePanningMode);
		} else {
			// A point outside the image yields null, so callers must check for null before
			// forwarding.
			if (!Util.isPointInVDORect(mouseEvent, dpyDimension, vdoDimension, usePanningMode)) {
				return null;
			}

			// Wheel events are passed through unadjusted
			if (mouseEvent instanceof MouseWheelEvent) {
				return mouseEvent;
			}

			// Example with panning: dpyDimension 800x600 inside vdoDimension 1024x768 gives
			// offsets 112 and 84, so (500,400) becomes (388,316). The max with 0 keeps the
			// coordinates from going negative.
			int xOffset = 0;
			int yOffset = 0;
			if (usePanningMode) {
				// 1/2 way there, so assume we're panning
				xOffset = Util.getXOffset(dpyDimension, vdoDimension);
				yOffset = Util.getYOffset(dpyDimension, vdoDimension);
			}
			return new MouseEvent((Component)mouseEvent.getSource(),
					mouseEvent.getID(), mouseEvent.getWhen(),
					mouseEvent.getModifiers(),
					Math.max(mouseEvent.getX() - xOffset, 0),
					Math.max(mouseEvent.getY() - yOffset, 0),
					mouseEvent.getClickCount(),
					mouseEvent.isPopupTrigger(),
					mouseEvent.getButton());
		}
	}

	/**
	 * The point is tested against dpyDimension fitted to the view rectangle. The centering offset
	 * is then removed and the rest is stretched back by the ratio of the original size to the
	 * fitted size. The method returns null outside the fitted image, and wheel events inside it
	 * pass through unchanged.
	 */
	private static MouseEvent getScaledMouseEvent(MouseEvent mouseEvent,
			Dimension dpyDimension, Dimension vdoDimension,
			Rectangle scrollpanePortViewRect, boolean usePanningMode) {

		MouseEvent result = null;
        
		int dpyDimensionWidth = 0;
		int dpyDimensionHeight = 0;
		double dpyCompMultX = 0.0;
		double dpyCompMultY = 0.0;
		Dimension newDimension = getScaledDimension(dpyDimension, scrollpanePortViewRect);
		if (Util.isPointInVDORect(mouseEvent, newDimension, vdoDimension, usePanningMode)) {
			if (!(mouseEvent instanceof MouseWheelEvent)){
				int xOffset = 0;
				int yOffset = 0;
				if (usePanningMode) {
					// 1/2 way there, so assume we're panning
					xOffset = Util.getXOffset(newDimension, vdoDimension);
					yOffset = Util.getYOffset(newDimension, vdoDimension);
				}
				// Example: 1024x768 fitted to 800x600 gives a ratio of 1.28 on both axes, so
				// (400,300) with no offset maps to (512,384). The int cast truncates the result.
				dpyCompMultX =
					(double)dpyDimension.width/(double)newDimension.width;
				dpyDimensionWidth = (int)((mouseEvent.getX() - xOffset)*dpyCompMultX);
				dpyCompMultY =
					(double)dpyDimension.height/(double)newDimension.height;
				dpyDimensionHeight = (int)((mouseEvent.getY() - yOffset)*dpyCompMultY);
				result = new MouseEvent((Component)mouseEvent.getSource(), mouseEvent.getID(), 
					mouseEvent.getWhen(), 
					mouseEvent.getModifiers(), 
					dpyDimensionWidth, dpyDimensionHeight, mouseEvent.getClickCount(), 
					mouseEvent.isPopupTrigger(), mouseEvent.getButton());
			} else {
				// Just pass the mouse wheel events on through as is
				result = mouseEvent;
			}
		}

		return result;
	}

	/**
	 * Half of the amount by which d2 is wider than d1, otherwise 0. For example, widths 800 and
	 * 1024 give 112, and odd differences round down.
	 */
	private static int getXOffset(Dimension d1, Dimension d2) {
		int retVal = 0;
		if (d2.width > d1.width) {
			retVal = Math.abs(d1.width - d2.width) / 2;
		}
		return retVal;
		
	}

	private static int getYOffset(Dimension d1, Dimension d2) {
		int retVal = 0;
		if (d2.height > d1.height) {
			retVal = Math.abs(d1.height - d2.height) / 2;
		}
		return retVal;
	}

	private static boolean isPointInVDORect(MouseEvent me, Dimension testRect, Dimension vdoRect,
			boolean usePanningMode) {
		// In panning mode testRect is taken as centered in vdoRect, shifted by the same halves
		// that getXOffset and getYOffset compute. Otherwise it starts at the origin.
		int xOffset = 0;
		int yOffset = 0;
		// Panning mode
		if (usePanningMode) {
			if (vdoRect.width > testRect.width) {
				xOffset = Math.abs(vdoRect.width - testRect.width) / 2;
			}
			if (vdoRect.height > testRect.height) {
				yOffset = Math.abs(vdoRect.height - testRect.height) / 2;
			}
		}
		int px = me.getX();
		int py = me.getY();
		int tx = testRect.width;
		int ty = testRect.height;
		
		if ((tx | ty) < 0) {
			// At least one of the dimensions is negative...
			return false;
		}
		int x = xOffset;
		int y = yOffset;
		if ((px < x) || (py < y)) {
			return false;
		}
		// The right and bottom edges are exclusive: px equal to width plus offset counts as
		// outside.
		tx = tx+x;
		ty = ty+y;
		// overflow-safe bounds check, as in Rectangle.contains
		return (((tx < x) || (tx > px)) &&
				((ty < y) || (ty > py)));
	}
    /**
     * Fits rfbSize into newBounds and keeps its aspect ratio. The side that needs the larger
     * shrink factor takes the full bounds length, and the other side is rounded from the ratio.
     * Example: 1024x768 into 800x800 compares 1.28 with 0.96, giving width 800 and height
     * (int)(800*0.75+0.5)=600. The result is null when newBounds is null.
     */
    protected static Dimension getScaledDimension(Dimension rfbSize, Rectangle newBounds) {
        Dimension newDim = null;
        if(newBounds != null ) {
            newDim = new Dimension();
            int newWidth = newBounds.width;
            int newHeight = newBounds.height;
            double aspectRatio = (double) rfbSize.height / rfbSize.width;
            if( (double) rfbSize.width / newWidth >= (double) rfbSize.height / newHeight) {
                newDim.height = newHeight - (newHeight - 
						      (int)(newWidth * aspectRatio + 0.5));
                newDim.width = newWidth;
            } else {
                newDim.width = newWidth - (newWidth -
						      (int)(newHeight / aspectRatio + 0.5));
                newDim.height = newHeight;
            }
        }
        return newDim;
    }
    
	/**
	 * Seven MiB (7,340,032 bytes), the headroom hasFreeMem requires.
	 */
	public static final int KX2_KVM_ALLOCATION_BYTES = 7 * 1024 * 1024;
	
	public static boolean isMac() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	public static boolean isSun() {
		return System.getProperty("os.name").startsWith("Sun");
	}

	public static boolean hasFreeMem() {
		// How far the heap can still grow (max minus total), plus the free part of the current
		// heap.
		long totalMemLeft = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) + Runtime.getRuntime().freeMemory();
		return totalMemLeft > KX2_KVM_ALLOCATION_BYTES;
	}
	
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").startsWith("Linux");
	}

	public static int getKeyCode(char ch) {
		// The int form of getKeyStroke takes a key code; upper-casing works because VK_A to VK_Z
		// and VK_0 to VK_9 equal their ASCII characters.
		return KeyStroke.getKeyStroke(Character.toUpperCase(ch), 0, true).getKeyCode();
	}

	public static int getKeyCode(String key) {
		return KeyStroke.getKeyStroke(key).getKeyCode();
	}

	/**
	 * Reads the low 32 bits as four octets, most significant first; for example, 0x0A000001 gives
	 * 10.0.0.1.
	 */
	public static String long2IPString(long ip) {
		StringBuffer dotted = new StringBuffer();
		dotted.append((ip >> 24) & 0xff);
		dotted.append('.');
		dotted.append((ip >> 16) & 0xff);
		dotted.append('.');
		dotted.append((ip >> 8) & 0xff);
		dotted.append('.');
		dotted.append(ip & 0xff);
		return dotted.toString();
	}

	
	/**
	 * IPv6 addresses are wrapped in brackets so they fit a URL host part, while IPv4 addresses are
	 * returned as given. A host name that resolves to IPv6 is replaced by the bracketed numeric
	 * address.
	 */
	static String getURLCompatibleIP(String ip)
	{
		InetAddress ia = null;
		try {
			ia = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			// With assertions disabled, execution continues with ia null, which fails the
			// instanceof test, so the input comes back unchanged.
			assert false : "ipAddr arg is a value other than valid IP"; 
			e.printStackTrace();
		}
		if( ia instanceof Inet6Address)
		{
			ip = "[" + ia.getHostAddress() + "]" ;
		}

		return ip;
	}

}
