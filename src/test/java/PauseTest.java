import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
  @Test
  public void hidingPausesAndSilencesShowingResumesMusicAndTheFirstKeyOnlyUnpauses() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    Player music = (Player) ((Object[]) GameHarness.get("sound"))[0];
    GameHarness.canvasCall("hideNotify");
    assertNotEquals(Player.STARTED, music.getState());
    GameHarness.canvasCall("showNotify");
    assertEquals(Player.STARTED, music.getState());

    GameHarness.startLevel(1, 0);
    GameHarness.canvasCall("hideNotify");
    int time = GameHarness.getInt("actionCount");
    int[] pos = ((int[]) GameHarness.unit(GameHarness.player(), "pos")).clone();
    GameHarness.frames(5);
    GameHarness.canvasCall("showNotify");
    GameHarness.frames(5);
    assertEquals(time, GameHarness.getInt("actionCount"));
    assertEquals(Boolean.TRUE, GameHarness.get("paused"));

    GameHarness.press('7');
    assertEquals(Boolean.FALSE, GameHarness.get("paused"));
    assertArrayEquals(pos, (int[]) GameHarness.unit(GameHarness.player(), "pos"));
    assertEquals("the world goes on", time + 1, GameHarness.getInt("actionCount"));
  }
}
