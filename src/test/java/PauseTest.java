/*
 * Checks pausing in two ways. First through the notify calls MicroEmulator makes: hideNotify stops
 * the music and, in play, freezes the level clock and the player. showNotify restarts the music,
 * but play stays paused until a key, which only unpauses. Second, with the game thread running, a
 * resume that arrives just as the paused loop is about to wait must still wake it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
    int time = GameHarness.getInt("levelTime");
    int[] pos = ((int[]) GameHarness.unit(GameHarness.player(), "pos")).clone();
    GameHarness.frames(5);
    GameHarness.canvasCall("showNotify");
    GameHarness.frames(5);
    assertEquals(time, GameHarness.getInt("levelTime"));
    assertEquals(Boolean.TRUE, GameHarness.get("paused"));

    // The press runs one frame: levelTime advances by exactly one, while the unchanged position
    // shows the key did nothing but unpause.
    GameHarness.press('7');
    assertEquals(Boolean.FALSE, GameHarness.get("paused"));
    assertArrayEquals(pos, (int[]) GameHarness.unit(GameHarness.player(), "pos"));
    assertEquals("the world goes on", time + 1, GameHarness.getInt("levelTime"));
  }

  @Test
  public void aResumeThatComesJustBeforeThePausedLoopWaitsStillWakesIt() throws Exception {
    GameHarness.start();
    Object canvas = GameHarness.get("canvas");
    Field field = canvas.getClass().getDeclaredField("gameThread");
    field.setAccessible(true);
    GameHarness.canvasCall("pause");
    Thread thread;
    // Holding the canvas's monitor stops the paused loop just before it waits.
    synchronized (canvas) {
      GameHarness.canvasCall("startThread");
      thread = (Thread) field.get(null);
      // Waits up to a second (500 sleeps of 2 ms) until the thread is BLOCKED on the monitor held
      // here, so resume runs before the loop can reach its wait.
      for (int i = 0; i < 500 && thread.getState() != Thread.State.BLOCKED; i++) {
        Thread.sleep(2);
      }
      GameHarness.canvasCall("resume");
    }
    boolean running = false;
    // TIMED_WAITING is the state of the loop's timed sleep between frames; a thread left in an
    // untimed wait would show WAITING instead.
    for (int i = 0; i < 100 && !running; i++) {
      Thread.sleep(10);
      running = thread.getState() == Thread.State.TIMED_WAITING;
    }
    // Stopped again so that frames stay driven by hand for later tests in this JVM.
    GameHarness.canvasCall("stopThread");
    assertTrue("the loop sleeps between frames again", running);
  }
}
