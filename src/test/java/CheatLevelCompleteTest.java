/*
 * Checks that the level-complete cheat (code index 4) ends the level on the stats screen (id 11)
 * in phase 3. It raises lastUnlockedLevel and writes it as the first int of record 1 in GameStore.
 * It then leads to the next level, and it also works when typed in the in-game menu.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CheatLevelCompleteTest {
  @Test
  public void levelCountsAsFinishedSavedAndStatsFollow() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.startLevel(1, 0);
    int level = GameHarness.getInt("currentLevel");
    CheatHelper.enter(4);
    GameHarness.until(11);
    assertEquals(3, GameHarness.getInt("phase"));

    assertEquals("unlocked count", level + 1, GameHarness.getInt("lastUnlockedLevel"));
    // The harness starts MicroEmulator with in-memory RMS, so the record the game wrote is read
    // back here in the same JVM.
    RecordStore store = RecordStore.openRecordStore("GameStore", false);
    assertEquals("saved", level + 1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
    store.closeRecordStore();

    // Past the stats, the next level follows.
    GameHarness.press(GameHarness.FIRE);
    // As in LevelEndTest, the first FIRE after 30 frames completes the counted figures and the
    // second leaves the stats screen.
    GameHarness.frames(30);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.untilPlaying();
    assertEquals(level + 1, GameHarness.getInt("currentLevel"));

    // Typed in the in-game menu, where the level's resources are already released, it works too.
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.until(3);
    CheatHelper.enter(4);
    GameHarness.until(11);
    assertEquals(level + 2, GameHarness.getInt("lastUnlockedLevel"));
  }
}
