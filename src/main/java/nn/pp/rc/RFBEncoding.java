/*
 * Holds the encoding choices a viewer can offer and packs the current combination into the integer
 * encoding words returned by getRFBEncodings. Four fixed tables of modes, predefined profiles,
 * compression levels and color depths are copied into Vectors at construction, keeping only
 * entries flagged supportHw when the instance's supportHw is true. The current selection is four
 * references into those Vectors plus a lossy flag. The five-argument constructor fills them from
 * shortnames, while the other constructors leave them null. The set* methods take display names
 * from the get*Names lists, change part of the selection and switch the mode to predefined or
 * advanced. The getters then derive the packed words, mouse timer value and true-color need from
 * whatever is current.
 */
package nn.pp.rc;

import java.util.Enumeration;
import java.util.Vector;

public class RFBEncoding {
    /**
     * These IDs are the id fields of the table entries and the keys the lookup*FromID methods
     * search; each *Default names the entry used when a shortname lookup fails.
     */
    protected static final int modeAuto = 0;
    protected static final int modeFix = 1;
    protected static final int modeAdvanced = 2;
    protected static final int modeDefault = modeAuto;
    /**
     * Profile IDs; each profile's table row fixes a compression ID, a color ID and a lossy flag,
     * which setFixEncoding applies together.
     */
    protected static final int fixVideoHi = 0;
    protected static final int fixVideo = 1;
    protected static final int fixLanHi = 2;
    protected static final int fixLan = 3;
    protected static final int fixDsl = 4;
    protected static final int fixUmts = 5;
    protected static final int fixIsdn = 6;
    protected static final int fixModem = 7;
    protected static final int fixGprs = 8;
    protected static final int fixGsm = 9;
    protected static final int fixDefault = fixLanHi;
    /**
     * Compression IDs; comprVideo is also tested directly in getRFBEncodings, where it sets bit 16
     * of the packed word.
     */
    protected static final int comprVideo = 0;
    protected static final int comprNone = 1;
    protected static final int comprLevel1 = 2;
    protected static final int comprLevel2 = 3;
    protected static final int comprLevel3 = 4;
    protected static final int comprLevel4 = 5;
    protected static final int comprLevel5 = 6;
    protected static final int comprLevel6 = 7;
    protected static final int comprLevel7 = 8;
    protected static final int comprLevel8 = 9;
    protected static final int comprLevel9 = 10;
    protected static final int comprDefault = comprNone;
    /**
     * Color-depth IDs; the colorDepths arrays list these values, and isColorPossible and
     * setCompression compare against them.
     */
    protected static final int color16Bit = 0;
    protected static final int color8Bit = 1;
    protected static final int color4Bit = 2;
    protected static final int color4Grey = 3;
    protected static final int color3Grey = 4;
    protected static final int color2Grey = 5;
    protected static final int color1Grey = 6;
    protected static final int colorDefault = color16Bit;
    // variablen
    private boolean supportHw;
    /**
     * Starts false and changes only through setFixEncoding and setLossyState; in the hardware path
     * it picks the lossy rather than the lossless subencoding of the current color.
     */
    private boolean lossy;
    /**
     * Filtered Vectors built by initCompressionTypes; every lookup searches these rather than the
     * init_ tables, so an entry dropped by the filter can never become current.
     */
    protected Vector modes;
    protected Vector fixEncs;
    protected Vector comps;
    protected Vector colors;
    /**
     * Null until the five-argument constructor or a setter assigns them, and the getters
     * dereference them without a check.
     */
    protected encMode currentMode;
    protected encFix currentFix;
    protected encCompression currentComp;
    protected encColorDepth currentColor;
    // default-auswahl
    protected encMode init_modes[] = {
        new encMode(modeAuto, T.__("Automatic"), "auto", true),
        new encMode(modeFix, T.__("Predefined"), "preconf", true),
        new encMode(modeAdvanced, T.__("Advanced"), "manual", true),
    };
    /**
     * After the supportHw flag, each row gives a compression ID, a color ID and the lossy flag.
     * The two video rows are not flagged supportHw, so they are dropped when hardware support is
     * on, as is comprVideo.
     */
    protected encFix init_fixEncs[] = {
        new encFix(fixVideoHi, T.__("Video Optimized Hicolor"), "videohi", false, comprVideo, color16Bit, false),
        new encFix(fixVideo, T.__("Video Optimized"), "video", false, comprVideo, color8Bit, false),
        new encFix(fixLanHi, T.__("LAN Hicolor"), "lanhi", true, comprNone, color16Bit, false),
        new encFix(fixLan, T.__("LAN"), "lan", true, comprNone, color8Bit, false),
        new encFix(fixDsl, T.__("DSL"), "dsl", true, comprLevel2, color8Bit, false),
        new encFix(fixUmts, T.__("UMTS"), "umts", true, comprLevel4, color8Bit, true),
        new encFix(fixIsdn, T.__("ISDN"), "isdn", true, comprLevel6, color4Bit, true),
        new encFix(fixModem, T.__("Modem"), "modem", true, comprLevel7, color2Grey, true),
        new encFix(fixGprs, T.__("GPRS"), "gprs", true, comprLevel8, color2Grey, true),
        new encFix(fixGsm, T.__("GSM"), "gsm", true, comprLevel9, color1Grey, true)
    };
    /**
     * Shared by reference as supportedColors of several compression entries, so changing an
     * element here changes every entry that uses it; setCompression falls back to element 0 of the
     * applicable list.
     */
    protected int colorDepths16_8[] = { color16Bit, color8Bit };
    protected int colorDepths8421[] = { color8Bit, color4Bit, color4Grey, color3Grey, color2Grey, color1Grey };
    /**
     * After supportHw the arguments are: encoding number, compression level, supported colors,
     * cache flag, LRLE flag and mouse timer value. Levels stay below 16 because they are shifted
     * into a four-bit field of the packed word.
     */
    protected encCompression init_comps[] = {
        new encCompression(comprVideo, T.__("Video Optimized"), "video", false, 10, 0, colorDepths16_8, false, true, 0),
        new encCompression(comprNone, T.__("0 - none"), "uncompressed", true, 5, 0, colorDepths16_8, false, true, 0),
        new encCompression(comprLevel1, T.__("1 - fastest"), "comp1", true, 7, 1, colorDepths8421, false, true, 10),
        new encCompression(comprLevel2, T.__("2"), "comp2", true, 7, 2, colorDepths8421, false, true, 10),
        new encCompression(comprLevel3, T.__("3"), "comp3", true, 7, 3, colorDepths8421, false, true, 200),
        new encCompression(comprLevel4, T.__("4"), "comp4", true, 7, 4, colorDepths8421, false, true, 200),
        new encCompression(comprLevel5, T.__("5"), "comp5", true, 7, 5, colorDepths8421, false, true, 200),
        new encCompression(comprLevel6, T.__("6"), "comp6", true, 7, 6, colorDepths8421, true, true, 200),
        new encCompression(comprLevel7, T.__("7"), "comp7", true, 7, 7, colorDepths8421, true, true, 333),
        new encCompression(comprLevel8, T.__("8"), "comp8", true, 7, 8, colorDepths8421, true, true, 333),
        new encCompression(comprLevel9, T.__("9 - best"), "comp9", true, 7, 9, colorDepths8421, true, true, 333)
    };
    /**
     * After supportHw the arguments are: subformat, lossy subencoding, lossless subencoding and
     * true-color need. Each number stays below 16 because it is shifted into bits 12 to 15 of the
     * packed word. Only the 16-bit entry needs true color.
     */
    protected encColorDepth init_colors[] = {
        new encColorDepth(color16Bit, T.__("16 Bit Hicolor"), "color_16bpp", true, 0, 0, 1, true),
        new encColorDepth(color8Bit, T.__("8 Bit - 256 Colors"), "color_8bpp", true, 8, 2, 3, false),
        new encColorDepth(color4Bit, T.__("4 Bit - 16 Colors"), "color_4bpp", true, 4, 4, 5, false),
        new encColorDepth(color4Grey, T.__("4 Bit - Grayscale"), "grey_4bpp", true, 3, 6, 7, false),
        new encColorDepth(color3Grey, T.__("3 Bit - Grayscale"), "grey_3bpp", true, 3, 8, 9, false),
        new encColorDepth(color2Grey, T.__("2 Bit - Grayscale"), "grey_2bpp", true, 2, 10, 11, false),
        new encColorDepth(color1Grey, T.__("1 Bit - Black/White"), "grey_1bpp", true, 1, 12, 13, false)
    };

