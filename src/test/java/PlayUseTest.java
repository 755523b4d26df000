import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayUseTest {
  /** The lowest ceiling around a sector, which a door opens to. */
  private static int doorTop(int... neighbours) throws Exception {
    int top = Integer.MAX_VALUE;
    for (int sector : neighbours) {
      top = Math.min(top, PlayHelper.ceiling(sector));
    }
    return top;
  }

  @Test
  public void useOpensDoorsWithTheirKeysAndLiftsAndCrossingALineFiresIt() throws Exception {
    PlayHelper.play(1);
    PlayHelper.invulnerable();
    int d1Closed = PlayHelper.ceiling(PlayHelper.D1);
    PlayHelper.walk(PlayHelper.UP, 12);
    PlayHelper.use();
    GameHarness.frames(20);
    assertEquals("D1 refused without key 1", d1Closed, PlayHelper.ceiling(PlayHelper.D1));

    // Key 1, then D3 (no key): it stays open over the player in it, and else opens, waits, closes.
    PlayHelper.walk(PlayHelper.DOWN, 2);
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 5);
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 5);
    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 2);
    int d3Top = doorTop(PlayHelper.A, PlayHelper.E), d3Closed = PlayHelper.ceiling(PlayHelper.D3);
    PlayHelper.use();
    GameHarness.frames(16);
    assertEquals(d3Top, PlayHelper.ceiling(PlayHelper.D3));
    PlayHelper.walk(PlayHelper.UP, 2);
    assertEquals(PlayHelper.D3, PlayHelper.field(PlayHelper.player(), "sector"));
    int lowest = d3Top;
    for (int i = 0; i < 100; i++) {
      GameHarness.frames(1);
      lowest = Math.min(lowest, PlayHelper.ceiling(PlayHelper.D3));
    }
    // Never lower than the 64 units a unit needs above its floor (Unit.canMoveTo).
    assertTrue("stays open over the player", lowest - PlayHelper.floor(PlayHelper.D3) >= 64);
    PlayHelper.walk(PlayHelper.DOWN, 2);
    GameHarness.frames(100);
    assertEquals(d3Closed, PlayHelper.ceiling(PlayHelper.D3));
    PlayHelper.use();
    GameHarness.frames(16);
    assertEquals(d3Top, PlayHelper.ceiling(PlayHelper.D3));
    GameHarness.frames(30);
    assertEquals("waits open", d3Top, PlayHelper.ceiling(PlayHelper.D3));
    GameHarness.frames(40);
    assertEquals("closed again", d3Closed, PlayHelper.ceiling(PlayHelper.D3));

    // Back to D1 with key 1: '0' opens it, and it stays open.
    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 7);
    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 7);
    PlayHelper.turn('3');
    int wFloor = PlayHelper.floor(PlayHelper.W);
    GameHarness.press('0');
    GameHarness.frames(76);
    assertEquals(doorTop(PlayHelper.A, PlayHelper.B), PlayHelper.ceiling(PlayHelper.D1));

    // Over the walk-over line into B: alcove W's floor lowers to B's.
    PlayHelper.walk(PlayHelper.UP, 2);
    assertEquals(wFloor, PlayHelper.floor(PlayHelper.W));
    PlayHelper.walk(PlayHelper.UP, 1);
    GameHarness.frames(10);
    assertEquals(PlayHelper.floor(PlayHelper.B), PlayHelper.floor(PlayHelper.W));

    // The lift lowers to B's floor, waits, and rises back.
    PlayHelper.toLift();
    int liftTop = PlayHelper.floor(PlayHelper.L);
    PlayHelper.use();
    GameHarness.frames(8);
    assertEquals(PlayHelper.floor(PlayHelper.B), PlayHelper.floor(PlayHelper.L));
    GameHarness.frames(60);
    assertEquals(liftTop, PlayHelper.floor(PlayHelper.L));
  }
}
