/*
 * Shared values for the launcher: the path to the Java executable of the running JRE, and the
 * fonts and colours of its screens.
 */
package fr.cylaria.launcher.utils;

import java.awt.Color;
import java.awt.Font;
import java.io.File;

public final class Constants {

    /**
     * Resolves to <java.home>/bin/java, or to bin\java.exe on Windows, using the platform's
     * separator.
     */
    public static final String javaExecutablePath = System.getProperty("java.home") + File.separator + "bin" + File.separator
            + (OperatingSystem.CURRENT == OperatingSystem.WINDOWS ? "java.exe" : "java");

    // Fonts
    public static final Font defaultFont = new Font("Comfortaa", Font.PLAIN, 18);
    /**
     * Fonts are looked up by family name; if no Comfortaa font is available, Java substitutes a
     * default font.
     */
    public static final Font defaultFontSmall = new Font("Comfortaa", Font.PLAIN, 13);
    public static final Font buttonFont = new Font("Comfortaa", Font.BOLD, 18);
    public static final Font buttonFontSmall = new Font("Comfortaa", Font.BOLD, 14);
    public static final Font titleFont = new Font("Comfortaa", Font.BOLD, 28);

    // Colors
    public static final Color backgroundColor = new Color(30, 30, 36);
    public static final Color darkBackgroundColor = new Color(18, 18, 22);
    public static final Color lightDarkBackgroundColor = new Color(45, 45, 54);
    public static final Color buttonBackgroundColor = new Color(60, 110, 180);
    public static final Color barBackground = new Color(50, 50, 60);
    public static final Color barForeground = new Color(80, 170, 90);

    /**
     * Holds only static values and is never instantiated.
     */
    private Constants() {
    }
}
