/*
 * Stand-in for JDK 8's rt.jar, which this machine does not have: writes a Java 8 platform jar from the
 * running JDK's lib/ct.sym. Each ".sig" entry under a top-level folder whose name holds '8' becomes a
 * ".class" entry, without that folder and the module folder, with the class-file major version set to
 * 52. javac 8 takes the jar as its platform class path (-Dsun.boot.class.path).
 *
 * Usage: java stubs/PlatformJar.java <ct.sym> <jar to write>
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PlatformJar {

	public static void main(String[] args) throws IOException {
		int classes = 0;
		try (ZipFile symbols = new ZipFile(args[0]);
				ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(args[1]))) {
			for (Enumeration<? extends ZipEntry> entries = symbols.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				String[] path = entry.getName().split("/", 3);
				if (path.length < 3 || !path[0].contains("8") || !path[2].endsWith(".sig")) {
					continue;
				}
				byte[] bytes;
				try (InputStream in = symbols.getInputStream(entry)) {
					bytes = in.readAllBytes();
				}
				bytes[6] = 0;
				bytes[7] = 52;
				jar.putNextEntry(new ZipEntry(path[2].substring(0, path[2].length() - 4) + ".class"));
				jar.write(bytes);
				classes++;
			}
		}
		if (classes == 0) {
			throw new IllegalStateException(args[0] + " holds no release 8 classes");
		}
		System.out.println("Wrote " + classes + " Java 8 platform classes to " + args[1]);
	}
}
