/*
 * Finds keyboard layouts, key translators and mappings by building class names from a base name, a
 * layout name and a locale string. It creates them through reflection and caches each success in
 * one of three hashtables. Calls go from the public getters through getLayoutResource or
 * getResource to loadResource. After every failure, loadResource trims the class name at its last
 * underscore, until a class loads or no underscore is left. One lazily created instance holds the
 * caches, and the lookups never consult the three name vectors; they are only handed to callers.
 */
package nn.pp.rckbd;

import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import nn.pp.rc.LoggerMediator;

/**
 * <p>
 * This class is responsible to get the right classes from its 
 * various resource types using the current Locale as hint how 
 * the resource should look. It is somehow like a lazy utility
 * resource manager.
 * </p>
 */
public class KbdFactory {
  private static KbdFactory instance = null;
  private final static boolean debug = true;
  
  public static final String LAYOUT_CLASS = "nn.pp.rckbd.KbdLayout";
  public static final String TRANSLATOR_CLASS = "nn.pp.rckbd.KeyTranslator";
  public static final String MAPPING_CLASS = "nn.pp.rcsoftkbd.KbdMapping";

  /**
   * Creates the instance on the first call and returns that same object afterwards, so every
   * caller shares its caches.
   */
  public static KbdFactory getInstance() {
    if (null == instance) {
      instance = new KbdFactory();
    }
    return instance;
  }

  /**
   * p_layouts already exists here because field initializers run before this body; the other two
   * vectors must be created below before elements are added.
   */
  protected KbdFactory() {
    p_layouts.addElement("pc104");
    p_layouts.addElement("pc109");
    p_layouts.addElement("Mac");
    p_layouts.addElement("sun");
                
    p_mappings = new Vector();
    p_mappings.addElement(Locale.US);
    p_mappings.addElement(Locale.UK);
    p_mappings.addElement(Locale.GERMANY);
    p_mappings.addElement(new Locale("de", "CH"));
    p_mappings.addElement(Locale.FRANCE);
    p_mappings.addElement(Locale.ITALY);
    p_mappings.addElement(Locale.JAPAN);
    p_mappings.addElement(new Locale("es", "ES"));
    p_mappings.addElement(new Locale("pt", "PT"));
    p_mappings.addElement(new Locale("iw", "IL"));
    p_mappings.addElement(new Locale("ru", "RU"));
    p_mappings.addElement(new Locale("fi", "FI"));
    p_mappings.addElement(new Locale("sv", "SE"));
    p_mappings.addElement(new Locale("no", "NO"));
    p_mappings.addElement(new Locale("da", "DK"));
    p_mappings.addElement(new Locale("fr", "BE"));
    p_mappings.addElement(new Locale("nl", "BE"));
               
    // Besides Locale objects this list holds the plain string "sun", so getKbdTranslatorNames
    // returns mixed element types.
    p_trans = new Vector();
    p_trans.addElement(Locale.US);
    p_trans.addElement(Locale.GERMANY);
    p_trans.addElement(new Locale("de", "CH"));
    p_trans.addElement(Locale.FRANCE);
    p_trans.addElement(Locale.JAPAN);
    p_trans.addElement(Locale.KOREA);
    p_trans.addElement(new Locale("fr", "CH"));
    p_trans.addElement(Locale.UK);
    p_trans.addElement(new Locale("sv", "SE"));
    p_trans.addElement(new Locale("no", "NO"));
    p_trans.addElement(new Locale("fr", "BE"));
    p_trans.addElement(new Locale("nl", "BE"));
    p_trans.addElement("sun");
  }
  
  protected KbdFactory(final String[] theArgs) {
    this();
  }

  /**
   * Loads LAYOUT_CLASS + "_" + theName, so "pc104" gives nn.pp.rckbd.KbdLayout_pc104; an unknown
   * name falls back to nn.pp.rckbd.KbdLayout, which is abstract, so the result is null.
   */
  public KbdLayout getKbdLayout(final String theName) {
    return (KbdLayout) getResource(i_layouts, LAYOUT_CLASS, theName);
  }
    
  public Object[] getKbdLayoutNames() {
    return toArray(p_layouts);
  }

  /**
   * theLocale must not be null, since its toString supplies the locale part of the key; the result
   * is returned uncast.
   */
  public Object getKbdMapping(final String theName, final Locale theLocale) {
    return getLayoutResource(i_mappings, MAPPING_CLASS, theName, theLocale.toString());
  }

