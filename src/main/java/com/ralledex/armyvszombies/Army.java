/*
 * Soldier entity adding attack cooldown, range and a target point.
 */
package com.ralledex.armyvszombies;

public class Army extends Entity {
    public int cooldown;
    public int range;
    public int targetX;
    public int targetY;
}
