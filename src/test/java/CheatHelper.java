import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Types the game's cheat codes on the keypad through GameCanvas: each letter of cheatCodes[i] is
 * read at run time and turned into its key code by the game's own keyForLetter, the mapping
 * matchCheat uses.
 */
final class CheatHelper {
  private CheatHelper() {}

  static String code(int index) throws Exception {
    return ((String[]) GameHarness.get("cheatCodes"))[index];
  }

  static int key(char letter) throws Exception {
    return ((Number) GameHarness.call("keyForLetter", letter)).intValue();
  }

  /** Types the letters of code index from..to-1, one key press (and frame) each. */
  static void type(int index, int from, int to) throws Exception {
    String code = code(index);
    for (int i = from; i < to; i++) {
      GameHarness.press(key(code.charAt(i)));
    }
  }

  /** Types a whole code and checks that its notice is showing (counted from 12 drawn frames). */
  static void enter(int index) throws Exception {
    type(index, 0, code(index).length());
    assertEquals("notice of the code just typed", index, GameHarness.getInt("lastCheatIndex"));
    assertEquals("notice shows for 12 frames", 11, GameHarness.getInt("cheatNoticeTimer"));
  }

  /**
   * Typing turns the player 90 degrees for every letter on the '3' key (up to a full turn still to
   * go, 30 degrees a frame); waits for that, then turns back to north with the '1' key.
   */
  static void faceNorth() throws Exception {
    GameHarness.frames(13);
    for (int i = 0; i < 4 && (Integer) GameHarness.unit(GameHarness.player(), "angle") != 0; i++) {
      GameHarness.press('1');
      GameHarness.frames(4);
    }
    assertEquals(0, GameHarness.unit(GameHarness.player(), "angle"));
  }

  /**
   * Paints frames on a fresh image until any cheat notice is over and then 8 more, so that the HUD,
   * which is drawn only in frames after a change (at least every 7 frames), is on it; returns its
   * pixels.
   */
  static int[] hudFrame() throws Exception {
    Image image = Image.createImage(176, 220);
    Graphics graphics = image.getGraphics();
    Object canvas = GameHarness.get("canvas");
    for (int i = 0; i < 8; i++) {
      i = GameHarness.getInt("cheatNoticeTimer") > 0 ? 0 : i;
      canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, graphics);
    }
    int[] rgb = new int[176 * 220];
    image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
    return rgb;
  }
}
