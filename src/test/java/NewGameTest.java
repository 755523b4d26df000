/*
 * Walks the new-game path: the difficulty wheel (screen 8, ids 97 to 99, with 98 selected first),
 * then the level wheel (screen 4, eight levels), where a locked level is refused. Then come the
 * briefing dialog (screen 10), the loading screen titled with the level's name, and play in phase
 * 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void difficultyThenLevelListWithLocksThenBriefingThenLoadingThenPlay() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.pick(1);
    GameHarness.until(8);
    assertArrayEquals(new int[] {97, 98, 99}, (int[]) GameHarness.get("itemIds"));
    assertEquals(98, GameHarness.selectedId());
    GameHarness.pick(97);
    GameHarness.until(4);
    assertEquals(8, ((int[]) GameHarness.get("itemIds")).length);
    // Id 97 gives difficulty 0, matching startLevel's 97 + difficulty.
    assertEquals(0, GameHarness.getInt("difficulty"));

    // Nothing is unlocked yet: level 2 is locked and refused.
    assertEquals(Boolean.TRUE, GameHarness.call("isMenuItemLocked", 101));
    GameHarness.pick(101);
    GameHarness.frames(14);
    assertEquals(4, GameHarness.screen());

    GameHarness.pick(100);
    GameHarness.until(10);
    GameHarness.press(GameHarness.FIRE);
    // screenId 1 is the splash with the loading bar; up to 30 frames are allowed for it to appear
    // after the briefing closes.
    for (int i = 0; i < 30 && GameHarness.getInt("screenId") != 1; i++) {
      GameHarness.frames(1);
    }
    assertEquals(GameHarness.call("getLevelName", 0), GameHarness.get("loadingTitle"));
    GameHarness.untilPlaying();
    assertEquals(0, GameHarness.getInt("currentLevel"));
    assertEquals(2, GameHarness.getInt("phase"));
  }
}
