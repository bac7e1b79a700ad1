package fr.cylaria.mclauncherlib.filesupdater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.cylaria.mclauncherlib.utils.FileDownloader;
import fr.cylaria.mclauncherlib.utils.files.FileUtils;
import fr.cylaria.mclauncherlib.utils.pair.ImmutablePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class LauncherFilesUpdater {

    private final File destination;
    private final String destinationPath;
    private final String[] ignoreFiles;
    private final DownloadSource[] downloadSources;
    private boolean started = false;

    private final Map<String, FileData> finalFilesDownloadLocations = new HashMap<>();

    private final int dlThreadCount;

    private long totalSizeToDownload = -1;
    private final AtomicLong sizeDownloaded = new AtomicLong(0);
    private int totalFilesToDownload = -1;
    private final AtomicInteger filesDownloaded = new AtomicInteger(0);
    private DownloadStatus status = DownloadStatus.PREPARING;

    private static final MessageDigest sha256;

    static {
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e); // Fatal error
        }
    }


    /**
     * Returns an updater for game files
     *
     * @param destination Directory to download and check hashes files
     * @param ignoreFiles Directories or files that are not checked (example : ["shaderpacks/", "saves/", "screenshots/"])
     * @deprecated use {@link #LauncherFilesUpdater(File, String[], int, DownloadSource...)} instead
     */
    @Deprecated
    public LauncherFilesUpdater(File destination, List<String> ignoreFiles, int dlThreadCount, DownloadSource... downloadSources) throws IOException {
        this(destination, ignoreFiles.toArray(new String[0]), dlThreadCount, downloadSources);
    }

    /**
     * Returns an updater for game files
     *
     * @param destination Directory to download and check hashes files
     * @param ignoreFiles Directories or files that are not checked (example : ["shaderpacks/", "saves/", "screenshots/"])
     */
    public LauncherFilesUpdater(File destination, String[] ignoreFiles, int dlThreadCount, DownloadSource... downloadSources) throws IOException {
        this.destination = destination.getCanonicalFile();
        this.destinationPath = this.destination.getAbsolutePath();
        this.ignoreFiles = ignoreFiles;
        this.dlThreadCount = dlThreadCount;
        this.downloadSources = downloadSources;
    }


    /**
     * Checks for files that should be updated / deleted (phase 2)
     *
     * @return The files that need to be deleted
     */
    private ImmutablePair<File[], File[]> doPhaseCheck() throws IOException, InterruptedException {
        status = DownloadStatus.CHECKING;
        final AtomicInteger totalFilesToDownload = new AtomicInteger(finalFilesDownloadLocations.size());
        final AtomicLong totalSizeToDownload = new AtomicLong(finalFilesDownloadLocations.values().stream().mapToLong(FileData::getSize).sum());

        // All checked files not in the hashes list are deleted
        // The other files are checked by hash. If hashes are different the file is redownloaded. If hashes match the file is removed from the download list
        List<File> toDelete = new ArrayList<>();
        List<File> toDeleteIfEmpty = new ArrayList<>();
        FileUtils.listDir(destination, file -> {
            checkInterrupted();
            String filePath = getShortenedName(file);
            FileData fileData = finalFilesDownloadLocations.get(filePath);
            if (fileData == null) {
                // If the file is not in the download list
                if (isFileChecked(filePath)) {
                    // If the file is checked, add it to the delete list
                    toDelete.add(file);
                }
            } else if (file.length() == fileData.getSize() && calculateFileChecksum(file).equals(fileData.getHash())) {
                // If the file matches the hash and size, make it not be downloaded
                finalFilesDownloadLocations.remove(filePath);
                totalFilesToDownload.getAndDecrement();
                totalSizeToDownload.addAndGet(-fileData.getSize());
            }
        }, file -> {
            if (isFileChecked(getShortenedName(file)))
                toDeleteIfEmpty.add(file);
        });

        // Saving number of files/size to download
        this.totalFilesToDownload = totalFilesToDownload.get();
        this.totalSizeToDownload = totalSizeToDownload.get();

        return new ImmutablePair<>(toDelete.toArray(new File[0]), toDeleteIfEmpty.toArray(new File[0]));
    }

    /**
     * Downloads files (phase 3)
     */
    private void doPhaseDownload() throws IOException, InterruptedException {
        status = DownloadStatus.DOWNLOADING;

        final ArrayList<Future<?>> downloadFutures = new ArrayList<>();

        // Start downloading missing files
        final ExecutorService executor = Executors.newFixedThreadPool(dlThreadCount);

        try {
            // First, request all dowload and store the futures that will return when the dowloads are finished
            for (Map.Entry<String, FileData> fileDataEntry : finalFilesDownloadLocations.entrySet()) {
                downloadFutures.add(executor.submit(() -> {
                    String filePath = fileDataEntry.getKey();
                    File file = new File(destination, filePath);

                    if (!isWithinDestination(file)) {
                        throw new IOException("Chemin de fichier invalide : " + filePath);
                    }

                    File parent = file.getParentFile();
                    if (!parent.mkdirs()) {
                        // If the directory was not created, and it does not already exist, then there is an issue (dir created by another thread is accepted)
                        if (!parent.exists()) {
                            throw new IOException("Impossible de cr\u00e9er le dossier " + parent.getAbsolutePath());
                        }
                    }

                    new FileDownloader(fileDataEntry.getValue().getDownloadLocation()).downloadToFile(file, sizeDownloaded::addAndGet);
                    filesDownloaded.addAndGet(1);
                    return null;
                }));
            }

            // Now check that all downloads have finished before returning
            boolean cancel = false;
            for (Future<?> future : downloadFutures) {
                if (cancel) {
                    future.cancel(true);
                } else {
                    try {
                        future.get();
                    } catch (InterruptedException e) {
                        cancel = true;
                        executor.shutdownNow(); // Stop all the downloads
                    } catch (ExecutionException e) {
                        // If a download failed, throw the exception; the other downloads are stopped below
                        Throwable cause = e.getCause();
                        if (cause instanceof IOException) {
                            throw (IOException) cause;
                        } else {
                            throw new RuntimeException(cause); // Unknown exception => throw a Runtime Exception
                        }
                    }
                }
            }
            if (cancel) // If the thread was interrupted, re-throw an InterruptedException
                throw new InterruptedException();

        } finally {
            // Stop all downloads before returning
            executor.shutdownNow();
        }
    }


    /**
     * Removes remaining files (phase 4)
     */
    private void doPhaseDelete(File[] toDelete, File[] toDeleteIfEmpty) throws InterruptedException, IOException {
        status = DownloadStatus.DELETING;

        for (File file : toDelete) {
            checkInterrupted();
            if (file.delete()) {
                recursiveDeleteEmptyDirs(file.getParentFile());
            } else {
                throw new IOException("Impossible de supprimer " + file.getAbsolutePath());
            }
        }
        for (File file : toDeleteIfEmpty) {
            checkInterrupted();
            recursiveDeleteEmptyDirs(file);
        }
    }

    private void recursiveDeleteEmptyDirs(File file) {
        if (!file.isDirectory()) {
            return;
        }

        while (isInDestination(file)) {

            String[] list = file.list();
            if (list == null) {
                break;
            } else if (list.length > 0) {
                break;
            }

            if (!file.delete()) {
                break;
            }

            file = file.getParentFile();
        }
    }

    private boolean isInDestination(File file) {
        String filePath = file.getAbsolutePath();
        return filePath.startsWith(destinationPath) && filePath.length() > destinationPath.length();
    }

    private boolean isWithinDestination(File file) {
        java.nio.file.Path base = destination.toPath().normalize();
        java.nio.file.Path target = file.getAbsoluteFile().toPath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    private String getShortenedName(File file) {
        if (isInDestination(file)) {
            final String shortenedName = file.getAbsolutePath().substring(destination.getAbsolutePath().length() + 1);
            if (File.separatorChar == '/') {
                return shortenedName;
            } else {
                return shortenedName.replace(File.separator, "/");
            }
        } else {
            return file.getAbsolutePath();
        }
    }

    private void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }


    /**
     * Add additional files
     *
     * @param indexLocation     File containing the hashes and size json file
     * @param filesDownloadDir  URL to the folder hosting files download folder
     * @return A map listing all files and infos for them (JSON from hashes file)
     */
    private HashMap<String, FileData> getFilesData(String indexLocation, String filesDownloadDir) throws IOException {
        if (filesDownloadDir.endsWith("/")) {
            filesDownloadDir = filesDownloadDir.substring(0, filesDownloadDir.length() - 1);
        }

        HashMap<String, FileData> fileHashes = new HashMap<>();

        JsonObject index;
        try (Reader reader = new FileDownloader(indexLocation).downloadReader()) {
            index = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : index.entrySet()) {
            final String filePath = e.getKey();
            final JsonObject fileData = e.getValue().getAsJsonObject();

            StringBuilder encodedPath = new StringBuilder();
            for (String pathPiece : filePath.split("/")) {
                encodedPath.append("/").append(URLEncoder.encode(pathPiece, StandardCharsets.UTF_8.toString()).replaceAll("\\+", "%20"));
            }

            fileHashes.put(filePath, new FileData(fileData.get("hash").getAsString(), fileData.get("size").getAsLong(), filesDownloadDir + encodedPath));
        }

        return fileHashes;
    }

    /**
     * Calculates the checksum (SHA-256) of a File object
     *
     * @param file The File object to calculate the hash
     * @return The SHA-256 checksum of the file
     */
    private static synchronized String calculateFileChecksum(File file) throws IOException {
        // The one digest is shared: a read that failed before digest() may have left bytes in it
        sha256.reset();
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int nread;
            while ((nread = fis.read(buffer)) != -1) {
                sha256.update(buffer, 0, nread);
            }
        }

        byte[] hash = sha256.digest();
        StringBuilder sb = new StringBuilder();
        for (byte aByte : hash) {
            sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }


    /**
     * Check if a file should be downloaded / deleted by the updater or not
     *
     * @param file File path to check
     * @return `true` if the file is handled by the updater, `false` if it is ignored
     */
    private boolean isFileChecked(String file) {
        for (String ignoredFile : ignoreFiles) {
            if (file.startsWith(ignoredFile)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Starts the updater
     */
    public void start() throws IOException, InterruptedException {
        // If the updater was already started
        if (started) {
            throw new IllegalStateException("Updaters can only be started once");
        }

        started = true;

        for (DownloadSource downloadSource : downloadSources) {
            finalFilesDownloadLocations.putAll(getFilesData(downloadSource.getIndexLocation(), downloadSource.getFilesDownloadDir()));
        }

        ImmutablePair<File[], File[]> ret = doPhaseCheck();
        final File[] toDelete = ret.a;
        final File[] toDeleteIfEmpty = ret.b;
        doPhaseDownload();
        doPhaseDelete(toDelete, toDeleteIfEmpty);

        status = DownloadStatus.COMPLETED;
    }


    /**
     * Return the number of bytes that should be downloaded by this updater
     * Value is only valid after a call to {@link #doPhaseCheck()}
     *
     * @return The total number of bytes that should be downloaded
     */
    public long getTotalSizeToDownload() {
        return totalSizeToDownload;
    }

    /**
     * Return the number of bytes that have currently been downloaded by this instance
     *
     * @return The number of bytes that have currently been downloaded by this instance
     */
    public long getSizeDownloaded() {
        return sizeDownloaded.get();
    }

    /**
     * Return the total number of files that should be downloaded by this updater
     * Value is only valid after a call to {@link #doPhaseCheck()}
     *
     * @return The total number of files that should be downloaded
     */
    public long getTotalFilesToDownload() {
        return totalFilesToDownload;
    }

    /**
     * Return the number of files that have been downloaded by this updater instance
     *
     * @return The number of files that have been downloaded by this updater instance
     */
    public long getFilesDownloaded() {
        return filesDownloaded.get();
    }

    /**
     * @return The current updater status
     */
    public DownloadStatus getStatus() {
        return status;
    }

    /**
     * @return The destination path of the updater
     */
    public File getDestination() {
        return destination;
    }

}
