// Stand-in for a Java 8 runtime: a Java agent that makes the running JVM report java.version as a
// Java 8 release (its argument, else 1.8.0_241), since the launcher refuses any other Java.
public final class Java8Agent {

    public static void premain(String args) {
        System.setProperty("java.version", args == null || args.isEmpty() ? "1.8.0_241" : args);
    }
}
