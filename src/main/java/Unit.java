/**
 * kind selects behaviour: 1 from spawn, 2 from spawnItem, 3 from spawnPlayer and 4 from spawnCorpse. Only
 * kinds 1 and 3 run update logic.
 */
public final class Unit {
  /**
   * Four entries per subtype, indexed from subtype << 2: sprite id, animation id, palette id (-1
   * reads tablePalettes instead), and scale.
   */
  public static final int[] typeInfo = {48, 54, -1, 2048, 48, 54, 46, 2048, 49, 55, -1, 4096, 49, 55, 47, 4096, 50, 56, -1, 4096, 51, 57, -1, 4096};
  /**
   * Indexed by subtype, like the arrays below. Sizes and ranges share the position units where
   * 65536 is the player's halfSize.
   */
  public static final int[] halfSizes = {98304, 98304, 126976, 126976, 180224, 126976};
  private static final int[] maxHealth = {15, 25, 200, 120, 120, 300};
  private static final int[] baseDamage = {5, 2, 2, 25, 15, 6};
  /**
   * scaledDamage gives full baseDamage within nearRange and falls linearly to zero at farRange.
   */
  private static final int[] nearRange = {512 << 10, 512 << 10, 256 << 10, 384 << 10, 640 << 10, 384 << 10};
  private static final int[] farRange = {1024 << 10, 1024 << 10, 512 << 10, 768 << 10, 896 << 10, 1024 << 10};
  /**
   * Number of fireShot calls in one firing state, counted down through shotsLeft.
   */
  private static final int[] shotCounts = {1, 5, 10, 1, 1, 5};
  /**
   * Updates spent moving in the chase state before the unit decides whether to fire.
   */
  private static final int[] chaseTimes = {24, 24, 48, 36, 24, 36};
  /**
   * Multiplied by 4096 per update, so speed 4 moves 16384 per update along angle.
   */
  private static final int[] moveSpeeds = {4, 4, 2, 3, 5, 4};
  public int kind;
  public int subtype;
  public int[] pos;
  public int halfSize;
  public int leaf;
  public int sector;
  public int angle;
  public int frameImage;
  public int sheet;
  public int palette;
  public int animSet;
  public int scale;
  public int width;
  public int height;
  public int yOffset;
  /**
   * Enemies use 0 idle, 2 chase, 3 firing and 4 dying; the player uses 0 standing, 1 moving and 2
   * dying.
   */
  public int state;
  public int timer;
  public int health;
  public int[] viewPos;
  /**
   * Set to 1 on a non-lethal hit; updateEnemy clears it after 3 updates, and while set the hit row
   * (row 2) is shown.
   */
  private int hitFlash;
  private int hitTimer;
  private int shotsLeft;
  /**
   * The player-only fields below are static and shared, so spawnPlayer resets them.
   */
  public static int turnSpeed;
  public static int damageFlash;
  public static int pickupFlash;
  public static int deathTimer;
  public static int fireCooldown;
  public static int shieldTimer;
  public static int boostTimer;
  /**
   * Pending turn from addTurn, used up in steps of 1966080 per update before manual turning
   * applies.
   */
  public static int turnImpulse;

  private void init(final int kind, final int subtype) {
    this.kind = kind;
    this.subtype = subtype;
    pos = new int[3];
    viewPos = new int[3];
  }

  /**
   * A paletteId of -1 takes the palette stored for the sheet instead of loading one.
   */
  private void setSprite(final int spriteId, final int paletteId, final int scale) {
    sheet = GameMidlet.tableSlotFor(spriteId);
    this.scale = scale;

    if (paletteId == -1) {
      palette = GameMidlet.tablePalettes[sheet];
      return;
    }

    palette = GameMidlet.loadPaletteResource(paletteId);
  }

  private void setFrame(final int frame) {
    frameImage = GameMidlet.getFrameSlot(sheet, frame);
    // The frame size is multiplied by scale, so a scale of 4096 multiplies it by 4096 and 2048 by
    // half that.
    width = GameMidlet.slotWidth(frameImage) * scale;
    height = GameMidlet.slotHeight(frameImage) * scale;
    yOffset = GameMidlet.getFrameYOffset(sheet, frame);
  }

