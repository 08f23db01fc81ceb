package nn.pp.rc;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class which retrieves the cursor details from the individual image files.
 */

public class CustomCursor {

	// define a flag to check if JAVA 1.2.0 +
	private boolean bSupportsCustom;

	private Dimension cursorSize;

	private Integer dMaxColors;

	// A collection of cursor types. It is used to generate the toolbar button
	// menu and to search for the required cursor.
	private Hashtable cursorHash;
	private int systemCursors; // number of system cursors. The rests are custom
								// cursors
	private Vector cursors; // Just an array wrapper.

	// current cursor type
	private CursorType currentCursor;

	String pixelLabel = T.N_("Pixel");
	String transparentLabel = T.N_("Transparent");
	String bigLabel = T.N_("Big");
	String defaultLabel = T.N_("Default");
	String crosshairLabel = T.N_("Crosshair");

	// store the classes for comparison in the Methods usage below.
	static Class imageClass;
	static Class pointClass;
	static Class stringClass;

	public CustomCursor(String defaultCursor) {

		cursorHash = new Hashtable();
		dMaxColors = new Integer(0);

		// stores the system cursors in cursorHashTable
		fillSystemCursors();

		if (JVMVersionInfo.getJVMVersionInfo().isJava12()) {
			fillCustomCursors();
		}

		// Current cursor to the requested one, falling back to Default
		currentCursor = getCursor(defaultCursor);

		if (currentCursor == null) {
			currentCursor = getCursor("Default");
		}
	}

	public Object[] getCursors() {

		cursors = new Vector();

		// get all the Cursors and put in cursors
		Enumeration enumeration = cursorHash.elements();
		while (enumeration.hasMoreElements())
			cursors.addElement(enumeration.nextElement());

		// get cursors in the form of an array
		return toArray(cursors);
	}

	public CursorType getCursor(String cursorName) {

		if (cursorName == null) {
			return null;
		}
		return (CursorType) cursorHash.get(cursorName);

	}

	public CursorType getCurrentCursor() {
		return currentCursor;
	}

	public void setCurrentCursor(CursorType currentCursor) {
		this.currentCursor = currentCursor;
	}

	private void fillSystemCursors() {

		// Store the default cursor
		Cursor cursor = new Cursor(Cursor.DEFAULT_CURSOR);
		CursorType cursorType = new CursorType("Default", cursor);
		cursorType.cursor = cursor;
		cursorHash.put(T.N_("Default"), cursorType);

		// Store the Crosshair cursor
		cursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
		cursorType = new CursorType("Crosshair", cursor);
		cursorType.cursor = cursor;
		cursorHash.put(T.N_("Crosshair"), cursorType);
	}

	private void fillCustomCursors() {

		Object[] arrayObj = null; // designed to hold arguments for the method call
		Method method = null; // to hold the getMaximumCursorColors method

		// the default toolkit
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		// locate the java.awt.Toolkit method getMaximumCursorColors() using
		// getMethod() method.
		try {
			method = java.awt.Toolkit.class.getMethod("getMaximumCursorColors", null);
		} catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e);
		}

		try
		{

			// get the value of dMax
			dMaxColors = (Integer) method.invoke(toolkit, arrayObj);

			// if max is 0, the toolkit is not java 1.2.0+
			if (dMaxColors.intValue() == 0) {
				return;
			}
		} catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e);
			return;
		}

		// we are in Java 1.2.0+ land
		Class classes[] = new Class[3];

		// retrieves the java.awt.Image class and stores in classes array.
		classes[0] = (imageClass != null) ? imageClass : (imageClass = classOf("java.awt.Image"));

		// retrieves the java.awt.Point class and stores in classes array.
		classes[1] = (pointClass != null) ? pointClass : (pointClass = classOf("java.awt.Point"));

		// retrieves the java.lang.String class and stores in classes array.
		classes[2] = (stringClass != null) ? stringClass : (stringClass = classOf("java.lang.String"));

		// create a new array of length 3
		arrayObj = new Object[3];

		// locate the java.awt.Toolkit method createCustomCursor
		try {
			method = java.awt.Toolkit.class.getMethod("createCustomCursor", classes);
		} catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e);
			return;
		}

		// open the cursor file and read each line
		BufferedReader bufferedReader;

		try {
			// retrieve the classLoader object of the object
			ClassLoader cl = getClass().getClassLoader();

			InputStream in = cl.getResourceAsStream("nn/pp/rc/cursors.txt");

			bufferedReader = new BufferedReader(new InputStreamReader(in));

		} catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e);
			return;
		}

		try {
			// variable to store one line of the custom cursor specification and
			// image file.
			String line;

			// variable to read the filename with extension from each line
			String fileName = null;

			// number of parts in each line
			int size = 0;

			CursorType cursorType;

			// temporary variable to store the hotSpot part from the each line

			String strhotSpot;

			while ((line = bufferedReader.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, " ");

				// each line should have 4 parts i.e. name fileName x y
				size = st.countTokens();

				if (size != 4) {
					continue;
				}

				// read the name of the custom cursor
				String cursorName = st.nextToken();

				// read the filename of the custom cursor's image file
				fileName = st.nextToken();

				Integer hotX, hotY;

				strhotSpot = st.nextToken();
				// Retrieve the x co-ordinates of the hotspot and
				// and store in Integer converted object
				hotX = new Integer(strhotSpot);

				// read the y co-ordinates of the hotspot
				strhotSpot = st.nextToken();

				// store the hot spot y co-ordinate
				hotY = new Integer(strhotSpot);

				// obtain Image from the file name.
				arrayObj[0] = toolkit.getImage(getClass().getClassLoader().getResource("nn/pp/rc/" + fileName)); 

				// create a Point object using x and y values
				arrayObj[1] = new Point(hotX.intValue(), hotY.intValue());

				// name of the cursor
				arrayObj[2] = cursorName;

				Cursor cursor = (Cursor) method.invoke(toolkit, arrayObj);

				// store the cursor screen specification in cursorType object
				cursorType = new CursorType(cursorName, cursor);
				cursorType.cursor = cursor;

				// store the cursor name and cursor specification into cursorHash
				cursorHash.put(cursorName, cursorType);

			}
		} catch (Exception e) {
			LoggerMediator.DEFAULT_STREAM.println(e);
		} finally {
			try {
				bufferedReader.close();
			} catch (Exception e) {
				LoggerMediator.DEFAULT_STREAM.println(e);
			}
		}

	}

	private Object[] toArray(Vector vector) {
		Object[] objArray = new Object[vector.size()];

		for (int i = 0; i < vector.size(); i++) {
			objArray[i] = vector.elementAt(i);
		}
		return objArray;
	}

	private static void swap(Vector vector, int i, int j) {
		Object object = vector.elementAt(i);
		vector.setElementAt(vector.elementAt(j), i);
		vector.setElementAt(object, j);
	}

	static Class classOf(String className) {
		Class classVar = null;
		try {
			classVar = Class.forName(className);
		} catch (ClassNotFoundException classnotfoundexception) {
			NoClassDefFoundError noClassDefFoundError = new NoClassDefFoundError();
			noClassDefFoundError.initCause(classnotfoundexception);
			throw noClassDefFoundError;
		}
		return classVar;
	}

}
