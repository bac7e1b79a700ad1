package fr.cylaria.mclauncherlib.filesupdater;

public enum DownloadStatus {
    /**
     * The updater is getting the files informations for all download sources
     */
    PREPARING,

    /**
     * The updater is checking all files in the destination directory to determine for each of them if it should be updated/deleted
     */
    CHECKING,

    /**
     * The updater is deleting files that have to be removed
     */
    DELETING,

    /**
     * The updater is downloading files that are missing or need to be updated
     */
    DOWNLOADING,

    /**
     * The updater finished downloading
     */
    COMPLETED,
    ;
}
