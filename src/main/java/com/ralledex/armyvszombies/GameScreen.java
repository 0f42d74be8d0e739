/*
 * Runs the whole game on a SurfaceView: a render thread calls paint roughly every 30 ms, drawing
 * into a fixed 800x480 off-screen image that is then scaled to the view. paint picks one screen
 * method by gameState, and each screen both draws and consumes the input flags (bUp, bFire,
 * touched, key) that the UI-thread key and touch callbacks set. During play, ingame runs
 * updateArmy, updateBullets, updateExplosions, updateHUD and updateInput in that order over fixed
 * pools of entities, bullets and explosions, where a slot with HP above zero is in use. Progress
 * (availableLevels, level, tutorialId) is read from shared preferences in init and written when a
 * level is first unlocked.
 */
package com.ralledex.armyvszombies;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialAd;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two threads touch this object: the UI thread writes the input fields from key and touch
 * callbacks, and the render thread reads and clears them inside paint.
 */
public class GameScreen extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/** Render thread; started when the surface is created.*/
	private Thread thread = null;
	/** Object to do 2D drawings.*/
	private Graphics g = Graphics.instance();
	/** boolean flag to identify whether thread is running.*/
	private boolean running = false;

	final boolean DEBUG_MODE = false;

	/* Convenience constants for common screen resolutions */
	final boolean BUILD_240x320 = false;
	final boolean BUILD_320x240 = false;
	final boolean BUILD_640x360 = true;
	final boolean PORTRAIT_MODE = false;

	
	/* CONSTANTS FOR KEY VALUES */
	final int KEY_UP = 0;
	/**
	 * KEY_UP through KEY_RSK are indices 0..6 into keys, which autoDetectKeys sizes to exactly 7
	 * entries.
	 */
	final int KEY_DOWN = 1;
	final int KEY_LEFT = 2;
	final int KEY_RIGHT = 3;
	final int KEY_FIRE = 4;
	final int KEY_LSK = 5;
	final int KEY_RSK = 6;
	
	/**
	 * Sprite animation, smoke and flame frames and the slow zombie's steps advance once every
	 * FRAME_DELAY frames of loopCounter, so every 4th frame.
	 */
	final int FRAME_DELAY = 4;
	final int FRAME_DELAY_HALF = FRAME_DELAY / 2;


	/**
	 * Incremented only in ingame, so animation timing that depends on it stops on every other
	 * screen.
	 */
	long loopCounter = 0;
	Font font = Font.getFont(2, 2, 2);
	
	
	/* Various game states. */
	final int STATE_MAINMENU = 0, STATE_INGAME = 1, STATE_GAMEOVER = 2,
			STATE_COMPLETE = 3, STATE_ABOUT = 4, STATE_HELP = 5,
			STATE_PAUSE = 6, STATE_BSOD = 7, STATE_LEVEL_SELECT = 8;
	/**
	 * Selects the single screen method paint runs each frame; changeState also stores the previous
	 * value in lastState.
	 */
	int gameState = STATE_MAINMENU;
	
	/**
	 * smokeFrame cycles 0..2 and flameFrame 0..7; ingame advances both on the FRAME_DELAY beat.
	 */
	int smokeFrame = 0, flameFrame = 0;
	
    /* Indices into imageLibrary */
    final int IMAGE_LOGO = 0, IMAGE_SPLASH = 1, IMAGE_ZOMBIE_NORMAL = 2,
    		IMAGE_ZOMBIE_FAST = 3, IMAGE_ZOMBIE_SLOW = 4, IMAGE_INFANTRY = 5,
    		IMAGE_ROCKETLAUNCHER = 7, IMAGE_FLAMETHROWER = 9,
    		IMAGE_GRENADER = 11, IMAGE_BARRICADE_CARD = 13,
    		IMAGE_BARRICADE = 15, IMAGE_CONVOY = 16, IMAGE_SUPPLY = 17,
    		IMAGE_BG = 18, IMAGE_SMOKE = 19, IMAGE_FLAME = 20,
    		IMAGE_EXPLOSION = 28, IMAGE_CANCEL = 35, IMAGE_CARD = 36,
    		IMAGE_WINDOW = 38, IMAGE_BACK = 40, IMAGE_PAUSE = 41,
    		IMAGE_GRENADE = 42, IMAGE_BULLET = 43, IMAGE_ZOMBIE = 44,
    		IMAGE_ROCKET = 45, IMAGE_METER_FRONT = 46,
    		IMAGE_METER_BACK = 47, IMAGE_CARD_HOLDER = 48, IMAGE_DOWN = 49,
    		IMAGE_UP = 50, IMAGE_DOWN1 = 51, MAX_IMAGES = 52;
	/**
	 * Several entries come in pairs or runs: each unit card at N has its hover version at N+1
	 * (5/6, 7/8, 9/10, 11/12, 13/14), the level card 36/37, flames 20..27 and explosions 28..34.
	 * updateHUD relies on unit type t having its card at t*2+IMAGE_INFANTRY, e.g. type 3 gives 11,
	 * IMAGE_GRENADER.
	 */
	Image[] imageLibrary = new Image[MAX_IMAGES];
	/**
	 * Indexed [spriteId][animId][frame] and filled by loadIngameGraphics; the draw code picks the
	 * frame through Animation.anim rather than using frameId directly.
	 */
	public Image[][][] imageSet;
	Image image;
	Graphics goff;
	/**
	 * curX/curY is the placement cell (columns 0..8, rows 0..4), cur the highlighted menu entry,
	 * card or level, offsetCur a scroll offset so cur+offsetCur is the chosen unit type, and key a
	 * pending soft-key code where 0 means none.
	 */
	int curX, curY, cur, offsetCur, key;
	int screenWidth, screenHeight;
	/**
	 * Set by the input callbacks or by tap handling and cleared by whichever screen consumes them,
	 * so each press acts once.
	 */
	boolean bFire, bUp, bDown, bLeft, bRight, touched;
	/**
	 * touchX/touchY are in 800x480 game coordinates, not view pixels; touchDX/touchDY hold the
	 * last drag step.
	 */
	int touchX, touchY, touchDX, touchDY;
	
	/**
	 * All are absolute System.currentTimeMillis deadlines or start stamps; pause() shifts each of
	 * them by the paused duration on resume.
	 */
	long supplyTime, levelTime, pauseTime, startTime, spawnTime, tutorialTime;
	/**
	 * splashTime ends the logo screen; delayTime keeps a level running for 3 s after the latest
	 * zombie death.
	 */
	long splashTime, delayTime;
	/**
	 * The playfield starts 64 px down, so row r spans y = 64+64r to 127+64r and the five rows end
	 * at y 383.
	 */
	final int OFFSET_Y = 64;	
	
	/**
	 * updateBullets moves each projectile by its speed shifted left once, so bullets travel 16,
	 * rockets 12 and grenades 8 px per frame.
	 */
	final int BULLET_SPEED = 8;
	final int ROCKET_SPEED = 6;
	final int GRENADE_SPEED = 4;
	/**
	 * 24 levels at 4 per background give 6 acts, matching the 6 entries of bgFilename and
	 * actTitle; level/LEVELS_PER_BG picks the act.
	 */
	final int NUM_LEVELS = 24;
	final int LEVELS_PER_BG = 4;
	/**
	 * 10 columns of 64 px span 640 px; column 9 holds the convoys and players may place only in
	 * columns 0..8.
	 */
	final int COLS = 10;
	final int SPRITE_SIZE = 64;
	final int ROWS = 5;
	/**
	 * One pool shared by army units, convoys and zombies; bullet has one row of MAX_BULLETS per
	 * slot.
	 */
	final int MAX_UNITS = 100;
	final int MAX_BULLETS = 3;
	
	/**
	 * unitName and cost are indexed by unit type 0..4 (ARMY_INFANTRY..ARMY_BARRICADE), i.e. by
	 * cur+offsetCur.
	 */
	final String[] unitName = {"Rifle", "RocketLauncher", "FlameThrower", "Grenader", "Barricade"};
	final String[] bgFilename = {"bg_day", "bg_hospital", "bg_night", "bg_policestation", "bg_day", "bg_laboratory"};
	final String[] actTitle = {"Street daylight 1", "Hospital", "Street at night", "Police Station", "Street daylight 2", "Laboratory"};
	final int[] cost = {75, 150, 150, 100, 100};
	public static final int MAX_EXPLOSIONS = 12;
	
	/**
	 * Army types are 0..5 and zombie types 6..8; tests such as type >= ZOMBIE_NORMAL depend on
	 * every zombie type sorting after every army type.
	 */
	final int ARMY_INFANTRY = 0, ARMY_ROCKETLAUNCHER = 1, ARMY_FLAMETHROWER = 2,
			ARMY_GRENADER = 3, ARMY_BARRICADE = 4, ARMY_CONVOY = 5;
	final int ZOMBIE_NORMAL = 6, ZOMBIE_FAST = 7, ZOMBIE_SLOW = 8;
	
	/**
	 * Delays in ms; levelDelay is recomputed by initGame as 60000 + level*30000, so level 0 lasts
	 * 60 s and level 3 lasts 150 s of unfrozen clock.
	 */
	final long SPAWN_DELAY = 8000;
	final long SUPPLY_DELAY = 4000;
	final long TUTORIAL_DELAY = 3000;
	long levelDelay = 60000;
	/**
	 * SUBSTATE_MENU means the player is choosing a card, SUBSTATE_PLACE that a card was paid for
	 * in principle and a grid cell is being chosen.
	 */
	final int SUBSTATE_MENU = 0, SUBSTATE_PLACE = 1;
	int subState = SUBSTATE_MENU;
	
	/**
	 * Levels 0..availableLevels-1 are open on the level select screen.
	 */
	int availableLevels = 1, level;
	/**
	 * Indexes tutorialText while below 7; 7 marks the tutorial as finished and hides its window.
	 */
	int tutorialId = 0;
	final String[] tutorialText = {"Select a unit to train.",
			"Select where to place the unit.", "Good job!",
			"Your supply replenishes automatically.", "Make good use of it.",
			"Great! Now you have enough supply to train again.",
			"That's it. Don't let the zombies get to the city!"};
	
	/**
	 * Off-screen 800x480 target that paint draws into before run scales it onto the real canvas.
	 */
	Image ioff;
	/**
	 * bullet[i] belongs to entity[i]; sortZOrder swaps both arrays together so that pairing
	 * survives reordering.
	 */
	Entity[][] bullet;
	Army[] entity;
	/**
	 * numZombies counts zombies still alive and gates both spawning (below 8) and level completion
	 * (0); supply pays unit costs.
	 */
	int numZombies, supply;
	public int animId, frameId, spriteId;
	/**
	 * availableUnits is how many unit cards the HUD shows, from 1 on levels 0-1 up to 5.
	 */
	int availableUnits, lastState;
	/**
	 * Pre-wrapped lines shown by help and about; built by mainmenu before it switches to either
	 * screen.
	 */
	String[] wrappedText = null;

	/**
	 * Pool of explosions as parallel arrays; slot i is live while explosionActive[i] is true.
	 */
	public int[] explosionX = new int[MAX_EXPLOSIONS], explosionY = new int[MAX_EXPLOSIONS],
			explosionFrame = new int[MAX_EXPLOSIONS];
	public boolean[] explosionActive = new boolean[MAX_EXPLOSIONS];
	
	/**
	 * Contains the holder for canvas and all related functions.
	 */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Must be an Activity: the constructor, the ad calls and getImage all cast it or use its
     * assets.
     */
    private Context mContext;
    /**
     * Guards init so that it runs only on the first pass of run, not again when the surface is
     * recreated.
     */
    private boolean firstTime = true;
	
    
	/**
	 * Inflated from a layout, hence the Context and AttributeSet signature; the render thread is
	 * created here but only started in surfaceCreated.
	 */
	public GameScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
        // register our interest in hearing about changes to our surface
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mContext = context;
		// Starts the ad SDK with the hosting Activity; a Context that is not an Activity would
		// throw ClassCastException here.
		HeyzapAds.start((Activity) mContext);
        // First render thread; surfaceDestroyed nulls thread after joining it so surfaceCreated
        // can build a new one.
        thread = new Thread(this);
		// Focus lets key events reach onKeyDown and onKeyUp.
		setFocusable(true);
	}

