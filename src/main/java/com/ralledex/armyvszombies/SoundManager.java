/*
 * Plays background music and sound effects through Android MediaPlayer, from one lazily created
 * shared instance. The constructor builds one player per sound effect from the raw resources in
 * sfxId, while each playBGM call creates a fresh looping player and stopBGM releases it. Both use
 * MainActivity.getInstance() as the context, so the first getInstance call must come after that
 * activity is available. stop(true) frees every effect player.
 */
package com.ralledex.armyvszombies;

import android.media.MediaPlayer;

import java.io.IOException;

public class SoundManager {
    public static final byte BGM_TITLE = 0;
    public static final byte BGM_INGAME = 1;
    public static final byte BGM_GAMEOVER = 2;
    public static final byte MAX_BGM = 3;

    public static final byte SFX_BEEP = 0;
    public static final byte SFX_SPLAT = 1;
    public static final byte SFX_GUNSHOT = 2;
    public static final byte SFX_ENGINE = 3;
    public static final byte SFX_FLAMETHROWER = 4;
    public static final byte SFX_BOOM = 5;
    public static final byte MAX_SFX = 6;

    /**
     * Names here serve only for log output; entries follow the BGM_* order, as bgmId does.
     */
    public static final String[] bgmFilename = {
    	"title",
    	"ingame",
    	"gameover",
    };
    public static final String[] sfxFilename = {
    	"beep",
    	"splat",
    	"gunshot",
    	"engine",
    	"flamethrower",
    	"boom",
    };
    
    public static final int[] bgmId = {
    	R.raw.title,
    	R.raw.ingame,
    	R.raw.gameover,
    };
    /**
     * Indexed by SFX_* values, so sfxId, sfxFilename and MAX_SFX must stay the same length, since
     * loadSounds reads all three.
     */
    public static final int[] sfxId = {
    	R.raw.beep,
    	R.raw.splat,
    	R.raw.gunshot,
    	R.raw.engine,
    	R.raw.flamethrower,
    	R.raw.boom,
    };
    
    public static SoundManager instance = null;
    private int toPlay = -1;
    private int lastPlayed = -1;
    private MediaPlayer bgm = null;
    private MediaPlayer[] sound = null;
    /**
     * Checked only when playing starts; clearing either flag does not stop what is already
     * playing.
     */
    public boolean musicEnabled = true;
    public boolean soundEnabled = true;
    public boolean supportsMID = false;
    public boolean supportsWAV = false;
    public boolean supportsAMR = false;
    public boolean supportsMP3 = false;
    public boolean supportsMixing = false;
    String mimeType = "audio/amr";
    String fileExt = ".amr";
    
    public static SoundManager getInstance() {
        if(instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public SoundManager() {
        initialize();
        loadSounds();
    }

    public void initialize() {
    }

    public void loadSounds() {
        sound = new MediaPlayer[MAX_SFX];
        for (int i = 0; i < sound.length; i++) {
            System.out.println("Loading sound " + sfxFilename[i]);
            // MediaPlayer.create returns null if creation fails; playSFX and stop skip such empty
            // slots.
            sound[i] = MediaPlayer.create(MainActivity.getInstance(), sfxId[i]);
        }
    }

    public void playBGM(int id) {
        if (musicEnabled) {
            // Releases any current track first, so only one BGM player is held at a time.
            stopBGM();
            System.out.println("Loading music " + bgmFilename[id]);
            bgm = MediaPlayer.create(MainActivity.getInstance(), bgmId[id]);
            if (bgm != null) {
                try {
                    bgm.setLooping(true);
                    bgm.start();
                } catch (IllegalStateException e) {
                    if (BuildConfig.DEBUG)
                        System.out.println("BGM Player not ready");                    
                }
            }
        }
    }

    public void stopBGM() {
        if(bgm != null) {
            try {
                bgm.stop();
            } catch (IllegalStateException e) {
                if (BuildConfig.DEBUG)
                    System.out.println("BGM: Illegal state");
            } finally {
                // Runs even when stop throws, so the player is always freed and the field cleared.
                bgm.release();
                bgm = null;
            }
        }
    }

    /**
     * index must be an SFX_* value below MAX_SFX. A slot without a player is skipped.
     */
    public void playSFX(int index) {
        if (soundEnabled && sound[index] != null) {
            // toPlay keeps the index of the latest effect started.
            toPlay = index;
            sound[toPlay].start();
        }
    }

    public void stop() {
    	stop(false);
    }

    /**
     * With release, players are freed and their slots set to null, so later calls skip them.
     * Without, each player is prepared again so that it can start; one that fails is freed.
     */
    public void stop(boolean release) {
        // After stop(true) every slot is null, so playSFX plays nothing until loadSounds runs
        // again.
        for (int i = 0; i < sound.length; i++) {
            if(sound[i] != null) {
                sound[i].stop();
                if(release) {
                    sound[i].release();
                    sound[i] = null;
                } else {
                    try {
                        sound[i].prepare();
                    } catch (IOException e) {
                        sound[i].release();
                        sound[i] = null;
                    }
                }
            }
        }
    }
}
