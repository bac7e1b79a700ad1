// Stand-in for a Java 8 runtime: a Java agent that makes the running JVM report java.version as a
// Java 8 release (its argument, else 1.8.0_241), since the launcher refuses any other Java.
// JavaFX 21's web engine cannot parse such a version, so the real one is put back as soon as the
// web engine's classes load, well after the launcher's start checks.
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public final class Java8Agent {

    public static void premain(String args, Instrumentation instrumentation) {
        String realVersion = System.getProperty("java.version");
        System.setProperty("java.version", args == null || args.isEmpty() ? "1.8.0_241" : args);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                if (className != null && className.startsWith("com/sun/webkit/")) {
                    System.setProperty("java.version", realVersion);
                    instrumentation.removeTransformer(this);
                }
                return null;
            }
        });
    }
}
