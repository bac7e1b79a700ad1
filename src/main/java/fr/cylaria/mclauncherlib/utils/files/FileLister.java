package fr.cylaria.mclauncherlib.utils.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files under a folder and its subfolders, optionally only plain files and only those
 * with a given extension.
 */
public class FileLister {

    private final File dir;
    private boolean onlyFiles;
    private String extension;

    public FileLister(File dir) {
        this.dir = dir;
    }

    public FileLister onlyFiles() {
        onlyFiles = true;
        return this;
    }

    public FileLister withExtension(String extension) {
        this.extension = "." + extension;
        return this;
    }

    /**
     * @return a list that the caller may still add to; empty when the folder does not exist
     */
    public List<File> buildList() {
        List<File> files = new ArrayList<>();
        addFiles(dir, files);
        return files;
    }

    private void addFiles(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            boolean isDir = child.isDirectory();
            if ((!onlyFiles || !isDir) && (extension == null || child.getName().endsWith(extension))) {
                files.add(child);
            }
            if (isDir) {
                addFiles(child, files);
            }
        }
    }
}
