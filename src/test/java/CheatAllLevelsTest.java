/*
 * Checks that the all-levels cheat (code index 1) toggles. Typed twice, it is off and the last
 * entry of the level wheel is refused. Typed once more, it is on and that entry starts its level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatAllLevelsTest {
  @Test
  public void whileOnTheLastLockedLevelCanBeChosen() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.pick(1);
    GameHarness.until(8);
    // Id 98 is difficulty 1, since startLevel picks 97 + difficulty.
    GameHarness.pick(98);
    GameHarness.until(4);
    int[] ids = (int[]) GameHarness.get("itemIds");
    int last = ids[ids.length - 1];

    CheatHelper.enter(1);
    CheatHelper.enter(1);
    assertEquals("off", false, ((boolean[]) GameHarness.get("cheatFlags"))[1]);
    GameHarness.frames(12);
    GameHarness.pick(last);
    GameHarness.frames(20);
    assertEquals("locked level refused while off", 4, GameHarness.screen());

    CheatHelper.enter(1);
    assertEquals("on", true, ((boolean[]) GameHarness.get("cheatFlags"))[1]);
    GameHarness.frames(12);
    GameHarness.pick(last);
    GameHarness.untilPlaying();
    // Level wheel ids are 100 plus the level number, so last - 100 is the chosen level.
    assertEquals(last - 100, GameHarness.getInt("currentLevel"));
  }
}
