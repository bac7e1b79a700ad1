/*
 * Writes a multipart/form-data body into a connection. The constructor sets the request up and
 * opens the stream, then sendField and sendFile write parts in order. finish must be called once,
 * last, to write the closing boundary and close the stream. Each part starts with the boundary and
 * ends with CRLF.
 */
package fr.cylaria.launcher.utils.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes a multipart/form-data POST body into a connection, part after part.
 */
public class MultipartFormdataBuilder {

    /**
     * A random UUID without dashes makes a collision between the boundary and the part contents
     * unlikely.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final OutputStream output;

    public MultipartFormdataBuilder(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // With 0, the default chunk length is used, so the body is streamed without a known length
        // instead of being buffered.
        connection.setChunkedStreamingMode(0);
        // Taken last, because the method and headers can no longer be changed once the output
        // stream is open.
        output = connection.getOutputStream();
    }

    /**
     * Sends the file from its current position to its end.
     */
    public void sendFile(String name, RandomAccessFile file, String fileName) throws IOException {
        writePartHeader(name, "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream");
        byte[] buffer = new byte[8192];
        int read;
        // Copies in blocks of up to 8192 bytes until the end of the file; the caller positions the
        // file beforehand.
        while ((read = file.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        write("\r\n");
    }

    public void sendField(String name, String value) throws IOException {
        writePartHeader(name, "\r\nContent-Type: text/plain; charset=UTF-8");
        write(value + "\r\n");
    }

    public void finish() throws IOException {
        // The trailing "--" marks the end of the body.
        write("--" + boundary + "--\r\n");
        output.close();
    }

    private void writePartHeader(String name, String more) throws IOException {
        // Produces the boundary line, the Content-Disposition header with any extra header text,
        // then the blank line that separates headers from content.
        write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + more + "\r\n\r\n");
    }

    private void write(String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