//*********************************************************************//
//********************** Thread implementation ***********************//
	/* 
	 * thread that requests canvas to be redraw. 
	 */
	@Override
	public void run() {
		// init loads images and progress on the render thread; it has to run before the loop
		// because paint reads ioff and imageLibrary.
		if (firstTime) {
	    	init();
	    	firstTime = false;
	    }
		while (running) {
            Canvas c = null;
            // Frame deadline 30 ms after the frame starts; the yield loop below pads short frames
            // up to it, capping the rate near 33 fps, while slower frames are not shortened.
            long delay = System.currentTimeMillis() + 30;
            try {
                // lockCanvas can return null while the surface is not ready, in which case the
                // frame is skipped and the loop just waits.
                c = mSurfaceHolder.lockCanvas(null);
                synchronized (mSurfaceHolder) {
                	if (c != null) {
                		g.setCanvas(c);
                		//paints the off-screen image if it not null	    					 
	    			  	if(ioff != null){
            				// The game always draws at 800x480 into ioff; scaling that to
            				// getWidth() x getHeight() is why the pointer methods rescale touches
            				// by the same ratio.
            				Graphics goff = ioff.getGraphics();
            				paint(goff);
            				// A new scaled bitmap is allocated each frame from the off-screen
            				// image's bitmap.
            				Bitmap bitmap = Bitmap.createScaledBitmap(ioff.getBitmap(), getWidth(), getHeight(), true);
            				c.drawBitmap(bitmap, 0, 0, null);
	    				}
                	}
                }
            } catch(Exception e) {
            	// Any exception in a frame is printed and the loop keeps running with the next
            	// frame.
            	e.printStackTrace();
			} finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
            // respect desired frame rate
            while (delay > System.currentTimeMillis()) {
            	// Busy-waits with yield until the 30 ms deadline instead of sleeping.
            	Thread.yield();
            }
		}
	}
//*********************************************************************//
//*********************************************************************//

	/* Draws the splash logo or the screen of the current game state. */
	public void paint(Graphics g) {
		g.setFont(font);
		// For the first 2 s after init only the logo is drawn, so no screen method runs and input
		// flags stay pending until a screen consumes them.
		if (splashTime > System.currentTimeMillis()) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(imageLibrary[IMAGE_LOGO], screenWidth / 2, (screenHeight - imageLibrary[IMAGE_LOGO].getHeight()) / 2, g.TOP | g.HCENTER);
		} else {
			// Exactly one screen method runs per frame; each draws its screen and then processes
			// input, so state changes take effect on the next frame.
			switch (gameState) {
			case STATE_MAINMENU:
				mainmenu(g);
				break;
			case STATE_INGAME:
				ingame(g);
				break;
			case STATE_GAMEOVER:
				gameover(g);
				break;
			case STATE_COMPLETE:
				complete(g);
				break;
			case STATE_ABOUT:
				about(g);
				break;
			case STATE_HELP:
				help(g);
				break;
			case STATE_PAUSE:
				pause(g);
				break;
			case STATE_BSOD:
				bsod(g);
				break;
			case STATE_LEVEL_SELECT:
				levelSelect(g);
				break;
			}
		}
	}

	public synchronized void restoreState(Bundle savedState) {
		synchronized (mSurfaceHolder) {
		}
	}

	public Bundle saveState(Bundle map) {
		synchronized (mSurfaceHolder) {
			return map;
		}
	}
	