    // parameter-klassen
    protected class encodingParam  {
        /**
         * Lookups match id, name or shortname, and supportHw decides whether initCompressionTypes
         * keeps the entry when hardware support is on.
         */
        public int id;
        public String shortname;
        public String name;
        public boolean supportHw;

        public encodingParam(int id, String name,
                             String shortname, boolean supportHw) {
            this.id = id;
            this.name = name;
            this.shortname = shortname;
            this.supportHw = supportHw;
        }

        public String toString() {
            return new String("name=" + name + "(short=" + shortname + ",id=" + id + ")");
        }
    }

    protected class encMode extends encodingParam {
        public encMode(int id, String name,
                       String shortname, boolean supportHw) {
            super(id, name, shortname, supportHw);
        }
    }

    protected class encFix extends encodingParam {
        /**
         * Compression and color are stored as IDs and resolved against the filtered lists in
         * setFixEncoding, not as references to entries.
         */
        public int compression;
        public int color;
        public boolean useCache;
        public boolean lossy;

        public encFix(int id, String name,
                      String shortname, boolean supportHw, int compression,
                      int color, boolean lossy) {
            super(id, name, shortname, supportHw);
            this.compression = compression;
            this.color = color;
            this.lossy = lossy;
        }
    }

    protected class encCompression extends encodingParam {
        /**
         * Goes into the low bits of the packed word in the software and thumbnail paths.
         */
        public int rfbEncoding;
        public int rfbCompressLevel;
        /**
         * The color IDs this level may be combined with when hardware support is off.
         */
        public int supportedColors[];
        public boolean useCache;
        public boolean useLRLE;
        public boolean needTrueColor;
        /**
         * Returned by getMouseTimerValue; it rises with the level, from 0 for uncompressed to 333
         * for levels 7 to 9.
         */
        public int mouseTimerValue;

