package com.sun.tools.javac.file;

import static javax.tools.JavaFileObject.Kind.CLASS;
import static javax.tools.StandardLocation.CLASS_PATH;

import java.io.IOException;
import java.util.EnumSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Run by Maven in a JVM of its own, with caching turned off by the property of the class Javadoc. */
public class CachingOffTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void listsPlainObjectsWhenTurnedOff() throws IOException {
		CachingJavacFileManagerTest.assertPlain(CachingJavacFileManagerTest.manager(
				CachingJavacFileManagerTest.jar(dir.newFile("lib.jar"))).list(CLASS_PATH, "p", EnumSet.of(CLASS), false));
	}
}
