package fr.cylaria.mclauncherlib.utils.files;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Walks every file and folder under dir (dir itself left out): each folder goes to
     * dirCallback before its content, each file to fileCallback.
     */
    public static void listDir(File dir, FileCallback fileCallback, Consumer<File> dirCallback) throws IOException, InterruptedException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                dirCallback.accept(child);
                listDir(child, fileCallback, dirCallback);
            } else {
                fileCallback.accept(child);
            }
        }
    }

    @FunctionalInterface
    public interface FileCallback {
        void accept(File file) throws IOException, InterruptedException;
    }
}