        public encCompression(int id, String name,
                              String shortname, boolean supportHw, int rfbEncoding,
                              int rfbCompressLevel, int supportedColors[], boolean useCache,
                              boolean useLRLE, int mouseTimerValue) {
            super(id, name, shortname, supportHw);
            this.rfbEncoding = rfbEncoding;
            this.rfbCompressLevel = rfbCompressLevel;
            this.supportedColors = supportedColors;
            this.useCache = useCache;
            this.useLRLE = useLRLE;
            this.mouseTimerValue = mouseTimerValue;
        }
    }

    protected class encColorDepth extends encodingParam {
        public boolean needTrueColor;
        /**
         * Subformat goes into the software and non-hardware thumbnail words; the two subencodings
         * go only into hardware words.
         */
        int subformat;
        int rfbLRLESubencLossy;
        int rfbLRLESubencLossless;

        public encColorDepth(int id, String name,
                             String shortname, boolean supportHw, int subformat,
                             int rfbLRLESubencLossy, int rfbLRLESubencLossless, boolean needTrueColor) {
            super(id, name, shortname, supportHw);
            this.subformat = subformat;
            this.rfbLRLESubencLossy = rfbLRLESubencLossy;
            this.rfbLRLESubencLossless = rfbLRLESubencLossless;
            this.needTrueColor = needTrueColor;
        }
    }


