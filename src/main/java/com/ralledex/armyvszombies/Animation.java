/*
 * Static lookup tables for sprite animation. anim[sprite][anim] holds a frame sequence for each of
 * the eight sprites and four animation kinds, and spriteName[sprite][anim] holds a name for the
 * same pair. Entity.animate reads anim[spriteId][animId] to decide when frameId wraps, so both
 * tables are indexed by the constants below.
 */
package com.ralledex.armyvszombies;

final class Animation {
    /**
     * Animation kinds, the second index of both tables; ANIM_COUNT sizes that dimension, so any
     * added kind needs a value below it.
     */
    public static final int ANIM_IDLE = 0;
    public static final int ANIM_ATTACK = 1;
    public static final int ANIM_RUN = 2;
    public static final int ANIM_DEAD = 3;
    public static final int ANIM_COUNT = 4;
    /**
     * Sprite kinds, the first index of both tables; SPRITE_COUNT sizes that dimension and matches
     * the row count of spriteName.
     */
    public static final int SPRITE_RIFLE = 0;
    public static final int SPRITE_ROCKETLAUNCHER = 1;
    public static final int SPRITE_FLAMETHROWER = 2;
    public static final int SPRITE_GRENADER = 3;
    public static final int SPRITE_ZOMBIE = 4;
    public static final int SPRITE_ZOMBIE_FAST = 5;
    public static final int SPRITE_ZOMBIE_SLOW = 6;
    public static final int SPRITE_ZOMBIE_SLOWEST = 7;
    public static final int SPRITE_COUNT = 8;

    /**
     * In every row the first value is one more than the largest frame index after it, and the rest
     * is the frame order, which may revisit frames, as the run rows do with 0, 1, 2, 1.
     */
    public static final int[][][] anim;
    public static final String[][] spriteName;

    static {
        // Only the outer two levels are allocated here, so every sprite and kind pair needs its
        // own row below, or Entity.animate would read a null row.
        anim = new int[SPRITE_COUNT][ANIM_COUNT][];
        anim[SPRITE_RIFLE][ANIM_IDLE] = new int[] { 1, 0 };
        anim[SPRITE_RIFLE][ANIM_ATTACK] = new int[] { 3, 0, 1, 2 };
        anim[SPRITE_RIFLE][ANIM_RUN] = new int[] { 3, 0, 1, 2, 1 };
        anim[SPRITE_RIFLE][ANIM_DEAD] = new int[] { 5, 0, 1, 2, 3, 4 };
        anim[SPRITE_ROCKETLAUNCHER][ANIM_IDLE] = new int[] { 1, 0 };
        anim[SPRITE_ROCKETLAUNCHER][ANIM_ATTACK] = new int[] { 3, 0, 1, 2 };
        anim[SPRITE_ROCKETLAUNCHER][ANIM_RUN] = new int[] { 3, 0, 1, 2, 1 };
        anim[SPRITE_ROCKETLAUNCHER][ANIM_DEAD] = new int[] { 5, 0, 1, 2, 3, 4 };
        anim[SPRITE_FLAMETHROWER][ANIM_IDLE] = new int[] { 1, 0 };
        anim[SPRITE_FLAMETHROWER][ANIM_ATTACK] = new int[] { 2, 0, 1 };
        anim[SPRITE_FLAMETHROWER][ANIM_RUN] = new int[] { 3, 0, 1, 2, 1 };
        anim[SPRITE_FLAMETHROWER][ANIM_DEAD] = new int[] { 5, 0, 1, 2, 3, 4 };
        anim[SPRITE_GRENADER][ANIM_IDLE] = new int[] { 1, 0 };
        anim[SPRITE_GRENADER][ANIM_ATTACK] = new int[] { 4, 0, 1, 2, 3 };
        anim[SPRITE_GRENADER][ANIM_RUN] = new int[] { 3, 0, 1, 2, 1 };
        anim[SPRITE_GRENADER][ANIM_DEAD] = new int[] { 5, 0, 1, 2, 3, 4 };
        anim[SPRITE_ZOMBIE][ANIM_IDLE] = new int[] { 1, 0 };
        // Entity.animate wraps frameId at length minus one: this row has length 6, so frameId
        // steps 0 to 4 and then returns to 0.
        anim[SPRITE_ZOMBIE][ANIM_ATTACK] = new int[] { 4, 0, 1, 2, 3, 1 };
        anim[SPRITE_ZOMBIE][ANIM_RUN] = new int[] { 3, 0, 1, 2, 1 };
        anim[SPRITE_ZOMBIE][ANIM_DEAD] = new int[] { 6, 0, 1, 2, 3, 4, 5 };
        anim[SPRITE_ZOMBIE_FAST][ANIM_IDLE] = new int[] { 1, 0 };
        anim[SPRITE_ZOMBIE_FAST][ANIM_ATTACK] = new int[] { 4, 0, 1, 2, 3 };
        anim[SPRITE_ZOMBIE_FAST][ANIM_RUN] = new int[] { 3, 0, 1, 2, 1 };
        anim[SPRITE_ZOMBIE_FAST][ANIM_DEAD] = new int[] { 5, 0, 1, 2, 3, 4 };
        anim[SPRITE_ZOMBIE_SLOW][ANIM_IDLE] = new int[] { 1, 0 };
        anim[SPRITE_ZOMBIE_SLOW][ANIM_ATTACK] = new int[] { 4, 0, 1, 2, 3, 3, 2 };
        anim[SPRITE_ZOMBIE_SLOW][ANIM_RUN] = new int[] { 3, 0, 1, 2, 1 };
        anim[SPRITE_ZOMBIE_SLOW][ANIM_DEAD] = new int[] { 4, 0, 1, 2, 3 };
        anim[SPRITE_ZOMBIE_SLOWEST][ANIM_IDLE] = new int[] { 1, 0 };
        anim[SPRITE_ZOMBIE_SLOWEST][ANIM_ATTACK] = new int[] { 6, 0, 1, 2, 3, 4, 5 };
        anim[SPRITE_ZOMBIE_SLOWEST][ANIM_RUN] = new int[] { 3, 0, 1, 2, 1 };
        anim[SPRITE_ZOMBIE_SLOWEST][ANIM_DEAD] = new int[] { 4, 0, 1, 2, 3 };
        // Rows follow the SPRITE_* order and columns the ANIM_* order; the idle column reuses each
        // sprite's attack name.
        spriteName = new String[][] {
        	{ "rifle_attack", "rifle_attack", "rifle_run", "rifle_dead" },
        	{ "rocket_attack", "rocket_attack", "rocket_run", "rocket_dead" },
        	{ "flamethrower_attack", "flamethrower_attack", "flamethrower_run", "flamethrower_dead" },
        	{ "grenade_attack", "grenade_attack", "grenade_run", "grenade_dead" },
        	{ "zombie_attack", "zombie_attack", "zombie_walk", "zombie_dead" },
        	{ "zombie_fast_attack", "zombie_fast_attack", "zombie_fast_walk", "zombie_fast_dead" },
        	{ "zombie_slow_attack", "zombie_slow_attack", "zombie_slow_walk", "zombie_slow_dead" },
        	{ "zombie_slowest_attack", "zombie_slowest_attack", "zombie_slowest_walk", "zombie_slowest_dead" },
        };
    }
}
