import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLoadTest {
  @Test
  public void keysLeadFromTheStartThroughTheMenusIntoALoadedLevel() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    assertEquals(3, GameHarness.screen());

    GameHarness.startLevel(1, 0);
    Object player = GameHarness.player();
    assertNotNull(player);
    int[] pos = (int[]) GameHarness.unit(player, "pos");
    assertEquals(120 << 12, pos[0]);
    assertEquals(40 << 12, pos[2]);
    assertTrue(GameHarness.getInt("actorCount") > 10);
    GameHarness.frames(5);
    assertEquals(1, GameHarness.slotType());

    // Segs of a line with no side where they are seen (a side stored as 0) are drawn in the
    // sector of their leaf: all but one seg of the player's leaf lose their side, then a full turn.
    int leaf = (Integer) GameHarness.unit(player, "leaf");
    short[] sides = (short[]) GameHarness.get("lineSides"), lines = (short[]) GameHarness.get("segLines");
    byte[] seen = (byte[]) GameHarness.get("segSides");
    int first = ((short[]) GameHarness.get("subsectorFirstSegs"))[leaf];
    boolean kept = false;
    for (int seg = first; seg < first + ((byte[]) GameHarness.get("subsectorSegCounts"))[leaf]; seg++) {
      if (lines[seg] != -1 && kept) {
        sides[lines[seg] * 2 + seen[seg]] = -1;
      }
      kept |= lines[seg] != -1;
    }
    for (int i = 0; i < 4; i++) {
      PlayHelper.turn('3');
    }
    assertEquals(1, GameHarness.slotType());
  }
}
