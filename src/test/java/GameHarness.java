import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless host, loaded by MicroEmulator's
 * own MIDlet class loader (which serves the MIDlet's resources), then drives it the way the phone
 * does: key presses on GameCanvas and one paint call per frame. The canvas thread is stopped so
 * that a frame runs only when a test paints it. The MIDlet's classes live in that loader, so
 * fields and methods are reached by reflection.
 */
final class GameHarness {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static Class<?> game;
  /** The phone screen: every frame is painted on it, so the view and HUD can be read back. */
  static Image screen;
  private static Object canvas;
  private static Graphics graphics;

  private GameHarness() {}

  static synchronized void start() throws Exception {
    if (game != null) {
      return;
    }
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "GameMidlet"});
    for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == null || canvas == null); i++) {
      Thread.sleep(20);
      if (MIDletBridge.getCurrentMIDlet() != null) {
        game = MIDletBridge.getCurrentMIDlet().getClass();
        canvas = get("canvas");
      }
    }
    invoke(canvas, "stopThread");
    Thread.sleep(300);
    screen = Image.createImage(176, 220);
    graphics = screen.getGraphics();
  }

  static void frames(int count) throws Exception {
    for (int i = 0; i < count; i++) {
      invoke(canvas, "paint", graphics);
    }
  }

  /** Presses and releases a key, then runs one frame. */
  static void press(int keyCode) throws Exception {
    invoke(canvas, "keyPressed", keyCode);
    invoke(canvas, "keyReleased", keyCode);
    frames(1);
  }

  /** Holds a key for the given number of frames. */
  static void hold(int keyCode, int count) throws Exception {
    invoke(canvas, "keyPressed", keyCode);
    frames(count);
    invoke(canvas, "keyReleased", keyCode);
  }

  /** Calls a GameCanvas method, as MicroEmulator does (e.g. hideNotify, showNotify). */
  static Object canvasCall(String name) throws Exception {
    return invoke(canvas, name);
  }

  static Object get(String name) throws Exception {
    Field field = game.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  static int getInt(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  static void set(String name, Object value) throws Exception {
    Field field = game.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  static Object call(String name, Object... args) throws Exception {
    return invoke(null, name, args);
  }

  /** The screen id (handleMenuAction's first argument) of the current slot, -1 for none. */
  static int screen() throws Exception {
    int slot = getInt("activeSlot");
    return slot < 0 ? -1 : ((int[]) get("slotScreens"))[slot];
  }

  /**
   * Runs frames until the current screen has the given id and takes keys (no transition, a
   * panel's fade done); fails after 400 frames.
   */
  static void until(int screenId) throws Exception {
    for (int i = 0; i < 400; i++) {
      if (screen() == screenId && getInt("transitionFrames") == 0 && getInt("screenId") == 2
          && (slotType() != 3 || getInt("slotDelay") >= 12)) {
        return;
      }
      frames(1);
    }
    throw new AssertionError("screen " + screenId + " not reached; at " + screen());
  }

  /** The type of the current slot: 1 game screen, 2 wheel, 3 panel ... 7 stats. */
  static int slotType() throws Exception {
    int slot = getInt("activeSlot");
    return slot < 0 ? 0 : ((int[]) get("slotStates"))[slot];
  }

  /** The id under the wheel's selector. */
  static int selectedId() throws Exception {
    int[] ids = (int[]) get("itemIds");
    return ids[Math.floorMod(getInt("cursorIndex"), ids.length)];
  }

  /** From a fresh start: both prologue dialogs and the title page, skipped by FIRE. */
  static void toMainMenu() throws Exception {
    until(0);
    press(FIRE);
    until(1);
    press(FIRE);
    until(2);
    frames(12);
    press(FIRE);
    until(3);
  }

  /** Turns the current wheel right until the item is under the selector, then picks it. */
  static void pick(int id) throws Exception {
    for (int i = 0; i < 10 && selectedId() != id; i++) {
      press(RIGHT);
      frames(8);
    }
    press(FIRE);
  }

  /** From the main menu: New game, the difficulty, the level, its briefing, until play starts. */
  static void startLevel(int difficulty, int level) throws Exception {
    pick(1);
    until(8);
    pick(97 + difficulty);
    until(4);
    pick(100 + level);
    untilPlaying();
  }

  /** Runs frames, closing a briefing dialog if one shows, until the game screen is current. */
  static void untilPlaying() throws Exception {
    for (int i = 0; i < 400 && !(slotType() == 1 && getInt("screenId") == 2 && getInt("transitionFrames") == 0); i++) {
      if (screen() == 10 && getInt("transitionFrames") == 0) {
        press(FIRE);
      }
      frames(1);
    }
    if (slotType() != 1) {
      throw new AssertionError("game screen not reached; at screen " + screen());
    }
  }

  static Object player() throws Exception {
    return get("player");
  }

  /** A public int or int[] field of a Unit. */
  static Object unit(Object unit, String name) throws Exception {
    return unit.getClass().getField(name).get(unit);
  }

  private static Object invoke(Object target, String name, Object... args) throws Exception {
    Class<?> type = target == null ? game : target.getClass();
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
          method.setAccessible(true);
          try {
            return method.invoke(target, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
              throw (Exception) e.getCause();
            }
            throw e;
          }
        }
      }
    }
    throw new NoSuchMethodException(name);
  }
}