    /**
     * Defaults to hardware support on.
     */
    public RFBEncoding() {
        this(true);
    }

    /**
     * Builds only the filtered lists; the four current* fields stay null, so this constructor
     * alone does not prepare the object for getRFBEncodings or the name getters.
     */
    public RFBEncoding(boolean supportHw) {
        this.supportHw = supportHw;
        lossy = false;
        initCompressionTypes();
    }

    /**
     * Each string argument is a shortname. A null or unknown one fails the lookup, because
     * String.equals returns false for null, and the matching default ID is used instead.
     */
    public RFBEncoding(boolean supportHw,
                       String selEnc, String fixEnc,
                       String encAdvCR, String encAdvCD) {
        this(supportHw);
        LoggerMediator.DEFAULT_STREAM.println("RFBEncoding: selEnc=" + selEnc);
        LoggerMediator.DEFAULT_STREAM.println("RFBEncoding: fixEnc=" + fixEnc);
        LoggerMediator.DEFAULT_STREAM.println("RFBEncoding: encAdvCR=" + encAdvCR);
        LoggerMediator.DEFAULT_STREAM.println("RFBEncoding: encAdvCD=" + encAdvCD);
        // default-einstellungen
        currentMode = lookupModeFromShortname(selEnc);
        // Every default entry is flagged supportHw, so these fallbacks resolve whether or not the
        // lists were filtered.
        if (currentMode == null) {
            currentMode = lookupModeFromID(modeDefault);
        }
        currentFix = lookupFixFromShortname(fixEnc);
        if (currentFix == null) {
            currentFix = lookupFixFromID(fixDefault);
        }
        currentColor = lookupColorFromShortname(encAdvCD);
        if (currentColor == null) {
            currentColor = lookupColorFromID(colorDefault);
        }
        currentComp = lookupCompFromShortname(encAdvCR);
        if (currentComp == null) {
            currentComp = lookupCompFromID(comprDefault);
        }
        // zusatz-initialisierung
        if (currentMode.id == modeFix) {
            // In predefined mode the profile's compression, color and lossy flag replace the
            // encAdvCR and encAdvCD choices made above. Example: fixEnc "dsl" gives compression
            // level 2, 8-bit color and lossy false.
            setFixEncoding(currentFix.name);
        }

        LoggerMediator.DEFAULT_STREAM.println(this);
    }

    // baut die listen der verfügbaren parameter auf
    protected void initCompressionTypes() {
        // Creates new Vectors on each call; they hold the same entry objects as before, so
        // existing current* references and the reference comparisons in the setters stay valid.
        modes = new Vector();
        fixEncs = new Vector();
        comps = new Vector();
        colors = new Vector();

        for (int i = 0; i < init_modes.length; i++) {
            // With supportHw false every entry is kept, and with it true only the flagged ones.
            // Vector order follows the table, and that fixes the order of the get*Names arrays.
            if (!supportHw || init_modes[i].supportHw) {
                modes.addElement(init_modes[i]);
            }
        }
        for (int i = 0; i < init_fixEncs.length; i++) {
            if (!supportHw || init_fixEncs[i].supportHw) {
                fixEncs.addElement(init_fixEncs[i]);
            }
        }
        for (int i = 0; i < init_comps.length; i++) {
            if (!supportHw || init_comps[i].supportHw) {
                comps.addElement(init_comps[i]);
            }
        }
        for (int i = 0; i < init_colors.length; i++) {
            if (!supportHw || init_colors[i].supportHw) {
                colors.addElement(init_colors[i]);
            }
        }
    }

    /**
     * A linear search that returns the first match or null; IDs are unique in each table, so the
     * first match is the only one.
     */
    protected encodingParam lookupParamFromID(int id, Vector params) {
        Enumeration enum1 = params.elements();
        while (enum1.hasMoreElements()) {
            encodingParam currentParam = (encodingParam)enum1.nextElement();
            if (currentParam.id == id) {
                return currentParam;
            }
        }
        return null;
    }

