/*
 * Fights every enemy of level 1 with the player invulnerable and armed. For each of six enemy
 * subtypes it records bit flags for chasing away from its spawn point, being in its firing state
 * and flashing from a hit. Each kind must then have all three flags and one new corpse, and
 * killCount must equal the number of enemies. A second test checks that distanceScaled(0, 0) is 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlayEnemyTest {
  /**
   * Flags are ORed per kind into seen; ALL is 1 | 2 | 4.
   */
  private static final int CHASED = 1, FIRED = 2, PAINED = 4, ALL = 7;

  /** Presses '#' until the weapon is the pending one, then waits for the switch. */
  private static void select(int weapon) throws Exception {
    for (int i = 0; i < 4 && GameHarness.getInt("pendingWeapon") != weapon; i++) {
      GameHarness.press('#');
    }
    GameHarness.frames(16);
  }

  @Test
  public void eachEnemyKindSpotsChasesShootsFlinchesAndDiesIntoACountedCorpse() throws Exception {
    PlayHelper.play(1);
    PlayHelper.invulnerable();
    PlayHelper.arm();
    List<Object> enemies = PlayHelper.units(1);
    int[] seen = new int[6];
    // Spawn points are stored by subtype, so one enemy per kind is assumed; a second enemy of the
    // same kind would overwrite the first entry.
    int[][] spawn = new int[6][];
    for (Object enemy : enemies) {
      spawn[PlayHelper.field(enemy, "subtype")] = PlayHelper.pos(enemy).clone();
    }
    int[] corpses = corpses();
    PlayHelper.toD3();
    PlayHelper.use();
    GameHarness.frames(16);
    PlayHelper.walk(PlayHelper.UP, 6);
    // 80 frames of watching give enemies time to spot, chase and fire before any shot is taken.
    for (int i = 0; i < 80; i++) {
      GameHarness.frames(1);
      observe(enemies, spawn, seen);
    }
    List<Object> alive = new ArrayList<>(enemies);
    // Up to 400 rounds, each aiming at the nearest living enemy and firing six one-frame shots;
    // enemies gone from units(1) drop out of alive.
    for (int i = 0; i < 400 && !alive.isEmpty(); i++) {
      Object target = alive.get(0);
      for (Object enemy : alive) {
        if (distance(enemy) < distance(target)) {
          target = enemy;
        }
      }
      // A target one shot of this weapon could kill is hit with the weak weapon 2 first, to flinch.
      int damage = PlayHelper.table("weaponDamage", PlayHelper.weapon());
      // Example: with weaponDamage 15 for the current weapon and a target at 10 health, weapon 2
      // is selected before aiming, provided it has ammo.
      if (PlayHelper.field(target, "health") <= damage && PlayHelper.weapon() != 2 && PlayHelper.ammo(2) > 0) {
        select(2);
      }
      PlayHelper.aim(target);
      for (int j = 0; j < 6; j++) {
        GameHarness.hold(PlayHelper.FIRE, 1);
        observe(enemies, spawn, seen);
      }
      alive.retainAll(PlayHelper.units(1));
    }
    for (int subtype = 0; subtype < 6; subtype++) {
      assertEquals("enemy kind " + subtype, ALL, seen[subtype]);
    }
    // Ten frames pass before corpses are counted again.
    GameHarness.frames(10);
    int[] after = corpses();
    for (int subtype = 0; subtype < 6; subtype++) {
      assertEquals("corpse of kind " + subtype, corpses[subtype] + 1, after[subtype]);
    }
    assertEquals(enemies.size(), GameHarness.getInt("killCount"));
  }

  @Test
  public void theDistanceBetweenUnitsOnOneSpotIsZero() throws Exception {
    GameHarness.start();
    assertEquals(0, GameHarness.call("distanceScaled", 0, 0));
  }

  /**
   * Counts corpses (units of kind 4) by subtype.
   */
  private static int[] corpses() throws Exception {
    int[] count = new int[6];
    for (Object corpse : PlayHelper.units(4)) {
      count[PlayHelper.field(corpse, "subtype")]++;
    }
    return count;
  }

  /** Marks, per kind, a chase away from its spawn point, the firing state and the pain flash. */
  private static void observe(List<Object> enemies, int[][] spawn, int[] seen) throws Exception {
    for (Object enemy : enemies) {
      int subtype = PlayHelper.field(enemy, "subtype"), state = PlayHelper.field(enemy, "state");
      boolean moved = !Arrays.equals(spawn[subtype], PlayHelper.pos(enemy));
      // State 2 counts as a chase only once the position differs from the spawn; hitFlash is
      // multiplied by PAINED, so a flash value of 1 sets bit 4.
      seen[subtype] |= (state == 2 && moved ? CHASED : 0) | (state == 3 ? FIRED : 0)
          | PlayHelper.field(enemy, "hitFlash") * PAINED;
    }
  }

  private static double distance(Object enemy) throws Exception {
    int[] a = PlayHelper.pos(enemy), b = PlayHelper.pos(PlayHelper.player());
    // Only pos[0] and pos[2] enter the distance; pos[1] is left out.
    return Math.hypot(a[0] - b[0], a[2] - b[2]);
  }
}