  public final int getLight() {
    if (kind == 1) {
      return getEnemyShade();
    } else if (kind == 2) {
      if (subtype == 9 || subtype == 10) {
        // With sin in the range ±65536, subtypes 9 and 10 pulse between about 129 and 255.
        // Subtypes 7 and 8 pulse between about 1 and 255 at twice the rate.
        return 0xC0 + 0x3F * GameMidlet.sin(0xF0000 * GameMidlet.levelTime) / 0x10000;
      } else if (subtype == 7 || subtype == 8) {
        return 0x80 + 0x7F * GameMidlet.sin(0x1E0000 * GameMidlet.levelTime) / 0x10000;
      }
    }
    return GameMidlet.sectorLights[sector] & 255;
  }

  public final void animate() {
    if (kind == 1) {
      updateAnimation();
    }
  }

  public final void update() {
    if (kind == 1) {
      updateEnemy();
    } else if (kind == 3) {
      updatePlayer();
    }
  }

  private void updateCell() {
    // Called after every position change, so leaf and sector always match pos.
    leaf = GameMidlet.findLeafIndex(pos[0], pos[2]);
    sector = GameMidlet.sectorOfSubsector(leaf);

    // Bit 1 is cleared when counted, so each marked cell raises secretCount only the first time the
    // player enters it.
    if (kind == 3 && (GameMidlet.sectorSpecials[sector] & 1) != 0) {
      GameMidlet.sectorSpecials[sector] &= ~1;
      GameMidlet.secretCount++;
    }
  }

  public final void computeHeight() {
    // The height becomes the highest floor under any of the four box corners, so the unit rests on
    // the highest ledge it overlaps.
    int tmp = Integer.MIN_VALUE;

    int ca = 4;
    // ca counts 3 to 0. Bit 0 picks the x side and bit 1 picks the z side of the box.
    while (--ca >= 0) {
      final int tmp1 = (ca & 1) == 0 ? -halfSize : halfSize;
      final int tmp2 = (ca & 2) == 0 ? -halfSize : halfSize;
      tmp = GameMidlet.maxOf(tmp, GameMidlet.floorHeightAt(pos[0] + tmp1, pos[2] + tmp2));
    }

    pos[1] = tmp;
    if (kind == 1 && subtype == 4) {
      // Subtype 4 enemies are lifted 98304 above the floor.
      pos[1] += 98304;
    }
  }

