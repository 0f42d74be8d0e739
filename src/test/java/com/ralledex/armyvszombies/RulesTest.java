/*
 * Checks game rules end to end through the device and game inherited from GameCase. Each test
 * starts a level or launches the app, then sets game fields directly, such as spawn and level
 * times, HP and positions. It then advances time with single frames or timed waits and asserts on
 * game fields, playing sounds and screen pixels. Positions are in pixels with 64-pixel cells, so
 * column 4, row 2 is (256, 128).
 */
package com.ralledex.armyvszombies;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends GameCase {
    /** As GameCase.play, with no zombie but the test's. */
    @Override
    void play(int level) {
        super.play(level);
        // A time of Long.MAX_VALUE is never reached, so the level's own spawning never fires.
        game.spawnTime = Long.MAX_VALUE;
    }

    /** A unit of the game's own spawnArmy, once it has reached its cell. */
    private Army army(int type, int col, int row) {
        // Cell to pixel: column 6, row 3 gives (384, 192).
        game.spawnArmy(freeSlot(), type, col * 64, row * 64);
        Army unit = unit(type, col, row);
        // Waits for the unit to reach its target cell, so the tests start timing from a unit that
        // is in place.
        waitUntil(() -> unit.x == unit.targetX && unit.y == unit.targetY, 5000);
        return unit;
    }

    private boolean firing(int type) {
        // A shot with HP above 0 is live, and its type is that of the unit that fired it. The loop
        // returns on the first live match.
        for (Entity[] shots : game.bullet)
            for (Entity shot : shots)
                if (shot.HP > 0 && shot.type == type)
                    return true;
        return false;
    }

    @Test
    public void placingNeedsTheCostInSupplyAndAFreeCell() {
        play(2);
        // At 150 the launcher costs more than the starting 100, so choosing it leaves the menu
        // open.
        device.tap(748, 92); // rocket launcher: 150
        device.tap(748, 92);
        assertEquals(game.SUBSTATE_MENU, game.subState);
        device.tap(748, 44); // rifle: 75, paid only when placed
        device.tap(748, 44);
        assertEquals(game.SUBSTATE_PLACE, game.subState);
        assertEquals(100, game.supply);
        tapCell(8, 2);
        // 100 - 75 = 25.
        assertEquals(25, game.supply);
        device.waitMs(3000);
        // Supply is reset after the wait, so the next asserts show only what placing costs.
        game.supply = 100;
        device.tap(748, 44);
        tapCell(8, 2); // taken
        assertEquals(100, game.supply);
        assertEquals(game.SUBSTATE_MENU, game.subState);
        device.tap(748, 44);
        tapCell(7, 2);
        // The second tap on the same cell charges nothing, so supply stays at 25.
        tapCell(7, 2);
        assertEquals(25, game.supply);
    }

    @Test
    public void theTutorialGoesBackToItsStart() {
        saved(1, 3);
        launch();
        startLevel(0);
        assertEquals(0, game.tutorialId);
        device.tap(748, 44);
        assertEquals(1, game.tutorialId);
        device.tap(748, 20); // cancel
        assertEquals(0, game.tutorialId);
        device.waitMs(10000);
        // After 10 s at the tutorial's start, neither supply income nor zombies have come.
        assertEquals(100, game.supply);
        assertEquals(0, game.numZombies);
    }

    @Test
    public void unitsFireOnlyAlongTheirRowWithinRangeAndShotsDealTheirDamage() {
        play(8);
        Army rifle = army(game.ARMY_INFANTRY, 4, 2);
        Army right = zombie(game.ZOMBIE_SLOW, 330, 2);
        Army otherRow = zombie(game.ZOMBIE_SLOW, 100, 1);
        // Neither zombie is both in the rifle's row and to its left at 256, so the rifle fires no
        // shot.
        device.waitMs(600);
        assertFalse(firing(game.ARMY_INFANTRY));
        right.HP = 0;
        otherRow.HP = 0;
        Army left = zombie(game.ZOMBIE_SLOW, 0, 2);
        waitUntil(() -> left.HP < 100, 1000);
        // One rifle shot: 100 - 5.
        assertEquals(95, left.HP);
        left.HP = 0;
        rifle.HP = 0;

        army(game.ARMY_ROCKETLAUNCHER, 6, 3);
        Army hit = zombie(game.ZOMBIE_SLOW, 200, 3);
        waitUntil(() -> hit.HP < 100, 2000);
        // One rocket: 100 - 25, along with an explosion in slot 0.
        assertEquals(75, hit.HP);
        assertTrue(game.explosionActive[0]);
        assertTrue(sound(SoundManager.SFX_BOOM).isPlaying());

        Army flamer = army(game.ARMY_FLAMETHROWER, 6, 0);
        Army burnt = zombie(game.ZOMBIE_SLOW, 130, 0);
        waitUntil(() -> firing(game.ARMY_FLAMETHROWER), 5000);
        // The flamer at x 384 first fires while the zombie walks in from 130, at a gap above 180
        // and below 192, which is three cells.
        assertTrue(flamer.x - burnt.x < 192);
        assertTrue(flamer.x - burnt.x > 180);
        waitUntil(() -> burnt.HP < 100, 1000);
        assertTrue(sound(SoundManager.SFX_FLAMETHROWER).isPlaying());
    }

    @Test
    public void zombiesBiteOncePerTenFramesUntilAUnitDies() {
        play(0);
        Army rifle = army(game.ARMY_INFANTRY, 5, 1);
        // The zombie at 257 is 63 pixels left of the rifle at 320, so it is in contact on the very
        // first frame.
        zombie(game.ZOMBIE_NORMAL, 257, 1);
        device.frame();
        assertEquals(9, rifle.HP);
        assertTrue(sound(SoundManager.SFX_SPLAT).isPlaying());
        device.waitMs(270);
        assertEquals(9, rifle.HP);
        // With bites ten frames apart, the 270 ms wait and this frame bring the tenth frame after
        // the first bite.
        device.frame();
        assertEquals(8, rifle.HP);
        waitUntil(() -> rifle.HP <= 0, 5000);
        assertEquals(Animation.ANIM_DEAD, rifle.animId);
        Army barricade = army(game.ARMY_BARRICADE, 3, 4);
        assertEquals(100, barricade.HP);
        // The zombie at 129 is 63 pixels left of the barricade at 192, the same gap as for the
        // rifle.
        zombie(game.ZOMBIE_NORMAL, 129, 4);
        device.frame();
        assertEquals(99, barricade.HP);
    }

    @Test
    public void aConvoyRunsAZombieOverAndDrivesOff() {
        play(0);
        Army convoy = unit(game.ARMY_CONVOY, 9, 3);
        waitUntil(() -> convoy.x == 576, 1000);
        // Two pixels short of the convoy's 576, so one frame is enough for contact.
        Army zombie = zombie(game.ZOMBIE_NORMAL, 514, 3);
        device.frame();
        assertEquals(0, zombie.HP);
        assertEquals(Animation.ANIM_DEAD, zombie.animId);
        assertEquals(0, game.numZombies);
        // After a kill the convoy heads for -64, one cell past the left edge, and its HP reaches 0
        // there.
        assertEquals(-64, convoy.targetX);
        assertTrue(sound(SoundManager.SFX_ENGINE).isPlaying());
        waitUntil(() -> convoy.HP <= 0, 3000);
        assertEquals(-64, convoy.x);
    }

    @Test
    public void aLevelClearsOnlyWhenNoZombieIsLeftAndThreeSecondsHavePassed() {
        play(0);
        Army zombie = zombie(game.ZOMBIE_NORMAL, 100, 0);
        game.levelTime = now();
        device.waitMs(600);
        // Level time is up, but a zombie is still alive, so the level does not clear.
        assertEquals(0, game.level);
        zombie.x = 514; // runs into the convoy
        waitUntil(() -> game.numZombies == 0, 300);
        long lastKill = now();
        waitUntil(() -> game.level == 1, 3100);
        // The level changes only 3000 ms or more after the last kill; the 3100 ms wait leaves 100
        // ms of slack.
        assertTrue(now() - lastKill >= 3000);
    }

    @Test
    public void replayingAnOpenLevelNeitherUnlocksNorSaves() {
        saved(3, 7);
        launch();
        startLevel(0);
        game.levelTime = now();
        device.frame();
        assertEquals(1, game.level);
        // Clearing level 0 leaves availableLevels at 3 and writes no "level" preference.
        assertEquals(3, game.availableLevels);
        assertFalse(device.activity.getPreferences(Context.MODE_PRIVATE).contains("level"));
    }

    @Test
    public void zombieKindsFollowTheActAndWalkAtTheirSpeeds() {
        play(4);
        game.spawnTime = now();
        game.levelTime = now() + 5000; // the last 10 s: a spawn every 0.1 s
        device.waitMs(1500);
        assertEquals(8, game.numZombies);
        for (Army z : game.entity)
            if (z.HP > 0 && z.type >= game.ZOMBIE_NORMAL)
                assertTrue(z.type <= game.ZOMBIE_FAST);
        for (Army z : game.entity)
            if (z.type >= game.ZOMBIE_NORMAL)
                z.HP = 0;
        Army fast = zombie(game.ZOMBIE_FAST, 0, 0);
        Army normal = zombie(game.ZOMBIE_NORMAL, 0, 1);
        Army slow = zombie(game.ZOMBIE_SLOW, 0, 2);
        device.waitMs(1200);
        // In 1200 ms fast, normal and slow walk 80, 40 and 20 pixels, each twice the speed of the
        // next.
        assertEquals(80, fast.x);
        assertEquals(40, normal.x);
        assertEquals(20, slow.x);
    }

    @Test
    public void animationsWrapWhenLoopingAndStopOnFrameZeroWhenNot() {
        Entity e = new Entity();
        e.spriteId = Animation.SPRITE_RIFLE;
        e.setAnim(Animation.ANIM_ATTACK, false);
        int[] frames = new int[4];
        for (int i = 0; i < 4; i++) {
            frames[i] = e.frameId;
            e.animate();
        }
        assertArrayEquals(new int[] { 0, 1, 2, 0 }, frames);
        // A non-looping animation returns to frame 0 and stops: attack shows frames 0, 1, 2, then
        // 0.
        assertEquals(Entity.STOPPED, e.animState);
        e.setAnim(Animation.ANIM_RUN, true);
        for (int i = 0; i < 5; i++)
            e.animate();
        assertEquals(1, e.frameId);
        assertEquals(Entity.PLAYING, e.animState);
        e.setAnim(Animation.ANIM_RUN, true);
        // Setting the animation that is already playing keeps its frame.
        assertEquals(1, e.frameId);
        e.setAnim(Animation.ANIM_DEAD, false);
        // A different animation starts from frame 0.
        assertEquals(0, e.frameId);
    }

    @Test
    public void wrappedTextBreaksAtNewlinesAndWidthAndKeepsBlankLines() {
        launch();
        int w = game.font.stringWidth("alpha beta "); // words keep their space
        // The width is exactly that of "alpha beta ", so "gamma" breaks onto a new line, and the
        // empty line from "\n\n" is kept.
        String[] lines = game.wrapTextSystemFont(null, "Title\n\nalpha beta gamma", w, 480);
        assertArrayEquals(new String[] { "Title", "", "alpha beta", "gamma" }, lines);
    }

    @Test
    public void helpLongerThanItsWindowScrollsWithABar() {
        launch();
        device.tap(640, 296);
        device.tap(640, 296);
        String[] lines = new String[30];
        Arrays.fill(lines, "line");
        game.wrappedText = lines;
        device.frame();
        int bar = pixel(724, 200);
        // 30 lines do not fit the window, so a scroll bar is drawn where the splash image would
        // otherwise show.
        assertNotEquals(imagePixel(game.IMAGE_SPLASH, 724, 200), bar);
        device.drag(400, 300, 400, 200);
        // Dragging upward at the top leaves cur at 0 and never lets it go below 0.
        assertEquals(0, game.cur);
        device.drag(400, 200, 400, 300);
        // A 100-pixel downward drag moves cur by four lines.
        assertEquals(4, game.cur);
        device.key(KEYCODE_DPAD_DOWN); // the first key only focuses the game
        device.key(KEYCODE_DPAD_DOWN);
        assertEquals(5, game.cur);
    }
}
