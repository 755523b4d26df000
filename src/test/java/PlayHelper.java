import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps for the Play*Test classes: a level started from the menus, the player's keys, the
 * routes through the placeholder map (its plan is in the README), and the game's state read back. Positions are map units.
 */
final class PlayHelper {
  static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
      RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE;
  /** Sectors of the placeholder map. */
  static final int A = 0, S = 1, D1 = 2, B = 3, L = 4, W = 5, D3 = 8, E = 9;

  private PlayHelper() {}

  /** Starts the game and, through the menus, level 1 on the given difficulty. */
  static void play(int difficulty) throws Exception {
    GameHarness.start();
    GameHarness.toMainMenu();
    GameHarness.startLevel(difficulty, 0);
  }

  static Object player() throws Exception {
    return GameHarness.player();
  }

  /** A field of a unit, public or not (static Unit fields too). */
  static int field(Object unit, String name) throws Exception {
    Field field = unit.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.getInt(unit);
  }

  static int[] pos(Object unit) throws Exception {
    return (int[]) GameHarness.unit(unit, "pos");
  }

  static int x() throws Exception {
    return pos(player())[0] >> 12;
  }

  static int y() throws Exception {
    return pos(player())[2] >> 12;
  }

  /** Heading in degrees clockwise from north. */
  static int heading() throws Exception {
    return field(player(), "angle") >> 16;
  }

  static int health() throws Exception {
    return field(player(), "health");
  }

  static int weapon() throws Exception {
    return GameHarness.getInt("currentWeapon");
  }

  static int ammo(int weapon) throws Exception {
    return ((int[]) GameHarness.get("ammo"))[weapon];
  }

  /** An entry of one of the game's int tables (e.g. the weapon tables). */
  static int table(String name, int index) throws Exception {
    return ((int[]) GameHarness.get(name))[index];
  }

  static int ceiling(int sector) throws Exception {
    return ((short[]) GameHarness.get("ceilingHeights"))[sector];
  }

  static int floor(int sector) throws Exception {
    return ((short[]) GameHarness.get("floorHeights"))[sector];
  }

  static void walk(int key, int ticks) throws Exception {
    GameHarness.hold(key, ticks);
  }

  /** A quick quarter turn, '1' left or '3' right; it takes three ticks. */
  static void turn(int key) throws Exception {
    GameHarness.press(key);
    GameHarness.frames(2);
  }

  static void use() throws Exception {
    GameHarness.press(FIRE);
  }

  /**
   * Types the invulnerability code (cheatCodes[0], each letter on its key by the game's keyForLetter),
   * then undoes the quarter turns its '3's made.
   */
  static void invulnerable() throws Exception {
    int heading = field(player(), "angle");
    CheatHelper.enter(0);
    GameHarness.frames(13);
    for (int i = 0; i < 4 && field(player(), "angle") != heading; i++) {
      turn('1');
    }
  }

  static int pixel(int x, int y) throws Exception {
    int[] rgb = new int[1];
    GameHarness.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** How many pixels of the colour lie in the box from (x0, y0) to (x1, y1) inclusive. */
  static int count(int color, int x0, int y0, int x1, int y1) throws Exception {
    int n = 0;
    for (int x = x0; x <= x1; x++) {
      for (int y = y0; y <= y1; y++) {
        n += pixel(x, y) == color ? 1 : 0;
      }
    }
    return n;
  }

  /** The units of one kind: 1 enemy, 2 item, 4 corpse. */
  static List<Object> units(int kind) throws Exception {
    List<Object> list = new ArrayList<>();
    Object[] actors = (Object[]) GameHarness.get("actors");
    for (int i = GameHarness.getInt("actorCount"); --i >= 0; ) {
      if (field(actors[i], "kind") == kind) {
        list.add(actors[i]);
      }
    }
    return list;
  }

  /** The unit of a kind and subtype standing at the map position, or null. */
  static Object unitAt(int kind, int subtype, int x, int y) throws Exception {
    for (Object unit : units(kind)) {
      if (field(unit, "subtype") == subtype && pos(unit)[0] >> 12 == x && pos(unit)[2] >> 12 == y) {
        return unit;
      }
    }
    return null;
  }

  static Object enemy(int subtype) throws Exception {
    for (Object unit : units(1)) {
      if (field(unit, "subtype") == subtype) {
        return unit;
      }
    }
    return null;
  }

  static int enemyHealth() throws Exception {
    int sum = 0;
    for (Object unit : units(1)) {
      sum += Math.max(field(unit, "health"), 0);
    }
    return sum;
  }

  /** Turns with LEFT and RIGHT, as a player taps them, until the unit is straight ahead. */
  static void aim(Object target) throws Exception {
    for (int i = 0; i < 30; i++) {
      int[] from = pos(player());
      int[] to = pos(target);
      double want = Math.toDegrees(Math.atan2(to[0] - from[0], to[2] - from[2]));
      double diff = ((want - field(player(), "angle") / 65536.0) % 360 + 540) % 360 - 180;
      if (Math.abs(diff) < 1.5) {
        return;
      }
      if (Math.abs(diff) > 60) {
        turn(diff > 0 ? '3' : '1');
        continue;
      }
      // A held turn key turns by its speed, which is 0.9 of the last one plus 1 degree a tick.
      int sign = diff > 0 ? 1 : -1, ticks = 0;
      double speed = field(player(), "turnSpeed") / 65536.0 * sign, sum = 0;
      while (true) {
        speed = Math.max(speed * 0.9 + 1, 1);
        if (ticks > 0 && sum + speed > Math.abs(diff)) {
          break;
        }
        sum += speed;
        ticks++;
      }
      walk(sign > 0 ? RIGHT : LEFT, ticks);
      GameHarness.frames(3);
    }
  }

  /** Both pickup rows from the start; weapons 1-3 owned, the switch to 3 done. */
  static void arm() throws Exception {
    walk('9', 7);
    walk('7', 12);
    walk('9', 5);
    GameHarness.frames(16);
  }

  /** From the start, facing north: to (232, 120) facing door D3 (route 4). */
  static void toD3() throws Exception {
    walk(UP, 5);
    turn('3');
    walk(UP, 7);
  }

  /** From (120, 232) facing north with key 1: through D1 and over the walk-over line to (120, 280). */
  static void throughD1() throws Exception {
    use();
    GameHarness.frames(16);
    walk(UP, 3);
  }

  /** From (120, 280) facing north: up to (232, 424) facing the lift L (route 8). */
  static void toLift() throws Exception {
    walk(UP, 9);
    turn('3');
    walk(UP, 7);
  }

  /** From (232, 424) facing the lower lift: on it for key 2, up with it, off facing west. */
  static void rideLift() throws Exception {
    walk(UP, 3);
    GameHarness.frames(60);
    turn('3');
    turn('3');
    walk(UP, 3);
  }
}