  /**
   * Slides the step along walls, then pushes out of an overlapping object, then checks the result
   * and restores the old position if the box is blocked. Height and cell are refreshed at the end
   * either way.
   */
  private void move(int dx, int dz) {
    final int oldX = pos[0];
    final int oldZ = pos[2];
    GameMidlet.setFilter(4, 0);
    GameMidlet.movingUnit = this;

    // slide along any wall hit by one of the four corners
    int ca = 4;
    while (--ca >= 0) {
      final int tmp = (ca & 1) == 0 ? -halfSize : halfSize;
      final int tmp1 = (ca & 2) == 0 ? -halfSize : halfSize;

      // A ray from each corner along the step detects walls; each hit reduces the step, so later
      // corners test the same start with the remaining step.
      if (GameMidlet.isBlocked(oldX + tmp, oldZ + tmp1, oldX + tmp + dx, oldZ + tmp1 + dz)) {
        final int tmp2 = GameMidlet.hitWall;
        if (GameMidlet.segLines[tmp2] != -1) {
          final short la = GameMidlet.segVertices[tmp2 << 1];
          final short lb = GameMidlet.segVertices[(tmp2 << 1) + 1];
          // Vertex coordinates are shifted left 12 to reach position units.
          final int tmp3 = GameMidlet.vertices[la << 1] << 12;
          final int tmp4 = GameMidlet.vertices[(la << 1) + 1] << 12;
          final int tmp5 = GameMidlet.vertices[lb << 1] << 12;
          // (tmp6, tmp7) is perpendicular to the wall. After normalising, the step's part along it
          // is removed. For a wall along the x axis the normal points along z, so only dz is
          // cancelled.
          final int tmp6 = tmp4 - (GameMidlet.vertices[(lb << 1) + 1] << 12);
          final int tmp7 = tmp5 - tmp3;
          final int tmp8 = GameMidlet.distanceScaled(tmp6, tmp7);
          final int tmp9 = GameMidlet.fixedDiv(tmp6, tmp8);
          final int tmp10 = GameMidlet.fixedDiv(tmp7, tmp8);
          final int tmp11 = GameMidlet.dotProduct(dx, dz, tmp9, tmp10);
          dx -= GameMidlet.fixedMul(tmp11, tmp9);
          dz -= GameMidlet.fixedMul(tmp11, tmp10);
        }
      }
    }

    GameMidlet.setFilter(0, 4);
    GameMidlet.setExcluded(this);
    // The moving unit itself is excluded so it cannot collide with itself.
    Unit tmp12 = GameMidlet.findObjectAt(oldX + dx, oldZ + dz, halfSize);

    // push out of an overlapping object
    if (tmp12 != null) {
      final int tmp13 = tmp12.pos[0] - (oldX + dx);
      final int tmp14 = tmp12.pos[2] - (oldZ + dz);
      final int tmp15 = GameMidlet.distanceScaled(tmp13, tmp14);
      final int tmp16 = GameMidlet.fixedDiv(tmp13, tmp15);
      final int tmp17 = GameMidlet.fixedDiv(tmp14, tmp15);
      // Overlap is the sum of half sizes minus the centre distance. Example: 65536 + 98304 -
      // 131072 = 32768 is pushed back along the line between centres.
      final int tmp18 = halfSize + tmp12.halfSize - tmp15;
      dx -= GameMidlet.fixedMul(tmp18, tmp16);
      dz -= GameMidlet.fixedMul(tmp18, tmp17);
    }

    pos[0] = oldX + dx;
    pos[2] = oldZ + dz;
    GameMidlet.setFilter(4, 0);
    GameMidlet.movingUnit = this;

    // Tests the segment from corner ca to corner ca + 1, with 3 wrapping to 0 through the bit
    // masks. Any blocked segment restores the old position.
    ca = 4;
    while (--ca >= 0) {
      final int cah = (ca & 1) == 0 ? -halfSize : halfSize;
      final int caz = (ca & 2) == 0 ? -halfSize : halfSize;
      final int cbh = (ca + 1 & 1) == 0 ? -halfSize : halfSize;
      final int cbz = (ca + 1 & 2) == 0 ? -halfSize : halfSize;

      if (GameMidlet.isBlocked(pos[0] + cah, pos[2] + caz, pos[0] + cbh, pos[2] + cbz)) {
        pos[0] = oldX;
        pos[2] = oldZ;
        break;
      }
    }

    // For the player, any vertex of a solid segment inside the box also restores the old position.
    if (kind == 3) {
      ca = GameMidlet.segSides.length;
      while (--ca >= 0) {
        if (GameMidlet.isSolidAt(ca)) {
          for (int cb = 0; cb < 2; cb++) {
            final short l = GameMidlet.segVertices[(ca << 1) + cb];
            final int x = GameMidlet.vertices[l << 1] << 12;
            final int z = GameMidlet.vertices[(l << 1) + 1] << 12;
            if (x >= pos[0] - halfSize && x <= pos[0] + halfSize && z >= pos[2] - halfSize && z <= pos[2] + halfSize) {
              pos[0] = oldX;
              pos[2] = oldZ;
              break;
            }
          }
        }
      }
    }

    GameMidlet.setFilter(0, 4);
    GameMidlet.setExcluded(this);
    // A remaining overlap with another object after the adjustments cancels the move.
    if (GameMidlet.findObjectAt(pos[0], pos[2], halfSize) != null) {
      pos[0] = oldX;
      pos[2] = oldZ;
    }

    // Only a crossed edge with a linked face and a zero segSides entry triggers touchFace.
    if (kind == 3) {
      GameMidlet.setFilter(2, 0);
      if (GameMidlet.isBlocked(oldX, oldZ, pos[0], pos[2])) {
        final int cev = GameMidlet.hitWall;
        final short l;

        if ((l = GameMidlet.segLines[cev]) != -1 && GameMidlet.segSides[cev] == 0) {
          touchFace(l);
        }
      }
    }

    updateCell();
    computeHeight();
  }

