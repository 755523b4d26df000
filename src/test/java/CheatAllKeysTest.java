import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatAllKeysTest {
  @Test
  public void bothKeyIconsShowAndTheLockedDoorOpens() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.startLevel(1, 0);
    int[] before = CheatHelper.hudFrame();
    CheatHelper.enter(2);
    int[] after = CheatHelper.hudFrame();
    // drawHud places the two key icons at (77,204) and (91,204).
    assertNotEquals("key 1 icon", before[205 * 176 + 78], after[205 * 176 + 78]);
    assertNotEquals("key 2 icon", before[205 * 176 + 92], after[205 * 176 + 92]);

    // Door D1 (key 1) ahead: use it, wait for it to rise, walk through past its far side (y 272).
    CheatHelper.faceNorth();
    GameHarness.hold(GameHarness.UP, 12);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.frames(16);
    GameHarness.hold(GameHarness.UP, 4);
    assertTrue("through the locked door", ((int[]) GameHarness.unit(GameHarness.player(), "pos"))[2] > 272 << 12);
  }
}
