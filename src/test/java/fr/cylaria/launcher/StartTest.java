/*
 * Runs the launcher in a child JVM the way a user would, then starts a second one and checks that
 * the second exits with code 1 while the first keeps running. A second test runs this class's own
 * main in a child JVM. It checks that taking the instance port does not keep a program from
 * ending. The setup empties the home, starts the local HTTPS server and packs the agent jar that
 * each launcher start loads.
 */
package fr.cylaria.launcher;

import fr.cylaria.mclauncherlib.UniqueInstanceChecker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The launcher started as a user starts it, with the Java 8 stand-in, then a second time while it runs; the instance check lets a program end. */
class StartTest {

    /**
     * Built by start() from the compiled test classes and passed to each launcher JVM with
     * -javaagent.
     */
    private static final File agent = new File("target/test-agent/java8-agent.jar");

    @BeforeAll
    static void start() throws Exception {
        TestSupport.resetHome();
        TestSupport.startStandIn();
        Manifest manifest = new Manifest();
        // Premain-Class names the class whose premain the JVM runs before main when the jar is
        // given to -javaagent.
        manifest.getMainAttributes().put(new Attributes.Name("Premain-Class"), "Java8Agent");
        // The anonymous class Java8Agent$1 is packed too, so it can be loaded when the agent runs.
        TestSupport.jar(agent, manifest, new File("target/test-classes"), "Java8Agent.class", "Java8Agent$1.class");
    }

    private static Process launcher() throws Exception {
        // The child JVM uses this JVM's Java, class path, hosts file and trust store. Its
        // user.home is the emptied test home, so its settings land under TestSupport.launcherDir.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:" + agent.getAbsolutePath(),
                "-Djdk.gtk.version=3", "-Duser.home=" + TestSupport.home.getAbsolutePath(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"), "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp", System.getProperty("java.class.path"), "fr.cylaria.launcher.Launcher").inheritIO().start();
    }

    /** A program that only takes the instance port, then ends its main work. */
    public static void main(String[] args) {
        // Returns normally when the port is free, so exit code 0 shows the checker left nothing
        // that keeps the JVM alive.
        if (!new UniqueInstanceChecker(27073).checkSingleInstance()) throw new IllegalStateException("port 27073 taken");
    }

    private static boolean savedWithNoAccount(File settings) throws Exception {
        return settings.exists() && new String(Files.readAllBytes(settings.toPath())).contains("\"accounts\":[]");
    }

    @Test
    void startsThenASecondStartExits() throws Exception {
        File settings = new File(TestSupport.launcherDir, "settings.json");
        Process first = launcher();
        try {
            // Polls every 100 ms, up to 600 times (about a minute).
            for (int i = 0; i < 600 && !savedWithNoAccount(settings); i++) Thread.sleep(100);
            assertTrue(savedWithNoAccount(settings), "the first launcher reached its panels");

            Process second = launcher();
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            // While the first launcher holds the instance, the second must stop on its own with
            // exit code 1.
            assertEquals(1, second.exitValue());
            assertTrue(first.isAlive());
        } finally {
            // In finally so a failed assertion does not leave the launcher running and holding the
            // port.
            first.destroy();
        }
    }

    @Test
    void theInstanceCheckLetsAProgramEnd() throws Exception {
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                StartTest.class.getName()).inheritIO().start();
        try {
            assertTrue(program.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, program.exitValue());
        } finally {
            program.destroyForcibly();
        }
    }
}
