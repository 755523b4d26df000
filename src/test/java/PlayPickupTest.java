/*
 * Plays level 1 on difficulty 0 and checks pickups by walking over them on fixed routes. The first
 * row gives weapons 1 to 3, with ammo capped at weaponMaxAmmo. The second row adds 10 to weapons 1
 * and 2 but leaves weapon 3's ammo item on the floor because that weapon is full. Keys, the
 * shield, health and the boost each set their counter or timer, and health at 100 leaves the
 * health item in place. A second test calls shotDamage directly, with the static boostTimer first
 * at 0 and then at 180, to compare the damage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class PlayPickupTest {
  private static final int KEY_ICON = 0xE0C000;

  private static int owned() throws Exception {
    return GameHarness.getInt("ownedWeapons");
  }

  @Test
  public void walkingOverPickupsGivesWeaponsAmmoHealthPowersAndKeysUnlessNotNeeded() throws Exception {
    PlayHelper.play(0);
    // Both items are found now by kind 2, subtype and map position, so later checks can see
    // whether they are gone from the unit list.
    Object shield = PlayHelper.unitAt(2, 7, -40, 120), health = PlayHelper.unitAt(2, 6, 216, 232);
    assertNotNull(shield);
    assertNotNull(health);
    PlayHelper.walk('7', 5);
    GameHarness.frames(16);
    for (int w = 1; w <= 3; w++) {
      assertTrue((owned() & 1 << w) != 0);
      assertEquals(Math.min(PlayHelper.table("weaponAmmoGrant", w), PlayHelper.table("weaponMaxAmmo", w)), PlayHelper.ammo(w));
    }
    assertEquals(3, PlayHelper.weapon());
    int ammo1 = PlayHelper.ammo(1), ammo2 = PlayHelper.ammo(2);
    PlayHelper.walk('9', 12);
    assertEquals(ammo1 + 10, PlayHelper.ammo(1));
    assertEquals(ammo2 + 10, PlayHelper.ammo(2));
    assertNotNull("weapon 3 is full, its ammo stays", PlayHelper.unitAt(2, 5, 216, 40));

    PlayHelper.walk(PlayHelper.UP, 10);
    assertEquals(1, GameHarness.getInt("collectedKeys"));
    assertTrue(PlayHelper.count(KEY_ICON, 77, 204, 88, 215) > 0);
    assertEquals(0, PlayHelper.count(KEY_ICON, 91, 204, 102, 215));

    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 12);
    assertNotNull("health is full, the health item stays", PlayHelper.unitAt(2, 6, 24, 200));

    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 5);
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 4);
    assertFalse(PlayHelper.units(2).contains(shield));
    assertTrue(PlayHelper.field(PlayHelper.player(), "shieldTimer") > 0);

    // Hurt by the enemies behind D3, then, once it has shut, the health item by it is taken.
    PlayHelper.turn('3');
    PlayHelper.turn('3');
    PlayHelper.walk(PlayHelper.UP, 16);
    PlayHelper.use();
    // Waits up to 300 frames until the player has been hurt and D3's ceiling has come down to 0.
    for (int i = 0; i < 300 && (PlayHelper.health() == 100 || PlayHelper.ceiling(PlayHelper.D3) > 0); i++) {
      GameHarness.frames(1);
    }
    int hurt = PlayHelper.health();
    assertTrue(hurt < 100);
    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 7);
    assertFalse(PlayHelper.units(2).contains(health));
    // The health item adds 25, capped at 100: from 60 the player gets 85, and from 90 only 100.
    assertEquals(Math.min(hurt + 25, 100), PlayHelper.health());

    // Through D1 and the lift for key 2, then the boost in the lowered alcove W.
    PlayHelper.turn('1');
    PlayHelper.walk(PlayHelper.UP, 7);
    PlayHelper.turn('3');
    PlayHelper.throughD1();
    PlayHelper.toLift();
    PlayHelper.use();
    GameHarness.frames(8);
    PlayHelper.rideLift();
    assertEquals(3, GameHarness.getInt("collectedKeys"));
    assertTrue(PlayHelper.count(KEY_ICON, 91, 204, 102, 215) > 0);
    PlayHelper.walk(PlayHelper.UP, 16);
    assertTrue(PlayHelper.field(PlayHelper.player(), "boostTimer") > 0);
    assertEquals("every counted item", GameHarness.getInt("totalItems"), GameHarness.getInt("itemCount"));

    // The boost shows walls and floor in inverted colours, each channel 255 minus itself.
    PlayHelper.turn('3');
    PlayHelper.turn('3');
    int[] boosted = view();
    for (int i = 0; i < 200 && PlayHelper.field(PlayHelper.player(), "boostTimer") > 0; i++) {
      GameHarness.frames(1);
    }
    GameHarness.frames(1);
    int[] plain = view();
    for (int i = 0; i < plain.length; i++) {
      // XOR with 0xFFFFFF is 255 minus each channel, so plain 0x204080 must show as 0xDFBF7F while
      // boosted.
      assertEquals(plain[i] ^ 0xFFFFFF, boosted[i]);
    }
  }

  /** Points of the 3D view below the ceiling, clear of the crosshair and the weapon. */
  private static int[] view() throws Exception {
    int[] points = new int[12];
    for (int i = 0; i < points.length; i++) {
      // Samples a 4 by 3 grid: x is 8, 58, 108 or 158 and y is 68, 98 or 128.
      points[i] = PlayHelper.pixel(8 + i % 4 * 50, 68 + i / 4 * 30);
    }
    return points;
  }

  @Test
  public void theBoostDoublesTheDamageOfAShot() throws Exception {
    GameHarness.start();
    Field boost = GameHarness.game.getClassLoader().loadClass("Unit").getField("boostTimer");
    int saved = boost.getInt(null);
    // boostTimer is a static field of Unit, so it is set on the class with a null target and put
    // back afterwards.
    boost.setInt(null, 0);
    int plain = (Integer) GameHarness.call("shotDamage", 0, 0, 65536);
    boost.setInt(null, 180);
    int boosted = (Integer) GameHarness.call("shotDamage", 0, 0, 65536);
    boost.setInt(null, saved);
    assertTrue(plain > 0);
    assertEquals(2 * plain, boosted);
  }
}
