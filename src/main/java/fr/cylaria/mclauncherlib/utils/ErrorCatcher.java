/*
 * Reports a failure in three places: its stack trace on the console, a dated text file with the
 * message, Java and system details and the stack trace, and a modal error dialog naming the report
 * file.
 */
package fr.cylaria.mclauncherlib.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Shows an error to the user and writes a report of it into a folder.
 */
public class ErrorCatcher {

    private final String appName;
    private final String reportPrefix;
    private final File reportsDir;

    /**
     * @param appName      shown in the dialog's title
     * @param reportPrefix start of the report files' names
     * @param reportsDir   folder of the report files
     */
    public ErrorCatcher(String appName, String reportPrefix, File reportsDir) {
        this.appName = appName;
        this.reportPrefix = reportPrefix;
        this.reportsDir = reportsDir;
    }

    public void catchError(Throwable e, String message) {
        e.printStackTrace();
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        // The yyyy-MM-dd_HH.mm.ss pattern contains no colons or slashes, so it can be used in a
        // file name; its precision is one second.
        String date = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File reportFile = new File(reportsDir, reportPrefix + "-" + date + ".txt");

        String reportInfo;
        try {
            // The result of mkdirs is not checked; a folder that cannot be created shows up as an
            // IOException from the write.
            reportsDir.mkdirs();
            Files.write(reportFile.toPath(), String.format("%s - %s%n%s%n%nJava %s (%s), %s %s (%s)%n%n%s", appName, date, message,
                    System.getProperty("java.version"), System.getProperty("java.vendor"), System.getProperty("os.name"),
                    System.getProperty("os.version"), System.getProperty("os.arch"), stackTrace).getBytes(StandardCharsets.UTF_8));
            reportInfo = "Rapport d'erreur : " + reportFile.getAbsolutePath();
        } catch (IOException ioException) {
            ioException.printStackTrace();
            reportInfo = "Le rapport d'erreur n'a pas pu être écrit : " + ioException;
        }

        // With a null parent, the dialog is not attached to any window; it blocks the calling
        // thread until it is closed.
        JOptionPane.showMessageDialog(null, message + "\n" + e + "\n\n" + reportInfo, "Erreur - " + appName, JOptionPane.ERROR_MESSAGE);
    }
}
