/*
 * Checks that three option toggles persist. Each menu call flips one Settings flag and the options
 * file must record the change. The flags are then put back in memory, so loadConfig can only
 * restore the flipped values from the file. Toggling all three again and reloading must give back
 * the original values.
 */
package rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import app.frame.Drive;
import app2.AppState;
import app2.Settings;

/** Job 19: options chosen in the menus are written to the options file and read back at start. */
class OptionsSavedTest {

    @Test
    void optionsMenusAreSavedAndReadBack() throws Exception {
        Drive.window();
        // The starting values are kept, because every menu call below flips a flag instead of
        // setting it.
        boolean alt = Settings.experimental, latex = Settings.enableRedo, sound = Settings.useLabels;
        Drive.menu("options", "popup_avec_alt");
        Drive.menu("options", "affi_latex_inconnu");
        Drive.menu("options", "son_nouveau_message");
        assertEquals(!alt, Settings.experimental);
        // The options file sits in the folder named by AppState.nameLabel.
        Path options = Path.of(AppState.nameLabel, AppState.getOptionsFileName());
        assertTrue(Files.readString(options).contains("popup_avec_alt"), Files.readString(options));

        // the next run: other values in memory, then what the start reads
        Settings.experimental = alt;
        Settings.enableRedo = latex;
        Settings.useLabels = sound;
        FileStore.loadConfig(AppState.languageCode);
        assertEquals(!alt, Settings.experimental);
        assertEquals(!latex, Settings.enableRedo);
        assertEquals(!sound, Settings.useLabels);

        Drive.menu("options", "popup_avec_alt");
        Drive.menu("options", "affi_latex_inconnu");
        Drive.menu("options", "son_nouveau_message");
        FileStore.loadConfig(AppState.languageCode);
        // Joining the three flags into one string makes a failure show all of them at once.
        assertEquals(alt + " " + latex + " " + sound, Settings.experimental + " " + Settings.enableRedo + " " + Settings.useLabels);
    }
}