  private void touchFace(final int id) {
    if (kind == 3) {
      activate(id);
    }
  }

  /**
   * Returns false if the face's bit 1 is set or either side's index is -1. It also fails when the
   * far floorHeights value is more than 98304 above pos[1], or more than 98304 below it for
   * non-players.
   */
  public final boolean canMoveTo(final int line, final int side) {
    if ((GameMidlet.lineFlags[line] & 1) != 0) return false;

    final short nearSide;
    // lineSides holds two entries per face; side picks the near one and 1 - side the far one.
    if ((nearSide = GameMidlet.lineSides[(line << 1) + side]) == -1) return false;

    final short farSide;
    if ((farSide = GameMidlet.lineSides[(line << 1) + (1 - side)]) == -1) return false;

    final byte nearSector = GameMidlet.sideSectors[nearSide];
    final byte farSector = GameMidlet.sideSectors[farSide];

    // 98304 >> 12 is 24, so a step up of more than 24 map units is refused.
    if (GameMidlet.floorHeights[farSector] << 12 > pos[1] + 98304) return false;
    else if (kind != 3 && GameMidlet.floorHeights[farSector] << 12 < pos[1] - 98304) return false;

    // The lower of the two ceilings, converted to position units, bounds the gap.
    final int ceh = GameMidlet.minValue(GameMidlet.ceilingHeights[nearSector], GameMidlet.ceilingHeights[farSector]) << 12;

    // Needs 262144 (4 << 16) between pos[1] and the lower ceilingHeights value. The ceilingHeights value
    // must also sit more than 262144 above the higher floorHeights value.
    if (pos[1] + 262144 > ceh) return false;
    if (ceh - (GameMidlet.maxOf(GameMidlet.floorHeights[nearSector], GameMidlet.floorHeights[farSector]) << 12) <= 262144) return false;

    return true;
  }

  public final void spawn(final int x, final int z, final int angle, final int subtype) {
    init(1, subtype);
    pos[0] = x;
    pos[2] = z;
    this.angle = angle;
    setSprite(typeInfo[subtype << 2], typeInfo[(subtype << 2) + 2], typeInfo[(subtype << 2) + 3]);
    animSet = GameMidlet.loadAnimation(typeInfo[(subtype << 2) + 1]);
    setFrame(0);
    halfSize = halfSizes[subtype];
    health = maxHealth[subtype];
    // A random starting timer staggers the idle sight checks of different enemies.
    timer = GameMidlet.randomInt(0, 12);
    state = 0;
    hitFlash = 0;
    updateCell();
    computeHeight();
  }

  private void die() {
    GameMidlet.killCount++;
    // State 4 plays the death row, and updateEnemy then swaps the unit for a corpse.
    state = 4;
    timer = 0;
  }

  public final void hit(final Unit lb, final int damage) {
    // Ignored once health is at or below zero, so die and its killCount increment run only once
    // per enemy.
    if (health <= 0) return;
    if (lb == GameMidlet.player) {
      GameMidlet.queueSound(78 + GameMidlet.randomInt(0, 2) * 5);
    }

    health -= damage;
    if (health <= 0) {
      die();
    } else {
      hitFlash = 1;
      hitTimer = 0;
    }
  }

  private final int scaledDamage(final int distance) {
    int tmp = 65536;
    if (distance > nearRange[subtype]) {
      // Example for subtype 0: a distance of 786432 lies halfway between 524288 and 1048576. tmp
      // becomes 32768, so damage is 5 * 32768 >> 16 = 2. Beyond farRange tmp turns negative and
      // the damage is at most zero.
      tmp -= GameMidlet.fixedDiv(distance - nearRange[subtype], farRange[subtype] - nearRange[subtype]);
    }

    return baseDamage[subtype] * tmp >> 16;
  }

  private final void startFire() {
    shotsLeft = shotCounts[subtype];
    state = 3;
    timer = 0;
  }

