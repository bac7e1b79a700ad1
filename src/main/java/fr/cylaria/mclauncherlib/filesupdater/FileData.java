/*
 * Read-only record of one indexed file: its expected SHA-256 hex hash, its size in bytes, and the
 * full URL it is downloaded from.
 */
package fr.cylaria.mclauncherlib.filesupdater;

class FileData {

    private final String hash;
    private final long size;
    private final String downloadLocation;

    FileData(String hash, long size, String downloadLocation) {
        this.hash = hash;
        this.size = size;
        this.downloadLocation = downloadLocation;
    }

    String getHash() {
        return hash;
    }

    long getSize() {
        return size;
    }

    String getDownloadLocation() {
        return downloadLocation;
    }

}
