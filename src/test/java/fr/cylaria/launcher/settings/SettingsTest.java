/*
 * Writes damaged, stale and legacy settings files into a fresh home, then lets Settings load them
 * once in load, recording the accounts it kept. The first test checks the results of that single
 * load, and the sign-in server answers the refresh and password sign-ins that loading makes.
 * accountListRules works on its own SavedAccountsList and does not depend on the loaded files.
 */
package fr.cylaria.launcher.settings;

import fr.cylaria.launcher.TestSupport;
import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.mclauncherlib.Authentification;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static fr.cylaria.launcher.TestSupport.gameDir;
import static fr.cylaria.launcher.TestSupport.launcherDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Saved settings: loading, legacy files taken over, accounts refreshed or dropped, and the account list's rules. */
class SettingsTest {

    /**
     * Filled once by load, with each loaded account written as "username type" in list order.
     */
    private static final List<String> loaded = new ArrayList<>();
    private static String oldRefreshToken;

    @BeforeAll
    static void load() throws Exception {
        TestSupport.resetHome();
        TestSupport.startStandIn();
        // A real refresh token from the server, so that alex_ms can be refreshed during loading.
        oldRefreshToken = Authentification.microsoftAuth("alex.ms@example.com", "secret").getRefreshToken();
        long now = Utils.currentTimeSec();
        // Four accounts: alex_ms expires in one hour with a valid refresh token; Gone_1 expires in
        // 60 s with a refresh token the server refuses; Kept_1 expires in 86000 s, nearly a day,
        // with the same refused token; and the cracked a-b has a dash in its name. The old
        // connectedAccount field and a RAM index of 0 sit beside them.
        TestSupport.write(new File(launcherDir, "settings.json"), "{\"gameSettings\":{\"ram\":0},\"connectedAccounts\":{\"accounts\":["
                + "{\"accountType\":1,\"username\":\"alex_ms\",\"refreshToken\":\"" + oldRefreshToken + "\",\"accessToken\":\"old\",\"uuid\":\"u\",\"expiresAt\":" + (now + 3600) + "},"
                + "{\"accountType\":1,\"username\":\"Gone_1\",\"refreshToken\":\"unknown\",\"accessToken\":\"old\",\"uuid\":\"u\",\"expiresAt\":" + (now + 60) + "},"
                + "{\"accountType\":1,\"username\":\"Kept_1\",\"refreshToken\":\"unknown\",\"accessToken\":\"valid\",\"uuid\":\"u\",\"expiresAt\":" + (now + 86000) + "},"
                + "{\"accountType\":0,\"username\":\"a-b\"}],\"selectedIndex\":0},"
                + "\"connectedAccount\":{\"accountType\":\"CRACKED\",\"username\":\"Legacy_1\"}}");
        // Legacy RAM file; its 3 must win over the 0 in settings.json.
        TestSupport.write(new File(gameDir, "ram.txt"), "3\n");
        // A legacy Microsoft account given by email and Base64 password, plus a legacy game
        // folder.
        TestSupport.write(new File(gameDir, "launcher.properties"), "account=microsoft\nusername=steve.ms@example.com\npassword="
                + Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8)) + "\ngame_dir=/tmp/cylaria-game\n");

        // Settings.settings is read only after every file above has been written.
        Settings.settings.connectedAccounts.foreachAccount((index, account) -> loaded.add(account.username + " " + account.getAccountTypeString()));
    }

    @Test
    void legacyFilesAreTakenOverAndBadAccountsDropped() throws Exception {
        // Gone_1 is dropped because its refresh fails close to expiry, and a-b because its name is
        // invalid. steve_ms comes from signing in with the legacy email (steve.ms becomes
        // steve_ms), and Legacy_1 from the connectedAccount field; both are added after the saved
        // accounts.
        assertEquals(List.of("alex_ms Compte Microsoft", "Kept_1 Compte Microsoft", "steve_ms Compte Microsoft", "Legacy_1 Compte Crack"), loaded);
        assertEquals(3, Settings.settings.gameSettings.ram);
        assertEquals(new File("/tmp/cylaria-game"), Settings.settings.getSettingGameDir());
        assertFalse(new File(gameDir, "ram.txt").exists());
        assertFalse(new File(gameDir, "launcher.properties").exists());

        String saved = new String(Files.readAllBytes(new File(launcherDir, "settings.json").toPath()), StandardCharsets.UTF_8);
        // After loading, the settings are written back with the new token and without the legacy
        // field.
        assertFalse(saved.contains(oldRefreshToken), "alex_ms, near its expiry, is refreshed");
        assertTrue(saved.contains("\"accessToken\":\"valid\""), "Kept_1, far from its expiry, is not");
        assertFalse(saved.contains("connectedAccount\""));
    }

    @Test
    void accountListRules() {
        SavedAccountsList list = new SavedAccountsList();
        assertNull(list.getSelectedAccount());
        list.addAccount(new SavedAccount.CrackedSavedAccount("Bob"));
        list.addAccount(new SavedAccount.CrackedSavedAccount("Carl"));
        SavedAccount microsoft = new SavedAccount.MicrosoftSavedAccount("bob", "r", "a", "u", Utils.currentTimeSec() + 86400, null);
        list.addAccount(microsoft);
        // Bob and bob count as one name, so the Microsoft account takes Bob's place and only Carl
        // stays beside it.
        assertEquals(2, list.getAccountsCount());
        assertEquals(microsoft, list.getSelectedAccount(), "a Microsoft account replaces the cracked one of the same name");

        list.addAccount(new SavedAccount.CrackedSavedAccount("BOB"));
        assertEquals(microsoft, list.getSelectedAccount(), "a cracked account does not replace a Microsoft one");

        // With Carl selected at index 1, removing index 0 shifts Carl to index 0 and the selection
        // follows him.
        list.selectedIndex = 1;
        list.removeAccount(0);
        assertEquals("Carl", list.getSelectedAccount().username);
        // Removing the last account leaves selectedIndex at 0, not -1.
        list.removeAccount(0);
        assertTrue(list.hasNoAccounts());
        assertEquals(0, list.selectedIndex);

        // Names need at least three characters, using only letters, digits and underscores: ab is
        // too short and a-bc has a dash.
        assertTrue(SavedAccount.CrackedSavedAccount.isUsernameInvalid(""));
        assertTrue(SavedAccount.CrackedSavedAccount.isUsernameInvalid("ab"));
        assertTrue(SavedAccount.CrackedSavedAccount.isUsernameInvalid("a-bc"));
        assertFalse(SavedAccount.CrackedSavedAccount.isUsernameInvalid("Abc_12"));
        // A head image is produced for the Microsoft account built above.
        assertNotEquals(null, microsoft.getHeadImage());
    }
}
