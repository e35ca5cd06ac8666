/*
 * These tests check a caching file manager that javac gets through Context pre-registration, using
 * a small jar written into a temporary folder. The helpers build the jar, make a manager from a
 * fresh Context, and turn listings into sorted binary names. The tests cover a full compilation,
 * listings shared by equal keys between separate managers, and reading and comparing wrapped
 * entries. They also cover cases that must yield plain file objects, and a missing archive that
 * appears later.
 */
package com.sun.tools.javac.file;

import static javax.tools.JavaFileObject.Kind.CLASS;
import static javax.tools.JavaFileObject.Kind.SOURCE;
import static javax.tools.StandardLocation.CLASS_PATH;
import static javax.tools.StandardLocation.PLATFORM_CLASS_PATH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.tools.javac.main.Main;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachingJavacFileManagerTest {

	/**
	 * The second compilation calls S.hi(), so this text must compile as a source read from the
	 * jar.
	 */
	static final String SOURCE_S = "package p; public class S { public static String hi() { return \"hi\"; } }";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A jar holding p/A.class, p/S.java and p/q/B.class. */
	static File jar(File file) throws IOException {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			// The class entries hold plain text rather than class files, so the tests can list and
			// read them but never load them.
			for (String[] entry : new String[][] { { "p/A.class", "bytes of A" }, { "p/S.java", SOURCE_S },
					{ "p/q/B.class", "bytes of B" } }) {
				out.putNextEntry(new JarEntry(entry[0]));
				out.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	/** The file manager that a context with the caching manager pre-registered hands out. */
	static JavacFileManager manager(File... classPath) throws IOException {
		// Every call makes a new Context, so two managers from this helper share only state kept
		// outside any context.
		Context context = new Context();
		CachingJavacFileManager.preRegister(context);
		// The cast holds because the manager the context hands out after preRegister is a
		// JavacFileManager.
		JavacFileManager manager = (JavacFileManager) context.get(JavaFileManager.class);
		manager.setLocation(CLASS_PATH, Arrays.asList(classPath));
		return manager;
	}

	/** The sorted binary names of a class path listing. */
	static List<String> names(JavaFileManager manager, String packageName, EnumSet<JavaFileObject.Kind> kinds,
			boolean recurse) throws IOException {
		List<String> names = new ArrayList<>();
		for (JavaFileObject file : manager.list(CLASS_PATH, packageName, kinds, recurse)) {
			names.add(manager.inferBinaryName(CLASS_PATH, file));
		}
		// A null comparator sorts by natural String order, so assertions don't depend on the order
		// of the listing.
		names.sort(null);
		return names;
	}

	static void assertPlain(Iterable<JavaFileObject> files) {
		// Checking non-emptiness first stops the loop from passing over an empty listing.
		assertTrue(files.iterator().hasNext());
		for (JavaFileObject file : files) {
			assertFalse(file instanceof CachingJavacFileManager.CachedArchiveFileObject);
		}
	}

	@Test
	public void compilesAgainstJarThroughTheManager() throws IOException {
		File use = dir.newFile("Use.java");
		File out = dir.newFolder("out");
		String lib = jar(dir.newFile("lib.jar")).getPath();
		// Without the zip index, the second compilation reads p.S through the listing that the first one's
		// manager made before it was closed.
		for (String source : new String[] { "import p.*; class Use { }", "class Use { String s = p.S.hi(); }" }) {
			Files.write(use.toPath(), source.getBytes(StandardCharsets.UTF_8));
			Context context = new Context();
			Options.instance(context).put("useOptimizedZip", "false");
			CachingJavacFileManager.preRegister(context);
			Main.Result result = new Main("javac").compile(new String[] { "-classpath", lib, "-d", out.getPath(),
					use.getPath() }, context);
			assertEquals(Main.Result.OK, result);
			assertTrue(context.get(JavaFileManager.class) instanceof CachingJavacFileManager);
			// Closing here means the second pass uses a new manager while the shared listing
			// outlives this one.
			context.get(JavaFileManager.class).close();
		}
		assertTrue(new File(out, "Use.class").isFile());
	}

	@Test
	public void listingsAreSharedByKeyAndWrapEntries() throws IOException {
		File jar = jar(dir.newFile("lib.jar"));
		JavacFileManager first = manager(jar), second = manager(jar);
		EnumSet<JavaFileObject.Kind> classes = EnumSet.of(CLASS);
		Iterable<JavaFileObject> listing = first.list(CLASS_PATH, "p", classes, false);
		// Both managers come from separate contexts, yet they return the same Iterable for the
		// same location, package, kinds and recurse flag.
		assertSame(listing, second.list(CLASS_PATH, "p", classes, false));
		assertEquals(Arrays.asList("p.A"), names(second, "p", classes, false));
		assertEquals(Arrays.asList("p.A", "p.S"), names(second, "p", EnumSet.of(CLASS, SOURCE), false));
		// With recurse set, the subpackage entry p.q.B joins p.A.
		assertEquals(Arrays.asList("p.A", "p.q.B"), names(second, "p", classes, true));
		assertEquals(Arrays.asList("p.q.B"), names(second, "p.q", classes, false));
		assertSame(first.list(PLATFORM_CLASS_PATH, "java.lang", classes, false),
				second.list(PLATFORM_CLASS_PATH, "java.lang", classes, false));
		// Pointing the class path at a nonexistent jar gives an empty listing, and setting it
		// again through handleOption restores p.A. The listing therefore follows the current class
		// path, however it was set.
		second.setLocation(CLASS_PATH, Arrays.asList(new File(dir.getRoot(), "none.jar")));
		assertTrue(names(second, "p", classes, false).isEmpty());
		second.handleOption("-classpath", Arrays.asList(jar.getPath()).iterator());
		assertEquals(Arrays.asList("p.A"), names(second, "p", classes, false));

		JavaFileObject wrapper = listing.iterator().next();
		assertTrue(wrapper instanceof CachingJavacFileManager.CachedArchiveFileObject);
		// The delimiter \A matches only at the start of input, so next() returns the whole stream.
		assertEquals("bytes of A", new Scanner(wrapper.openInputStream(), "UTF-8").useDelimiter("\\A").next());
		// A manager built directly, without preRegister, lists unwrapped objects for comparison
		// with the wrapper.
		JavacFileManager plain = new JavacFileManager(new Context(), true, null);
		plain.setLocation(CLASS_PATH, Arrays.asList(jar));
		assertTrue(first.isSameFile(wrapper, plain.list(CLASS_PATH, "p", classes, false).iterator().next()));
		// p/S.java is a different entry, so isSameFile is false with the wrapper as the second
		// argument too.
		assertFalse(first.isSameFile(plain.list(CLASS_PATH, "p", EnumSet.of(SOURCE), false).iterator().next(), wrapper));
	}

	@Test
	public void directoriesOtherLocationsAndMissingArchives() throws IOException {
		File jar = jar(dir.newFile("lib.jar"));
		// The directory sits before the jar on the class path, and the listing must still be
		// plain.
		assertPlain(manager(dir.newFolder("classes"), jar).list(CLASS_PATH, "p", EnumSet.of(CLASS), false));
		JavacFileManager manager = manager(jar);
		manager.setLocation(StandardLocation.SOURCE_PATH, Arrays.asList(jar));
		assertPlain(manager.list(StandardLocation.SOURCE_PATH, "p", EnumSet.of(SOURCE), false));

		// later.jar doesn't exist yet; its empty listing must not be reused once the jar is
		// written on the next line.
		File later = new File(dir.getRoot(), "later.jar");
		assertTrue(names(manager(later), "p", EnumSet.of(CLASS), false).isEmpty());
		assertEquals(Arrays.asList("p.A"), names(manager(jar(later)), "p", EnumSet.of(CLASS), false));
	}
}
