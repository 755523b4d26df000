/*
 * Runs a full-screen loop on its own thread that repaints at about 12 frames per second. Each
 * paint calls GameMidlet.update and then GameMidlet.render, so game logic advances once per
 * painted frame. startThread, stopThread, pause and resume steer the loop through the static
 * gameThread and paused fields and the canvas monitor. Key events set and clear bits in the static
 * keyState mask through getKeyMask, and hideNotify and showNotify pause and resume the loop and
 * its sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static int keyState;
  /**
   * run compares this against its own thread, so setting it to null or starting a new thread makes
   * an older loop exit.
   */
  private static volatile Thread gameThread;
  private static volatile boolean paused;

  public GameCanvas() {
    setFullScreenMode(true);
  }

  public final synchronized void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final synchronized void stopThread() {
    gameThread = null;
    notify();
  }

  public static synchronized void pause() {
    // No notify here: a loop in its timed wait finishes that wait and then blocks in the paused
    // loop.
    paused = true;
  }

  public final synchronized void resume() {
    paused = false;
    notify();
  }

  public final synchronized void paint(Graphics graphics) {
    GameMidlet.update();
    GameMidlet.render(graphics);
  }

  public final void run() {
    Thread thread = Thread.currentThread();

    while (thread == gameThread) {
      // Both conditions are rechecked after every wake, because both resume and stopThread call
      // notify. They are tested under the monitor, so a notify cannot come between test and wait.
      synchronized (this) {
        while (paused && thread == gameThread) {
          try {
            wait();
          } catch (Exception e) {}
        }
      }
      if (!paused) {
        final long time = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long delta = System.currentTimeMillis() - time;
        // keep roughly 12 frames per second
        if (delta < 83L) {
          synchronized (this) {
            try {
              // A frame taking 30 ms waits 53 ms, keeping each cycle near 83 ms. The notify from
              // resume or stopThread can end the wait early.
              wait(83L - delta);
            } catch (Exception e) {}
          }
        } else {
          Thread.yield();
        }
      }
    }
  }

  /**
   * Game actions are tested before raw key codes, so a key mapped to a direction gets the
   * direction bit. An unmapped key returns 0, which leaves keyState unchanged on both press and
   * release.
   */
  public static final int getKeyMask(final int keyCode) {
    final int gameAction = GameMidlet.canvas.getGameAction(keyCode);

    if (gameAction == Canvas.UP) {
      return 0x01;
    } else if (gameAction == Canvas.DOWN) {
      return 0x02;
    } else if (gameAction == Canvas.RIGHT) {
      return 0x08;
    } else if (gameAction == Canvas.LEFT) {
      return 0x04;
    } else if (gameAction == Canvas.FIRE) {
      return 0x10;
    } else if (keyCode == Canvas.KEY_STAR) {
      return 0x200;
    } else if (keyCode == Canvas.KEY_POUND) {
      return 0x800;
    } else if (keyCode == Canvas.KEY_NUM7) {
      return 0x80;
    } else if (keyCode == Canvas.KEY_NUM9) {
      return 0x100;
    } else if (keyCode == Canvas.KEY_NUM0) {
      return 0x400;
    } else if (keyCode == Canvas.KEY_NUM1) {
      return 0x20;
    } else if (keyCode == Canvas.KEY_NUM3) {
      return 0x40;
    } else {
      return 0;
    }
  }

  public final synchronized void keyPressed(final int keyCode) {
    // Key codes -6 and -7 go to onSoftKey with 0 and 1 and set no keyState bit.
    if (keyCode == -6) {
      GameMidlet.onSoftKey(0);
      return;
    }
    if (keyCode == -7) {
      GameMidlet.onSoftKey(1);
      return;
    }
    keyState |= GameCanvas.getKeyMask(keyCode);
    GameMidlet.onKeyPressed(keyCode);
  }

  public final void keyReleased(final int keyCode) {
    keyState &= ~GameCanvas.getKeyMask(keyCode);
  }

  public final void hideNotify() {
    GameCanvas.pause();
    GameMidlet.paused = true;
    GameMidlet.stopAllSounds();
    // Cleared so that no key bit stays set after the canvas is hidden.
    GameCanvas.keyState = 0;
  }

  public final void showNotify() {
    resume();
    GameMidlet.refreshSound();
    GameMidlet.markDirty();
  }
}
