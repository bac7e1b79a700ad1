/*
 * Static helpers: a logger, a time in seconds, a close that ignores failure, and loading of
 * resources bundled with the launcher.
 */
package fr.cylaria.launcher.utils;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public final class Utils {

    public static final Logger LOGGER = Logger.getLogger("Cylaria Launcher");

    private Utils() {
    }

    public static long currentTimeSec() {
        // Whole seconds, truncated; 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are ignored, and a null argument is skipped.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * @return the resource in the launcher's jar, or null when there is none
     */
    public static URL getRessource(String name) {
        // The leading slash makes the name absolute from the classpath root instead of relative to
        // this class's package.
        return Utils.class.getResource("/" + name);
    }

    public static BufferedImage getImageResource(String name) {
        try {
            // ImageIO.read returns null when no reader handles the format. IOException is rethrown
            // unchecked, so static field initialisers can call this method.
            return ImageIO.read(getRessource(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
