/*
 * Checks the main-menu wheel. RIGHT and LEFT move the selector one item, and FIRE while the wheel
 * still turns is ignored. The left soft key picks the selected item, and the right soft key goes
 * back: first from that item's screen, then from the menu to the title page.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuWheelTest {
  @Test
  public void leftAndRightTurnTheWheelSoftKeysPickOrGoBack() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    // No game under way: no "Resume" (id 0).
    assertArrayEquals(new int[] {1, 2, 3, 4, 5}, (int[]) GameHarness.get("itemIds"));
    assertEquals(1, GameHarness.selectedId());

    GameHarness.press(GameHarness.RIGHT);
    // Picking while the wheel still turns does nothing.
    GameHarness.press(GameHarness.FIRE);
    assertEquals(3, GameHarness.screen());
    GameHarness.frames(8);
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.frames(8);
    GameHarness.press(GameHarness.LEFT);
    GameHarness.frames(8);
    // From item 1, RIGHT twice and LEFT once leave item 2, so the first RIGHT counted though the
    // FIRE after it did nothing.
    assertEquals(2, GameHarness.selectedId());

    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.until(5);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.until(3);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.until(2);
  }
}