    /**
     * Matches the display name field, so the setters must be given strings as returned by
     * get*Names or getCurrent*Name.
     */
    protected encodingParam lookupParamFromName(String name, Vector params) {
        Enumeration enum1 = params.elements();
        while (enum1.hasMoreElements()) {
            encodingParam currentParam = (encodingParam)enum1.nextElement();
            if (currentParam.name.equals(name)) {
                return currentParam;
            }
        }
        return null;
    }

    /**
     * A null shortname matches nothing and yields null.
     */
    protected encodingParam lookupParamFromShortname(String shortname, Vector params) {
        Enumeration enum1 = params.elements();
        while (enum1.hasMoreElements()) {
            encodingParam currentParam = (encodingParam)enum1.nextElement();
            if (currentParam.shortname.equals(shortname)) {
                return currentParam;
            }
        }
        return null;
    }

    // stellt zugriff f. modus parameter bereit
    protected encMode lookupModeFromID(int id) {
        // These casts hold because each Vector is filled from a single table type.
        return (encMode)lookupParamFromID(id, modes);
    }

    protected encFix lookupFixFromID(int id) {
        return (encFix)lookupParamFromID(id, fixEncs);
    }

    protected encCompression lookupCompFromID(int id) {
        return (encCompression)lookupParamFromID(id, comps);
    }

    protected encColorDepth lookupColorFromID(int id) {
        return (encColorDepth)lookupParamFromID(id, colors);
    }

    protected encMode lookupModeFromName(String name) {
        return (encMode)lookupParamFromName(name, modes);
    }

    protected encFix lookupFixFromName(String name) {
        return (encFix)lookupParamFromName(name, fixEncs);
    }

    protected encCompression lookupCompFromName(String name) {
        return (encCompression)lookupParamFromName(name, comps);
    }

    protected encColorDepth lookupColorFromName(String name) {
        return (encColorDepth)lookupParamFromName(name, colors);
    }

    protected encMode lookupModeFromShortname(String shortname) {
        return (encMode)lookupParamFromShortname(shortname, modes);
    }

    protected encFix lookupFixFromShortname(String shortname) {
        return (encFix)lookupParamFromShortname(shortname, fixEncs);
    }

    protected encCompression lookupCompFromShortname(String shortname) {
        return (encCompression)lookupParamFromShortname(shortname, comps);
    }

    protected encColorDepth lookupColorFromShortname(String shortname) {
        return (encColorDepth)lookupParamFromShortname(shortname, colors);
    }

    /**
     * Current entries print through encodingParam.toString, or as null before they are set.
     */
    public String toString() {
        return new String("RFBEncoding mode=" + currentMode
                          + ", fix=" + currentFix
                          + ", compression=" + currentComp
                          + ", color=" + currentColor
                          + ", lossy=" + lossy);
    }

