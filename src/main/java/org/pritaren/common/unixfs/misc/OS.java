/*
 * Tells whether the JVM's os.name property, lowercased, begins with "windows".
 */
package org.pritaren.common.unixfs.misc;

public class OS {
	public static boolean isWindows(){
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
