package example;

import com.sun.tools.javac.file.CachingJavacFileManager;
import com.sun.tools.javac.main.Main;
import com.sun.tools.javac.util.Context;

/**
 * Runs javac 8 on the command-line arguments, with a {@link CachingJavacFileManager} pre-registered.
 */
public class CachingJavac {

	public static void main(String[] args) {
		Context context = new Context();
		CachingJavacFileManager.preRegister(context);
		System.exit(new Main("javac").compile(args, context).exitCode);
	}
}
