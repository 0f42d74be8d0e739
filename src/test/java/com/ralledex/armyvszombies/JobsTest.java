/*
 * Plays each feature through taps, keys, focus changes and frames from GameCase, and checks the
 * resulting state, pixels, saved preferences and sound players. Timings are counted in 30 ms
 * frames, so expected durations allow a frame's worth of tolerance.
 */
package com.ralledex.armyvszombies;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_SPACE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;

import com.heyzap.sdk.ads.InterstitialAd;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

/** One test for each job of the game, played as a player plays it. */
public class JobsTest extends GameCase {
    private void assertMusic(int rawId) {
        // The raw resource the music player was created from identifies which track is playing.
        assertEquals(rawId, shadowOf(bgm()).getSourceResId());
        assertTrue(bgm().isPlaying());
    }

    @Test
    public void startShowsSplashThenMenuWithMusicAndSavedProgress() {
        saved(3, 7);
        device = Device.launch();
        game = device.screen;
        // After launch's single frame, the splash is still showing white.
        assertEquals(Color.WHITE, pixel(10, 10));
        assertEquals(3, game.availableLevels);
        assertEquals(7, game.tutorialId);
        assertMusic(R.raw.title);
        device.waitMs(2100);
        assertEquals(game.STATE_MAINMENU, game.gameState);
        // The menu draws over the splash image, so its pixels show through.
        assertEquals(imagePixel(game.IMAGE_SPLASH, 10, 10), pixel(10, 10));
    }

    @Test
    public void mainMenuSelectsByTapAndWrapsWithKeys() {
        launch();
        // One tap only selects the entry, here entry 4, About.
        device.tap(640, 368);
        assertEquals(4, game.cur);
        device.key(KEYCODE_DPAD_DOWN); // the first key only focuses the game
        device.key(KEYCODE_DPAD_DOWN);
        // Down from the last entry, 4, wraps to 0.
        assertEquals(0, game.cur);
        device.key(KEYCODE_DPAD_UP);
        assertEquals(4, game.cur);
        device.key(KEYCODE_SPACE);
        assertEquals(game.STATE_ABOUT, game.gameState);
    }

    @Test
    public void musicToggleStopsAndRestartsTitleMusic() {
        launch();
        device.tap(640, 152);
        // The second tap on the selected entry toggles it.
        device.tap(640, 152);
        assertFalse(SoundManager.instance.musicEnabled);
        // With music off, the player is released and its field cleared.
        assertNull(bgm());
        device.tap(640, 152);
        device.tap(640, 152);
        assertTrue(SoundManager.instance.musicEnabled);
        assertMusic(R.raw.title);
    }

