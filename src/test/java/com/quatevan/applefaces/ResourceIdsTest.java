/*
 * Scans every .java source under src/main/java for uses written as R.type.name and resolves each
 * through the generated R class by reflection. It then checks that the runtime Resources report
 * that same type and entry name for the id. A mismatch fails, naming the file and the matched
 * text.
 */
package com.quatevan.applefaces;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every resource that the code reaches through R is in the apk, under R.java's id. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void resourcesUsedByTheCodeHaveTheirCompiledIds() throws Exception {
		Resources res = Platform.app().getResources();
		// Group 1 is the type and group 2 the entry; the leading \b keeps "myR.id.x" from
		// matching.
		Pattern use = Pattern.compile("\\bR\\.(\\w+)\\.(\\w+)");
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				// Path.endsWith compares whole name elements, so "FooR.java" is still scanned.
				if (file.endsWith("R.java")) {
					continue;
				}
				Matcher m = use.matcher(Files.readString(file));
				while (m.find()) {
					// For example, R.string.app_title reads the static field app_title of
					// R$string; a missing class or field throws, which also fails the test.
					int id = Class.forName(R.class.getName() + "$" + m.group(1)).getField(m.group(2)).getInt(null);
					assertEquals(file + ": " + m.group(), m.group(1) + "/" + m.group(2),
							res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
				}
			}
		}
	}
}
