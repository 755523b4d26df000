import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsStoreTest {
  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void savedTogglesAreReadBackAfterTheyChange() throws Exception {
    GameHarness.set("soundEnabled", Boolean.TRUE);
    GameHarness.set("musicEnabled", Boolean.FALSE);
    GameHarness.set("vibrationEnabled", Boolean.TRUE);
    GameHarness.call("saveSettings");

    GameHarness.call("toggleSoundEnabled");
    GameHarness.call("toggleMusic");
    GameHarness.call("toggleVibration");
    assertEquals(Boolean.FALSE, GameHarness.get("soundEnabled"));

    GameHarness.call("loadSettings");
    assertEquals(Boolean.TRUE, GameHarness.get("soundEnabled"));
    assertEquals(Boolean.FALSE, GameHarness.get("musicEnabled"));
    assertEquals(Boolean.TRUE, GameHarness.get("vibrationEnabled"));
  }
}
