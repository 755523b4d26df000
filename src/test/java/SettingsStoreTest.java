/*
 * Opens the settings menu from the main menu and toggles sound and music. For each it checks the
 * new value and the label suffix, and for sound also that the icon changed. The menu is left with
 * the right soft key. The in-memory flags are then set away from what was stored and loadSettings
 * is called, so the values read back can only come from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsStoreTest {
  @Test
  public void togglesChangeLabelAndIconAndAreSavedWhenLeaving() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.pick(2);
    GameHarness.until(5);
    boolean sound = (Boolean) GameHarness.get("soundEnabled");
    boolean music = (Boolean) GameHarness.get("musicEnabled");
    boolean vibration = (Boolean) GameHarness.get("vibrationEnabled");
    Object soundIcon = GameHarness.call("getMenuItemIcon", 41);

    GameHarness.pick(41);
    GameHarness.frames(1);
    assertEquals(!sound, GameHarness.get("soundEnabled"));
    assertTrue(((String[]) GameHarness.get("itemLabels"))[0].endsWith(sound ? "выкл." : "вкл."));
    assertNotEquals(soundIcon, GameHarness.call("getMenuItemIcon", 41));
    GameHarness.pick(42);
    GameHarness.frames(1);
    assertEquals(!music, GameHarness.get("musicEnabled"));
    assertTrue(((String[]) GameHarness.get("itemLabels"))[1].endsWith(music ? "выкл." : "вкл."));

    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.until(3);
    assertEquals(2, GameHarness.selectedId());

    // The next start reads the store back (startup event 1 runs loadSettings).
    GameHarness.set("soundEnabled", sound);
    GameHarness.set("musicEnabled", music);
    // Vibration was never toggled, so its flag is flipped here and must return to its old value
    // from the store.
    GameHarness.set("vibrationEnabled", !vibration);
    GameHarness.call("loadSettings");
    assertEquals(!sound, GameHarness.get("soundEnabled"));
    assertEquals(!music, GameHarness.get("musicEnabled"));
    assertEquals(vibration, GameHarness.get("vibrationEnabled"));
  }
}
