/*
 * Checks that the full-weapons cheat (code index 3) sets one owned bit per weaponMaxAmmo entry and
 * fills every ammo slot to its maximum.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CheatFullWeaponsTest {
  @Test
  public void everyWeaponIsOwnedWithFullAmmo() throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.startLevel(1, 0);
    int[] maxAmmo = (int[]) GameHarness.get("weaponMaxAmmo");
    // One bit per weapon: with four maxima this is (1 << 4) - 1 = 15.
    int allWeapons = (1 << maxAmmo.length) - 1;
    assertNotEquals(allWeapons, GameHarness.getInt("ownedWeapons"));

    CheatHelper.enter(3);
    GameHarness.frames(12);
    assertEquals(allWeapons, GameHarness.getInt("ownedWeapons"));
    assertArrayEquals(maxAmmo, (int[]) GameHarness.get("ammo"));
  }
}
