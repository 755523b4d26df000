/*
 * Checks that a stray key inside a cheat code restarts matching. All but the last letter of the
 * full-weapons code are typed, then '0', then the last letter. No code is accepted, and weapons
 * and ammo stay as before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatMistypedTest {
  @Test
  public void aWrongKeyBeforeTheLastLetterRestartsTheCodeSoNothingHappens() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.startLevel(1, 0);
    int weapons = GameHarness.getInt("ownedWeapons");
    // A copy, so that any later change to the game's own array shows against it.
    int[] ammo = ((int[]) GameHarness.get("ammo")).clone();

    // The full weapons code with '0', a key no letter gives, before its last letter.
    int length = CheatHelper.code(3).length();
    CheatHelper.type(3, 0, length - 1);
    GameHarness.press('0');
    CheatHelper.type(3, length - 1, length);
    GameHarness.frames(12);

    assertEquals("no notice", 0, GameHarness.getInt("cheatNoticeTimer"));
    // lastCheatIndex holds -1 when no code has been accepted.
    assertEquals("no code accepted", -1, GameHarness.getInt("lastCheatIndex"));
    assertEquals(weapons, GameHarness.getInt("ownedWeapons"));
    assertArrayEquals(ammo, (int[]) GameHarness.get("ammo"));
  }
}