  public Object[] getKbdMappingNames() {
    return toArray(p_mappings);
  }
    
  public KeyTranslator getKeyTranslator(final String theName, final Locale theLocale) {
    return (KeyTranslator) getLayoutResource(i_trans, TRANSLATOR_CLASS, theName, theLocale.toString());
  }
    
  public Object[] getKbdTranslatorNames() {
    return toArray(p_trans);
  }

  /**
   * Any failure is logged and yields null instead of a half-initialized keyboard, including a
   * missing class, a class that is not a SoftKbd, or an exception from init.
   */
  public SoftKbd getSoftKbd(KeyEventHandler theHandler, Locale theLocale, String theLayoutName, boolean theOpaque) {
    SoftKbd kbd = null;
    try {
      kbd = (SoftKbd) Class.forName("nn.pp.rcsoftkbd.SoftKbdImpl").newInstance();
      kbd.init(theHandler, theLocale, theLayoutName, theOpaque);
    } catch (Exception e) {
      LoggerMediator.DEFAULT_STREAM.println(" KbdFactory: ERROR: getSoftKbd: " + e);
      kbd = null;
      LoggerMediator.DEFAULT_STREAM.println(e);
    }
    return kbd;
  }
  
  /**
   * Example: theName "pc104" with Locale.GERMANY gives the alias "pc104_de_DE". theLocation is
   * joined to it directly, so the classes tried are nn.pp.rckbd.KeyTranslatorpc104_de_DE, then
   * nn.pp.rckbd.KeyTranslatorpc104_de, then nn.pp.rckbd.KeyTranslatorpc104.
   */
  private Object getLayoutResource(Hashtable theHashtable, String theLocation, String theName, String theLocaleStr) {
    String theAlias = theName + "_" + theLocaleStr;
    Object theResult = theHashtable.get(theAlias);
    if (null == theResult) {
      theResult = loadResource(theLocation + theAlias);
      if (null == theResult) {
        // The locale-only resource is tried only when no name-specific class loads; its result is
        // also cached under the alias, so a repeat call with the same name and locale skips
        // reflection.
        theResult = getResource(theHashtable, theLocation, theLocaleStr);
      }
      // Hashtable does not accept null values
      if (null != theResult) {
        theHashtable.put(theAlias, theResult);
      }
    }
    return theResult;
  }
  
  /**
   * The key is the bare name, so the same table holds locale keys like "de_DE" beside alias keys
   * like "pc104_de_DE". Failures are not cached, so a missing class is searched again on every
   * call.
   */
  private Object getResource(final Hashtable theHashtable, final String theLocation, final String theName) {
    Object theResult = theHashtable.get(theName);
    if (null == theResult) {
      theResult = loadResource(theLocation + "_" + theName);
      // Hashtable does not accept null values
      if (null != theResult) {
        theHashtable.put(theName, theResult);
      }
    }
    return theResult;
  }
    
  /**
   * Uncached: each call makes a new object through the class's public no-argument constructor and
   * reports the outcome on System.err.
   */
  public Object loadResource(final String theID) {
    Object theResult = null;
    try {
    	theResult = Class.forName(theID).newInstance();
      System.err.println("KbdFactory: successfully loaded: " + theID);
    } catch (Exception e) {
      System.err.println("KbdFactory: " + e);
      // "nn.pp.rckbd.KeyTranslator_de_DE" becomes "..._de", then "nn.pp.rckbd.KeyTranslator";
      // recursion depth is at most the number of underscores, and an underscore at index 0 ends
      // the search.
      int ilastPoint = theID.lastIndexOf('_');
      if (ilastPoint > 0) {
        theResult = loadResource(theID.substring(0, ilastPoint));
      }
    }
    return theResult;
  }

  /**
   * Copies the element references into a fresh array on each call, so changing the array leaves
   * the factory's lists untouched.
   */
  private Object[] toArray(Vector theVector) {
    Object[] theArray = new Object[theVector.size()];
    for (int i = 0; i < theVector.size(); i++) {
      theArray[i] = theVector.elementAt(i);
    }
    return theArray;
  }
    
  /**
   * Hashtable rejects null values, so these caches store only successful loads.
   */
  private Hashtable i_layouts = new Hashtable();
  private Hashtable i_mappings = new Hashtable();
  private Hashtable i_trans = new Hashtable();
    
  private Vector p_layouts = new Vector(); 
  private Vector p_mappings; 
  private Vector p_trans;
  
  public static URL applet_codebase;
}
