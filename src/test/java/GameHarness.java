import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless host, then drives it the way
 * the phone does: key presses on GameCanvas and one paint call per frame. The canvas thread is
 * stopped so that each frame runs only when a test paints it.
 */
final class GameHarness {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  private static Graphics graphics;

  private GameHarness() {}

  static synchronized void start() throws Exception {
    if (graphics != null) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
    for (int i = 0; i < 200 && GameMidlet.canvas == null; i++) {
      Thread.sleep(20);
    }
    GameMidlet.canvas.stopThread();
    Thread.sleep(200);
    graphics = Image.createImage(176, 220).getGraphics();
  }

  static void frames(int count) {
    for (int i = 0; i < count; i++) {
      GameMidlet.canvas.paint(graphics);
    }
  }

  static void press(int keyCode) {
    GameMidlet.canvas.keyPressed(keyCode);
    GameMidlet.canvas.keyReleased(keyCode);
    frames(1);
  }

  static Object get(String name) throws Exception {
    Field field = GameMidlet.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  static void set(String name, Object value) throws Exception {
    Field field = GameMidlet.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  static Object call(String name) throws Exception {
    Method method = GameMidlet.class.getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(null);
  }
}
