/*
 * Checks the in-game menu. The right soft key during play opens it, and its wheel puts Resume (id
 * 0) before the main items. Resume brings back the same player object at the same position with
 * the level clock unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InGameMenuTest {
  @Test
  public void softKeyOpensTheMenuWithResumeAndResumeReturnsToTheLevelAsLeft() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.startLevel(1, 0);
    GameHarness.hold(GameHarness.UP, 4);
    Object player = GameHarness.player();
    int[] pos = ((int[]) GameHarness.unit(player, "pos")).clone();
    int time = GameHarness.getInt("levelTime");

    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.until(3);
    assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, (int[]) GameHarness.get("itemIds"));
    GameHarness.frames(20);

    GameHarness.pick(0);
    GameHarness.untilPlaying();
    assertSame(player, GameHarness.player());
    assertArrayEquals(pos, (int[]) GameHarness.unit(player, "pos"));
    assertEquals(time, GameHarness.getInt("levelTime"));
    GameHarness.hold(GameHarness.UP, 1);
    // pos stores map units shifted left by 12; one held frame of UP adds 16 units to pos[2], so
    // movement carries on at its normal pace.
    assertEquals(pos[2] + (16 << 12), ((int[]) GameHarness.unit(player, "pos"))[2]);
  }
}