    @Test
    public void soundToggleTurnsEffectsOffAndOnWithAGunshot() {
        launch();
        device.tap(640, 224);
        device.tap(640, 224);
        assertFalse(SoundManager.instance.soundEnabled);
        // Turning sound off plays no gunshot.
        assertFalse(sound(SoundManager.SFX_GUNSHOT).isPlaying());
        device.tap(640, 224);
        device.tap(640, 224);
        assertTrue(SoundManager.instance.soundEnabled);
        // Turning sound back on plays a gunshot as feedback.
        assertTrue(sound(SoundManager.SFX_GUNSHOT).isPlaying());
        // A device's player refuses to start once stopped, until it is prepared again.
        shadowOf(sound(SoundManager.SFX_GUNSHOT)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        SoundManager.instance.stop(); // stopped without release: the players play again
        for (int i = 0; i < 4; i++) // off and on, each a select and an act
            device.tap(640, 224);
        assertTrue(sound(SoundManager.SFX_GUNSHOT).isPlaying());
    }

    @Test
    public void soundToggleWorksWhenAnEffectFailedToLoad() {
        // Loading the gunshot's resource URI throws, so its slot stays null and the toggles must
        // cope with the missing player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "android.resource://com.ralledex.armyvszombies/" + R.raw.gunshot), new IOException());
        launch();
        assertNull(sound(SoundManager.SFX_GUNSHOT));
        for (int i = 0; i < 4; i++)
            device.tap(640, 224);
        assertTrue(SoundManager.instance.soundEnabled);
        assertEquals(game.STATE_MAINMENU, game.gameState);
    }

    @Test
    public void helpShowsWrappedTextInAWindowAndBackReturns() {
        launch();
        device.tap(640, 296);
        device.tap(640, 296);
        assertEquals(game.STATE_HELP, game.gameState);
        assertEquals("Help", game.wrappedText[0]);
        assertTrue(Arrays.asList(game.wrappedText).contains("Controls:"));
        // The window image is drawn where the help text shows.
        assertEquals(imagePixel(game.IMAGE_WINDOW, 24, 24), pixel(400, 400));
        device.drag(400, 300, 400, 200); // the text fits: nothing to scroll
        assertEquals(0, game.cur);
        device.tap(30, 440);
        assertEquals(game.STATE_MAINMENU, game.gameState);
    }

    @Test
    public void aboutShowsWrappedTextAndBackReturns() {
        launch();
        device.tap(640, 368);
        device.tap(640, 368);
        assertEquals(game.STATE_ABOUT, game.gameState);
        // The about text's fourth line is the version.
        assertEquals("1.0.3", game.wrappedText[3]);
        device.tap(30, 440);
        assertEquals(game.STATE_MAINMENU, game.gameState);
    }

    @Test
    public void levelSelectOpensOnlyUnlockedLevelsAndWraps() {
        saved(2, 7);
        launch();
        device.tap(640, 80);
        assertEquals(game.STATE_LEVEL_SELECT, game.gameState);
        device.tap(352, 112); // level 3, locked
        device.tap(352, 112);
        assertEquals(game.STATE_LEVEL_SELECT, game.gameState);
        device.key(KEYCODE_DPAD_LEFT); // the first key only focuses the game
        device.key(KEYCODE_DPAD_LEFT);
        // The cursor moves from level 3 (index 2) to index 1.
        assertEquals(1, game.cur);
        device.key(KEYCODE_DPAD_UP);
        // Up from the top row wraps to the last of four rows, so index 1 becomes 1 + 18 = 19.
        assertEquals(19, game.cur);
        device.tap(30, 440);
        assertEquals(game.STATE_MAINMENU, game.gameState);
        device.tap(640, 80);
        device.tap(272, 112); // level 2, open
        device.tap(272, 112);
        assertEquals(game.STATE_INGAME, game.gameState);
        assertEquals(1, game.level);
    }

    @Test
    public void startingALevelSetsUpConvoysSupplyBackgroundCardsMusicAndAd() {
        saved(1, 0);
        launch();
        // The ad counter is read first, so the check below expects exactly one more interstitial.
        int ads = InterstitialAd.displayed;
        startLevel(0);
        assertEquals(game.STATE_INGAME, game.gameState);
        for (int row = 0; row < 5; row++)
            assertNotNull(unit(game.ARMY_CONVOY, 9, row));
        assertEquals(100, game.supply);
        assertEquals(1, game.availableUnits);
        assertEquals(imagePixel(game.IMAGE_BG, 5, 300), pixel(5, 300));
        // Text is drawn somewhere across this strip of row 252.
        assertTrue(drawn(360, 440, 252, pixel(5, 300))); // "Act 1 - 1"
        assertMusic(R.raw.ingame);
        assertEquals(ads + 1, InterstitialAd.displayed);
    }

    @Test
    public void tutorialStepsThroughItsSevenMessages() {
        launch();
        startLevel(0);
        // The first card starts the tutorial's second message.
        device.tap(748, 44);
        assertEquals(1, game.tutorialId);
        tapCell(8, 2);
        assertEquals(2, game.tutorialId);
        device.key(KEYCODE_DPAD_UP); // the first key only focuses the game
        device.key(KEYCODE_SPACE);
        assertEquals(3, game.tutorialId);
        waitUntil(() -> game.tutorialId == 4, 3100);
        waitUntil(() -> game.tutorialId == 5, 8100);
        // Supply is checked as it stands once step 5 is reached.
        assertEquals(75, game.supply);
        waitUntil(() -> game.tutorialId == 6, 3100);
        assertEquals(0, game.numZombies);
        long levelTime = game.levelTime;
        waitUntil(() -> game.tutorialId == 7, 3100);
        // The level timer is not shifted while the last message shows.
        assertEquals(levelTime, game.levelTime);
    }

    @Test
    public void unitsAreTrainedAndPlacedOnATappedCell() {
        play(2);
        assertEquals(2, game.availableUnits);
        // Both taps leave the menu open, because the supply cannot cover the cost.
        device.tap(748, 92); // rocket launcher: 150, more than the supply
        device.tap(748, 92);
        assertEquals(game.SUBSTATE_MENU, game.subState);
        device.tap(748, 8); // up arrow
        assertEquals(0, game.cur);
        device.tap(748, 44);
        assertEquals(game.SUBSTATE_PLACE, game.subState);
        device.tap(748, 20); // cancel
        assertEquals(game.SUBSTATE_MENU, game.subState);
        device.tap(748, 44);
        tapCell(3, 1);
        assertEquals(3, game.curX);
        // The first tap on a cell moves the cursor there, and the second places the unit.
        tapCell(3, 1);
        assertEquals(25, game.supply);
        Army rifle = unit(game.ARMY_INFANTRY, 3, 1);
        assertNotNull(rifle);
        // The new rifle walks in until it reaches x 192, column 3 × 64.
        waitUntil(() -> rifle.x == 192, 5000);
        assertEquals(game.SUBSTATE_MENU, game.subState);
    }

    @Test
    public void supplyGrowsBy25Every4Seconds() {
        play(0);
        waitUntil(() -> game.supply == 125, 4100);
        long first = now();
        waitUntil(() -> game.supply == 150, 4100);
        // The 15 ms tolerance covers the 30 ms frame step; 4000 ms is not a whole number of
        // frames.
        assertEquals(4015, now() - first, 15);
    }

    @Test
    public void zombiesSpawnOffTheLeftEdgeAndWalkRight() {
        play(0);
        waitUntil(() -> game.numZombies == 1, 8100);
        // The first spawn comes about 8 s after the level starts.
        assertEquals(8015, now() - game.startTime, 15);
        Army zombie = firstZombie();
        assertEquals(game.ZOMBIE_NORMAL, zombie.type);
        assertEquals(0, zombie.y % 64);
        assertEquals(Animation.ANIM_RUN, zombie.animId);
        int x = zombie.x;
        device.waitMs(1200);
        // 1200 ms is 40 frames, so the zombie moves one pixel per frame.
        assertEquals(x + 40, zombie.x);
    }

    @Test
    public void aRifleShootsAZombieOnItsRowDead() {
        play(0);
        device.waitMs(8000);
        Army zombie = firstZombie();
        device.tap(748, 44);
        // The rifle is placed in the zombie's row, which is found from y / 64.
        tapCell(7, zombie.y / 64);
        tapCell(7, zombie.y / 64);
        waitUntil(() -> zombie.HP < 50, 5000);
        assertTrue(sound(SoundManager.SFX_GUNSHOT).isPlaying());
        waitUntil(() -> zombie.HP <= 0, 12000);
        assertEquals(Animation.ANIM_DEAD, zombie.animId);
    }

    @Test
    public void aZombiePastTheRightEdgeEndsTheGame() {
        play(0);
        // The zombie stands at x 799, so its next move crosses the right edge.
        zombie(game.ZOMBIE_FAST, 799, 0);
        device.frame();
        assertEquals(game.STATE_GAMEOVER, game.gameState);
        device.frame();
        // The game-over screen is drawn in the frame after the state changes.
        assertEquals(imagePixel(game.IMAGE_SPLASH, 5, 5), pixel(5, 5));
        assertMusic(R.raw.gameover);
        device.tap(400, 240);
        assertEquals(game.STATE_MAINMENU, game.gameState);
        assertMusic(R.raw.title);
    }

    @Test
    public void aClearedLevelStartsTheNextAndSavesIt() {
        play(0);
        // Setting levelTime to now makes the level's end due on the next frame.
        game.levelTime = now();
        device.frame();
        assertEquals(game.STATE_INGAME, game.gameState);
        assertEquals(1, game.level);
        assertEquals(2, game.availableLevels);
        assertEquals(100, game.supply);
        SharedPreferences saved = device.activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(2, saved.getInt("availableLevels", 0));
        // The save also records the level reached.
        assertEquals(1, saved.getInt("level", 0));
    }

    @Test
    public void clearingTheLastLevelShowsTheEnding() {
        play(23);
        assertEquals(5, game.availableUnits);
        game.levelTime = now();
        device.frame();
        // One frame changes the state and the next one draws the ending.
        device.frame();
        assertEquals(game.STATE_COMPLETE, game.gameState);
        assertEquals(imagePixel(game.IMAGE_SPLASH, 5, 300), pixel(5, 300));
        assertTrue(drawn(360, 440, 12, pixel(5, 300))); // "Ending"
        device.tap(400, 240);
        assertEquals(game.STATE_MAINMENU, game.gameState);
    }

    @Test
    public void pauseButtonPausesAndResumeShiftsTimers() {
        play(0);
        device.tap(748, 320);
        assertEquals(game.STATE_PAUSE, game.gameState);
        long paused = game.pauseTime, spawnTime = game.spawnTime, levelTime = game.levelTime;
        device.waitMs(5000);
        // Resume is selected when the pause menu opens, so one tap acts.
        device.tap(400, 260); // Resume, already selected
        assertEquals(game.STATE_INGAME, game.gameState);
        // Resume happened one frame before now, so every timer moves on by the time spent paused.
        long delta = now() - Device.FRAME_MS - paused;
        assertEquals(spawnTime + delta, game.spawnTime);
        assertEquals(levelTime + delta, game.levelTime);
        device.tap(748, 320);
        device.tap(400, 330); // select Exit
        device.tap(400, 330);
        assertEquals(game.STATE_MAINMENU, game.gameState);
        assertMusic(R.raw.title);
    }

    @Test
    public void focusLostPausesAGameAndRegainedPlaysItsMusic() {
        play(0);
        device.focus(false);
        assertEquals(game.STATE_PAUSE, game.gameState);
        // Losing focus also releases the music player.
        assertNull(bgm());
        device.focus(true);
        assertMusic(R.raw.ingame);
    }

    @Test
    public void savedProgressSurvivesARestart() {
        play(0);
        game.levelTime = now();
        device.frame();
        // The restarted device replaces the closed one, and its screen is a new GameScreen.
        device = device.restart();
        game = device.screen;
        assertEquals(2, game.availableLevels);
        assertEquals(7, game.tutorialId);
        assertEquals(1, game.level);
    }

    @Test
    public void closingReleasesThePlayersAndALaunchLoadsNewOnes() {
        launch();
        MediaPlayer music = bgm();
        MediaPlayer beep = sound(SoundManager.SFX_BEEP);
        device.close();
        // Closing released both players, leaving them in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
        assertNull(SoundManager.instance);
        launch();
        // The relaunch loads a new player rather than reusing the released one.
        assertNotEquals(beep, sound(SoundManager.SFX_BEEP));
        assertMusic(R.raw.title);
    }
}
