package fr.cylaria.launcher.settings;

import fr.cylaria.launcher.TestSupport;

import org.junit.jupiter.api.Test;

import java.io.File;

import static fr.cylaria.launcher.TestSupport.gameDir;
import static fr.cylaria.launcher.TestSupport.launcherDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** A settings file left empty by a cut save and a legacy RAM value that is no number: the settings load on defaults. */
class DamagedSettingsTest {

    @Test
    void emptyFileAndBadLegacyRamGiveDefaults() throws Exception {
        TestSupport.resetHome();
        TestSupport.write(new File(launcherDir, "settings.json"), "");
        TestSupport.write(new File(gameDir, "launcher.properties"), "account=cracked\nusername=Steve_2\nram=abc\n");

        assertEquals(1, Settings.settings.gameSettings.ram);
        assertEquals("Steve_2", Settings.settings.connectedAccounts.getSelectedAccount().username);
        assertFalse(new File(gameDir, "launcher.properties").exists());
    }
}