    // stellt methoden f. informationsverteilung bereit
    public int[] getRFBEncodings(boolean thumbnail) {
        // Always four slots; at most two are filled and the rest stay 0. Each word packs the
        // encoding number in the low bits, the compression level at bit 8 and the subformat or
        // subencoding at bit 12.
        int chosenEncs[] = new int[4];
        int idx = 0;

        // Thumbnails in automatic mode ignore currentComp and always use the level-6 entry
        // together with the current color.
        if (thumbnail && currentMode.id == modeAuto) {
            encCompression comprv = lookupCompFromID(comprLevel6);
            if (supportHw) {
                // tight (hw)
                chosenEncs[idx++] = 255;
                // Example with color16Bit, whose lossless subencoding is 1: 0x80 | 1<<12 | 6<<8 =
                // 128 + 4096 + 1536 = 5760, preceded by 255.
                chosenEncs[idx++] = 0x80 | (currentColor.rfbLRLESubencLossless << 12) | (comprv.rfbCompressLevel << 8);
            } else {
                // wwwhi
                chosenEncs[idx++] = 127;
                // Example with color16Bit, whose subformat is 0: 7 | 0 | 6<<8 = 1543, preceded by
                // 127.
                chosenEncs[idx++] = comprv.rfbEncoding | (currentColor.subformat << 12) | (comprv.rfbCompressLevel << 8);
            }
        } else if (supportHw && currentComp.useLRLE) {
            // hw (lrle)
            int id = 128;
            // With supportHw on, every listed compression has useLRLE set, so outside thumbnails
            // this branch is the one taken. Example: 8-bit color, lossless subencoding 3, at level
            // 6 gives 128 | 3<<12 | 6<<8 = 13952.
            if (lossy) {
                id |= currentColor.rfbLRLESubencLossy << 12;
            } else {
                id |= currentColor.rfbLRLESubencLossless << 12;
            }
            id |= currentComp.rfbCompressLevel << 8;
            if (currentComp.id == comprVideo) {
                id |= 0x10000;
            }
            chosenEncs[idx++] = id;
        } else {
            // www
            int id = currentComp.rfbEncoding | (currentColor.subformat << 12) | (currentComp.rfbCompressLevel << 8);
            // Example in this software branch: comprLevel3 with color4Bit gives 7 | 4<<12 | 3<<8 =
            // 17159. comprVideo with 16-bit color gives 10 | 0x10000 = 65546.
            if (currentComp.id == comprVideo) {
                id |= 0x10000;
            }
            chosenEncs[idx++] = id;
            // Only levels 6 to 9 have useCache set, so only they send 9 as a second entry.
            if (currentComp.useCache) {
                // cache-encoding
                chosenEncs[idx++] = 9;
            }
        }

        return chosenEncs;
    }

    public int getMouseTimerValue() {
        return currentComp.mouseTimerValue;
    }

    /**
     * Reports the compression's cache flag even with hardware support on, where getRFBEncodings
     * adds no cache entry.
     */
    public boolean isTightCacheUsed() {
        return currentComp.useCache;
    }

    public boolean isModeAuto() {
        return (currentMode.id == modeAuto);
    }

    /**
     * With hardware support, automatic mode or an LRLE compression needs true color, and every
     * listed compression is LRLE. Without hardware support, only a non-automatic selection of a
     * color flagged needTrueColor needs it, and that is the 16-bit entry alone.
     */
    public boolean needsTrueColor() {
        if (supportHw) {
            return (currentComp.useLRLE || (currentMode.id == modeAuto));
        }
        return (currentMode.id != modeAuto && currentColor.needTrueColor);
    }

    // interface methoden - stellen informationen bereit
    public String[] getFixNames() {
        // Order follows the fixEncs Vector, so array indices line up with the filtered table.
        String names[] = new String[fixEncs.size()];
        int i = 0;
        Enumeration enum1 = fixEncs.elements();
        while (enum1.hasMoreElements()) {
            encFix current = (encFix)enum1.nextElement();
            names[i++] = current.name;
        }
        return names;
    }

    public String[] getCompressionNames() {
        String names[] = new String[comps.size()];
        int i = 0;
        Enumeration enum1 = comps.elements();
        while (enum1.hasMoreElements()) {
            encCompression current = (encCompression)enum1.nextElement();
            names[i++] = current.name;
        }
        return names;
    }

    public String[] getColorNames() {
        String names[] = new String[colors.size()];
        int i = 0;
        Enumeration enum1 = colors.elements();
        while (enum1.hasMoreElements()) {
            encColorDepth current = (encColorDepth)enum1.nextElement();
            names[i++] = current.name;
        }
        return names;
    }

    public String getCurrentModeName() {
        return currentMode.name;
    }

    public String getCurrentFixName() {
        return currentFix.name;
    }

    public String getCurrentCompName() {
        return currentComp.name;
    }

    public String getCurrentColorName() {
        return currentColor.name;
    }

