/*
 * Toggles the automap with '*' on level 1 and reads the screen. Green pixels in a box near the
 * centre are the player's arrow, red pixels are walls, and the red crosshair pixel shows that the
 * normal view is back. The alcove wall only shows on the map after a left and right turn has
 * brought it into view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayMapTest {
  private static final int ARROW = 0x00FF00, WALL = 0xFF0000;

  private static int arrow() throws Exception {
    return PlayHelper.count(ARROW, 82, 92, 94, 104);
  }

  /** Where the map draws the west wall of the secret alcove S, seen from the start facing north. */
  private static int alcoveWall() throws Exception {
    return PlayHelper.count(WALL, 40, 68, 44, 82);
  }

  @Test
  public void starShowsAndHidesTheMapOfTheLinesSeenWithThePlayersArrow() throws Exception {
    PlayHelper.play(1);
    GameHarness.frames(1);
    assertEquals("crosshair", WALL, PlayHelper.pixel(88, 98));
    assertEquals(0, arrow());

    GameHarness.press('*');
    assertEquals(1, GameHarness.getInt("automap"));
    assertTrue(arrow() > 0);
    assertTrue("north wall, seen", PlayHelper.count(WALL, 60, 40, 76, 48) > 0);
    assertEquals("alcove wall, not seen yet", 0, alcoveWall());

    GameHarness.press('*');
    assertEquals(0, GameHarness.getInt("automap"));
    assertEquals(0, arrow());
    assertEquals(WALL, PlayHelper.pixel(88, 98));

    PlayHelper.turn('1');
    PlayHelper.turn('3');
    GameHarness.press('*');
    assertTrue("alcove wall, seen", alcoveWall() > 0);
  }
}
