// Stand-in for the vendor's oracle.spatial.util.Logger: named loggers writing to stderr, filtered by one global
// level (1 error, 2 info, 3 debug, 4 finest; errors only until setGlobalLevel is called).
package oracle.spatial.util;

public class Logger {
	private static int globalLevel = 1;
	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static void setGlobalLevel(int level) {
		globalLevel = level;
	}

	public void error(String msg) {
		log(1, msg);
	}

	public void error(Throwable t) {
		log(1, String.valueOf(t));
	}

	public void info(String msg) {
		log(2, msg);
	}

	public void debug(String msg) {
		log(3, msg);
	}

	public void debug(String msg, String className, String methodName) {
		log(3, className + "." + methodName + ": " + msg);
	}

	public void finest(String msg) {
		log(4, msg);
	}

	private void log(int level, String msg) {
		if (level <= globalLevel)
			System.err.println(new String[] {"ERROR", "INFO", "DEBUG", "FINEST"}[level - 1] + " " + name + " " + msg);
	}
}