    /**
     * With hardware support, any color may go with any compression. Otherwise the name is checked
     * against the current compression's list: with comprNone only the 16-bit and 8-bit entries
     * pass, and an unknown name gives false.
     */
    public boolean isColorPossible(String colorName) {
        if (supportHw) {
            return true;
        }
        encColorDepth currentColorL = lookupColorFromName(colorName);
        if (currentColorL == null) {
            return false;
        }
        for (int i=0; i < currentComp.supportedColors.length; i++) {
            if (currentComp.supportedColors[i] == currentColorL.id) {
                return true;
            }
        }
        return false;
    }

    public boolean isHwSupported() {
        return supportHw;
    }

    public boolean isLossy() {
        return lossy;
    }

    // methoden f. registrieren von benutzer-strg
    public boolean setMode(String newModeName) {
        // Changes only the mode; compression, color and lossy stay as they were, so entering
        // predefined mode this way does not reapply the current profile.
        encMode newMode = lookupModeFromName(newModeName);
        if (newMode == null) {
            return false;
        }
        currentMode = newMode;
        return true;
    }

    public boolean setFixEncoding(String newFixName) {
        encFix newFix = lookupFixFromName(newFixName);
        if (newFix == null) {
            return false;
        }
        // Both IDs must resolve in the filtered lists; if either does not, nothing changes and
        // false is returned.
        encCompression newComp = lookupCompFromID(newFix.compression);
        encColorDepth newColor = lookupColorFromID(newFix.color);
        // Returns false without touching currentFix or the mode when the profile's compression,
        // color and lossy flag are already current, for example after setting them by hand in
        // advanced mode.
        if (newComp != null && newColor != null &&
            (currentComp != newComp || currentColor != newColor || newFix.lossy != lossy)) {
            currentFix = newFix;
            currentComp = newComp;
            currentColor = newColor;
            lossy = newFix.lossy;
            // Picking a profile puts the selection into predefined mode.
            currentMode = lookupModeFromID(modeFix);
            return true;
        }
        return false;
    }

    public boolean setCompression(String newCompName) {
        // The reference comparison works because every lookup returns the same shared entry
        // objects.
        encCompression newComp = lookupCompFromName(newCompName);
        if (newComp == null || currentComp == newComp) {
            return false;
        }
        currentComp = newComp;
        // Without hardware support the color must be one the new level allows; if it is not, the
        // first allowed color is taken. Example: 16-bit color followed by comprLevel3 switches to
        // color8Bit, the first entry of colorDepths8421.
        if (!supportHw) {
            boolean compat = false;
            for (int i=0; i < currentComp.supportedColors.length; i++) {
                if (currentComp.supportedColors[i] == currentColor.id) {
                    compat = true;
                }
            }
            if (!compat) {
                currentColor = lookupColorFromID(currentComp.supportedColors[0]);
            }
        }
        // A manual change moves the mode to advanced and leaves currentFix at the last profile
        // picked.
        currentMode = lookupModeFromID(modeAdvanced);
        return true;
    }

    public boolean setColorDepth(String newColorName) {
        encColorDepth newColor = lookupColorFromName(newColorName);
        // Unlike setCompression, this does not test the color against currentComp.supportedColors;
        // isColorPossible performs that test.
        if (newColor == null || currentColor == newColor) {
            return false;
        }
        currentColor = newColor;
        currentMode = lookupModeFromID(modeAdvanced);
        return true;
    }

    public boolean setLossyState(boolean newLossy) {
        // Returns false when the flag is unchanged, and the mode then stays as it is.
        if (lossy == newLossy) {
            return false;
        }
        lossy = newLossy;
        currentMode = lookupModeFromID(modeAdvanced);
        return true;
    }

    // basis methoden für dialog
    public encMode getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int newModeID) {
        // Takes an ID, unlike setMode, which takes a name; an ID that is not in the modes list
        // leaves currentMode null.
        currentMode = lookupModeFromID(newModeID);
    }

    public int getCurrentModeId() {
        return currentMode.id;
    }
}