  private void fireShot() {
    timer = 0;
    final int heading = GameMidlet.vectorAngle(pos[0] - GameMidlet.player.pos[0], pos[2] - GameMidlet.player.pos[2]);
    final int sx = pos[0];
    final int sz = pos[2];
    final int dx = GameMidlet.fixedMul(farRange[subtype], GameMidlet.sin(heading));
    final int dz = GameMidlet.fixedMul(farRange[subtype], GameMidlet.cos(heading));
    final int ex = sx + dx;
    final int ez = sz + dz;
    GameMidlet.setFilter(3, 1);
    // Damage is dealt only when the ray of farRange length is blocked and hitActor is set. The
    // damage is scaled by the distance to that unit's edge.
    if (!GameMidlet.isBlocked(sx, sz, ex, ez) || GameMidlet.hitActor == null) return;

    final Unit lg = GameMidlet.hitActor;
    // The distance is measured to the edge of the hit unit, not to its centre.
    final int damage = this.scaledDamage(GameMidlet.distanceScaled(sx - lg.pos[0], sz - lg.pos[2]) - lg.halfSize);

    if (damage > 0) {
      lg.takeDamage(damage);
    }
  }

  private int getEnemyShade() {
    // Full brightness on the last frame of the firing row (row 4). Other frames use the sector
    // light.
    if (state == 3 && timer == GameMidlet.getFrameCount(animSet, 4) - 1) {
      return 255;
    } else {
      return GameMidlet.sectorLights[sector] & 255;
    }
  }

  private void updateAnimation() {
    final int current;
    final int tmp;
    final int tmp1;

    // Rows used: 0 idle, 1 chase (looping on timer), 2 hit, 3 death and 4 fire. The timer indexes
    // the death and fire rows directly.
    if (hitFlash == 1) {
      current = animSet;
      tmp = 2;
      tmp1 = 0;
    } else {
      switch (state) {
        case 2:
          current = animSet;
          tmp = 1;
          tmp1 = timer % GameMidlet.getFrameCount(animSet, 1);
          break;
        case 3:
          current = animSet;
          tmp = 4;
          tmp1 = timer;
          break;
        case 4:
          current = animSet;
          tmp = 3;
          tmp1 = timer;
          break;
        default:
          current = animSet;
          tmp = 0;
          tmp1 = 0;
      }
    }

    setFrame(GameMidlet.getAnimFrame(current, tmp, tmp1));
  }

  private void updateEnemy() {
    if (hitFlash == 1 && ++hitTimer >= 3) {
      hitFlash = 0;
    }

    switch (state) {
      case 0:
        // The sight test runs only once every 13 updates.
        if (++timer > 12) {
          timer = 0;
          if (canSeePlayer()) {
            onPlayerSpotted();
          }
        }
        break;
      case 1:
        break;
      case 2:
        move(GameMidlet.fixedMul(moveSpeeds[subtype] * 4096, GameMidlet.sin(angle)), GameMidlet.fixedMul(moveSpeeds[subtype] * 4096, GameMidlet.cos(angle)));
        if (++timer > chaseTimes[subtype]) {
          // After chaseTimes updates, the unit fires if the player's edge is within farRange;
          // otherwise it recomputes its heading and chases again.
          if (distanceToPlayer() <= farRange[subtype]) {
            startFire();
          } else {
            startChase();
          }
        }
        break;
      case 3:
        // Each pass through the fire row uses one shot. With shotCounts 1, shotsLeft drops to 0
        // and fires, then to -1 and ends the firing state, giving exactly shotCounts shots.
        if (++timer >= GameMidlet.getFrameCount(animSet, 4)) {
          shotsLeft--;
          if (shotsLeft >= 0) {
            fireShot();
          } else {
            startChase();
          }
        }
        break;
      case 4:
        // death animation finished: leave a drop in place of the enemy
        if (++timer >= GameMidlet.getFrameCount(animSet, 3)) {
          GameMidlet.removeObject(this);
          final Unit ul = new Unit();
          // The drop uses the enemy's own subtype, and spawnCorpse shows the last frame of its
          // death row.
          ul.spawnCorpse(pos[0], pos[2], 0 + subtype);
          GameMidlet.addObject(ul);
        }
    }
  }

  private final void startChase() {
    // The heading comes from the offset between this unit and the player at the moment the chase
    // starts and is not updated during the chase.
    angle = GameMidlet.vectorAngle(pos[0] - GameMidlet.player.pos[0], pos[2] - GameMidlet.player.pos[2]);
    state = 2;
    timer = 0;
  }

