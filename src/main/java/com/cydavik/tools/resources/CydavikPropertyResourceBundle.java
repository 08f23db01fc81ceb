package com.cydavik.tools.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.PropertyResourceBundle;

/**
 * The messages of one properties file of the client, read as UTF-8.
 */
public class CydavikPropertyResourceBundle extends PropertyResourceBundle {

	public CydavikPropertyResourceBundle(InputStream in) throws IOException {
		super(new InputStreamReader(in, StandardCharsets.UTF_8));
	}
}
