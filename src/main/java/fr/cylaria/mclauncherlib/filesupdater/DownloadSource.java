/*
 * Pairs the location of a JSON file index with the base URL directory from which the indexed files
 * are downloaded; both values are read-only.
 */
package fr.cylaria.mclauncherlib.filesupdater;

public class DownloadSource {

    private final String indexLocation;
    private final String filesDownloadDir;

    public DownloadSource(String indexLocation, String filesDownloadDir) {
        this.indexLocation = indexLocation;
        this.filesDownloadDir = filesDownloadDir;
    }

    public String getIndexLocation() {
        return indexLocation;
    }

    public String getFilesDownloadDir() {
        return filesDownloadDir;
    }

}
