/*
 * Checks damage and death in one level started once by PlayHelper.play(1). The tests run in name
 * order, so the shield check comes before the death test, which ends in a restarted level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayDeathTest {
  @BeforeClass
  public static void startLevel() throws Exception {
    PlayHelper.play(1);
  }

  @Test
  public void aShieldHalvesTheDamageTaken() throws Exception {
    Object player = PlayHelper.player();
    Method takeDamage = player.getClass().getDeclaredMethod("takeDamage", int.class);
    takeDamage.setAccessible(true);
    int health = PlayHelper.health();
    takeDamage.invoke(player, 10);
    assertEquals(health - 10, PlayHelper.health());
    // shieldTimer is set as a static field (null target) and cleared afterwards, so the next test
    // takes full damage.
    player.getClass().getField("shieldTimer").setInt(null, 180);
    takeDamage.invoke(player, 10);
    // With the shield on, 10 damage costs 10 / 2 = 5, so health ends 15 below where it started.
    assertEquals(health - 10 - 10 / 2, PlayHelper.health());
    player.getClass().getField("shieldTimer").setInt(null, 0);
  }

  @Test
  public void shotsKillThePlayerAndFireAfterTheDeathTimeRestartsTheLevelUnarmed() throws Exception {
    int startX = PlayHelper.x(), startY = PlayHelper.y();
    PlayHelper.arm();
    // Armed, the player is taken to door D3 and uses it; 16 frames let the door rise before two
    // steps forward.
    PlayHelper.toD3();
    PlayHelper.use();
    GameHarness.frames(16);
    PlayHelper.walk(PlayHelper.UP, 2);
    int health = PlayHelper.health();
    // Up to 2000 frames for the shots to bring health to 0, checking every frame that health never
    // rises.
    for (int i = 0; i < 2000 && PlayHelper.health() > 0; i++) {
      GameHarness.frames(1);
      assertTrue(PlayHelper.health() <= health);
      health = PlayHelper.health();
    }
    Object dead = PlayHelper.player();
    assertEquals(0, PlayHelper.health());
    assertTrue((Boolean) dead.getClass().getMethod("dying").invoke(dead));

    // Using right after death starts no transition; after 30 more frames the same dead player is
    // still current, and the next use restarts the level.
    PlayHelper.use();
    assertEquals("too early to restart", 0, GameHarness.getInt("transitionFrames"));
    GameHarness.frames(30);
    assertSame(dead, PlayHelper.player());
    PlayHelper.use();
    GameHarness.untilPlaying();
    assertNotSame(dead, PlayHelper.player());
    // The restart gives a new player at the start position with 100 health. Only weapon 0 is owned
    // (mask 1) and selected, with weaponAmmoGrant[0] ammo and none for weapons 1 to 3.
    assertEquals(startX, PlayHelper.x());
    assertEquals(startY, PlayHelper.y());
    assertEquals(100, PlayHelper.health());
    assertEquals(1, GameHarness.getInt("ownedWeapons"));
    assertEquals(0, PlayHelper.weapon());
    assertEquals(PlayHelper.table("weaponAmmoGrant", 0), PlayHelper.ammo(0));
    assertEquals(0, PlayHelper.ammo(1) + PlayHelper.ammo(2) + PlayHelper.ammo(3));
  }
}
