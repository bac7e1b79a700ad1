/*
 * Downloads one URL, either as a UTF-8 Reader or into a file with an optional progress callback.
 * Each call opens a new connection. Error statuses are turned into an IOException before any
 * content is read.
 */
package fr.cylaria.mclauncherlib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.LongConsumer;

/**
 * Downloads one URL. An HTTP error status is an IOException; a download stops with an
 * InterruptedIOException when its thread is interrupted.
 */
public class FileDownloader {

    private final String url;

    public FileDownloader(String url) {
        this.url = url;
    }

    private InputStream openStream() throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // 15 s to connect, and 30 s for each read to return data.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request; a status of 400 or more fails here with the code and
        // URL instead of later, inside getInputStream.
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
            throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " : " + url);
        }
        return connection.getInputStream();
    }

    /**
     * The caller owns the reader and must close it.
     */
    public Reader downloadReader() throws IOException {
        return new InputStreamReader(openStream(), StandardCharsets.UTF_8);
    }

    public void downloadToFile(File file) throws IOException {
        // Uses a no-op callback when no progress is needed.
        downloadToFile(file, bytes -> {
        });
    }

    /**
     * @param bytesCallback gets the count of every block of bytes written
     */
    public void downloadToFile(File file, LongConsumer bytesCallback) throws IOException {
        // Both streams are closed even on failure; a file interrupted midway is left partly
        // written.
        try (InputStream input = openStream(); OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Interruption is checked once per block, so a read that is blocking is bounded by
                // the read timeout, not by the interrupt.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Download interrupted : " + url);
                }
                output.write(buffer, 0, read);
                // Receives the size of each block. A 20000-byte file read in full buffers reports
                // 8192, 8192 and 3616.
                bytesCallback.accept(read);
            }
        }
    }
}
