/*
 * Runs the game-files update on a worker thread and mirrors its progress in the main panel.
 * startFilesUpdater builds a FilesUpdaterThread and starts it. The thread's download sources
 * depend on the operating system and the betterfps setting. update() starts the worker if needed,
 * queues a repeating progress refresh on the event queue, blocks until the worker ends and
 * rethrows whatever it failed with. The filesUpdaterThread field is shared by every method and
 * guarded by this object's lock; cancelUpdate interrupts the worker held there and waits for it.
 */
package fr.cylaria.launcher.game;

import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.gui.panels.MainLauncherPanel;
import fr.cylaria.launcher.settings.Settings;
import fr.cylaria.launcher.utils.OperatingSystem;
import fr.cylaria.mclauncherlib.filesupdater.DownloadSource;
import fr.cylaria.mclauncherlib.filesupdater.DownloadStatus;
import fr.cylaria.mclauncherlib.filesupdater.LauncherFilesUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class Updater {
    /**
     * Relative paths inside the game directory, handed to LauncherFilesUpdater as its ignore list
     * together with the sources; they cover player settings, saves, logs, screenshots and similar
     * user content.
     */
    private static final String[] ignorelist = {
            "options.txt",
            "optionsof.txt",
            "crash-reports",
            "logs",
            "resourcepacks",
            "screenshots",
            "shaderpacks",
            "launcher.properties",
            "optionsshaders.txt",
            "hotbar.nbt",
            "emojicord",
            "config",
            "customnpcs/clones",
            "saves",
            "launcher",
            "replay_recordings",
            "assets/skins",
            "customnpcs/assets/customnpcs",
    };
    /**
     * Read from the frame in the constructor, so the frame must assign its mainPanel before it
     * creates this Updater.
     */
    private final MainLauncherPanel mainPanel;
    private final LauncherFrame launcherFrame;
    private FilesUpdaterThread filesUpdaterThread;

    public Updater(LauncherFrame launcherFrame) {
        this.launcherFrame = launcherFrame;
        this.mainPanel = launcherFrame.mainPanel;
    }

    /**
     * Pairs a files_<name>.json listing URL with a base URL ending in the same name, both under
     * one launcherupdate path; for "betterfps" these are files_betterfps.json and .../betterfps.
     */
    private static DownloadSource getDownloadSource(String name) {
        return new DownloadSource(
                String.format("https://launcher.example/launcherupdate/files_%s.json", name),
                String.format("https://launcher.example/launcherupdate/%s", name)
        );
    }

    /**
     * Does nothing while a worker is alive, so concurrent callers share one worker. If the
     * constructor throws IOException, no thread starts and the field keeps its previous value.
     */
    public synchronized void startFilesUpdater(File gameDir) throws IOException {
        if(!isRunning()) {
            filesUpdaterThread = new FilesUpdaterThread(gameDir);
            filesUpdaterThread.start();
        }
    }

    public void update(File gameDir) throws Throwable {
        FilesUpdaterThread thread;
        synchronized (this) {
            // Read under the lock: another caller's finally block below may reset the field.
            this.startFilesUpdater(gameDir);
            // The local copy is used from here on, because another caller's finally block may null
            // the field while this caller is still joining.
            thread = filesUpdaterThread;
        }
        // The refresh loop reschedules itself and ends on its own once isRunning turns false, so
        // it needs no explicit stop.
        launcherFrame.invokeLater(this::updateProgress);
        try {
            // Returning from join makes the worker's write to exception visible here, so the check
            // below sees what run() stored.
            thread.join();
            if(thread.exception != null) throw thread.exception;
        } finally {
            synchronized (this) {
                // The field is cleared only when its thread has ended, so a newer worker that is
                // still alive is left in place.
                if(filesUpdaterThread != null && !filesUpdaterThread.isAlive()) filesUpdaterThread = null;
            }
        }
    }

    /**
     * The lock is held for the whole wait of up to 10 s, so isRunning and the progress refresh
     * block until the worker stops or the wait runs out.
     */
    public synchronized void cancelUpdate() {
        if(isRunning()) {
            filesUpdaterThread.interrupt();
            try {
                filesUpdaterThread.join(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean isRunning() {
        return filesUpdaterThread != null && filesUpdaterThread.isAlive();
    }

    /**
     * Returns false once no worker is alive, which is how updateProgress knows to stop
     * rescheduling.
     */
    private synchronized boolean updateProgress0() {
        if(isRunning()) {
            switch (filesUpdaterThread.getStatus()) {
                case PREPARING:
                    mainPanel.setInfoText("Préparation...");
                    break;
                case CHECKING:
                    mainPanel.setInfoText("Vérification des fichiers...");
                    break;
                case DELETING:
                    mainPanel.setInfoText("Suppression des fichiers superflus...");
                    break;
                case DOWNLOADING:
                    mainPanel.setInfoText("Téléchargement des fichiers (" + filesUpdaterThread.getFilesDownloaded() + " / " + filesUpdaterThread.getTotalFilesToDownload() + ")");
                    // Bytes are divided by 1000 so the int progress bar can hold them: 250,000,000
                    // bytes total gives a maximum of 250,000. Math.toIntExact throws
                    // ArithmeticException only past about 2.1 × 10^12 bytes.
                    mainPanel.progressBar.setMaximum(Math.toIntExact(filesUpdaterThread.getTotalSizeToDownload() / 1000));
                    mainPanel.progressBar.setValue(Math.toIntExact(filesUpdaterThread.getSizeDownloaded() / 1000));
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the event thread. Each pass updates the panel, sleeps 100 ms and queues itself
     * again, so the text refreshes about ten times a second while the worker runs.
     */
    private void updateProgress() {
        if(!updateProgress0()) return;
        try {
            Thread.sleep(100);
            launcherFrame.invokeLater(this::updateProgress);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds a configured LauncherFilesUpdater, runs it and records any failure in exception, where
     * update() reads it after join.
     */
    private static class FilesUpdaterThread extends Thread {
        private final LauncherFilesUpdater filesUpdater;
        private Throwable exception;

        public FilesUpdaterThread(File gameDir) throws IOException {
            // Source order: base game, launcher files, the natives for this OS, then the optional
            // betterfps files. Windows and Linux also get a shared natives set, and any other OS
            // gets the osx natives.
            ArrayList<DownloadSource> sources = new ArrayList<>();
            sources.add(getDownloadSource("minecraft_base"));
            sources.add(getDownloadSource("launcher_v2"));
            if(OperatingSystem.CURRENT == OperatingSystem.WINDOWS || OperatingSystem.CURRENT == OperatingSystem.LINUX) {
                sources.add(getDownloadSource("natives_common_linux_windows"));
                if(OperatingSystem.CURRENT == OperatingSystem.WINDOWS) sources.add(getDownloadSource("natives_windows"));
                else sources.add(getDownloadSource("natives_linux"));
            } else {
                sources.add(getDownloadSource("natives_osx"));
            }

            if(Settings.settings.additionalMods.betterfps) sources.add(getDownloadSource("betterfps"));
            // 12 download threads
            filesUpdater = new LauncherFilesUpdater(gameDir, ignorelist, 12, sources.toArray(new DownloadSource[0]));
        }

        public long getTotalSizeToDownload() {
            return filesUpdater.getTotalSizeToDownload();
        }

        public long getSizeDownloaded() {
            return filesUpdater.getSizeDownloaded();
        }

        public long getTotalFilesToDownload() {
            return filesUpdater.getTotalFilesToDownload();
        }

        public long getFilesDownloaded() {
            return filesUpdater.getFilesDownloaded();
        }

        public DownloadStatus getStatus() {
            return filesUpdater.getStatus();
        }

        @Override
        public void run() {
            try {
                filesUpdater.start();
                // isInterrupted leaves the flag set, so an interrupt from cancelUpdate that
                // arrives while the updater runs is still reported as a failure even if start()
                // returns normally.
                if(isInterrupted()) {
                    System.out.println("InterruptedException triggered at end of update");
                    throw new InterruptedException();
                }
            } catch (Throwable e) {
                // Any Throwable is stored instead of thrown so that update() can rethrow it on the
                // joining caller's thread.
                exception = e;
            }
        }
    }
}
