/*
 * Base unit state: position, hit points and animation playback, which setAnim starts and animate
 * advances one frame per call.
 */
package com.ralledex.armyvszombies;

public class Entity {
    public static final int STOPPED = 0;
    public static final int PLAYING = 1;

    public int type;    
    public int x;
    public int y;
    public int HP;
    public int maxHP;
    public int spriteId;
    public int animId;
    public int frameId;
    public boolean looping;
    public int animState;

    public void setAnim(int id, boolean looping) {
        if (animId != id) {
            animId = id;
            frameId = 0;
        }
        this.looping = looping;
        animState = PLAYING;
    }

    public void animate() {
        if (animState == PLAYING) {
            frameId++;
            // Rows begin with one extra leading value, hence length minus one; a non-looping
            // animation stops back on frame 0.
            if (frameId >= Animation.anim[spriteId][animId].length - 1) {
                frameId = 0;
                if (!looping)
                    animState = STOPPED;
            }
        }
    }
}
