import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuPagesTest {
  @Test
  public void helpAndCreditsScrollTurnPagesAndGoBackToTheirItem() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    for (int item : new int[] {3, 4}) {
      GameHarness.pick(item);
      GameHarness.until(3 + item);
      assertEquals(2, ((String[]) GameHarness.get("pageTexts")).length);
      assertEquals(0, GameHarness.getInt("pageIndex"));

      // Up at the top stays at the top; down scrolls one line when the page is longer than the
      // box (the credits' first page is; the help's first page fits).
      GameHarness.press(GameHarness.UP);
      assertEquals(0, GameHarness.getInt("pageScrollTarget"));
      GameHarness.press(GameHarness.DOWN);
      assertEquals(item == 4, GameHarness.get("pageScrollable"));
      assertEquals(item == 4 ? 65536 : 0, GameHarness.getInt("pageScrollTarget"));

      GameHarness.press(GameHarness.RIGHT);
      assertEquals(1, GameHarness.getInt("pageIndex"));
      assertEquals("a new page starts at its top", 0, GameHarness.getInt("pageScrollTarget"));
      GameHarness.press(GameHarness.LEFT);
      assertEquals(0, GameHarness.getInt("pageIndex"));

      GameHarness.press(GameHarness.SOFT_RIGHT);
      GameHarness.until(3);
      assertEquals(item, GameHarness.selectedId());
    }
  }
}
