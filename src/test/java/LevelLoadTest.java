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
  }
}
