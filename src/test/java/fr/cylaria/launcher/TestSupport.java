/*
 * Gives the tests one shared home layout, a single HTTPS server per JVM, and helpers to drive the
 * Swing launcher from outside the event thread. resetHome empties both the home and the server's
 * data folder, so it must run before anything writes there. answerDialog polls the open windows
 * for a JOptionPane and closes it with a chosen value. The component helpers walk Swing trees
 * depth first, and gameJar compiles a small Launch class so tests can script what the game prints
 * and how it ends.
 */
package fr.cylaria.launcher;

import com.sun.net.httpserver.HttpsServer;

import fr.cylaria.launcher.game.GameLogAnalyser;
import fr.cylaria.launcher.gui.LauncherFrame;

import standin.StandInServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import javax.tools.ToolProvider;

/** Shared by the tests: the stand-in server, a clean home, dialogs answered, small game jars. */
public final class TestSupport {

    /**
     * Read once from this JVM's user.home; StartTest passes the same path to its child JVMs.
     */
    public static final File home = new File(System.getProperty("user.home"));
    public static final File gameDir = new File(home, ".Cylaria v2");
    public static final File launcherDir = new File(gameDir, "launcher");
    /**
     * Data folder handed to StandInServer.start; tests place files there and read back what it
     * stores, such as error_reports.
     */
    public static final File data = new File("target/test-standin");
    /**
     * One server for all test classes in the JVM, guarded by the synchronized start and stop
     * methods.
     */
    private static HttpsServer server;

    private TestSupport() {
    }

    /** Empties the home and the stand-in's data; to call before the launcher's classes load. */
    public static void resetHome() throws IOException {
        delete(home);
        delete(data);
        launcherDir.mkdirs();
        write(new File(data, "launcherupdate/launchercfg.json"), "{\"maintenance\":{\"active\":false},\"version\":36}");
    }

    public static synchronized HttpsServer startStandIn() throws Exception {
        // Started only when none runs, on port 443 with the target/standin.p12 key store; later
        // calls return the same server.
        if (server == null) server = StandInServer.start(data, new File("target/standin.p12"), 443);
        return server;
    }

    public static synchronized void stopStandIn() {
        // stop(0) does not wait for open exchanges, and clearing the field lets the next
        // startStandIn start a new server. Calling this with no server running throws
        // NullPointerException.
        server.stop(0);
        server = null;
    }

    public static void write(File file, String text) throws IOException {
        // Creates any missing parent folders; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void delete(File file) throws IOException {
        if (!file.exists()) return;
        try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
            // Reverse order puts each path after its children, so every folder is already empty
            // when its turn comes; failed deletions are ignored.
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /** Waits for an option dialog, answers it with value (a JOptionPane option) once it is fully up and returns its message. */
    public static String answerDialog(int value) throws Exception {
        // 300 rounds of 50 ms give a dialog about 15 seconds to appear.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window instanceof JDialog && window.isShowing() ? findPane((JDialog) window) : null;
                if (pane != null) {
                    // The half-second pause lets the dialog finish showing before it is answered.
                    Thread.sleep(500);
                    // Setting the value on the event thread makes the option pane close its
                    // dialog. The loop below then waits until the window is hidden, so callers see
                    // the state after the answer.
                    EventQueue.invokeLater(() -> pane.setValue(value));
                    while (window.isShowing()) Thread.sleep(20);
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog shown");
    }

    /**
     * Depth-first search that returns the first JOptionPane found, or null.
     */
    private static JOptionPane findPane(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane) return (JOptionPane) component;
            if (component instanceof Container) {
                JOptionPane pane = findPane((Container) component);
                if (pane != null) return pane;
            }
        }
        return null;
    }

    /** Reads output as the game's output. */
    public static GameLogAnalyser analyse(LauncherFrame frame, String output) {
        GameLogAnalyser analyser = new GameLogAnalyser(frame, new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)));
        // Runs on the calling thread and returns once the whole output has been read.
        analyser.processOutput();
        return analyser;
    }

    /** The components of the given type in container and below, in their order. */
    public static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) found.add(type.cast(component));
            // A matching container is also searched, so nested matches come after their parent.
            if (component instanceof Container) found.addAll(find((Container) component, type));
        }
        return found;
    }

    /** The texts of the labels and text components in container, one a line. */
    public static String texts(Container container) {
        StringBuilder texts = new StringBuilder();
        for (Component component : container.getComponents()) {
            // A JLabel is itself a Container, so this else-if order keeps labels from being
            // searched again. Other containers are walked, and their texts come in component
            // order.
            if (component instanceof JLabel) texts.append(((JLabel) component).getText()).append('\n');
            else if (component instanceof JTextComponent) texts.append(((JTextComponent) component).getText()).append('\n');
            else if (component instanceof Container) texts.append(texts((Container) component));
        }
        return texts.toString();
    }

    /** Writes a jar whose net.minecraft.launchwrapper.Launch.main(String[] args) runs body. */
    public static void gameJar(File jar, String body) throws IOException {
        // Needs a JDK, since getSystemJavaCompiler gives null on a plain runtime; the source and
        // class file stay in a fresh temp folder.
        File src = Files.createTempDirectory("game").toFile();
        write(new File(src, "net/minecraft/launchwrapper/Launch.java"),
                "package net.minecraft.launchwrapper; public class Launch { public static void main(String[] args) throws Exception {" + body + "} }");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), new File(src, "net/minecraft/launchwrapper/Launch.java").getPath());
        jar(jar, new Manifest(), src, "net/minecraft/launchwrapper/Launch.class");
    }

    /** Writes a jar of the files under root named by entries. */
    public static void jar(File jar, Manifest manifest, File root, String... entries) throws IOException {
        manifest.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
        jar.getParentFile().mkdirs();
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // Each entry is both a path under root and the jar entry name. With no entries only
            // the manifest is written, as UpdateAndPlayTest does for lib.jar.
            for (String entry : entries) {
                output.putNextEntry(new JarEntry(entry));
                output.write(Files.readAllBytes(new File(root, entry).toPath()));
            }
        }
    }
}
