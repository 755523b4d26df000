/*
 * Plays level 1 through the placeholder map with PlayHelper's routes. It enters the secret alcove
 * S twice to check that the secret count rises only once, then collects both keys by way of D1 and
 * the lift, opens D2 and uses the exit switch in room C. Each walk and turn starts from the
 * position and heading the previous step left, so the steps only work in this order. At the end it
 * checks that the level is over and the next one unlocked, and that FIRE on the stats screen
 * brings the shown counts up to the real ones.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayExitTest {
  @Test
  public void theSecretCountsOnceAndTheExitSwitchEndsTheLevelOnTheStatsScreen() throws Exception {
    PlayHelper.play(1);
    PlayHelper.walk(PlayHelper.UP, 5);
    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 8);
    // The left turn and eight ticks north put the player in S, the level's one secret.
    assertEquals(1, GameHarness.getInt("secretCount"));
    assertEquals(1, GameHarness.getInt("totalSecrets"));
    // Two right turns reverse the heading, so the player steps out of S and back in, and the count
    // must not rise again.
    PlayHelper.turn('3');
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 2);
    PlayHelper.turn('3');
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 2);
    assertEquals(PlayHelper.S, PlayHelper.field(PlayHelper.player(), "sector"));
    assertEquals("counted once", 1, GameHarness.getInt("secretCount"));

    // Key 1, D1, the lift and key 2, D2, and the exit switch in room C.
    PlayHelper.turn('3');
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 8);
    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 5);
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 5);
    PlayHelper.turn('1');
    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 5);
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 2);
    PlayHelper.throughD1();
    PlayHelper.toLift();
    PlayHelper.use();
    GameHarness.frames(8);
    PlayHelper.rideLift();
    PlayHelper.walk(PlayHelper.UP, 7);
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 5);
    PlayHelper.use();
    GameHarness.frames(16);
    PlayHelper.walk(PlayHelper.UP, 17);
    assertEquals(1, GameHarness.slotType());
    PlayHelper.use();
    GameHarness.until(11);
    assertEquals(7, GameHarness.slotType());
    assertEquals(3, GameHarness.getInt("phase"));
    assertEquals("level 2 unlocked", GameHarness.getInt("currentLevel") + 1, GameHarness.getInt("lastUnlockedLevel"));
    GameHarness.press(PlayHelper.FIRE);
    assertEquals(GameHarness.getInt("secretCount"), GameHarness.getInt("shownSecrets"));
    assertEquals(GameHarness.getInt("itemCount"), GameHarness.getInt("shownItems"));
    assertEquals(GameHarness.getInt("killCount"), GameHarness.getInt("shownKills"));
  }
}
