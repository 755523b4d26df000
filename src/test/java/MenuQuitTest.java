/*
 * Checks the quit confirmation (screen 13, reached from main-menu item 5). The right soft key goes
 * back with item 5 still selected. The left soft key stops the music player held in sound[0] and
 * ends the MIDlet, leaving MicroEmulator at its launcher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuQuitTest {
  @Test
  public void noReturnsToTheMenuYesStopsTheMusicAndEndsTheMidlet() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.pick(5);
    GameHarness.until(13);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.until(3);
    assertEquals(5, GameHarness.selectedId());

    Player music = (Player) ((Object[]) GameHarness.get("sound"))[0];
    assertEquals(Player.STARTED, music.getState());
    GameHarness.pick(5);
    GameHarness.until(13);
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.frames(1);
    assertNotEquals(Player.STARTED, music.getState());
    assertTrue(MIDletBridge.getMIDletContext().isLauncher());
  }
}