  private void onPlayerSpotted() {
    startChase();
  }

  private final int distanceToPlayer() {
    return GameMidlet.distanceScaled(GameMidlet.player.pos[0] - pos[0], GameMidlet.player.pos[2] - pos[2]) - GameMidlet.player.halfSize;
  }

  private final boolean canSeePlayer() {
    // The cheap leaf test runs first. The ray test is only needed when it allows sight.
    if (GameMidlet.cannotSee(leaf, GameMidlet.player.leaf)) return false;

    final int sx = pos[0];
    final int sz = pos[2];
    final int ex = GameMidlet.player.pos[0];
    final int ez = GameMidlet.player.pos[2];
    GameMidlet.setFilter(3, 0);

    if (!GameMidlet.isBlocked(sx, sz, ex, ez)) {
      return true;
    } else {
      return false;
    }
  }

  public final void spawnItem(final int x, final int z, final int subtype) {
    init(2, subtype);
    pos[0] = x;
    pos[2] = z;
    setSprite(52, -1, 4096);
    // Items take their frame from their subtype, and halfSize comes from the scaled frame width.
    setFrame(subtype);
    halfSize = width / 2;
    updateCell();
    computeHeight();
  }

  /**
   * Only subtypes up to 2 or from 7 up add to itemCount when collected.
   */
  public final boolean countsAsItem() {
    if (subtype <= 2 || subtype >= 7) {
      return true;
    } else {
      return false;
    }
  }

  public final void spawnCorpse(final int x, final int z, final int subtype) {
    init(4, subtype);
    pos[0] = x;
    pos[2] = z;
    final int tmp;
    // The corpse shows the last frame of the subtype's death row (row 3).
    final int tmp1 = GameMidlet.getAnimFrame(tmp = GameMidlet.loadAnimation(typeInfo[(subtype << 2) + 1]), 3, GameMidlet.getFrameCount(tmp, 3) - 1);
    setSprite(typeInfo[subtype << 2], typeInfo[(subtype << 2) + 2], typeInfo[(subtype << 2) + 3]);
    setFrame(tmp1);
    halfSize = halfSizes[subtype];
    updateCell();
    computeHeight();
  }

  public final void spawnPlayer(final int x, final int z, final int theta) {
    init(3, 0);
    pos[0] = x;
    pos[2] = z;
    angle = theta;
    halfSize = 65536;
    health = 100;
    GameMidlet.markDirty();
    // Level statistics and the shared static player timers restart with each player spawn.
    GameMidlet.secretCount = 0;
    GameMidlet.killCount = 0;
    GameMidlet.itemCount = 0;
    fireCooldown = 0;
    deathTimer = 0;
    pickupFlash = 0;
    damageFlash = 0;
    shieldTimer = 0;
    boostTimer = 0;
    turnImpulse = 0;
    GameMidlet.clearKeys();
    state = 0;
    updateCell();
    computeHeight();
  }

  private boolean isHurt() {
    if (health < 100) {
      return true;
    } else {
      return false;
    }
  }

  private void heal(final int amount) {
    // Health stays within 0 to 100, so a pickup of 25 at 90 gives 100.
    this.health = GameMidlet.clampValue(this.health + amount, 0, 100);
    GameMidlet.markDirty();
  }

  /**
   * Weapons are refused only when the weapon is owned and canTakeAmmo is false. Ammo needs canTakeAmmo for
   * the matching weapon, health needs the player hurt, and any other type is always accepted.
   */
  private boolean canCollect(final int type) {
    // Subtypes 0 to 2 are weapons 1 to 3, 3 to 5 are ammo for those weapons, and 6 is health.
    if (type <= 8) {
      if (type <= 2) {
        if (GameMidlet.hasWeapon(1 + type) && !GameMidlet.canTakeAmmo(1 + type)) {
          return false;
        } else {
          return true;
        }
      } else if (type <= 5) {
        return GameMidlet.canTakeAmmo(1 + (type - 3));
      } else if (type == 6) {
        return isHurt();
      }
    }

    return true;
  }

