/*
 * Plays through all eight levels by calling unlockNextLevel, the way a level's exit does. It
 * checks the stats screen, the saved unlock and the level locks on the wheel. After the eighth
 * level comes the ending screen (id 12), which returns to the title page (id 2) with phase back to
 * 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelEndTest {
  /** Ends the level the way its exit line does, then leaves the stats screen with two keys. */
  private static void finishLevel() throws Exception {
    GameHarness.call("unlockNextLevel");
    GameHarness.until(11);
    GameHarness.frames(30);
    // After 30 frames the first FIRE sets the shown figures to their final values, which the three
    // asserts check; the second FIRE leaves the stats screen.
    GameHarness.press(GameHarness.FIRE);
    assertEquals(GameHarness.getInt("secretCount"), GameHarness.getInt("shownSecrets"));
    assertEquals(GameHarness.getInt("levelTime"), GameHarness.getInt("shownTime"));
    assertEquals(GameHarness.getInt("killCount"), GameHarness.getInt("shownKills"));
    GameHarness.press(GameHarness.FIRE);
  }

  @Test
  public void statsThenNextLevelSavedUnlockAndTheEndingAfterTheEighth() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.startLevel(0, 0);
    // Into the secret alcove west of the start room.
    GameHarness.hold(GameHarness.UP, 5);
    GameHarness.press('1');
    GameHarness.frames(3);
    GameHarness.hold(GameHarness.UP, 8);
    assertEquals(1, GameHarness.getInt("secretCount"));

    finishLevel();
    GameHarness.untilPlaying();
    assertEquals(1, GameHarness.getInt("currentLevel"));
    // Clearing the in-memory value and then loading again shows that lastUnlockedLevel comes back
    // from the saved record.
    GameHarness.set("lastUnlockedLevel", 0);
    GameHarness.call("loadProgress");
    assertEquals(1, GameHarness.getInt("lastUnlockedLevel"));
    // Wheel ids are 100 plus the level, so with lastUnlockedLevel 1, id 101 is open and 102 stays
    // locked.
    assertEquals(Boolean.FALSE, GameHarness.call("isMenuItemLocked", 101));
    assertEquals(Boolean.TRUE, GameHarness.call("isMenuItemLocked", 102));

    // Six more finishes bring currentLevel to 7, the eighth level, whose finish leads to screen 12
    // instead of another level.
    for (int level = 1; level < 7; level++) {
      finishLevel();
      GameHarness.untilPlaying();
    }
    assertEquals(7, GameHarness.getInt("currentLevel"));
    finishLevel();
    GameHarness.until(12);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.until(2);
    assertEquals(8, GameHarness.getInt("lastUnlockedLevel"));
    assertEquals(0, GameHarness.getInt("phase"));
  }
}
