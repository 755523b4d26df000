/*
 * Checks firing on level 1 after PlayHelper.arm has given weapons 1 to 3. Each shot costs its
 * weaponAmmoPerShot, and '#' steps to the next weapon with the index wrapping modulo 4. An emptied
 * weapon makes FIRE switch down instead of shooting. Shots at an enemy lower the summed enemy
 * health by no more than weaponDamage and redraw the HUD bar. Each switch is followed by 16 frames
 * before the weapon is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayFireTest {
  @Test
  public void eachWeaponSpendsItsAmmoHashSwitchesWeaponZeroRefillsAndShotsHurtEnemies() throws Exception {
    PlayHelper.play(1);
    PlayHelper.arm();
    assertEquals(3, PlayHelper.weapon());
    // One shot of each weapon at the north wall; '#' goes on to the next weapon (all have ammo).
    for (int i = 0; i < 4; i++) {
      int w = PlayHelper.weapon(), before = PlayHelper.ammo(w);
      GameHarness.hold(PlayHelper.FIRE, 1);
      assertEquals("weapon " + w, before - PlayHelper.table("weaponAmmoPerShot", w), PlayHelper.ammo(w));
      GameHarness.press('#');
      GameHarness.frames(16);
      assertEquals((w + 1) % 4, PlayHelper.weapon());
    }
    // After one full lap weapon 0 is back at weaponMaxAmmo, so the shot it spent has been
    // regained.
    assertEquals("weapon 0 regained its shot", PlayHelper.table("weaponMaxAmmo", 0), PlayHelper.ammo(0));

    // Weapon 1 fired empty: FIRE then switches down instead of shooting, and '#' skips it.
    GameHarness.press('#');
    GameHarness.press('#');
    GameHarness.frames(16);
    assertEquals(1, PlayHelper.weapon());
    int cost = PlayHelper.table("weaponAmmoPerShot", 1);
    // Fires until less than one shot's cost is left; the cap of 200 ends the loop if the ammo
    // never falls below the cost.
    for (int i = 0; i < 200 && PlayHelper.ammo(1) >= cost; i++) {
      GameHarness.hold(PlayHelper.FIRE, 1);
    }
    int left = PlayHelper.ammo(1);
    GameHarness.frames(12);
    GameHarness.hold(PlayHelper.FIRE, 1);
    GameHarness.frames(16);
    assertEquals(left, PlayHelper.ammo(1));
    assertEquals(0, PlayHelper.weapon());
    GameHarness.press('#');
    GameHarness.frames(16);
    assertEquals(2, PlayHelper.weapon());

    // Door D3 held open by standing in it: weapons 3 and 0 fire at the enemy coming in line.
    GameHarness.press('#');
    PlayHelper.toD3();
    PlayHelper.use();
    GameHarness.frames(16);
    PlayHelper.walk(PlayHelper.UP, 2);
    Object target = PlayHelper.enemy(5);
    assertNotNull(target);
    for (int i = 0; i < 2; i++) {
      int w = PlayHelper.weapon();
      PlayHelper.aim(target);
      int before = PlayHelper.enemyHealth(), ammo = PlayHelper.ammo(w);
      // Paints over the HUD strip so the bar colour and digit pixels checked below can only come
      // from a redraw caused by the shot.
      GameHarness.screen.getGraphics().fillRect(0, 196, 176, 24);
      GameHarness.hold(PlayHelper.FIRE, 1);
      int damage = before - PlayHelper.enemyHealth();
      assertEquals(ammo - PlayHelper.table("weaponAmmoPerShot", w), PlayHelper.ammo(w));
      // enemyHealth sums every enemy's health, floored at 0, so a hit must lower the sum by more
      // than 0 and by no more than the weapon's damage entry.
      assertTrue("weapon " + w + " did " + damage, damage > 0 && damage <= PlayHelper.table("weaponDamage", w));
      assertEquals("HUD bar redrawn", 0x404040, PlayHelper.pixel(2, 198));
      assertTrue("health and ammo digits", PlayHelper.count(0xFFFFFF, 20, 206, 40, 215) > 0
          && PlayHelper.count(0xFFFFFF, 122, 206, 142, 215) > 0);
      GameHarness.press('#');
      GameHarness.frames(16);
    }
  }
}
