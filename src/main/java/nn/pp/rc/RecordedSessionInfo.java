/*
 * Value holder for a recorded session's settings: colour depth code, keyboard mode, JPEG and zlib
 * use with their levels, keyframe interval and host name and address. Its getters turn each
 * setting into a display string built from T.__ calls. Fields are public and unchecked, and codes
 * outside the known constants render as "unknown".
 */
package nn.pp.rc;

public class RecordedSessionInfo {
    
    /**
     * Colour depth codes 0 to 7; getColorDepth labels 1 to 7 and maps everything else,
     * colorDepthUnknown included, to "unknown".
     */
    public static final int   colorDepthUnknown    = 0;
    public static final int   colorDepth1BitBW     = 1;
    public static final int   colorDepth2BitGrey   = 2;
    public static final int   colorDepth3BitGrey   = 3;
    public static final int   colorDepth4BitGrey   = 4;
    public static final int   colorDepth4BitColor  = 5;
    public static final int   colorDepth7BitColor  = 6;
    public static final int   colorDepth15BitColor = 7;

    /**
     * Keyboard mode codes 0 to 3, labelled by getKeyboardMode; other values render as "unknown".
     */
    public static final int   keyboardNormal       = 0;
    public static final int   keyboardNoKbd        = 1;
    public static final int   keyboardFilter       = 2;
    public static final int   keyboardAllFilterPb  = 3;

    public int                colorDepth;
    public int                keyboardMode;
    public boolean            useJpeg;
    public int                jpegLevel;
    public boolean            useZlib;
    public int                zlibLevel;
    public int                keyframeInterval;
    public String             hostName;
    public String             hostAddress;

    /**
     * Defaults: unknown depth, normal keyboard, JPEG off with level 100, zlib off with level 0,
     * zero keyframe interval and placeholder host strings.
     */
    public RecordedSessionInfo() {
        colorDepth       = colorDepthUnknown;
        keyboardMode     = keyboardNormal;
        useJpeg          = false;
        jpegLevel        = 100;
        useZlib          = false;
        zlibLevel        = 0;
        keyframeInterval = 0;
        hostName         = T.__("no host");
        hostAddress      = T.__("no address");
    }

    /**
     * Stores every argument as given, with no range checks.
     */
    public RecordedSessionInfo(int colorDepth,
                               int keyboardMode,
                               boolean useJpeg,
                               int jpegLevel,
                               boolean useZlib,
                               int zlibLevel,
                               int keyframeInterval,
                               String hostName,
                               String hostAddress
                               ) {
        this.colorDepth       = colorDepth;
        this.keyboardMode     = keyboardMode;
        this.useJpeg          = useJpeg;
        this.jpegLevel        = jpegLevel;
        this.useZlib          = useZlib;
        this.zlibLevel        = zlibLevel;
        this.keyframeInterval = keyframeInterval;
        this.hostName         = hostName;
        this.hostAddress      = hostAddress;
    }

    /**
     * E.g. colorDepth 7 gives "15 Bit colored" and 8 gives "unknown".
     */
    public String getColorDepth() {
        switch (colorDepth) {
        case colorDepth1BitBW:
            return T.__("1 Bit b/w");
        case colorDepth2BitGrey:
            return T.__("2 Bit grey");
        case colorDepth3BitGrey:
            return T.__("3 Bit grey");
        case colorDepth4BitGrey:
            return T.__("4 Bit grey");
        case colorDepth4BitColor:
            return T.__("4 Bit colored");
        case colorDepth7BitColor:
            return T.__("7 Bit colored");
        case colorDepth15BitColor:
            return T.__("15 Bit colored");
        default:
            return T.__("unknown");
        }
    }

    public String getKeyboardMode() {
        switch (keyboardMode) {
        case keyboardNormal:
            return T.__("Normal");
        case keyboardNoKbd:
            return T.__("No keyboard");
        case keyboardFilter:
            return T.__("Filtered");
        case keyboardAllFilterPb:
            return T.__("Normal with filtered playback");
        default:
            return T.__("unknown");
        }
    }

    public String getUseJpeg() {
        return useJpeg?T.__("true"):T.__("false");
    }

    /**
     * The level is shown only while JPEG is on, e.g. 75 gives "75%"; with JPEG off it reads "n/a"
     * whatever level is stored.
     */
    public String getJpegLevel() {
        return useJpeg?(""+jpegLevel+"%"):T.__("n/a");
    }

    public String getUseZlib() {
        return useZlib?T.__("true"):T.__("false");
    }

    /**
     * Same rule as getJpegLevel but without a percent sign.
     */
    public String getZlibLevel() {
        return useZlib?(""+zlibLevel):T.__("n/a");
    }

    /**
     * Has no n/a case: 0 still renders as "0 " followed by T.__("seconds").
     */
    public String getKeyframeInterval() {
        return ""+keyframeInterval+" "+T.__("seconds");
    }

}