//*********************************************************************//
//******************* Key Event Overrides *****************************//
	/* Updates the direction/fire flags on keypress. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Only sets a flag; passing the event on to super keeps default handling such as the back
		// key working.
		keyDown(keyCode, true);
	    return super.onKeyDown(keyCode, msg);
	}
	/* Updates the direction/fire flags on keyrelease. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		keyDown(keyCode, false);
	    return super.onKeyUp(keyCode, msg);
	}
//*********************************************************************//
//*********************************************************************//
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
	    // Raw view pixels; the pointer methods convert them to game coordinates.
	    int x = (int) e.getX();
	    int y = (int) e.getY();
	    // Down selects, move feeds the drag delta used for scrolling, and up, cancel and
	    // pointer-up all end the touch.
	    switch (e.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	        pointerPressed(x, y);
	        break;
	    case MotionEvent.ACTION_MOVE:
	        pointerDragged(x, y);
	        break;
	    case MotionEvent.ACTION_UP:
	        pointerReleased(x, y);
	        break;
	    case MotionEvent.ACTION_CANCEL:
	        pointerReleased(x, y);
	        break;
	    case MotionEvent.ACTION_POINTER_UP:
	        pointerReleased(x, y);
	        break;
	    }
		return super.onTouchEvent(e);
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Focus gain restarts the music for the current screen; focus loss pauses a level in
		// progress and stops the music.
		if (hasWindowFocus)
			showNotify();
		else
			hideNotify();
		super.onWindowFocusChanged(hasWindowFocus);
	}
	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}
	
	//******************* Surface Implementation ********************************//

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w,
			int h) {
		// sizeChanged only logs; drawing size stays fixed at the 800x480 chosen in init.
		synchronized (mSurfaceHolder) {
            sizeChanged(w, h);
        }
	}
	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		// running is set before start so the new thread does not find it false and exit
		// immediately.
		running = true;
		// After surfaceDestroyed thread is null, so a fresh Thread is built; on the first surface
		// the constructor's thread is used.
		if(thread == null)
		thread = new Thread(this);
		// Starting a thread that was already started throws IllegalThreadStateException, which is
		// ignored here.
		try{
			thread.start();
		}catch(IllegalThreadStateException e){
			
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Clearing running lets run finish its current frame and leave the loop; join then waits
		// for that before the surface goes away.
		running = false;
		// join is retried until it completes without InterruptedException.
		boolean retry = true;
        while (retry) {
            try {
                thread.join();
                // Nulled so the next surfaceCreated creates a new thread, since a finished Thread
                // cannot be restarted.
                thread = null;
                retry = false;
            } catch (InterruptedException e) {
            }
        }
	}
	
	/**
	 * Initializes game variables and loads the base images. Called once when
	 * the render thread has started.
	 */
	public void init() {
		// Fixed logical resolution: every layout number in the screen methods assumes 800x480,
		// whatever the device size.
		screenWidth = 800;
		screenHeight = 480;
		
		// Only the menu-side images are loaded below; unit, effect and HUD images come from
		// loadIngameGraphics when a level starts.
		ioff = Image.createImage(screenWidth, screenHeight);
		System.out.println("Screen: " + screenWidth + "x" + screenHeight);
		/* Load images */
		imageLibrary[IMAGE_LOGO] = getImage("logo.png");
		imageLibrary[IMAGE_SPLASH] = getImage("title.jpg", true);
		imageLibrary[IMAGE_WINDOW] = getImage("window.png", true);
		imageLibrary[IMAGE_BACK] = getImage("back.png", true);
		imageLibrary[IMAGE_CARD] = getImage("mixed/card_level.png");
		imageLibrary[IMAGE_CARD+1] = getImage("mixed/card_level_hover.png");
		// Pools are allocated once; later code reuses slots by resetting HP instead of allocating.
		entity = new Army[MAX_UNITS];
		bullet = new Entity[MAX_UNITS][MAX_BULLETS];
		/* instantiate entities */
		for(int i = 0; i < MAX_UNITS; i++){
			entity[i] = new Army();
			for(int j = 0; j < MAX_BULLETS; j++){
				bullet[i][j] = new Entity();
			}
		}
		
		/* Set all pointer variables to false */
		bFire = bRight = bLeft = bDown = bUp = touched = false;
		
		// The logo screen in paint lasts until this deadline, 2 s after init.
		splashTime = System.currentTimeMillis() + 2000;

		// Progress is loaded before the title music starts, so level select shows the saved
		// unlocked levels.
		autoDetectKeys();
		load();
		SoundManager.getInstance().playBGM(SoundManager.BGM_TITLE);
	}
	
	public void autoDetectKeys(){
		// key 0 means no pending soft key; the screens reset it to 0 after acting on it.
		key = 0;
		/*
		 * Initialize KeyCodes
		 */
		keys = new int[7];
		for(int i = 0; i < keys.length; i++) keys[i] = 0;
		{
			// These two values are not produced by keyDown; only the touch handlers copy them into
			// key, so they just need to be non-zero and distinct from each other.
			keys[KEY_LSK] = -6;
			keys[KEY_RSK] = -7;
			// keyDown switches on the same KeyEvent codes directly and does not consult this
			// table.
			keys[KEY_UP] = KeyEvent.KEYCODE_DPAD_UP;
			keys[KEY_DOWN] = KeyEvent.KEYCODE_DPAD_DOWN;
			keys[KEY_LEFT] = KeyEvent.KEYCODE_DPAD_LEFT;
			keys[KEY_RIGHT] = KeyEvent.KEYCODE_DPAD_RIGHT;
			keys[KEY_FIRE] = KeyEvent.KEYCODE_SPACE;
		}
	}
	
	/* Initializes game-session variables. */
	public void initGame() {
		// Resets every pool before a level, including one started from updateHUD when the previous
		// level ends.
		for(int z = 0; z < MAX_EXPLOSIONS; z++){
			explosionActive[z] = false;
		}
		// HP 0 marks a slot free and STOPPED keeps updateArmy from treating it as a dying unit
		// still playing its death animation.
		for(int i = 0; i < MAX_UNITS; i++){
			entity[i].HP = 0;
			entity[i].animState = Entity.STOPPED;
			for(int j = 0; j < MAX_BULLETS; j++){
				bullet[i][j].HP = 0;
			}
		}
		numZombies = 0;

		// Cursor starts on card 0 and on cell column 8, row 2, next to the middle convoy.
		cur = 0;
		curX = 8;
		curY = 2;
		// 100 supply buys a rifle (75) or a grenader or barricade (100), but not a rocket or flame
		// unit (150).
		supply = 100;
		/* Put a convoy on every row */
		for(int i = 0; i < ROWS; i++){
			// Slots 0..4 get one convoy per row at column 9; spawnArmy starts them at x=800 so
			// they drive in to x=576.
			spawnArmy(i, ARMY_CONVOY, (COLS - 1) * SPRITE_SIZE, i * SPRITE_SIZE);
		}
		// startTime drives the act title fade in updateHUD; pauseTime is reset so a stale value is
		// not used.
		pauseTime = startTime = System.currentTimeMillis();
		spawnTime = System.currentTimeMillis() + SPAWN_DELAY;
		supplyTime = System.currentTimeMillis() + SUPPLY_DELAY;
		// Example: level 2 gives 60000 + 2*30000 = 120000 ms of level clock.
		levelDelay = 60000 + (level * 30000);
		levelTime = System.currentTimeMillis() + levelDelay;
		tutorialTime = System.currentTimeMillis() + TUTORIAL_DELAY;
		// The old background reference is dropped before the new image is decoded, so both need
		// not be held at once.
		imageLibrary[IMAGE_BG] = null;
		// level/4 picks the act background, e.g. level 5 gives index 1 and loads the hospital
		// background.
		imageLibrary[IMAGE_BG] = getImage(bgFilename[level / LEVELS_PER_BG] + ".jpg", true);
		// One more card every two levels, capped at 5: levels 0-1 give 1, 2-3 give 2, level 8 and
		// above give 5.
		availableUnits = (level / 2) < 5 ? (level / 2) + 1 : 5;
		System.out.println("Available Units: " + availableUnits);
	}
	
	/* Sets the direction/fire flag that matches the key code. */
	public void keyDown(int k, boolean isDown){
		// Keys other than the four directions and space are ignored.
		switch(k){
		case KeyEvent.KEYCODE_DPAD_LEFT:
			bLeft = isDown;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			bRight = isDown;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			bUp = isDown;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			bDown = isDown;
			break;
		case KeyEvent.KEYCODE_SPACE:
			bFire = isDown;
			break;
		}
	}
	
	public void pointerPressed(int x, int y) {
		// Scales view pixels to game units, e.g. on a 1280x720 view a tap at (640, 360) becomes
		// (400, 240).
		touchX = screenWidth * x / getWidth();
		touchY = screenHeight * y / getHeight();
		touched = true;
		System.out.println("down " + x + ":" + y);
	}
	public void pointerReleased(int x, int y){
		touchX = screenWidth * x / getWidth();
		touchY = screenHeight * y / getHeight();
		// Only clears touched; any tap not yet consumed by a screen at this point is not handled.
		touched = false;
		System.out.println("up " + x + ":" + y);
	}
	public void pointerDragged(int x, int y){
		// Computes the delta from the previous touch position, then stores the new position;
		// touched is left as set by the press.
		int touchX = screenWidth * x / getWidth();
		int touchY = screenHeight * y / getHeight();
		touchDX = touchX - this.touchX;
		touchDY = touchY - this.touchY;
		this.touchX = touchX;
		this.touchY = touchY;
	}
	
	public void sizeChanged(int w, int h) {
		// No layout change follows, since drawing always uses the fixed 800x480 buffer.
		System.out.println("Size changed: " + w + "x" + h);
	}

	/**
	 * This is called when the screen is visible. Resumes the music of the
	 * current state.
	 */
	public void showNotify() {
		// A paused game plays the in-game track; every menu-side state plays the title track.
		switch(gameState){
		case STATE_INGAME:
		case STATE_PAUSE:
			SoundManager.getInstance().playBGM(SoundManager.BGM_INGAME);
			break;
		case STATE_GAMEOVER:
			SoundManager.getInstance().playBGM(SoundManager.BGM_GAMEOVER);
			break;
		default:
			SoundManager.getInstance().playBGM(SoundManager.BGM_TITLE);
			break;
		}
	}

	/**
	 * This is called when the screen is hidden. Pauses a running game and
	 * stops the music.
	 */
	public void hideNotify() {
		// Recording pauseTime lets pause() shift all level timers by the time the window was
		// hidden.
		if(gameState == STATE_INGAME){
			changeState(STATE_PAUSE);
			cur = 0; 
			pauseTime = System.currentTimeMillis();
		}
		SoundManager.getInstance().stopBGM();
	}
	
   public int random(int n){
	   // Uniform integer in 0..n-1, e.g. random(ROWS) picks a row 0..4.
	   return (int) (Math.random() * n);
   }
   
   public String leadingZeroes(int number, int zeroes){
		// Pads on the left to at least the given length, e.g. (7, 2) gives "07"; longer numbers
		// are returned unchanged.
		String temp = Integer.valueOf(number).toString();
		while(temp.length() < zeroes){
			temp = "0".concat(temp);
		}
		return temp;
	}
	public int getSec100(int t){
		// Hundredths of the current second, e.g. 12345 ms gives 34; getSeconds gives 12 and
		// getMinutes 0 for the same value.
		return (( t % 1000) / 10);
	}
	public int getSeconds(int t){
		return ((t / 1000) % 60);
	}
	public int getMinutes(int t){
		return ((t / (1000 * 60)) % 60);
	}
	public int getHours(int t){
		return (getMinutes(t) / 60);
	}
	public String getTimeString(){
    	// Example: 75230 ms since startTime formats as "Time: 01:15.23".
    	int gameTime = (int) (System.currentTimeMillis() - startTime);
    	return "Time: " + leadingZeroes(getMinutes(gameTime), 2) + ":" +
    			leadingZeroes(getSeconds(gameTime), 2) + "." +
    			leadingZeroes(getSec100(gameTime),2);
    }
	
	public boolean pointInRect(int x, int y, int x1, int y1, int w1, int h1){
		// Edges are inclusive, so a box of width w1 accepts x from x1 to x1+w1, which is w1+1
		// pixels.
		if((x >= x1) && (x <= x1 + w1) && (y >= y1) && (y <= y1 + h1)){
			return true;
		}
		return false;
	}
    public boolean collision(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2){
    	// Overlap test with inclusive edges: boxes that only touch count as colliding, e.g. x 0
    	// width 64 and x 64 width 64. Touch tests pass a 1x1 box for the finger.
    	if((x1 + w1 >= x2) && (x1 <= x2 + w2 ) && (y1 + h1 >= y2) && (y1 <= y2 + h2)){
    		return true;
    	}
    	return false;
    }

	int[] keys;
	public void mainmenu(Graphics g) {
		// Rebuilt every frame so the Music and Sound labels reflect the current settings.
		String menu[] = new String[5];
		{
			menu[0] = "Start Game";
			menu[1] = "Music: " + (SoundManager.getInstance().musicEnabled ? "On" : "Off");
			menu[2] = "Sound: " + (SoundManager.getInstance().soundEnabled ? "On" : "Off");
			{
				menu[3] = "Help";
			}
			menu[4] = "About";
		}
		int font_padding = 16;
		// Window width comes from the first entry plus 16 px padding on each side; height is 5
		// entries times menu_spacing plus 16.
		int w = font.stringWidth(menu[0]) + font_padding * 2;
		int menu_spacing = font.getHeight() * 3;
		int xOffset = 640;
		int yOffset = 40;
		int h = ((menu.length) * menu_spacing) + font_padding;
		g.drawImage(imageLibrary[IMAGE_SPLASH], 0, 0, 0);
		drawWindow(g, xOffset - (w/2), yOffset, w, h, 0,0);
		g.setColor(0x804020);
		for (int i = 0; i < menu.length; i++) {
			// Entries sit at y = 72 + i*menu_spacing around x 640; the selected one is drawn again
			// in green on top.
			g.drawString(menu[i], xOffset, (i * menu_spacing) + 72, g.TOP | g.HCENTER);
		}
		g.setColor(0x00C000);
		g.drawString(menu[cur], xOffset, (cur * menu_spacing) + 72, g.TOP | g.HCENTER);

		if(touched){
			for(int i = 0; i < menu.length; i++){
				// Each entry's hit box is as wide as its text and one menu_spacing tall; the first
				// match ends the search.
				if(collision(touchX, touchY, 1, 1, xOffset - (font.stringWidth(menu[i]) >> 1), i * menu_spacing + 72, font.stringWidth(menu[i]), menu_spacing)){
					// a second tap on the selected entry activates it
					if(cur != i){
						cur = i;
					} else {
						bFire = true;
					}
					break;
				}
			}
			// Cleared so a single tap is handled once, not again on the following frame.
			touched = false;
		}

		// Up and down wrap around the 5 entries and are cleared after one step.
		if (bUp) {
			cur--;
			if (cur < 0)
				cur = menu.length - 1;
			bUp = false;
		} else if (bDown) {
			cur++;
			if (cur >= menu.length)
				cur = 0;
			bDown = false;
		}
		if (bFire) {
			switch (cur) {
			case 0:
				// An unfinished tutorial restarts from step 0; a finished one (7) is kept.
				if(tutorialId < 7) tutorialId = 0;
				gameState = STATE_LEVEL_SELECT;
				break;
			case 1:
				SoundManager.getInstance().musicEnabled = !SoundManager.getInstance().musicEnabled;
				if(!SoundManager.getInstance().musicEnabled) SoundManager.getInstance().stopBGM();
				else {
					SoundManager.getInstance().playBGM(SoundManager.BGM_TITLE);
				}
				break;
			case 2:
				SoundManager.getInstance().soundEnabled = !SoundManager.getInstance().soundEnabled;
				SoundManager.getInstance().playSFX(SoundManager.SFX_GUNSHOT);
				break;
			case 3:
				{
				String text = "Help\n\nArmy Vs Zombies is a strategy game set in an apocalyptic theme " +
						"where the undead began to eat the living. As the commander of the army, you are incharge " +
						"of deploying troops and making sure that the undead can't get in to the city.\n\n" +
						"Controls:\n\n" +
						"Use the touch screen to navigate through menus and/or gameplay.";
				// Wrap width 800*8/10 - 64 = 576 px fits inside the 640 px window that help and
				// about draw.
				wrappedText = wrapTextSystemFont(g, text, screenWidth * 8 / 10 - font_padding * 4, screenHeight);
				gameState = STATE_HELP;}
				break;
			case 4:
				{
				String text = "About\n\n" +
								"Army Vs Zombies" +
								"\n1.0.3\n" +
								"Northwind Studio" +
								"\n\nGraphics by:" +
								"\nAlex Doe" +
								"\n\nMusic by:\nSam Roe";
				wrappedText = wrapTextSystemFont(g, text, screenWidth * 8 / 10 - font_padding * 4, screenHeight);
				gameState = STATE_ABOUT;}
				break;
			}
			// Every action resets the cursor to the first entry, including the two toggles.
			cur = 0;
			bFire = false;
		}
	}
	
	public void drawVScrollBar(Graphics g, int x, int y, int w, int h, int cur, int max){
		// A max of zero or less is raised to 1, which keeps the divisions below defined.
		if(max <= 0) max = 1;
		int c = g.getColor();
		g.setColor(0xC0C0C0);
		g.fillRect(x, y, w, h);
		g.setColor(0x000000);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0x808080);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0xFAFAFA);
		g.drawRect(x, y, w, h);
		g.setColor(0xC0C0C0);
		// Thumb height is (h-4)/max and its top moves by (h-4)/max per step; e.g. h 432 and max 3
		// give a 142 px thumb, at offset 142 when cur is 1.
		g.fillRect(x + 2, (y + 2) + ((h - 4) * cur) / max, w - 4, (h - 4)/max);
		g.setColor(c);
	}
	
	public String[] wrapTextSystemFont(Graphics g, String phrase, int w, int h){
		String[] optimized = null;
		try{
		// Builds a list of line strings; each word keeps its trailing space or newline, which is
		// stripped when the array is built.
		Vector<String> lines = new Vector<String>();
		String line="",
				word="",
				temp = "";
		optimized = null;
		int lineCounter = 0, spaceIndex = 0, returnIndex = 0;
		int lineLimit = h / font.getHeight();
		boolean done = false;
		while(!done){
			spaceIndex = 0;
			returnIndex = phrase.indexOf("\n");
			// The nearer of the next space and the next newline ends the current word.
			spaceIndex = phrase.indexOf(" ");
			if(returnIndex > -1 && (spaceIndex == -1 || returnIndex < spaceIndex)){
				spaceIndex = returnIndex;
			}
			if(spaceIndex > -1){
				word = phrase.substring(0, spaceIndex + 1);
				// A word wider than w is cut back one character at a time; the remainder stays in
				// phrase and becomes the next word.
				while(font.stringWidth(word) > w){
					spaceIndex--;
					word = phrase.substring(0, spaceIndex + 1);
				}
				phrase = phrase.substring(spaceIndex + 1);
			} else{
				word = phrase;
				done = true;
			}
			// A word that does not fit closes the current line and starts the next one.
			if(font.stringWidth(line + word) <= w){
				line += word;
			} else{
				lines.addElement(line);
				lineCounter++;
				line = word;
			}
			// A newline delimiter closes the line after its word, so "\n\n" produces an empty line
			// between paragraphs.
			if(spaceIndex > -1 && spaceIndex == returnIndex){
				lines.addElement(line);
				line = "";
				lineCounter++;
			} else if(done){
				lines.addElement(line);
				lineCounter++;
			}
		}
		// Copies the lines into an array, dropping carriage returns and newlines and trimming
		// surrounding spaces; an exception leaves the result null.
		optimized = new String[lines.size()];
		Enumeration<String> e = lines.elements();
		int index = 0;
		while(e.hasMoreElements()){
			StringBuffer buffer = new StringBuffer();
			temp = e.nextElement();
			for(int i = 0; i < temp.length(); i++){
				if(temp.charAt(i) == '\r' || temp.charAt(i) == '\n'){
					System.out.println("carriage return or line break found at " + i);
				} else{
					buffer.append(temp.charAt(i));
				}
			}
			optimized[index++] = buffer.toString().trim();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return optimized;
	}
	
	public void loadIngameGraphics(){
		// The day background replaces the title image in the splash slot, so pause and other
		// splash-based screens show it during play.
		imageLibrary[IMAGE_SPLASH] = getImage("bg_day.jpg", true);
		System.out.println("Memory: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());

		/* LOAD PLAYER UNITS */ 
		imageLibrary[IMAGE_INFANTRY] = getImage("mixed/card_rifle.png");
		// Hover cards are loaded at base index + 1, the pairing updateHUD uses for the selected
		// card.
		imageLibrary[IMAGE_INFANTRY+1] = getImage("mixed/card_rifle_hover.png");
		imageLibrary[IMAGE_ROCKETLAUNCHER] = getImage("mixed/card_rocket.png");
		imageLibrary[IMAGE_ROCKETLAUNCHER+1] = getImage("mixed/card_rocket_hover.png");
		imageLibrary[IMAGE_FLAMETHROWER] = getImage("mixed/card_flamethrower.png");
		imageLibrary[IMAGE_FLAMETHROWER+1] = getImage("mixed/card_flamethrower_hover.png");
		imageLibrary[IMAGE_GRENADER] = getImage("mixed/card_grenade.png");
		imageLibrary[IMAGE_GRENADER+1] = getImage("mixed/card_grenade_hover.png");
		imageLibrary[IMAGE_BARRICADE_CARD] = getImage("mixed/card_barricade.png");
		imageLibrary[IMAGE_BARRICADE_CARD+1] = getImage("mixed/card_barricade_hover.png");
		imageLibrary[IMAGE_BARRICADE] = getImage("barricade.png", true);
		imageLibrary[IMAGE_CONVOY] = getImage("convoy.png", true);
		
		/* LOAD PARTICLE EFFECTS */
		imageLibrary[IMAGE_SMOKE] = getImage("smoke.png", true);
		// Flame frames 00..07 fill slots 20..27, matching flameFrame's range of 0..7.
		for(int i = 0; i < 8; i++){
			imageLibrary[i + IMAGE_FLAME] = getImage("mixed/flame_fire" + leadingZeroes(i, 2) + ".png");
		}
		// Explosion frames 00..06 fill slots 28..34; updateExplosions retires an explosion once
		// its frame reaches 7.
		for(int i = 0; i < 7; i++){
			imageLibrary[i + IMAGE_EXPLOSION] = getImage("mixed/explo_" + leadingZeroes(i, 2) + ".png");
		}

		imageLibrary[IMAGE_GRENADE] = getImage("mixed/grenade.png");
		imageLibrary[IMAGE_ROCKET] = getImage("mixed/rocket.png");

		/* LOAD BULLETS AND ROCKETS */
		imageLibrary[IMAGE_BULLET] = getImage("mixed/bullet.png");
		/* LOAD GUI GRAPHICS */
		imageLibrary[IMAGE_CANCEL] = getImage("cancel.png", true);
		imageLibrary[IMAGE_PAUSE] = getImage("pause.png", true);
		imageLibrary[IMAGE_ZOMBIE] = getImage("mixed/zombie.png");
		imageLibrary[IMAGE_METER_FRONT] = getImage("meter_front.png", true);
		imageLibrary[IMAGE_METER_BACK] = getImage("meter_back.png", true);
		imageLibrary[IMAGE_CARD_HOLDER] = getImage("card_holder.png", true);
		imageLibrary[IMAGE_DOWN] = getImage("down.png", true);
		imageLibrary[IMAGE_UP] = getImage("up.png", true);
		imageLibrary[IMAGE_DOWN1] = getImage("down1.png", true);
		// Element 0 of each Animation.anim row is the frame count loaded here; the draw code
		// indexes with anim[s][a][frameId + 1], so the later elements choose which loaded frame is
		// shown.
		imageSet = new Image[Animation.SPRITE_COUNT][Animation.ANIM_COUNT][];
		for(int i = 0; i < Animation.SPRITE_COUNT; i++){
			// sprite set 7 has no frames to load
			if(i == Animation.SPRITE_ZOMBIE_SLOWEST) continue;
			for(int j = 0; j < Animation.ANIM_COUNT; j++){
					imageSet[i][j] = new Image[Animation.anim[i][j][0]];
					for(int k = 0; k < Animation.anim[i][j][0]; k++){
						// Frame files are named after the sprite name plus a two-digit frame
						// number, e.g. k = 3 gives suffix 03.png.
						imageSet[i][j][k] = getImage("mixed/" + Animation.spriteName[i][j] + leadingZeroes(k, 2) + ".png");
					}
			}
		}
		spriteId = Animation.SPRITE_RIFLE;
		animId = Animation.ANIM_ATTACK;
		frameId = 0;
	}
	public void unloadIngameGraphics(){
		// Clears the in-game slots; the splash slot is reloaded with the title image so the menu
		// screens draw it again.
		imageLibrary[IMAGE_BG] = null;
		imageLibrary[IMAGE_ZOMBIE_NORMAL] = null;
		imageLibrary[IMAGE_ZOMBIE_FAST] = null;
		imageLibrary[IMAGE_ZOMBIE_SLOW] = null;
		imageLibrary[IMAGE_INFANTRY] = null;
		imageLibrary[IMAGE_ROCKETLAUNCHER] = null;
		imageLibrary[IMAGE_FLAMETHROWER] = null;
		imageLibrary[IMAGE_GRENADER] = null;
		imageLibrary[IMAGE_BARRICADE] = null;
		imageLibrary[IMAGE_CONVOY] = null;
		imageLibrary[IMAGE_SUPPLY] = null;
		imageLibrary[IMAGE_SMOKE] = null;
		imageLibrary[IMAGE_FLAME] = null;
		imageLibrary[IMAGE_EXPLOSION] = null;
		imageLibrary[IMAGE_ROCKET] = null;
		imageLibrary[IMAGE_METER_FRONT] = null;
		imageLibrary[IMAGE_METER_BACK] = null;
		imageLibrary[IMAGE_CARD_HOLDER] = null;
		imageLibrary[IMAGE_DOWN] = null;
		imageLibrary[IMAGE_UP] = null;
		imageLibrary[IMAGE_DOWN1] = null;
		imageLibrary[IMAGE_SPLASH] = getImage("title.jpg", true);
		System.out.println("Memory: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
	}
	
	public void changeState(int state){
		// lastState keeps the previous state.
		lastState = gameState;
		gameState = state;
	}
	
	public void pause(Graphics g) {
		String menu[] = new String[2];
		{
			menu[0] = "Resume";
			menu[1] = "Exit";
		}
		int font_padding = 16;
		// Centred on the 800x480 screen: the window starts 25 px above the centre and entries sit
		// at y 240 + i*menu_spacing.
		int x = screenWidth / 2;
		int y = screenHeight / 2;
		int menu_spacing = font.getHeight() * 3;
		int w = font.stringWidth(menu[0]) + font_padding * 2, h = ((menu.length) * menu_spacing)
				+ font_padding;
		g.drawImage(imageLibrary[IMAGE_SPLASH], 0, 0, 0);
		drawWindow(g, x - (w/2), y - 25, w, h, 0,0);
		g.setColor(0xFFFFFF);
		g.drawString("Paused", x, 0, g.TOP | g.HCENTER);
		g.setColor(0x204020);
		for (int i = 0; i < menu.length; i++) {
			g.drawString(menu[i], x, (i * menu_spacing) + y, g.TOP | g.HCENTER);
		}
		g.setColor(0x00C000);
		g.drawString(menu[cur], x, (cur * menu_spacing) + y, g.TOP | g.HCENTER);

		if(touched){
			for(int i = 0; i < menu.length; i++){
				// Same tap rule as the main menu: the first tap selects an entry, a second tap on
				// the selected entry activates it.
				if(collision(touchX, touchY, 1, 1, x - (font.stringWidth(menu[i]) >> 1), y + i * menu_spacing, font.stringWidth(menu[i]), menu_spacing)){
					// a second tap on the selected entry activates it
					if(cur != i){
						cur = i;
					} else {
						bFire = true;
					}
					break;
				}
			}
			touched = false;
		}

		if (bUp) {
			cur--;
			if (cur < 0)
				cur = menu.length - 1;
			bUp = false;
		} else if (bDown) {
			cur++;
			if (cur >= menu.length)
				cur = 0;
			bDown = false;
		}
		if (bFire) {
			switch (cur) {
			case 0:
				// Resuming returns to the level exactly where it stopped, because every deadline
				// moves forward by the paused time.
				changeState(STATE_INGAME);
				{
					// shift all timers by the time spent paused
					long delta = System.currentTimeMillis() - pauseTime;
					// Example: paused at t=10000 with spawnTime 14000 and resumed at 25000 gives
					// delta 15000, so spawnTime becomes 29000 and 4 s still remain.
					startTime += delta;
					spawnTime += delta;
					supplyTime += delta;
					levelTime += delta;
					delayTime += delta;
					tutorialTime += delta;
				}
				break;
			case 1:
				// Leaving mid-level drops in-game images and restores the title image before
				// returning to the menu.
				unloadIngameGraphics();
				SoundManager.getInstance().playBGM(SoundManager.BGM_TITLE);
				changeState(STATE_MAINMENU);
				break;
			}
			cur = 0;
			bFire = false;
		}
	}
	
	public void bsod(Graphics g) {
		// Shown when the screen orientation is not supported
		g.setColor(0x0000FF);
		// Full-screen notice drawn with the message split around the vertical centre.
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("Unsupported orientation", screenWidth / 2, screenHeight / 2, g.BOTTOM | g.HCENTER);
		g.drawString("Please switch to", screenWidth / 2, screenHeight / 2, g.TOP | g.HCENTER);
		g.drawString("portrait mode", screenWidth / 2, screenHeight / 2 + font.getHeight(), g.TOP | g.HCENTER);
	}
	
	public void gameover(Graphics g) {
		// Game over screen
		g.drawImage(imageLibrary[IMAGE_SPLASH], 0, 0, 0);
		g.setColor(0xFFFFFF);
		// Blinks: the prompt shows during the second half of every second.
		if (System.currentTimeMillis() % 1000 > 500)
			g.drawString(hasPointerEvents() ? "Touch screen to continue" : "Press Fire to continue", screenWidth / 2, screenHeight / 2, g.BOTTOM | g.HCENTER);
		// Fire or a tap goes back to the main menu after dropping the in-game images; the splash
		// slot had been switched to the game-over image in updateArmy.
		if (bFire || touched) {
			unloadIngameGraphics();
			SoundManager.getInstance().playBGM(SoundManager.BGM_TITLE);
			changeState(STATE_MAINMENU);
			bFire = false;
			touched = false;
		}
	}

	public void complete(Graphics g) {
		// Shown after the last level is cleared
		g.drawImage(imageLibrary[IMAGE_SPLASH], 0, 0, 0);
		g.setColor(0xFFFFFF);
		// Centred at x 400 from the top, wrapped to the full 800 px width; the prompt below sits
		// on the bottom edge.
		drawWrappedText(g, "Ending\n\n" +
				"Finally, you were able to locate the source of the disease. You planted a bomb in the core of the laboratory "
				+
				"and went outside to detonate it. Thanks to you the city is now saved from this horrifying incident.\n"
				+ "\n" + "Thank you for playing!", 0, screenWidth / 2, 0,
				screenWidth, screenHeight, g.TOP | g.HCENTER);
		if (System.currentTimeMillis() % 1000 > 500)
			g.drawString(hasPointerEvents() ? "Touch screen to continue" : "Press Fire to continue", screenWidth / 2, screenHeight, g.BOTTOM | g.HCENTER);
		if (bFire || touched) {
			unloadIngameGraphics();
			SoundManager.getInstance().playBGM(SoundManager.BGM_TITLE);
			changeState(STATE_MAINMENU);
			bFire = false;
			touched = false;
		}
	}

	public void help(Graphics g) {
		g.drawImage(imageLibrary[IMAGE_SPLASH], 0, 0, 0);
		// Window at x 80, y 9, size 640x432, all derived from the 800x480 screen.
		int x = screenWidth * 1 / 10;
		int y = screenHeight * 2 / 100;
		int w = screenWidth * (10 - 2) / 10;
		int h = screenHeight * 9 / 10;
		
		drawWindow(g, x, y, w, h, 0,0);
		g.setColor(0xFFFFFF);
		int len = wrappedText.length;
		// lim is how many lines fit in the window; cur is the first visible line.
		int lim = h / font.getHeight();
		// The visible slice is cur..end-1, cut short at the last line.
		int end = lim + cur;
		if(end > len) end = len;
		if (wrappedText != null) {
			for (int i = cur; i < end; i++) {
				g.drawString(wrappedText[i], screenWidth >> 1, (i - cur)
						* font.getHeight()
						+ y + 8, g.TOP | g.HCENTER);
			}
		}
		
		// The bar appears only when the text overflows; it gets len-lim+1 positions, e.g. 30 lines
		// with 20 visible give cur 0..10 and 11 positions.
		if(len > lim){
			drawVScrollBar(g, x + w, y, 8, h, cur, len - lim + 1);
		}
		g.drawImage(imageLibrary[IMAGE_BACK], 0, screenHeight - 64, g.TOP | g.LEFT);

		if(touched){
			// A drag inside the window scrolls one line per handled frame: an upward drag
			// (negative touchDY) moves to earlier lines.
			if(pointInRect(touchX, touchY, x, y, w, h)){
				if(touchDY < 0){
					bUp =  true;
				} else if(touchDY > 0){
					bDown = true;
				}
			}
			// The back button is the 64x64 image at the bottom-left corner; it queues the left
			// soft key.
			if(collision(touchX, touchY, 1, 1, 0, screenHeight - 64, 64, 64)){
				key = keys[KEY_LSK];
				touched = false;
			}
			// The drag delta is consumed so one drag step scrolls only once.
			touchDX = touchDY = 0;
		}
		if (bUp){
			if(cur > 0) cur--;
			bUp = false;
		} else if(bDown){
			// cur stays within 0..len-lim, so the last page is full.
			if(cur < len - lim) cur++;
			bDown = false;
		}
		
		if (key == keys[KEY_LSK]) {
			changeState(STATE_MAINMENU);
			key = 0;
		}
	}

	public void about(Graphics g) {
		// Same layout and back-button handling as help; only the scroll handling below differs.
		g.drawImage(imageLibrary[IMAGE_SPLASH], 0, 0, 0);
		int x = screenWidth * 1 / 10;
		int y = screenHeight * 2 / 100;
		int w = screenWidth * (10 - 2) / 10;
		int h = screenHeight * 9 / 10;
		
		drawWindow(g, x, y, w, h, 0,0);
		g.setColor(0xFFFFFF);
		int len = wrappedText.length;
		int lim = h / font.getHeight();
		int end = lim + cur;
		if(end > len) end = len;
		if (wrappedText != null) {
			for (int i = cur; i < end; i++) {
				g.drawString(wrappedText[i], screenWidth >> 1, (i - cur)
						* font.getHeight()
						+ y + 8, g.TOP | g.HCENTER);
			}
		}
		
		if(len > lim){
			drawVScrollBar(g, x + w, y, 8, h, cur, len - lim + 1);
		}
		g.drawImage(imageLibrary[IMAGE_BACK], 0, screenHeight - 64, g.TOP | g.LEFT);

		if(touched){
			if(pointInRect(touchX, touchY, x, y, w, h)){
				if(touchDY < 0){
					bUp =  true;
				} else if(touchDY > 0){
					bDown = true;
				}
			}
			if(collision(touchX, touchY, 1, 1, 0, screenHeight - 64, 64, 64)){
				key = keys[KEY_LSK];
				touched = false;
			}
			touchDX = touchDY = 0;
		}
		// About does not scroll: drags and keys are dropped, so they do not move the menu cursor.
		bUp = bDown = false;
		if (key == keys[KEY_LSK]) {
			changeState(STATE_MAINMENU);
			key = 0;
		}
	}
	
	public void levelSelect(Graphics g){
		// Levels are 64 px cards in 80 px cells, 6 per row over 4 rows.
		int cols = 6, col = 80, sprite = SPRITE_SIZE;
		// The 480x320 grid is centred: x = (800-480)/2 = 160 and y = (480-320)/2 = 80.
		int x = (screenWidth - col * cols) / 2,
			y = (screenHeight - col * 4) / 2;
		g.drawImage(imageLibrary[IMAGE_SPLASH], 0, 0, 0);
		g.setColor(0xFFFFFF);
		g.drawString("Select Level", screenWidth / 2, 0, g.TOP | g.HCENTER);
		g.setColor(0x000000);
		for(int i = 0; i < NUM_LEVELS; i++){
			// Level i sits at column i%6 and row i/6, e.g. level index 13 at (240, 240), with the
			// hover card for the selected one.
			g.drawImage(imageLibrary[IMAGE_CARD + (i == cur ? 1 : 0)], (i % cols) * col + x,
					(i / cols) * col + y, g.TOP | g.LEFT);
			g.drawString("" + (i + 1), (i % cols) * col + x + sprite / 2, (i / cols) * col + y + sprite / 2 + 8, g.BOTTOM | g.HCENTER);
			g.drawString((i < availableLevels ? "Open" : "Lock"), (i % cols) * col + x + sprite / 2,
					(i / cols) * col + y + sprite / 2 + 8, g.TOP | g.HCENTER);
		}
		g.drawImage(imageLibrary[IMAGE_BACK], 0, screenHeight - 64, g.TOP | g.LEFT);
				
		if(touched){
			for(int i = 0; i < NUM_LEVELS; i++){
				// Hits are tested on the 64 px card, not the full 80 px cell.
				if(collision(touchX, touchY, 1, 1, (i % cols) * col + x,
						(i / cols) * col + y, sprite, sprite)){
					if(cur != i){
						cur = i;
					} else {
						bFire = true;
					}
					break;
				}
			}
			if(collision(touchX, touchY, 1, 1, 0, screenHeight - 64, 64, 64)){
				key = keys[KEY_LSK];
			}
			touched = false;
		}

		// Left and right step through all 24 levels and wrap from one end to the other.
		if (bLeft){
			cur--;
			if(cur < 0) cur = NUM_LEVELS - 1;
			bLeft = false;
		} else if(bRight){
			cur++;
			if(cur >= NUM_LEVELS) cur = 0;
			bRight = false;
		}if (bUp){
			// Up and down move a whole row and wrap in the same column, e.g. cur 2 up gives -4+24
			// = 20.
			cur -= cols;
			if(cur < 0) cur += NUM_LEVELS;
			bUp = false;
		} else if(bDown){
			cur += cols;
			if(cur >= NUM_LEVELS) cur -= NUM_LEVELS;
			bDown = false;
		}
		
		
		if(bFire){
			// Locked levels can be highlighted, but firing on them only clears the flag.
			if(cur < availableLevels){
				// level must be set before initGame, which picks the background, duration and unit
				// count from it.
				level = cur;
				// Load in-game graphics
				loadIngameGraphics();
				// Images are loaded first because initGame and the in-game screen draw with them.
				initGame();
				SoundManager.getInstance().playBGM(SoundManager.BGM_INGAME);
				gameState = STATE_INGAME;
				// An interstitial ad is shown each time a level starts.
				InterstitialAd.display((Activity) mContext);
				cur = 0;
			}
			bFire = false;
		}
		if (key == keys[KEY_LSK]) {
			gameState = STATE_MAINMENU;
			cur = 0;
			key = 0;
		}
	}

	public void ingame(Graphics g) {
		{
			// Counts in-game frames only; every FRAME_DELAY and every-other-frame beat during play
			// derives from it.
			loopCounter++;
			g.drawImage(imageLibrary[IMAGE_BG], 0, 0, g.TOP | g.LEFT);
			{
				// Steps 2, 3, 5 and 6 are timed messages that advance after TUTORIAL_DELAY or on
				// fire; steps 0, 1 and 4 wait for a player action.
				if(tutorialId == 2 || tutorialId == 3 || tutorialId == 5 || tutorialId == 6){
					if(tutorialTime < System.currentTimeMillis()){
						tutorialId++;
						tutorialTime = System.currentTimeMillis() + TUTORIAL_DELAY;
					}
				}
				// Pushing a deadline forward every frame freezes it: supply does not grow before
				// step 3, and no zombie spawns and the level clock does not run before step 6.
				if(tutorialId < 3){
					supplyTime = System.currentTimeMillis() + SUPPLY_DELAY;
				}
				if(tutorialId < 6){
					spawnTime = System.currentTimeMillis() + SPAWN_DELAY;
					levelTime = System.currentTimeMillis() + levelDelay;
				}
			
				// Draw order sets layering: units over background, bullets over units, explosions
				// over both, then the HUD.
				updateArmy(g);
				updateBullets(g);

				if(loopCounter % FRAME_DELAY == 0){
					smokeFrame++;
					if(smokeFrame > 2) smokeFrame = 0;
					flameFrame++;
					if(flameFrame > 7) flameFrame = 0;
				}
				
				updateExplosions(g);
			}
			updateHUD(g);
			// Input is processed after drawing, so its effects show on the next frame.
			updateInput();
		}
	}

	public void updateArmy(Graphics g){
		// Slots are visited in array order, which sortZOrder keeps sorted by y, so lower rows draw
		// over higher ones. Each slot is alive, playing a death animation, or free and able to
		// become a new zombie.
		for(int i = 0; i < MAX_UNITS; i++){
			if(entity[i].HP > 0){
				if(entity[i].type >= ZOMBIE_NORMAL){
					{
						// Sprites are anchored at their bottom-left on the bottom of the row, e.g.
						// row y 128 draws with its bottom at 128+64+64 = 256.
						g.drawImage(imageSet[entity[i].spriteId][entity[i].animId][Animation.anim[entity[i].spriteId][entity[i].animId][entity[i].frameId + 1]], entity[i].x, entity[i].y + OFFSET_Y + SPRITE_SIZE, g.BOTTOM | g.LEFT);
						if(loopCounter % FRAME_DELAY == 0){
							entity[i].animate();
						}
						// Per-frame speed: fast zombies move 2 px every frame, normal ones 2 px
						// every other frame, slow ones 2 px every 4th frame.
						if(entity[i].type == ZOMBIE_FAST){
							entity[i].x += 2;
						} else if(entity[i].type == ZOMBIE_SLOW){
							if(loopCounter % FRAME_DELAY == 0) entity[i].x += 2;
						} else if(loopCounter % 2 == 0) entity[i].x += 2;
						if(entity[i].animState == Entity.STOPPED){
							// start walking
							entity[i].setAnim(Animation.ANIM_RUN, true);							
						}
						// A zombie past the right edge (x above 800) ends the game at once.
						if(entity[i].x > screenWidth){
							// a zombie reached the city
							entity[i].HP = 0;
							numZombies--;
							// Every zombie removal bumps delayTime, which also holds off the end
							// of the level.
							delayTime = System.currentTimeMillis() + 3000;
							SoundManager.getInstance().playBGM(SoundManager.BGM_GAMEOVER);
							changeState(STATE_GAMEOVER);
							InterstitialAd.display((Activity) mContext);
							// The game-over image replaces the splash slot that gameover() draws.
							imageLibrary[IMAGE_SPLASH] = null;
							imageLibrary[IMAGE_SPLASH] = getImage("gameover.jpg", true);
						}
						// A zombie touching a unit attacks at most once every 10 frames.
						if(entity[i].cooldown > 0) entity[i].cooldown--;
						for(int j = 0; j < MAX_UNITS; j++){
							if(entity[j].HP > 0 && entity[j].type < ZOMBIE_NORMAL){
								// Boxes are 62 px tall so neighbouring rows, 64 px apart, never
								// overlap: a zombie at y 64 and a unit at y 0 give 0+62 < 64.
								if(collision(entity[i].x, entity[i].y, SPRITE_SIZE, SPRITE_SIZE - 2, entity[j].x, entity[j].y, SPRITE_SIZE, SPRITE_SIZE - 2)){
									// Stepping back 1 px every frame while blocked: normal zombies
									// oscillate in place, slow ones are pushed back, and fast ones
									// still gain 1 px per frame.
									entity[i].x--;
									if(entity[i].cooldown <= 0){
										entity[i].cooldown = 10;
										// A convoy kills the zombie outright and takes no damage.
										if(entity[j].type == ARMY_CONVOY){
											// the convoy runs the zombie over and drives off
											entity[i].HP = 0;
											numZombies--;
											delayTime = System.currentTimeMillis() + 3000;
											// The first zombie to reach a convoy plays the engine
											// sound and sends it left off screen; later hits find
											// the target already set.
											if(entity[j].targetX != -imageLibrary[IMAGE_CONVOY].getWidth()){
												SoundManager.getInstance().playSFX(SoundManager.SFX_ENGINE);
												entity[j].targetX = -imageLibrary[IMAGE_CONVOY].getWidth();
											}
											entity[i].setAnim(Animation.ANIM_DEAD, false);
										} else{
											SoundManager.getInstance().playSFX(SoundManager.SFX_SPLAT);
											// Other units lose 1 HP per attack, so a 10 HP rifle
											// unit lasts 10 attacks, about 100 frames, and a 100
											// HP barricade ten times longer.
											entity[j].HP--;
											entity[i].setAnim(Animation.ANIM_ATTACK, false);
											if(entity[j].HP <= 0){
												entity[j].setAnim(Animation.ANIM_DEAD, false);
											}
										}
									}
									break;
								}
							}
						}
					}
				} else{
					// Units walk left toward their target: convoys 8 px per frame, others 4, e.g.
					// from x 800 to a target of 192 takes 152 frames.
					if(entity[i].x > entity[i].targetX) {
						// A convoy sent off screen is freed once it has fully left, at x at or
						// below minus its image width.
						entity[i].x -= 2 * (entity[i].type == ARMY_CONVOY ? 4 : 2);
						if(entity[i].x <= -imageLibrary[IMAGE_CONVOY].getWidth()){
							entity[i].HP = 0;
						}
					}
					// Arrival switches to the idle loop only from a stopped or running animation,
					// so an attack or death animation is not cut short.
					if(entity[i].x <= entity[i].targetX  && (entity[i].animState == Entity.STOPPED || entity[i].animId == Animation.ANIM_RUN)) entity[i].setAnim(Animation.ANIM_IDLE, true);
					// Barricades start one row lower and rise 1 px per frame into their cell.
					if(entity[i].y > entity[i].targetY) entity[i].y--;
					if(entity[i].type == ARMY_CONVOY){
						// The convoy image is drawn from one row above its cell, so it extends up
						// past its own row.
						g.drawImage(imageLibrary[IMAGE_CONVOY], entity[i].x, entity[i].y + OFFSET_Y - SPRITE_SIZE, g.TOP | g.LEFT);
					} else if(entity[i].type == ARMY_BARRICADE){
						// Clipping to the target cell hides the part of the barricade still below
						// it, so it appears to rise from the ground.
						g.setClip(entity[i].x, entity[i].targetY + OFFSET_Y, SPRITE_SIZE, SPRITE_SIZE);
						g.drawImage(imageLibrary[IMAGE_BARRICADE], entity[i].x, entity[i].y + OFFSET_Y, g.TOP | g.LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
					} else {
						g.drawImage(imageSet[entity[i].spriteId][entity[i].animId][Animation.anim[entity[i].spriteId][entity[i].animId][entity[i].frameId + 1]], entity[i].x, entity[i].y + OFFSET_Y + SPRITE_SIZE, g.BOTTOM | g.LEFT);
						if(loopCounter % FRAME_DELAY == 0){
							entity[i].animate();
						}
					}
					
					if((entity[i].type != ARMY_BARRICADE)
							&& (entity[i].type != ARMY_CONVOY)){
						// Shooters fire only when the cooldown has run out and they are idle, so
						// walking units and ones mid-attack do not fire.
						if(entity[i].cooldown > 0){entity[i].cooldown--;
						} else{
							if(entity[i].animId == Animation.ANIM_IDLE){
								// fire at the first zombie in range on the same row
								for(int k = 0; k < MAX_BULLETS; k++){
									// Only the first free bullet slot is tried; the break after
									// the target search ends the attempt for this frame whether or
									// not a target was found.
									if(bullet[i][k].HP <= 0){
										// The target is the first live zombie in the same row, to
										// the left of the unit and closer than its range (512 px,
										// 192 for flamethrowers).
										for(int j = 0; j < MAX_UNITS; j++){
											if(entity[j].HP > 0 && entity[j].type >= ZOMBIE_NORMAL
													&& entity[j].y == entity[i].y
													&& entity[j].x < entity[i].x
													&& Math.abs(entity[j].x - entity[i].x) < entity[i].range){
												// A bullet's HP is its damage: rifle 5, grenade 10,
												// rocket 25. For flames it is a 20-frame lifetime
												// instead. A 50 HP normal zombie therefore takes 10
												// rifle hits or 2 rockets.
												bullet[i][k].HP = 5;
												bullet[i][k].x = entity[i].x;
												bullet[i][k].y = entity[i].y + 32;
												bullet[i][k].type = entity[i].type;
												entity[i].cooldown = 30;
												
												// Cooldowns in frames: rocket 100, flamethrower 2,
												// rifle and grenader 30.
												if(entity[i].type == ARMY_ROCKETLAUNCHER){
													bullet[i][k].HP = 25;
													entity[i].cooldown = 100;
													bullet[i][k].y = entity[i].y - 24;
												} else if(entity[i].type == ARMY_GRENADER){
													bullet[i][k].HP = 10;
													bullet[i][k].y = entity[i].y;
												} else if(entity[i].type == ARMY_FLAMETHROWER){
													bullet[i][k].HP = 20;
													entity[i].cooldown = 2;
													bullet[i][k].y = entity[i].y - 16;
													SoundManager.getInstance().playSFX(SoundManager.SFX_FLAMETHROWER);
												} else{
													bullet[i][k].y = entity[i].y - 8;
													SoundManager.getInstance().playSFX(SoundManager.SFX_GUNSHOT);
												}
												entity[i].setAnim(Animation.ANIM_ATTACK, false);
												break;
											}
										}
										// Ends the bullet-slot loop after the first free slot has
										// been tried.
										break;
									}
								}
							}
						}
					}
					// Smoke is drawn half a cell left of the flamethrower, animated by smokeFrame.
					if(entity[i].type == ARMY_FLAMETHROWER){
						g.drawRegion(imageLibrary[IMAGE_SMOKE], smokeFrame * SPRITE_SIZE,
								0, SPRITE_SIZE, SPRITE_SIZE, 0,
								entity[i].x - (SPRITE_SIZE >> 1),
								entity[i].y + OFFSET_Y - 40, g.TOP | g.LEFT);
					}
				}
			} else if(entity[i].type != ARMY_BARRICADE && entity[i].animState == Entity.PLAYING){
				{
					// play the death animation of a dead unit
					g.drawImage(imageSet[entity[i].spriteId][entity[i].animId][Animation.anim[entity[i].spriteId][entity[i].animId][entity[i].frameId + 1]], entity[i].x, entity[i].y + OFFSET_Y + SPRITE_SIZE, g.BOTTOM | g.LEFT);
					
					// Once the animation stops playing, this slot counts as free and can become a
					// new zombie.
					if(loopCounter % FRAME_DELAY == 0){
						entity[i].animate();
					}
				}
			} else if(numZombies < 8 && spawnTime <= System.currentTimeMillis() && levelTime > System.currentTimeMillis()){
				
				// Only one zombie spawns per due timer, and at most 8 are alive; in the last 10 s
				// of the level clock the spawn delay drops to 100 ms.
				spawnTime = System.currentTimeMillis() + SPAWN_DELAY;
				// Example: with levelTime 9000 ms away, the next spawn is due 100 ms later instead
				// of 8 s.
				if((levelTime - System.currentTimeMillis()) < 10000){
					spawnTime = System.currentTimeMillis() + 100;
				}
				// Zombies start just off the left edge at x -64 in a random row.
				entity[i].x = -SPRITE_SIZE;
				entity[i].y = random(ROWS) * SPRITE_SIZE;
				// Zombie variety grows per act: levels 0-3 get only normal, the next act normal or
				// fast, and later acts all three. random(n) + ZOMBIE_NORMAL maps onto
				// ZOMBIE_NORMAL..ZOMBIE_SLOW.
				entity[i].type = random(level / LEVELS_PER_BG < 3 ? (level / LEVELS_PER_BG) + 1 : 3) + ZOMBIE_NORMAL;
				switch(entity[i].type){
				case ZOMBIE_NORMAL:
					// Hit points: normal 50, fast 25, slow 100.
					entity[i].HP = 50;
					entity[i].spriteId = Animation.SPRITE_ZOMBIE;
					entity[i].setAnim(Animation.ANIM_RUN, true);
					break;
				case ZOMBIE_FAST:
					entity[i].HP = 25;
					entity[i].spriteId = Animation.SPRITE_ZOMBIE_FAST;
					entity[i].setAnim(Animation.ANIM_RUN, true);
					break;
				case ZOMBIE_SLOW:
					entity[i].HP = 100;
					entity[i].spriteId = Animation.SPRITE_ZOMBIE_SLOW;
					entity[i].setAnim(Animation.ANIM_RUN, true);
					break;
				}
				// A fresh cooldown lets the zombie attack on its first contact.
				entity[i].cooldown = 0;
				numZombies++;
				System.out.println("Zombie spawned");
				// Re-sorting places the new zombie by row so it draws with the correct layering.
				sortZOrder();
			}
		}
	}
	public void updateBullets(Graphics g){
		// Every bullet row is scanned; a live bullet moves, is drawn and is then tested against
		// zombies.
		for(int i = 0; i < MAX_UNITS; i++){
			for(int k = 0; k < MAX_BULLETS; k++){
				if(bullet[i][k].HP > 0){
					// Flames do not move: their HP counts down once per frame as a lifetime and
					// they are drawn right-anchored at the shooter's x.
					if(bullet[i][k].type == ARMY_FLAMETHROWER){
						bullet[i][k].HP--;
					}if(bullet[i][k].x < 0){
						bullet[i][k].HP = 0;
					}
					// The x < 0 check above frees a bullet that left the screen on the previous
					// frame, before it is drawn again.
					if(bullet[i][k].type == ARMY_FLAMETHROWER){
						g.drawImage(imageLibrary[flameFrame + IMAGE_FLAME], bullet[i][k].x, bullet[i][k].y + OFFSET_Y, g.TOP | g.RIGHT);
					} else if(bullet[i][k].type == ARMY_ROCKETLAUNCHER){
						// Rockets move 12 px, grenades 8 and bullets 16 per frame, all leftward.
						bullet[i][k].x -= ROCKET_SPEED << 1;
						g.drawImage(imageLibrary[IMAGE_ROCKET], bullet[i][k].x, bullet[i][k].y + OFFSET_Y, g.TOP | g.LEFT);
					} else if(bullet[i][k].type == ARMY_GRENADER){
						bullet[i][k].x -= GRENADE_SPEED << 1;
						g.drawImage(imageLibrary[IMAGE_GRENADE], bullet[i][k].x, bullet[i][k].y + OFFSET_Y, g.TOP | g.LEFT);
					} else{
						bullet[i][k].x -= BULLET_SPEED << 1;
						g.drawImage(imageLibrary[IMAGE_BULLET], bullet[i][k].x, bullet[i][k].y + OFFSET_Y, g.TOP | g.LEFT);
					}
					// The hit probe is a 1 px high strip at the projectile's left end, lifted back
					// into the row: for a unit at y 128 the rifle probe is at 120+8, the rocket's
					// at 104+24 and the flame's at 112+16, all 128; the grenade's is 136.
					int xadj = 2, yadj = 8;
					if(bullet[i][k].type == ARMY_ROCKETLAUNCHER) yadj = 24;
					if(bullet[i][k].type == ARMY_FLAMETHROWER){
						xadj = imageLibrary[IMAGE_FLAME].getWidth();
						yadj = 16;
					}
					for(int j = 0; j < MAX_UNITS; j++){
						if(entity[j].HP > 0 && entity[j].type >= ZOMBIE_NORMAL){
							if(collision(bullet[i][k].x - xadj, 
									bullet[i][k].y + yadj, xadj, 1, 
									entity[j].x, entity[j].y, 
									SPRITE_SIZE, SPRITE_SIZE - 2)){
								// Non-flame projectiles deal their HP as damage and vanish on the
								// first zombie hit.
								if(bullet[i][k].type != ARMY_FLAMETHROWER){
									entity[j].HP -= bullet[i][k].HP;
									bullet[i][k].HP = 0;
									if(bullet[i][k].type == ARMY_ROCKETLAUNCHER
											|| bullet[i][k].type == ARMY_GRENADER){
										// Rockets and grenades spawn an explosion centred by a 32
										// px offset on the impact point.
										initExplosion(bullet[i][k].x - 32, bullet[i][k].y - 32);
										SoundManager.getInstance().playSFX(SoundManager.SFX_BOOM);
									}
								} else{
									// flames hurt continuously, one point every few frames
									if(loopCounter % FRAME_DELAY == 0){
										entity[j].HP--;
									}
								}
								// A zombie counts as killed once: later checks skip it because its
								// HP is no longer above 0.
								if(entity[j].HP <= 0){
									entity[j].setAnim(Animation.ANIM_DEAD, false);
									numZombies--;
									// The 3 s delay keeps the level from ending during the last
									// death animation.
									delayTime = System.currentTimeMillis() + 3000;
								}
								break;
							}
						}
					}
				}
			}
		}
	}
	public void updateInput(){
		/* UPDATE INPUT */
		int x, y;
		// The HUD column starts 20 px plus one card width left of the right edge.
		int adjX = screenWidth - imageLibrary[IMAGE_INFANTRY].getWidth() - 20;
		// While placing, the 64x64 square at the top of the column acts as cancel.
		if(touched && subState == SUBSTATE_PLACE &&
				collision(touchX, touchY, 1, 1,
				adjX, 0,
				SPRITE_SIZE, SPRITE_SIZE)){
			key = keys[KEY_LSK];
			touched = false;
		}
		// The pause button is the 64x64 square at y 296 in the column.
		if(touched && collision(touchX, touchY, 1,1,
				adjX, 296,
				SPRITE_SIZE, SPRITE_SIZE)){						
			key = keys[KEY_RSK];
			touched = false;
		}
		if(touched){
			if(subState == SUBSTATE_MENU){
				// Card i sits at y 20 + i*cardHeight; the first tap selects it and a second tap on
				// the same card fires.
				for(int i = 0; i < availableUnits; i++){
					if(collision(touchX, touchY, 1, 1,
							adjX, imageLibrary[IMAGE_INFANTRY].getHeight() * i + 20,
							imageLibrary[IMAGE_INFANTRY].getWidth(), imageLibrary[IMAGE_INFANTRY].getHeight())){
						if(cur != i){
							cur = i;
						} else{
							bFire = true;
						}
						break;
					}
				}
				
				// Up and down arrows sit above the first card and below the last one.
				if(collision(touchX, touchY, 1, 1,
						adjX, 0,
						imageLibrary[IMAGE_UP].getWidth(), imageLibrary[IMAGE_UP].getHeight())){
					bUp = true;
				}
				if(collision(touchX, touchY, 1, 1,
						adjX, availableUnits * imageLibrary[IMAGE_INFANTRY].getHeight() + 20,
						imageLibrary[IMAGE_UP].getWidth(), imageLibrary[IMAGE_UP].getHeight())){
					bDown = true;
				}
			} else{
				// Converts the tap to a cell, e.g. (200, 200) gives column 3 and row (200-64)/64 =
				// 2.
				x = touchX / SPRITE_SIZE;
				y = (touchY - OFFSET_Y) / SPRITE_SIZE;
				// Only taps on columns 0..8 (x below 576) and inside the five rows count; a second
				// tap on the current cell confirms.
				if(touchX < (COLS - 1) * SPRITE_SIZE && touchY > OFFSET_Y && touchY < OFFSET_Y + ROWS * SPRITE_SIZE){
					if(curX == x && curY == y){
						bFire = true;
					} else{
						curX = x;
						curY = y;
					}
				}
			}
			touched = false;
		}

		if(bUp){
			if(subState == SUBSTATE_MENU){
				// Up in the card list moves the highlight first and scrolls offsetCur only when
				// already on the top card.
				if(cur > 0) cur--; else if(offsetCur > 0) offsetCur--;
			} else{
				curY--;
				if(curY < 0) curY = ROWS - 1;
			}
			bUp = false;
		} else if(bDown){
			if(subState == SUBSTATE_MENU){
				// Down moves the highlight up to the last visible card, then scrolls while
				// cur+offsetCur stays below availableUnits-1.
				if(cur < availableUnits - 1){
		    		cur++;
		    	} else{
		    		if(offsetCur + cur < availableUnits - 1) offsetCur++;
		    	}
			} else{
				curY++;
				if(curY >= ROWS) curY = 0;
			}
			bDown = false;
		} 
		if(bLeft){
			curX--;
			// Columns wrap within 0..8, never onto the convoy column 9.
			if(curX < 0) curX = COLS - 2;
			bLeft = false;
		} else if(bRight){
			curX++;
			if(curX >= COLS - 1) curX = 0;
			bRight = false;
		}
		if(bFire){
			// During timed tutorial steps, fire only skips the message.
			if(tutorialId == 2 || tutorialId == 3 || tutorialId == 5 || tutorialId == 6){
				tutorialId++;
				tutorialTime = System.currentTimeMillis() + TUTORIAL_DELAY;
			} else if(subState != SUBSTATE_MENU){
				// Placing uses the first free slot whose target cell does not overlap any live
				// entity; the 62 px boxes keep neighbouring cells from counting as overlapping.
				for(int i = 0; i < MAX_UNITS; i++){
					if(entity[i].HP <= 0){
						boolean areaIsFree = true;
						for(int j = 0; j < MAX_UNITS; j++){
							if(entity[j].HP > 0 &&
									collision(curX * SPRITE_SIZE, curY * SPRITE_SIZE, SPRITE_SIZE - 2, SPRITE_SIZE - 2,
									entity[j].x, entity[j].y, SPRITE_SIZE - 2, SPRITE_SIZE - 2)){
								areaIsFree = false;
								break;
							}
						}
						// On success the cost is paid, the unit spawns in that slot and the search
						// stops.
						if(areaIsFree && supply >= cost[cur + offsetCur]){
							supply -= cost[cur + offsetCur];
							spawnArmy(i, cur + offsetCur, curX * SPRITE_SIZE, curY * SPRITE_SIZE);
							if(tutorialId == 1){
								tutorialId++;
								tutorialTime = System.currentTimeMillis() + TUTORIAL_DELAY;
							}
							break;
						} else if(tutorialId == 1){
							tutorialId--;
							tutorialTime = System.currentTimeMillis() + TUTORIAL_DELAY;
						}
					}
				}
				// The mode returns to card selection after any placement attempt.
				subState = SUBSTATE_MENU;
			} else {
				// A card opens placement only if supply covers its cost; otherwise nothing
				// happens.
				if(supply >= cost[cur + offsetCur]){
					subState = SUBSTATE_PLACE;
					if(tutorialId == 0){
						tutorialId++;
						tutorialTime = System.currentTimeMillis() + TUTORIAL_DELAY;
					}
				}
			}
			bFire = false;
		}
		if(key == keys[KEY_LSK]){
			// Cancelling during tutorial step 1 goes back to step 0, "Select a unit to train."
			if(tutorialId == 1){
				tutorialId--;
				tutorialTime = System.currentTimeMillis() + TUTORIAL_DELAY;
			}
			subState = SUBSTATE_MENU;
			key = 0;
		}
		if(key == keys[KEY_RSK]){
			// pauseTime lets pause() shift every timer when play resumes.
			pauseTime = System.currentTimeMillis();
			changeState(STATE_PAUSE);
			cur = 0;
			key = 0;
		}
	}
	
	public void updateHUD(Graphics g){
		int time, meterY;
		// Same column position as updateInput, so drawn buttons and their hit boxes line up.
		int adjX = screenWidth - imageLibrary[IMAGE_INFANTRY].getWidth() - 20;
		int adjY = 0;
		// Draw the HUD
		g.setColor(0x000000);
		// Blacks out the whole HUD column down the right side.
		g.fillRect(adjX, 0, screenWidth - adjX, screenHeight);
		
		// Update the supply
		if(supplyTime < System.currentTimeMillis()){
			// Supply grows 25 every 4 s, e.g. from 25 after a first 75 cost rifle to 75 after two
			// ticks.
			supplyTime = System.currentTimeMillis() + SUPPLY_DELAY;
			supply += 25;
			// Tutorial step 4 advances once supply again covers a rifle.
			if(tutorialId == 4 && supply >= 75){
				tutorialId++;
				tutorialTime = System.currentTimeMillis() + TUTORIAL_DELAY;
			}
		}
		{
			// Remaining level time, negative once the clock has run out.
			time = (int) (levelTime - System.currentTimeMillis());
			// Meter position is 472 * remaining / levelDelay. With 30 s left of 60, meterY = 236, so
			// the zombie icon climbs from bottom to top over the level.
			meterY = (int) ((screenHeight - 8) * time / levelDelay);
			// A level ends only when the clock has run out, no zombie is alive and 3 s have passed
			// since the last zombie death.
			if(time <= 0 && numZombies <= 0 && delayTime < System.currentTimeMillis()){
              // Update the level count, record and save
				InterstitialAd.display((Activity) mContext);
				// Completing a level moves to the next; a newly reached level is unlocked and
				// progress is saved.
				level++;
            	if(level > availableLevels - 1){
            		availableLevels = level + 1;
            		save();
            	}
				// Finishing level index 23 shows the ending screen instead of another level.
				if(level >= NUM_LEVELS){
					imageLibrary[IMAGE_SPLASH] = null;
					imageLibrary[IMAGE_SPLASH] = getImage("gamecomplete.jpg", true);
					changeState(STATE_COMPLETE);
				} else{
					// The next level starts with the in-game images still loaded; initGame swaps
					// only the background.
					initGame();
				}
			}
		}
		// For the first 3 s of a level the act title is shown.
		time = (int) (System.currentTimeMillis() - startTime);
		if(time < 3000){
			// Grey level falls from 255 at the start to (6000-3000)*255/6000 = 127 at 3 s, after
			// which the title disappears.
			int c = (6000 - time) * 255 / 6000;
			g.setColor(c, c, c);
			g.drawString(actTitle[level / LEVELS_PER_BG], imageLibrary[IMAGE_BG].getWidth() / 2, screenHeight / 2, g.BOTTOM | g.HCENTER);
			// Example: level 6 shows "Act 2 - 3".
			g.drawString("Act " + (level / LEVELS_PER_BG + 1) + " - " + (level % LEVELS_PER_BG + 1), imageLibrary[IMAGE_BG].getWidth() / 2, screenHeight / 2, g.TOP | g.HCENTER);
		}
		if(subState == SUBSTATE_MENU){
			g.setColor(0xFFFFFF);
			g.drawRect(adjX, cur * imageLibrary[IMAGE_INFANTRY].getHeight() + 20,
					imageLibrary[IMAGE_INFANTRY].getWidth(),
					imageLibrary[IMAGE_INFANTRY].getHeight());
			// The selected unit's name and cost are drawn right-aligned against the column's left
			// edge.
			g.drawString(unitName[cur + offsetCur] + " [" + cost[cur + offsetCur] + "]", adjX, adjY, g.TOP | g.RIGHT);
			
			// cards blink until the first tutorial step is done
			if(System.currentTimeMillis() % 1000 > 500 && tutorialId == 0
					|| tutorialId > 0){
				for(int i = 0; i < availableUnits; i++){
					// Cards for the visible window offsetCur..offsetCur+availableUnits-1, then the
					// hover image over the selected one.
					g.drawImage(imageLibrary[(offsetCur + i) * 2 + IMAGE_INFANTRY],
							adjX, imageLibrary[IMAGE_INFANTRY].getHeight() * i + 20, g.TOP | g.LEFT);
				}
					g.drawImage(imageLibrary[(cur + offsetCur) * 2 + IMAGE_INFANTRY + 1],
							adjX, cur * imageLibrary[IMAGE_INFANTRY].getHeight() + 20, g.TOP | g.LEFT);
			}
					g.drawImage(imageLibrary[IMAGE_UP],
							adjX, 0, g.TOP | g.LEFT);
					g.drawImage(imageLibrary[IMAGE_DOWN1],
							adjX, availableUnits * imageLibrary[IMAGE_INFANTRY].getHeight() + 20, g.TOP | g.LEFT);
		} else{
			// The placement cursor blinks on the current cell, shown during the second half of
			// each second.
			if(System.currentTimeMillis() % 1000 > 500){
					g.drawImage(imageLibrary[IMAGE_DOWN],
							curX * SPRITE_SIZE, curY * SPRITE_SIZE + OFFSET_Y, g.TOP | g.LEFT);
			}
			
			g.setColor(0xFFFFFF);
			g.drawImage(imageLibrary[IMAGE_CANCEL],
					adjX, adjY, g.TOP | g.LEFT);
		}
		g.drawImage(imageLibrary[IMAGE_PAUSE],
				adjX, 296, g.TOP | g.LEFT);
		
		g.setColor(0xFFFFFF);
		// the supply label blinks during the supply tutorial steps
		if(System.currentTimeMillis() % 1000 > 500 && tutorialId > 2 && tutorialId < 5 || tutorialId <= 2 || tutorialId >= 5){
			g.drawString("Supply: " + supply, 0, adjY, g.TOP | g.LEFT);
		}
		// Draw the meter of how much left is approaching the city
		int h = imageLibrary[IMAGE_METER_FRONT].getHeight();
		// The meter is a column of segment images stacked from the bottom at x 780; meterLength is
		// how many fit in 480 px.
		int meterLength = screenHeight / h;
		for(int i = 0; i < meterLength; i++){
			g.drawImage(imageLibrary[IMAGE_METER_BACK], screenWidth - 20, screenHeight - (i * h) - h, g.TOP | g.LEFT);
		}
		// Filled segments grow as meterY shrinks; the +1 keeps one segment lit at the start.
		int currentMeterLength = (screenHeight - meterY) * meterLength / screenHeight + 1;
		// Example with 48 px segments: meterLength 10, and meterY 236 gives (480-236)*10/480+1 = 6
		// lit segments.
		for(int i = 0; i < currentMeterLength; i++){
			g.drawImage(imageLibrary[IMAGE_METER_FRONT], screenWidth - 20, screenHeight - (i * h) - h, g.TOP | g.LEFT);
		}
		// The zombie icon sits just above meterY, so it climbs as the level clock runs down.
		g.drawImage(imageLibrary[IMAGE_ZOMBIE], screenWidth - 20, meterY - h, g.TOP | g.LEFT);
		
		
		// The tutorial window appears only on the first level and only until step 7.
		if(level == 0 && tutorialId < 7){

			g.setColor(0xFFFFFF);
			drawWindow(g, 0, screenHeight - 48, adjX - 8, 40, 0,0);
			drawWrappedText(g, tutorialText[tutorialId], 0, adjX / 2, screenHeight - 40, adjX - 16, screenHeight, g.TOP | g.HCENTER);
		}
	}
	
    public void spawnArmy(int index, int type, int x, int y){
		// Ground units walk to targetX/targetY; convoys are later sent past the left edge by
		// changing targetX.
		entity[index].targetX = x;
    	entity[index].targetY = y;
    	// units enter from the right edge and walk to their target
    	entity[index].x = screenWidth;
    	// Units enter at the right edge in their own row, so they only move horizontally.
    	entity[index].y = y;
    	entity[index].type = type;
    	entity[index].cooldown = 0;
    	// Default range 8 cells (512 px) and 10 HP; flamethrowers get 3 cells, barricades 100 HP
    	// and convoys 1000.
    	entity[index].range = SPRITE_SIZE * 8;
		entity[index].maxHP = 10;
		switch(type){
		case ARMY_INFANTRY:
			entity[index].spriteId = Animation.SPRITE_RIFLE;
			break;
		case ARMY_ROCKETLAUNCHER:
			entity[index].spriteId = Animation.SPRITE_ROCKETLAUNCHER;
			break;
		case ARMY_FLAMETHROWER:
			entity[index].range = SPRITE_SIZE * 3;
			entity[index].spriteId = Animation.SPRITE_FLAMETHROWER;
			break;
		case ARMY_GRENADER:
			entity[index].spriteId = Animation.SPRITE_GRENADER;
			break;
		case ARMY_BARRICADE:
			// Barricades appear in their column at once, one row low; updateArmy raises them into
			// place.
			entity[index].x = entity[index].targetX;
			entity[index].y = entity[index].targetY + SPRITE_SIZE;
			entity[index].maxHP = 100;
			entity[index].spriteId = 0;
			break;
		case ARMY_CONVOY:
			// The convoy's high HP keeps it alive; zombies that reach it die instead of damaging
			// it.
			entity[index].maxHP = 1000;
			entity[index].spriteId = 0;
			break;
		}
		entity[index].setAnim(Animation.ANIM_RUN, true);
    	entity[index].HP = entity[index].maxHP;
    	System.out.println("Unit placed");
    	// Keeps slots ordered by row for drawing.
    	sortZOrder();
    }
    public void sortZOrder(){
    	// Bubble sort by y, ascending, so lower rows draw later and appear in front; equal y
    	// values are never swapped.
    	boolean bHadSwapped = true;
    	while(bHadSwapped){
    		bHadSwapped = false;
    		for(int i = 0; i < MAX_UNITS - 1; i++){
    			// Free slots are sorted too, by their leftover y.
    			if(entity[i].y > entity[i + 1].y){
    				Army tempArmy = entity[i + 1];
    				entity[i + 1] = entity[i];
    				entity[i] = tempArmy;
    				// Bullet rows move with their owners so bullet[i] stays tied to entity[i].
    				Entity[] tempBullet = bullet[i + 1];
    				bullet[i + 1] = bullet[i];
    				bullet[i] = tempBullet;
    				bHadSwapped = true;
    			}
    		}
    	}
    }
    
	//********************************************************************************
	//******************** DRAW WRAP TEXT ****************************
	public int drawWrappedText(Graphics g, String phrase, int cur, int x, int y, int w, int h, int anchor){
		// Wraps and draws in one pass without storing lines; unlike wrapTextSystemFont a newline
		// is not kept in the word and long words are not cut.
		String line="",
				word="";
		int lineCounter = 0, spaceIndex = 0, returnIndex = 0;
		// Lines cur..cur+lineLimit, inclusive, are drawn, one font height apart starting at y.
		int lineLimit = h / font.getHeight();
		boolean done = false;
		while(!done){
			spaceIndex = 0;
			returnIndex = phrase.indexOf("\n");
			spaceIndex = phrase.indexOf(" ");
			if(returnIndex > -1 && (spaceIndex == -1 || returnIndex < spaceIndex)){
				spaceIndex = returnIndex;
			}
			if(spaceIndex > -1){
				// A word keeps its trailing space but not a newline, which only forces the line
				// break below.
				word = phrase.substring(0, spaceIndex + ((spaceIndex != returnIndex) ? 1 : 0));
				phrase = phrase.substring(spaceIndex + 1);
			} else{
				word = phrase;
				done = true;
			}
			if(font.stringWidth(line + word) <= w){
				line += word;
			} else{
				// A line that would overflow is drawn (if inside the visible window) and the new
				// word starts the next line.
				if(lineCounter >= cur && lineCounter <= lineLimit + cur)g.drawString(line, x, (lineCounter - cur) * font.getHeight() + y, anchor);
				lineCounter++;
				line = word;
			}
			// A newline ends the current line even if more would fit, so "\n\n" leaves a blank
			// line.
			if(spaceIndex > -1 && spaceIndex == returnIndex){
				if(lineCounter >= cur && lineCounter <= lineLimit + cur)g.drawString(line, x, (lineCounter - cur) * font.getHeight() + y, anchor);
				line = "";
				lineCounter++;
			} else if(done){
				if(lineCounter >= cur && lineCounter <= lineLimit + cur)g.drawString(line, x, (lineCounter - cur) * font.getHeight() + y, anchor);
			}
		}
		// Returns the index of the last line, e.g. "a\nb" draws two lines and returns 1.
		return lineCounter;
	}
	
	public void initExplosion(int x, int y){
		// Uses the first inactive slot; with all 12 in use the new explosion is not shown.
		for(int i = 0; i < MAX_EXPLOSIONS; i++){
			if(!explosionActive[i]){
				explosionFrame[i] = 0;
				explosionX[i] = x;
				explosionY[i] = y;
				explosionActive[i] = true;
				break;
			}
		}
	}
	public void updateExplosions(Graphics g){
		for(int i = 0; i < MAX_EXPLOSIONS; i++){
			if(explosionActive[i]){
				// Each explosion draws from slots 28..34 at its stored position, shifted down into
				// the playfield.
				g.drawImage(imageLibrary[explosionFrame[i] + IMAGE_EXPLOSION], explosionX[i], explosionY[i] + OFFSET_Y, g.TOP | g.LEFT);
				// Frames advance every other in-game frame, so the 7-frame animation lasts about
				// 14 frames.
				if(loopCounter % 2 == 0){
					explosionFrame[i]++;
				}
				if(explosionFrame[i] >= 7){
					explosionActive[i] = false;
				}
			}
		}
	}

/* HELPER FUNCTIONS */
	public boolean hasPointerEvents(){
		// With this returning true, the game-over and ending prompts ask for a touch.
		return true;
	}

	/* Draws a window from the 3x3 grid of 16px tiles in the window image. */
	public void drawWindow(Graphics g, int x, int y, int w, int h, int color1, int color2){
		// The window image is a 3x3 grid of 16 px tiles: column 0 is the left edge, 1 the middle,
		// 2 the right edge, and rows are top, middle and bottom.
		final int TILE_SHIFT = 4;
		final int TILE_SIZE = 16;
		final int LEFT_X = 0;
		final int RIGHT_X = TILE_SIZE * 2;
		final int TOP_Y = 0;
		final int MIDDLE_Y = TILE_SIZE;
		final int BOTTOM_Y = MIDDLE_Y + TILE_SIZE;
		// Sizes become tile counts rounded down, and the right and bottom borders go one tile past
		// that, e.g. w 100 gives 6 tiles and a drawn width of 112 px.
		w >>= TILE_SHIFT;
		h >>= TILE_SHIFT;
		// Middle tiles go first so the edge and corner tiles drawn afterwards cover them.
		for(int j = 0; j < h; j++){
			for(int i = 0; i < w; i++){				
				g.drawRegion(imageLibrary[IMAGE_WINDOW], TILE_SIZE, MIDDLE_Y, TILE_SIZE, TILE_SIZE, 0, x + (i << TILE_SHIFT), y + (j << TILE_SHIFT), g.LEFT | g.TOP);
			}
		}
		// Top and bottom edges span the tile columns; the bottom edge sits at y + h*16.
		for(int i = 0; i < w; i++){
			g.drawRegion(imageLibrary[IMAGE_WINDOW], TILE_SIZE, TOP_Y, TILE_SIZE, TILE_SIZE, 0, x + (i << TILE_SHIFT), y, g.LEFT | g.TOP);
			g.drawRegion(imageLibrary[IMAGE_WINDOW], TILE_SIZE, BOTTOM_Y, TILE_SIZE, TILE_SIZE, 0, x + (i << TILE_SHIFT), y + (h << TILE_SHIFT), g.LEFT | g.TOP);
		}
		for(int i = 0; i < h; i++){
			g.drawRegion(imageLibrary[IMAGE_WINDOW], LEFT_X, MIDDLE_Y, TILE_SIZE, TILE_SIZE, 0, x, y + (i << TILE_SHIFT), g.LEFT | g.TOP);
			g.drawRegion(imageLibrary[IMAGE_WINDOW], RIGHT_X, MIDDLE_Y, TILE_SIZE, TILE_SIZE, 0, x + (w << TILE_SHIFT), y + (i << TILE_SHIFT), g.LEFT | g.TOP);
		}
		// Corners are drawn last so they sit on top of the edge tiles.
		g.drawRegion(imageLibrary[IMAGE_WINDOW], LEFT_X, TOP_Y, TILE_SIZE, TILE_SIZE, 0, x, y, g.LEFT | g.TOP);
		g.drawRegion(imageLibrary[IMAGE_WINDOW], RIGHT_X, TOP_Y, TILE_SIZE, TILE_SIZE, 0, x + (w << TILE_SHIFT), y, g.LEFT | g.TOP);
		g.drawRegion(imageLibrary[IMAGE_WINDOW], LEFT_X, BOTTOM_Y, TILE_SIZE, TILE_SIZE, 0, x, y + (h << TILE_SHIFT), g.LEFT | g.TOP);
		g.drawRegion(imageLibrary[IMAGE_WINDOW], RIGHT_X, BOTTOM_Y, TILE_SIZE, TILE_SIZE, 0, x + (w << TILE_SHIFT), y + (h << TILE_SHIFT), g.LEFT | g.TOP);
	}
	
	public void load(){
		SharedPreferences sharedPref = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
		// Defaults on a first run: 1 open level, level 0 and tutorial step 0.
		availableLevels = sharedPref.getInt("availableLevels", 1);
		level = sharedPref.getInt("level", 0);
		tutorialId = sharedPref.getInt("tutorialId", 0);
	}
	
	public void save(){
		SharedPreferences sharedPref = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("availableLevels", availableLevels);
		editor.putInt("level", level);
		editor.putInt("tutorialId", tutorialId);
		// commit writes the preferences synchronously on the calling thread, which is the render
		// thread when called from updateHUD.
		editor.commit();
	}
	
	// Asset loading
	   public Image getImage(String filename){
		   // Loads from the root of the assets with no folder prefix.
		   return getImage(filename, false);
	   }
	   
	   public Image getImage(String filename, boolean bPrefix){
	       Image image = null;
	       String prefix = "";
	       if(bPrefix){
	    	   // Images marked with bPrefix are read from the 640x360 asset folder.
	    	   prefix = "640x360/";
	    	}
	       System.out.println("Loading " + filename);
	       try {
	           AssetManager assetManager = mContext.getAssets();
	           // A missing or unreadable asset prints the IOException and returns null, which
	           // callers store in their slot.
	           image = Image.createImage(assetManager.open(prefix + filename));
	       } catch(IOException ioe) {
	           ioe.printStackTrace();
	       }
	       return image;
	   }
}
