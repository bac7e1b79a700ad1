/*
 * Detects once, at class load, the operating system from os.name and whether the JVM is 32-bit.
 */
package fr.cylaria.launcher.utils;

import java.util.Locale;

public enum OperatingSystem {
    WINDOWS,
    OSX,
    LINUX;

    public static final OperatingSystem CURRENT;
    /**
     * False when the property is absent or reports anything other than "32".
     */
    public static final boolean is32Bits = "32".equals(System.getProperty("sun.arch.data.model"));

    static {
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName.contains("win")) {
            CURRENT = WINDOWS;
        } else if (osName.contains("mac")) {
            CURRENT = OSX;
        } else {
            // Every name that contains neither "win" nor "mac" is treated as Linux.
            CURRENT = LINUX;
        }
    }
}
