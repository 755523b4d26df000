/*
 * Checks that level 0 spawns per-difficulty objects: an item at (216, 232) only on easy and an
 * enemy at (480, 40) only on hard. The item and enemy counts differ by exactly those two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayDifficultyTest {
  /**
   * Leaves play with the left soft key, waits for the main menu (screen 3), then starts level 0
   * again at the given difficulty.
   */
  private static void restart(int difficulty) throws Exception {
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.until(3);
    GameHarness.startLevel(difficulty, 0);
  }

  @Test
  public void eachDifficultySpawnsOnlyTheObjectsFlaggedForIt() throws Exception {
    PlayHelper.play(0);
    assertNotNull("easy-only health", PlayHelper.unitAt(2, 6, 216, 232));
    assertNull(PlayHelper.unitAt(1, 0, 480, 40));
    int items = PlayHelper.units(2).size(), enemies = PlayHelper.units(1).size();

    restart(2);
    assertEquals(2, GameHarness.getInt("difficulty"));
    assertNotNull("hard-only enemy", PlayHelper.unitAt(1, 0, 480, 40));
    assertNull(PlayHelper.unitAt(2, 6, 216, 232));
    assertEquals(enemies + 1, PlayHelper.units(1).size());
    assertEquals(items - 1, PlayHelper.units(2).size());

    // Medium (1) has neither object, so it has the easy enemy count and one item fewer than easy.
    restart(1);
    assertNull(PlayHelper.unitAt(1, 0, 480, 40));
    assertNull(PlayHelper.unitAt(2, 6, 216, 232));
    assertEquals(enemies, PlayHelper.units(1).size());
    assertEquals(items - 1, PlayHelper.units(2).size());
  }
}