  private void collect(final Unit lb) {
    final int type = lb.subtype;

    if (canCollect(type)) {
      if (type <= 2) {
        GameMidlet.queueSound(71);
        GameMidlet.giveWeapon(1 + type);
      } else if (type <= 5) {
        GameMidlet.queueSound(72);
        GameMidlet.addAmmo(1 + (type - 3), 10);
      } else if (type <= 6) {
        GameMidlet.queueSound(72);
        heal(25);
      } else if (type <= 7) {
        GameMidlet.queueSound(71);
        // minValue caps the timer at 180 rather than stacking, so a pickup at 50 left sets 180.
        shieldTimer = GameMidlet.minValue(shieldTimer + 180, 180);
      } else if (type <= 8) {
        GameMidlet.queueSound(71);
        boostTimer = GameMidlet.minValue(boostTimer + 180, 180);
      } else if (type <= 10) {
        GameMidlet.queueSound(71);
        // Subtype 9 gives key bit 1 and subtype 10 gives bit 2.
        GameMidlet.giveKeys(1 << (type - 9));
      }

      if (lb.countsAsItem()) {
        GameMidlet.itemCount++;
      }

      // Collected objects are removed, and pickupFlash shows for 3 updates.
      GameMidlet.removeObject(lb);
      pickupFlash = 3;
    }
  }

  private void startDying() {
    deathTimer = 24;
    GameMidlet.queueSound(73);
    state = 2;
  }

  private static void addTurn(final int delta) {
    // The clamp is four turn presses (4 * 5898240). Each press is used up over 3 updates at
    // 1966080 per update.
    turnImpulse = GameMidlet.clampValue(turnImpulse + delta, -23592960, 23592960);
  }

  private void updatePlayer() {
    final int newAngle;
    int tmp;

    turn:
    {
      // While dying, deathTimer counts down from 24 past zero. onKey allows a restart only once it
      // is negative.
      if (dying()) {
        deathTimer--;
        return;
      } else if (turnImpulse != 0) {
        if (turnImpulse <= 0) {
          turnImpulse = GameMidlet.minValue(turnImpulse + 1966080, 0);
          newAngle = angle - 1966080;
        } else {
          turnImpulse = GameMidlet.maxOf(turnImpulse - 1966080, 0);
          newAngle = 1966080 + angle;
        }
      } else {
        // 58982 / 65536 is about 0.9, so the turn speed decays each update. A held turn key pushes
        // it at least 65536 in its direction, so a reverse press resets any opposite speed.
        turnSpeed = GameMidlet.fixedMul(turnSpeed, 58982);
        if ((GameCanvas.keyState & 0x8) != 0) {
          tmp = GameMidlet.maxOf(turnSpeed + 65536, 65536);
        } else if ((GameCanvas.keyState & 0x4) != 0) {
          tmp = GameMidlet.minValue(turnSpeed - 65536, -65536);
        } else {
          // no turn key: keep the damped speed and leave the angle unchanged
          break turn;
        }

        turnSpeed = tmp;
        newAngle = angle + turnSpeed;
      }

      angle = GameMidlet.wrapAngle(newAngle);
    }

    // Bits 1, 2, 128 and 256 are forward, back and the two strafe keys. Only the first held key in
    // that order moves the player.
    if ((GameCanvas.keyState & (1 | 2 | 128 | 256)) != 0) {
      final int sin = GameMidlet.fixedMul(65536, GameMidlet.sin(angle));
      tmp = GameMidlet.fixedMul(65536, GameMidlet.cos(angle));

      if ((GameCanvas.keyState & 0x1) != 0) {
        state = 1;
        this.move(sin, tmp);
        GameMidlet.advanceWeaponBob();
      } else if ((GameCanvas.keyState & 0x2) != 0) {
        state = 1;
        this.move(-sin, -tmp);
        GameMidlet.advanceWeaponBob();
      } else if ((GameCanvas.keyState & 0x80) != 0) {
        state = 1;
        // (-cos, sin) is the heading turned by a right angle, which moves the player sideways.
        this.move(-tmp, sin);
        GameMidlet.advanceWeaponBob();
      } else if ((GameCanvas.keyState & 0x100) != 0) {
        state = 1;
        this.move(tmp, -sin);
        GameMidlet.advanceWeaponBob();
      }

      // The pickup check runs on every movement update, even when move restored the old position.
      GameMidlet.setFilter(0, 2);
      Unit lb1 = GameMidlet.findObjectAt(pos[0], pos[2], halfSize);
      if (lb1 != null) {
        collect(lb1);
      }
    } else {
      state = 0;
    }

    if (fireCooldown > 0) {
      fireCooldown--;
    }

    if (pickupFlash > 0) {
      pickupFlash--;
    }

    if (shieldTimer > 0) {
      shieldTimer--;
    }

    if (boostTimer > 0) {
      boostTimer--;
    }

    if (damageFlash > 0) {
      damageFlash--;
    }

    GameMidlet.updateWeapon();
  }

