/*
 * Base class for the game tests. It runs them in Device's runner on an 800x480 landscape
 * configuration with the surface shadow. It adds helpers that seed saved progress, launch past the
 * splash, tap menus and playfield cells, step frames until a condition holds, inspect pixels and
 * the entity pool, and read SoundManager's private players by reflection. The @After hook closes
 * whatever device a test launched.
 */
package com.ralledex.armyvszombies;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

/** The game launched on the device stand-in, with what its tests share. */
@RunWith(Device.Runner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Device.ShadowScreen.class)
public abstract class GameCase {
    Device device;
    GameScreen game;

    @After
    public void closeApp() {
        // The device is null when a test fails before launching.
        if (device != null)
            device.close();
    }

    /** Progress as the game's save() leaves it, for the next launch to load. */
    static void saved(int availableLevels, int tutorialId) {
        // The file and key names match the ones the game's progress is checked against. commit()
        // writes synchronously, so the next launch reads the values.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putInt("availableLevels", availableLevels).putInt("tutorialId", tutorialId)
                .commit();
    }

    /** Launches the app and waits past the splash. */
    void launch() {
        device = Device.launch();
        game = device.screen;
        // 2100 ms is 70 frames, which is past the splash screen.
        device.waitMs(2100);
    }

    /** From the title menu: Start Game, then level (from 0) tapped until it starts. */
    void startLevel(int level) {
        // x 640, y 80 is the Start Game entry on the title menu.
        device.tap(640, 80);
        // Levels sit in a grid of six per row, 80 px apart from 192, 112. For example, level 8 is
        // at 352, 192.
        int x = level % 6 * 80 + 192, y = level / 6 * 80 + 112;
        device.tap(x, y);
        // The first tap may only select the level, so a second tap starts it.
        if (game.gameState != game.STATE_INGAME)
            device.tap(x, y);
    }

    /** Tutorial done and levels open, then the level started from the menu. */
    void play(int level) {
        saved(level + 1, 7);
        launch();
        startLevel(level);
    }

    /** Taps a playfield cell. */
    void tapCell(int col, int row) {
        // The tap lands on the cell's centre. For example, column 3, row 1 is tapped at 224, 160.
        device.tap(col * 64 + 32, row * 64 + 96);
    }

    void waitUntil(BooleanSupplier condition, long ms) {
        // The condition is tested before each frame, so one that already holds costs no frames. A
        // limit of 3100 ms allows up to 104 frames.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += Device.FRAME_MS)
            device.frame();
        // Checking once more after the loop tells a late success apart from a timeout.
        assertTrue("not within " + ms + " ms", condition.getAsBoolean());
    }

    /** The game's clock. */
    static long now() {
        // This is Robolectric's shadowed clock, which advances only through Device's frames.
        return ShadowSystem.currentTimeMillis();
    }

    int pixel(int x, int y) {
        return device.surface.bitmap.getPixel(x, y);
    }

    /** Whether anything but background is drawn on row y from x1 to x2. */
    boolean drawn(int x1, int x2, int y, int background) {
        for (int x = x1; x < x2; x++)
            if (pixel(x, y) != background)
                return true;
        return false;
    }

    /** A pixel of one of the game's images, as drawn unscaled. */
    int imagePixel(int index, int x, int y) {
        return game.imageLibrary[index].getBitmap().getPixel(x, y);
    }

    /** A unit of this type with this target cell, or null. */
    Army unit(int type, int col, int row) {
        for (Army a : game.entity)
            if (a.HP > 0 && a.type == type && a.targetX == col * 64 && a.targetY == row * 64)
                return a;
        return null;
    }

    /** The first pool slot that is neither alive nor playing a death. */
    int freeSlot() {
        int slot = 0;
        // A slot is busy while alive or while its death animation still plays.
        while (game.entity[slot].HP > 0 || game.entity[slot].animState != Entity.STOPPED)
            slot++;
        return slot;
    }

    /** The first live zombie in the pool. */
    Army firstZombie() {
        for (Army z : game.entity)
            if (z.HP > 0 && z.type >= game.ZOMBIE_NORMAL)
                return z;
        throw new AssertionError("no zombie");
    }

    /** A zombie in a free pool slot, set up as a spawn sets one up. */
    Army zombie(int type, int x, int row) {
        Army z = game.entity[freeSlot()];
        z.type = type;
        z.x = x;
        z.y = row * 64;
        // HP is 25 for fast zombies, 100 for slow ones and 50 for all others.
        z.HP = type == game.ZOMBIE_FAST ? 25 : type == game.ZOMBIE_SLOW ? 100 : 50;
        z.spriteId = type - 2;
        z.setAnim(Animation.ANIM_RUN, true);
        z.cooldown = 0;
        // The count is kept in step with the pool, as a spawn would keep it.
        game.numZombies++;
        return z;
    }

    static MediaPlayer bgm() {
        return (MediaPlayer) field("bgm");
    }

    static MediaPlayer sound(int index) {
        return ((MediaPlayer[]) field("sound"))[index];
    }

    private static Object field(String name) {
        try {
            Field field = SoundManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // The private field is read from the current SoundManager instance.
            return field.get(SoundManager.instance);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown as test failures.
            throw new AssertionError(e);
        }
    }
}
