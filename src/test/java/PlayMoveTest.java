/*
 * Moves the player on level 1 with the keys and checks position, heading and camera. Walking moves
 * y by a fixed step each tick, the camera follows x and z, and its height above the player
 * changes. '1' and '3' turn by exact quarters, '7' and '9' strafe, and LEFT and RIGHT turn by a
 * held amount. A wall stops the player short of it and then lets them slide along it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlayMoveTest {
  @Test
  public void keysWalkTurnAndStrafeTheViewFollowsAndWallsStopAndSlideThePlayer() throws Exception {
    PlayHelper.play(1);
    int x = PlayHelper.x(), y = PlayHelper.y();
    Set<Integer> eyeHeights = new HashSet<>();
    for (int i = 0; i < 3; i++) {
      PlayHelper.walk(PlayHelper.UP, 1);
      GameHarness.frames(1);
      int[] camera = (int[]) GameHarness.get("cameraPosition");
      int[] pos = PlayHelper.pos(PlayHelper.player());
      assertEquals(pos[0], camera[0]);
      assertEquals(pos[2], camera[2]);
      eyeHeights.add(camera[1] - pos[1]);
    }
    assertTrue("the view bobs while walking", eyeHeights.size() > 1);
    // Three one-tick walks give the step for one tick; a two-tick strafe later must move x by
    // twice this.
    int step = (PlayHelper.y() - y) / 3;
    assertTrue(step > 0);
    assertEquals(x, PlayHelper.x());
    PlayHelper.walk(PlayHelper.DOWN, 3);
    assertEquals(y, PlayHelper.y());

    PlayHelper.turn('3');
    assertEquals(90, PlayHelper.heading());
    assertEquals(PlayHelper.field(PlayHelper.player(), "angle"), GameHarness.getInt("angle"));
    PlayHelper.turn('1');
    PlayHelper.turn('1');
    assertEquals(270, PlayHelper.heading());
    PlayHelper.turn('3');
    assertEquals(0, PlayHelper.heading());

    PlayHelper.walk('9', 2);
    assertEquals(x + 2 * step, PlayHelper.x());
    assertEquals(y, PlayHelper.y());
    PlayHelper.walk('7', 2);
    assertEquals(x, PlayHelper.x());

    PlayHelper.walk(PlayHelper.RIGHT, 3);
    GameHarness.frames(20);
    int right = PlayHelper.heading();
    assertTrue(right > 0 && right < 45);
    PlayHelper.walk(PlayHelper.LEFT, 2);
    GameHarness.frames(20);
    int tilt = PlayHelper.heading();
    // The shorter LEFT hold turns only part of the way back, so the heading stays above 0 and
    // below the RIGHT result.
    assertTrue(tilt > 0 && tilt < right);

    // North wall of the start room at y 256: the player stops short of it, then slides east.
    PlayHelper.walk(PlayHelper.UP, 20);
    int stopY = PlayHelper.y(), stopX = PlayHelper.x();
    // halfSize has 12 fraction bits like pos, so shifting by 12 gives map units, and the player's
    // front edge must not pass the wall at y 256.
    assertTrue(stopY + (PlayHelper.field(PlayHelper.player(), "halfSize") >> 12) <= 256);
    PlayHelper.walk(PlayHelper.UP, 3);
    assertEquals(stopY, PlayHelper.y());
    assertTrue("slides along the wall", PlayHelper.x() > stopX);
  }
}
