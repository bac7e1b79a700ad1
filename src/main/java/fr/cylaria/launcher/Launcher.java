/*
 * Starts the launcher. A static block picks the per-OS game directory and the error-report
 * location. main then runs blocking pre-start checks (Java version, JVM bitness, single-instance
 * guard), builds the frame and calls init. init installs a process-wide SSL context from a bundled
 * keystore, fetches a remote JSON config that can stop startup for maintenance or start a
 * self-update, then deletes a leftover jar. startError and startConfirm are the shared exits:
 * every failed or refused check ends in System.exit(1), so main reaches the main panel only when
 * each step passes.
 */
package fr.cylaria.launcher;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.utils.Constants;
import fr.cylaria.launcher.utils.OperatingSystem;
import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.mclauncherlib.UniqueInstanceChecker;
import fr.cylaria.mclauncherlib.utils.ErrorCatcher;
import fr.cylaria.mclauncherlib.utils.FileDownloader;
import fr.theshark34.swinger.Swinger;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public final class Launcher {

    /**
     * Compared against the remote config's "version" field; a remote value above 36 sends startup
     * into the self-update path.
     */
    public static final int launcherVersion = 36;
    public static final boolean devMode = false;

    public static final String serverName = "Cylaria v2";
    public static File defaultGameDir;
    public static final File launcherDir;

    public static final ErrorCatcher errorCatcher;

    private static LauncherFrame launcherFrame;

    static {
        // The game directory depends on the OS. For example, on Windows with user.home C:\Users\me
        // the result is C:\Users\me\AppData\Roaming\. followed by serverName, while macOS uses
        // Library/Application Support with no leading dot.
        switch (OperatingSystem.CURRENT) {
            case WINDOWS:
                defaultGameDir = new File(System.getProperty("user.home") + "\\AppData\\Roaming\\." + serverName);
                break;
            case OSX:
                defaultGameDir = new File(System.getProperty("user.home") + "/Library/Application Support/" + serverName);
                break;
            default:
                defaultGameDir = new File(System.getProperty("user.home") + "/." + serverName);
        }
        // launcherDir and the error-report folder are computed once from defaultGameDir as
        // assigned here, so later writes to that non-final field do not move them.
        launcherDir = new File(defaultGameDir, "launcher");
        errorCatcher = new ErrorCatcher("Cylaria Launcher", "launcher", new File(launcherDir, "error-reports"));
    }

    private Launcher() {
        throw new AssertionError();
    }

    public static void main(String[] args) {
        Swinger.setSystemLookNFeel();

        // These checks run before the frame exists and may exit the JVM, which is why the
        // single-instance callback has to tolerate a null frame.
        runPreStartChecks();

        launcherFrame = new LauncherFrame();
        // init may also exit (maintenance, update started, unreachable server), so the main panel
        // is shown only after it returns normally.
        init();
        launcherFrame.displayMainPanel();
    }

    private static void runPreStartChecks() {
        // matches() needs the whole version string to fit, for example 1.8.0_231; group 1 captures
        // the update number.
        Pattern versionPattern = Pattern.compile("1\\.8\\.0_(\\d+)");
        Matcher versionMatcher = versionPattern.matcher(System.getProperty("java.version"));
        if (!versionMatcher.matches()) {
            Launcher.startError("Le launcher n'est compatible uniquement avec java 8. Merci d'installer cette version depuis le site https://java.com/");
        }
        // This is reached only when the pattern matched, because startError exits otherwise. For
        // example, 1.8.0_231 gives 231 < 241 and shows the warning, while 1.8.0_241 passes
        // silently.
        if (Integer.parseInt(versionMatcher.group(1)) < 241) {
            Launcher.startConfirm("Vous utilisez une version de java inférieure à Java 8 Update 241 (8u241). Le jeu ne pourra pas corriger automatiquement la faille \"Bleeding Pipe\" car les versions précédentes ne contiennent pas la fonctionnalité requise.\n"
                    + "Pour jouer en toute sécurité, nous vous recommandons d'installer la dernière version de java, que vous pouvez télécharger depuis le site https://java.com/\n\n"
                    + "Souhaitez-vous continuer vers le launcher ? Vous avez été prévenu, nous ne pourrons être tenus pour responsables en cas d'attaque par ce vecteur.",
                    JOptionPane.WARNING_MESSAGE);
        }

        // Warns when OperatingSystem.is32Bits is set but os.arch reports amd64; answering No
        // exits.
        if (OperatingSystem.is32Bits && "amd64".equals(System.getProperty("os.arch"))) {
            startConfirm("Nous avons détecté que vous utilisez la version 32 bits de Java, alors que votre machine est 64 bits.\n"
                            + "Pour des performances optimales, nous vous recommandons de désinstaller la version actuelle et d'installer la version 64 bits de Java.\n\n"
                            + "Souhaitez-vous continuer vers le launcher ?",
                    JOptionPane.WARNING_MESSAGE);
        }

        // The callback restores, focuses and raises the existing frame; the null check covers a
        // call that comes before main has assigned launcherFrame.
        UniqueInstanceChecker uniqueInstanceChecker = new UniqueInstanceChecker(27072, () -> {
            if (launcherFrame != null) {
                launcherFrame.setState(JFrame.NORMAL);
                launcherFrame.requestFocus();
                launcherFrame.sendToFront();
            }
        });
        // A false result means this process must not continue, so it exits with status 1 before
        // any window is created.
        if (!uniqueInstanceChecker.checkSingleInstance()) {
            System.exit(1);
        }
    }

    private static void initKeystore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException,
            KeyManagementException, UnrecoverableKeyException {
        // The same password both loads the store and unlocks its keys for the key manager below.
        char[] password = "KEYSTORE_PASSWORD".toCharArray();
        KeyStore customKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream fis = Utils.getRessource("customkeystore.jks").openStream()) {
            customKeyStore.load(fis, password);
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(customKeyStore, password);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The bundled keystore serves as both key source and trust source, so trust in the default
        // context rests only on its entries rather than on the JVM's standard trust store.
        trustManagerFactory.init(customKeyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        // Replaces the JVM-wide default context. init runs this before the config download, so
        // code that uses the default context during the download picks it up.
        SSLContext.setDefault(sslContext);
    }

    private static void init() {
        try {
            initKeystore();
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | KeyManagementException | UnrecoverableKeyException | NullPointerException e) {
            // Any failure, including a NullPointerException, is only printed; startup then
            // continues with the previous default SSL context.
            e.printStackTrace();
        }

        // A true result means startup must stop (maintenance, failed connection or a new launcher
        // started), so this process exits.
        if (checkLauncherCfg()) {
            System.exit(1);
        }

        // Removes a jar named launcher v2.jar from launcherDir when it is present; the boolean
        // result of delete is ignored.
        File oldLauncherFile = new File(launcherDir, "launcher v2.jar");
        if (oldLauncherFile.exists()) {
            oldLauncherFile.delete();
        }
    }

    /**
     * Returns true when the launcher must stop and false when it may continue. The maintenance and
     * connection-error branches call startError, which already exits.
     */
    private static boolean checkLauncherCfg() {
        try {
            // Only an IOException from this download is caught below. The config must be an object
            // holding a maintenance object with a boolean active.
            JsonObject cfg = JsonParser.parseReader(new FileDownloader("https://launcher-host.example/launcherupdate/launchercfg.json").downloadReader()).getAsJsonObject();
            JsonObject maintenancePart = cfg.getAsJsonObject("maintenance");
            if (maintenancePart.get("active").getAsBoolean()) {
                StringBuilder error = new StringBuilder("Le launcher est actuellement en maintenance.");
                // Optional fields that are absent or JSON null are skipped, so the message may
                // consist of the first sentence alone.
                if (maintenancePart.has("should_end") && !(maintenancePart.get("should_end") instanceof JsonNull)) {
                    error.append("\nElle devrait se terminer ").append(maintenancePart.get("should_end").getAsString());
                }
                if (maintenancePart.has("additional_message") && !(maintenancePart.get("additional_message") instanceof JsonNull)) {
                    error.append("\n").append(maintenancePart.get("additional_message").getAsString());
                }
                startError(error.toString());
                return true;
            }

            int newestVersion = cfg.get("version").getAsInt();
            // For example, a remote version of 36 or less lets startup continue, while 37 leads to
            // the self-update.
            if (newestVersion <= launcherVersion) {
                return false;
            }

            return downloadNewLauncherVersion();
        } catch (IOException e) {
            e.printStackTrace();
            startError("Impossible de se connecter au serveur d'Cylaria. Veuillez vérifier votre connexion internet, ou réessayer plus tard.\n" + e);
            return true;
        }
    }

    /**
     * Returns true when the caller should exit (new jar started or manual download required) and
     * false to continue with the current version.
     */
    private static boolean downloadNewLauncherVersion() {
        File file;
        try {
            // Resolves the file that the running classes were loaded from.
            file = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        if (!file.isFile()) {
            return false; // Not running from a packaged file
        }

        // A packaged file that is not a jar is not replaced automatically; the download page is
        // opened in the browser and startError exits.
        if (!file.getAbsolutePath().endsWith(".jar")) {
            try {
                Desktop.getDesktop().browse(new URI("https://launcher-host.example/#download"));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
            startError("Une mise à jour du launcher est disponible, mais il est impossible de l'installer automatiquement avec cette version du launcher.\n"
                    + "Merci de la télécharger manuellement depuis le site pour pouvoir continuer à jouer.");
            return true;
        }

        String url = "https://launcher-host.example/download/v2/game%20launcher.jar";
        try {
            // Overwrites the running jar in place, then starts it in a new JVM; the true return
            // below makes init exit this process.
            new FileDownloader(url).downloadToFile(file);
            Runtime.getRuntime().exec(new String[]{Constants.javaExecutablePath, "-jar", file.getAbsolutePath()});
        } catch (IOException e) {
            startError("Impossible de télécharger la mise à jour du launcher.\n" + e);
            return false;
        }
        return true;
    }

    /**
     * Shows a modal error dialog and then terminates with status 1, so callers never continue past
     * it.
     */
    private static void startError(String message) {
        JOptionPane.showMessageDialog(null, message, "Erreur - Cylaria Launcher", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
    }

    private static void startConfirm(String message, int messageType) {
        // Only an explicit No exits; closing the dialog returns CLOSED_OPTION and the launcher
        // proceeds.
        if (JOptionPane.showConfirmDialog(null, message, "Cylaria Launcher", JOptionPane.YES_NO_OPTION, messageType) == JOptionPane.NO_OPTION) {
            System.exit(1);
        }
    }
}
