import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuStartTest {
  @Test
  public void splashThenTwoPrologueDialogsThenTitleThenMainMenu() throws Exception {
    GameHarness.start();
    assertEquals("splash with the loading bar first", 1, GameHarness.getInt("screenId"));
    GameHarness.until(0);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.until(1);
    // The second dialog is left alone: it closes by itself once its text has scrolled out.
    GameHarness.until(2);

    // A key during the title page's fade-in is ignored.
    GameHarness.press(GameHarness.FIRE);
    GameHarness.frames(1);
    assertEquals(2, GameHarness.screen());
    GameHarness.frames(12);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.until(3);
  }
}
