/*
 * Joins the files' absolute paths into one class path string, split by the platform path
 * separator, and caches it until add changes the list.
 */
package fr.cylaria.mclauncherlib;

import java.io.File;
import java.util.List;

public class ClassPathBuilder {

    private final List<File> files;
    private StringBuilder builder;

    public ClassPathBuilder(List<File> files) {
        this.files = files;
    }

    public ClassPathBuilder add(File file) {
        files.add(file);
        builder = null;
        return this;
    }

    private void addEntry(int fileIndex) {
        builder.append(files.get(fileIndex).getAbsolutePath());
    }

    public String build() {
        if (builder == null) {
            builder = new StringBuilder();

            // With files A and B, lastIndex is 1, so only A gets a trailing separator; an empty
            // list gives -1 and appends nothing.
            final int lastIndex = files.size() - 1;

            for (int i = 0; i < lastIndex; i++) {
                addEntry(i);
                builder.append(File.pathSeparatorChar);
            }

            if (lastIndex >= 0)
                addEntry(lastIndex);
        }

        return builder.toString();
    }

}
