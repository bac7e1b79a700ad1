/*
 * Allows one running instance per loopback port: the first binds a server socket and a daemon
 * thread listens on it, while a later one fails to bind, sends the fixed packet if it has a
 * callback, and returns false. The listener runs the callback only on reading that exact packet.
 */
package fr.cylaria.mclauncherlib;

import com.sun.istack.internal.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class UniqueInstanceChecker {

    /**
     * Both sides use this array: the sender writes it whole, and the listener reads into a buffer
     * of its length and compares the two.
     */
    private static final byte[] wakeUpPacket = new byte[]{
            93, -1, 114, -127, -17, 49, -53, 112, 120, 97, 54, -34, 29, -82, -125, 28
    };

    private final int port;
    /**
     * May be null; then a refused instance sends nothing and the listener discards whatever it
     * reads.
     */
    private final Runnable onSecondInstanceStart;

    public UniqueInstanceChecker(int port) {
        this(port, null);
    }

    public UniqueInstanceChecker(int port, @Nullable Runnable onSecondInstanceStart) {
        this.port = port;
        this.onSecondInstanceStart = onSecondInstanceStart;
    }

    public boolean checkSingleInstance() {
        try {
            // Binding fails if another instance already listens on the port
            ServerSocket serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());

            final Thread t = createServerWaitingThread(serverSocket);

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                t.interrupt();
                try {
                    // Closing the socket makes a blocked accept throw; the listener ignores that
                    // exception and leaves its loop because isClosed is now true.
                    serverSocket.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }));
            return true;
        } catch (IOException e) {
            if (onSecondInstanceStart != null) {
                try (final Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write(wakeUpPacket);
                    outputStream.close();
                } catch (IOException e2) {
                    // A failed send is only printed; the caller still gets false.
                    e2.printStackTrace();
                }
            }
            return false;
        }
    }

    private Thread createServerWaitingThread(ServerSocket serverSocket) {
        // Create the socket server thread
        final Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (final Socket socket = serverSocket.accept()) {
                    // A 3-second timeout keeps a silent client from holding the single listener
                    // thread; the timeout ends up in the ignored IOException.
                    socket.setSoTimeout(3000);

                    byte[] read = new byte[wakeUpPacket.length];

                    InputStream inputStream = socket.getInputStream();
                    inputStream.read(read);
                    inputStream.close();
                    socket.close();

                    if (onSecondInstanceStart != null) {
                        // If fewer bytes arrive, the rest of the buffer stays zero, so the arrays
                        // differ and the warning is printed.
                        if (Arrays.equals(wakeUpPacket, read)) {
                            try {
                                // Call the onSecondInstanceStart callback only if another instance of the program was attempted to be started
                                onSecondInstanceStart.run();
                            } catch (Throwable e) {
                                // Errors from the callback are printed so the loop keeps
                                // accepting.
                                e.printStackTrace();
                            }
                        } else {
                            System.out.println("Invalid packet received on instance duplicate checking port. Is another program using it ?");
                        }
                    }
                } catch (IOException ignored) {
                } // Ignore exceptions (they can probably be caused by clients disconnecting)
            }
        });
        t.setDaemon(true); // The program may end without an explicit exit
        t.start(); // Start the duplicate checking thread

        return t;
    }

}
