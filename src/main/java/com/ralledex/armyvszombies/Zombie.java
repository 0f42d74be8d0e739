/*
 * Zombie entity adding a target point and an attack cooldown.
 */
package com.ralledex.armyvszombies;

public class Zombie extends Entity {
    public int targetX;
    public int targetY;
    public int cooldown;
}