  public final void onKey(final int keyCode) {
    final int tmp = GameCanvas.getKeyMask(keyCode);

    if (dying()) {
      // A fire press restarts the game screen only after the death countdown has passed zero.
      if (tmp == 16 && deathTimer < 0) {
        GameMidlet.openScreen(14, 207);
      }
    } else if (tmp == 16 || tmp == 0x400) {
      // The 6-update cooldown is set only when tryUse reports a used face.
      if (canFire() && tryUse()) {
        fireCooldown = 6;
      }
    } else if (tmp == 2048) {
      GameMidlet.selectNextWeapon();
    } else if (tmp == 64) {
      // KEY_NUM3 (mask 64) queues a positive turn and KEY_NUM1 (mask 32) a negative one.
      addTurn(5898240);
    } else if (tmp == 32) {
      addTurn(-5898240);
    }
  }

  public static final boolean canFire() {
    if (fireCooldown != 0) {
      return false;
    } else {
      return true;
    }
  }

  private void takeDamage(int damage) {
    if (shieldTimer > 0) {
      // Integer halving under a shield turns 5 into 2 and 1 into 0, so a one-point hit does
      // nothing.
      damage /= 2;
    }

    // The dying check stops a second startDying once health reaches zero.
    if (!GameMidlet.isCheatOn(0) && damage > 0 && !dying()) {
      health = GameMidlet.maxOf(health - damage, 0);
      GameMidlet.markDirty();
      damageFlash = 2;
      GameMidlet.vibrateIfEnabled();

      if (health == 0) {
        startDying();
      }
    }
  }

  public static final boolean hasKey(final int key) {
    if (key == 1) {
      return GameMidlet.hasKey(1);
    } else if (key == 2) {
      return GameMidlet.hasKey(2);
    }

    // Key numbers other than 1 and 2 need nothing and always pass.
    return true;
  }

  private static void activate(final int face) {
    // Crossing uses only faces with bit 0x80. tryUse accepts only faces without it, so walk-over
    // and press-to-use faces are kept apart.
    if ((GameMidlet.lineSpecials[face] & 0x80) == 128) {
      GameMidlet.useLine(face);
    }
  }

  private boolean tryUse() {
    GameMidlet.setFilter(1, 0);
    // The use ray reaches 131072 ahead along the facing angle.
    final int tmp = GameMidlet.fixedMul(131072, GameMidlet.sin(angle));
    final int tmp1 = GameMidlet.fixedMul(131072, GameMidlet.cos(angle));
    final short tmp2;

    if (GameMidlet.isBlocked(pos[0], pos[2], pos[0] + tmp, pos[2] + tmp1) && (tmp2 = GameMidlet.segLines[GameMidlet.hitWall]) != -1 && (GameMidlet.lineSpecials[tmp2] & 0x80) == 0) {
      return GameMidlet.useLine(GameMidlet.segLines[GameMidlet.hitWall]);
    }

    return false;
  }

  public final int getEyeHeight() {
    if (dying()) {
      return 40960;
    } else {
      // With cos in the range ±65536, the bob subtracts between 0 and 24576, so the eye sits
      // between 180224 and 204800. A dying player drops to 40960.
      return 204800 - (12288 * (65536 + GameMidlet.cos(GameMidlet.weaponBob)) >> 16);
    }
  }

  public final boolean dying() {
    if (state == 2) {
      return true;
    } else {
      return false;
    }
  }
}
