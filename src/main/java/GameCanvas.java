/*
 * Runs the whole game on one canvas: run() repaints in a loop that takes at least frameDelayMs per
 * frame, and each paint() turns the key bitmask into per-frame press edges, advances the level
 * script by one command, then draws and handles input for the screen in screenId before counting
 * the frame. Screens change only through setScreen, which records the previous screen, zeroes
 * frameCounter and clears the confirm and cancel latches. Screens reload the images and sprite
 * models they find null and release them when they leave. Level scripts taken from Stage run in
 * updateScript: scriptState 3 means running, 4 means waiting for a wipe, bar push, caption or
 * actor animation to finish, and 5 means idle. Sprite models hold four ints per frame (source x,
 * y, width, height), so frame n starts at index n << 2, and progress, audio settings and the hero
 * record each live in their own record store, opened and closed around every save or load.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static and shared; the few instance fields serve only the send screen (100),
 * whose case in paint() reaches them through the canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Object behind the send screen (100): loadConfig(n) is called before entering it, and
    * getCode() performs a send and returns 0 on success or 1 and 2 for the failure strip. Its
    * static firstEntry, secondEntry and thirdEntry supply the screen's texts.
    */
   private static ResourceInfo soundPlayer = new ResourceInfo();
   /**
    * Minimum frame length in milliseconds; run() yields until this much time has passed since the
    * frame began.
    */
   private static int frameDelayMs = 60;
   /**
    * Send action that screen 100 handles, an index into requiredCounts and sentCounts: 0 opens
    * stage 2, 1 opens all six stages, 2 revives the defeated hero, 3 rerolls the found weapon on
    * the loot screen and 4 rerolls a bag weapon on the status screen.
    */
   private static int pendingActionIndex = 0;
   /**
    * Successful sends each action needs before it is granted; action 0 needs two, the others one.
    */
   private static int[] requiredCounts = new int[]{2, 1, 1, 1, 1};
   /**
    * Successful sends per action. Only entries 0 and 1 are saved by setAutoSave; entries 2 to 4 go
    * back to 0 when their action is granted, so that action needs new sends the next time.
    */
   private static int[] sentCounts = new int[]{0, 0, 0, 0, 0};
   /**
    * Set to 1 when action 0 or 1 has been granted; the stage picker stops offering action 0 once
    * entry 0 is set. Both entries are saved in the hero record.
    */
   private static int[] claimedFlags = new int[]{0, 0};
   /**
    * When true, hero defeat on screen 38 goes straight to the loss banner (47) instead of the
    * revive offer. Boot sets it while musicEnabled is false, and backing out of the revive offer
    * sets it.
    */
   private static boolean skipFightFlag = false;
   /**
    * Gates the send offers. While true, confirming a stage may open send action 0 and fire rerolls
    * weapons; while false, only open stages can be confirmed and the boot screen turns on
    * skipFightFlag.
    */
   public static boolean musicEnabled = true;
   /**
    * Bag slot whose weapon action 4 rerolls; the status screen copies selectedBagSlot here before
    * opening screen 100.
    */
   private static int pendingSlotIndex = 0;
   /**
    * Code from the last getCode() call on screen 100: 0 shows the success strip, 1 or 2 the
    * failure strip.
    */
   private byte sendResult;
   /**
    * Frames the success or failure strip has been shown; either strip hides after 30.
    */
   private byte messageTimer;
   /**
    * Text of screen 100, rebuilt every frame from ResourceInfo.firstEntry and the send counts.
    */
   private String messageText;
   private boolean showOkMessage;
   private boolean showFailMessage;
   /**
    * Set by hideNotify and cleared by showNotify; while set, run() only yields and draws nothing.
    */
   private static boolean paused;
   /**
    * Graphics of the paint() call in progress. The static drawing helpers draw through it, and
    * wrapText also sets fonts on it to measure characters, so no text may be wrapped before the
    * first paint().
    */
   public static Graphics graphics;
   /**
    * Stage built on the first boot frame; screen 41 calls its runLoadStep each frame and
    * releaseGameAssets calls its unloadScene.
    */
   public static Stage gameState;
   private static Image splashImage = null;
   private static Image mainHeadImage = null;
   private static Image soundSetImage = null;
   /**
    * Sprite model for soundSetImage, loaded by the title and pause menus right before they open
    * screen 9 and nulled when screen 9 closes.
    */
   private static int[][] soundSetModel = null;
   private static Image titleImage = null;
   private static Image pressKeyImage = null;
   /**
    * Sheet for the result banners and the screen 12 digits, loaded by loadFightWords and freed by
    * releaseGameAssets.
    */
   public static Image[] fightWordImages = null;
   public static Animator fightWordSprite = null;
   private static Animator mainMenuSprite = null;
   private static Image[] mainMenuImages = null;
   private static Animator mapSprite = null;
   private static Image rectImage = null;
   /**
    * Screen drawn by paint(). Ids in use include 0 boot, 1 music prompt, 2 title, 4 quit prompt, 5
    * exit (ends run()), 6 to 8 scrolling text, 9 sound settings, 11 status, 12 count-up, 13 loot,
    * 30 mini-map, 31 pause menu, 36 stage intro, 38 play, 41 loading, 45 difficulty, 46 stage
    * picker, 47 and 48 loss and win banners, 49 continue or new game, 50 post-win text, 51 restart
    * prompt and 100 send screen.
    */
   public static int screenId = 0;
   /**
    * Screen the stage intro (36) opens when it finishes; script command 62 changes it, and it is
    * 38 by default.
    */
   private static int mapScreenId = 38;
   /**
    * Screen that was current before the last setScreen. The quit prompt, sound settings and
    * mini-map use it to pick their backdrop or buttons and the screen they return to.
    */
   private static int previousScreenId;
   private static String[] stageNames;
   private static String[] stageDescs;
   private static String[] numberWords;
   private static String[] statusTexts;
   private static String[] tipTexts;
   private static String[] difficultyTexts;
   /**
    * Index into tipTexts, picked at random from 0 to 6 before a load; drawLoadingScreen clamps it
    * to 4.
    */
   private static int tipIndex;
   /**
    * Same Font object as normalFont, so smallFontHeight always equals normalFontHeight.
    */
   static final Font smallFont;
   private static Font normalFont;
   /**
    * Only used to measure strings and characters; it is never set on graphics.
    */
   private static Font tinyFont;
   private static int smallFontHeight;
   static final int normalFontHeight;
   /**
    * Wrapped lines for the scrolling text screens (6 to 8) and for the stage intro captions; set
    * to null when those screens end.
    */
   private static String[] scrollLines;
   /**
    * Index of the first scrolling line drawn.
    */
   private static int scrollFirst;
   /**
    * Extra y offset of the scrolling text. It starts one page below the top and drops by
    * lineHeight each time a line is revealed, until it is 10 or less.
    */
   private static int scrollOffset;
   /**
    * One past the last scrolling line drawn; it grows by one line per step until all lines are
    * shown.
    */
   private static int scrollEnd;
   /**
    * Sub-line scroll in pixels: it moves down from 0 by 2 each frame and returns to 0 after a full
    * lineHeight.
    */
   private static int scrollPixel;
   private static int lineHeight;
   private static int visibleLines;
   /**
    * Title menu item 0 to 5, wrapping around; 5 opens the quit prompt.
    */
   private static int menuIndex;
   /**
    * Pause menu item 0 to 3: resume, sound settings, leave the stage, quit prompt.
    */
   private static int menuIndexB;
   /**
    * Sound screen row: 0 turns music on, 1 turns it off. setScreen(9) seeds it from musicOn.
    */
   private static int soundOption;
   /**
    * Volume 0 to 10, saved by setAudioSettings and scaled by 10 for VolumeControl in playSound.
    */
   private static int volume;
   /**
    * musicOn gates sounds 0 and 1 and sfxOn gates the rest in playSound; both are saved by
    * setAudioSettings.
    */
   private static boolean musicOn;
   private static boolean sfxOn;
   /**
    * Choice on screen 49: 0 continues, 1 opens the restart prompt.
    */
   private static int selectedMenuItem;
   /**
    * Difficulty option 0 to 2 on screen 45; it also picks the line of difficultyTexts shown.
    */
   private static int selectedOption;
   /**
    * Difficulty of the current run, set from selectedOption when screen 45 confirms; stage 0
    * always uses 0.
    */
   static int difficulty;
   static int difficultyEasy;
   static int difficultyNormal;
   static int difficultyHard;
   /**
    * Number of entries read from sound.bin. soundPlayers has that many slots, and slots after a
    * failed load stay null.
    */
   private static int soundCount;
   private static Player[] soundPlayers;
   /**
    * Player last chosen by playSound.
    */
   private static Player currentPlayer;
   /**
    * Two HP bar images, loaded by loadRainScene and freed by releaseGameAssets.
    */
   static Image[] hpBarImages;
   static Image dialogImage;
   static Image headImage;
   static Image hpImage;
   private static Image soundHitImage;
   private static Image soundHitImage1;
   private static int[][] soundHitModel;
   private static int[][] soundHitModel1;
   private static Image[] gameUiImages;
   private static Animator gameUiAnimator;
   private static Image gameUi2Image;
   private static int[][] gameUi2Model;
   private static Image[] rolaImages;
   private static Animator gameUi3Animator;
   private static Animator rainAnimator;
   private static Image[] rainImages;
   /**
    * Position of the intro animation, set for each part of the intro.
    */
   private static int rainX;
   private static int rainY;
   /**
    * Intro captions set by script command 50; entry 0 is shown in the first part and entry 1 after
    * the first wipe.
    */
   private static String[] stageTexts;
   private static Image cgLabelImage;
   /**
    * Offset of the camera actor drawn in the intro; rainOffsetX slides from -119 to 0 during the
    * first part.
    */
   private static int rainOffsetX;
   private static int rainOffsetY;
   /**
    * Speed of that slide, starting at 20 and easing down to 4 pixels a frame.
    */
   private static int rainSpeed;
   private static int rainSlide;
   /**
    * True while the first intro slide runs; captions are hidden and keys cannot skip during it.
    */
   private static boolean introSlide;
   /**
    * Image loaded when script command 78 switches level.
    */
   static Image loadingImage;
   private static Image gameUiImage;
   /**
    * Preview image per stage 0 to 5, loaded by the stage picker and dropped when it closes.
    */
   private static Image[] sceneImages;
   private static Image maskImage;
   static boolean dialogClosed;
   static boolean levelUpActive;
   static int levelUpCount;
   /**
    * Kill quest set by script commands 79 and 80 from their arguments: kill count, banner text,
    * variable name and value, actor type and first extra value. Command 80 also sets
    * killQuestWakesRange and killQuestLastExtra.
    */
   static boolean killQuestActive;
   static boolean killQuestWakesRange;
   static int killQuestKills;
   static String killQuestBanner;
   static String killQuestVariable;
   static int killQuestValue;
   static int killQuestActorType;
   static int killQuestFirstExtra;
   static int killQuestLastExtra;
   /**
    * Stats shown on the status screen, including the bonuses of the equipped or previewed weapon;
    * the revive action restores the hero to displayMaxHp and energy to displayEnergy.
    */
   public static int displayMaxHp;
   /**
    * Hero HP for the coming battle, copied from displayMaxHp when the status screen starts one.
    */
   public static int battleHp;
   public static int displayAttack;
   public static int displayDefense;
   public static int displayEnergy;
   /**
    * Frames spent on boot screen 0; each boot step is keyed to its value.
    */
   private static int initStep;
   private static int introTextY;
   public static PlayerActor player;
   /**
    * Y of the first difficulty button on screen 45.
    */
   private static int optionTopY;
   /**
    * Enemy scaling for the run chosen on screen 45; all of them are 1 on difficulty 0.
    */
   static int hpFactor;
   static int startHpFactor;
   static int defenseFactor;
   static int attackFactor;
   static int rewardFactor;
   /**
    * Stage 0 to 5 chosen on the picker, or 6 in free mode. It indexes stageNames, stageDescs and
    * sceneImages on the picker, which only hold entries 0 to 5.
    */
   private static int selectedStage;
   /**
    * Number of open stages, 1 to 6: stage s is open while s < unlockedStage. Saved on its own by
    * setSoundsAndSave.
    */
   private static int unlockedStage;
   /**
    * Vertical slide shared by the result banner and the play-screen banner: slideY moves by
    * slideVel toward slideTarget and stops there.
    */
   private static int slideY;
   private static int slideVel;
   private static int slideTarget;
   private static boolean slideActive;
   /**
    * Direction of the play-screen banner slide: 1 while opening, -1 while closing.
    */
   private static int slideDir;
   /**
    * Text set by script command 81 and shown line by line on screen 50 after a win.
    */
   private static String pendingText;
   /**
    * Lines of messageLines shown so far on screen 50, starting at 1.
    */
   private static int visibleLinesCount;
   /**
    * Black bars drawn by drawSoundPanel: pushOffset is the height of each bar, moved by pushVel
    * toward pushTarget.
    */
   private static int pushOffset;
   private static int pushVel;
   private static int pushTarget;
   private static boolean pushActive;
   private static int pushDir;
   /**
    * True while the bars are on screen; cleared once they have slid out.
    */
   private static boolean pushing;
   /**
    * Height of rectImage; half of it is how far the banner opens on each side of its centre line.
    */
   private static int textLineHeight;
   /**
    * Frames the play-screen banner has been up; it starts closing at 40 and is hidden after 50.
    */
   private static int textTick;
   /**
    * Wrapped lines for the play-screen banner or for screen 50.
    */
   private static String[] messageLines;
   private static int bannerCount;
   /**
    * True while the play-screen banner is shown.
    */
   static boolean msgActive;
   /**
    * Caption box state: captionActive draws it and waits for the 0 key, captionLines holds its
    * wrapped text.
    */
   private static boolean captionActive;
   private static String[] captionLines;
   static boolean captionPending;
   /**
    * Full-screen flash drawn by flashScreen; flashMode picks the pattern.
    */
   static boolean flashActive;
   static int flashMode;
   /**
    * Camera saved while screen 38 draws the shaken map, then restored, so the shake never moves
    * the real camera.
    */
   private static int savedCamX;
   private static int savedCamY;
   /**
    * Packed rectangles, four ints each (x, y, width, height).
    */
   private static int[] rectsA;
   private static int listTopY;
   /**
    * Title menu fade step, raised by one every 9 frames up to 6; screens set it to 6 when they
    * return to the title.
    */
   private static int menuFadeStep;
   /**
    * Visibility of the title's press-key image, toggled every 4 frames.
    */
   private static boolean blinkVisible;
   private static Image rolaImage;
   private static Image rolaSelectImage;
   /**
    * Cells of rola.png, four ints each; screen 49 clips to the first 112 × 52 cell and shifts the
    * image by 52 per item.
    */
   private static int[] rolaRects;
   /**
    * Height of the white band in the stage intro opening, widened at steps 5, 8 and 11.
    */
   private static int bandHeight;
   private static int menuItemWidth;
   private static int menuItemHeight;
   /**
    * Work variables for sprite placement, shared by every screen within a frame.
    */
   private static int drawCellX;
   private static int drawCellY;
   /**
    * Frame index into the current sprite model; its rectangle is at (spriteIndex << 2) to
    * (spriteIndex << 2) + 3.
    */
   private static int spriteIndex;
   /**
    * Frames since a confirm, cancel or fire latch was set; the latched action runs once it passes
    * 10, and odd values hide the pressed button so it blinks.
    */
   private static int pressBlinkStep;
   /**
    * While true, keyPressed ignores keys. It is set while a latched action waits out its delay and
    * by script command 52; setScreen clears it.
    */
   static boolean inputLocked;
   /**
    * Latches for the right soft key, for the left soft key (or fire, where a screen accepts
    * either), and for fire alone. They hold a press through the blink delay; setScreen clears all
    * three.
    */
   private static boolean cancelPressed;
   private static boolean confirmPressed;
   private static boolean firePressed;
   private static int drawX;
   private static int drawY;
   private static int regionWidth;
   private static int regionHeight;
   private static int offsetX;
   private static int offsetY;
   /**
    * 1-based group in stageGroups that holds Stage.levelId, or -1 when the level is in none.
    */
   private static int chapterIndex;
   /**
    * Width of one third of rectImage and its height, used to draw the banner in three strips.
    */
   private static int bannerStripW;
   private static int bannerH;
   /**
    * Rectangle buffer (x, y, width, height) returned by getFrameRects.
    */
   private static int[] rectBuf;
   /**
    * Weapon whose stats the status screen shows; set from equippedWeapon when a battle is
    * prepared.
    */
   static int shownWeapon;
   /**
    * shownWeapon before weapon pick mode, restored on cancel.
    */
   private static int savedShownWeapon;
   /**
    * Arrow animation frame (3 to 6 on gameUi2, 0 to 3 on gameUi3 sheet 2) and its tick, which
    * advances the frame every third tick and wraps after 102.
    */
   private static int arrowFrame;
   private static int arrowTick;
   /**
    * Frames a status strip has been shown; strips close after 20.
    */
   private static int messageTicks;
   /**
    * Status screen sub-mode that browses bag weapons to swap with the equipped one.
    */
   private static boolean weaponPickMode;
   /**
    * Weapons found in the stage, -1 for an empty entry; the loot screen resolves them from
    * inventoryIndex on.
    */
   static byte[] inventory;
   /**
    * Loot screen sub-mode that compares the found weapon with a bag slot to replace.
    */
   private static boolean skillPickMode;
   /**
    * True while any found weapon is still unresolved.
    */
   private static boolean lootUnresolved;
   private static boolean bagFullMsg;
   private static boolean noSwapMsg;
   private static boolean swapMsg;
   /**
    * Found weapon the loot screen is showing.
    */
   private static byte inventoryIndex;
   private static Image upArrowImage;
   /**
    * Screen 12 counters that rise by one per frame to their targets; the second starts once the
    * first is done.
    */
   private static int countUpA;
   private static int countUpB;
   private static int countUpTargetA;
   private static int countUpTargetB;
   /**
    * Width of the last digit drawn by drawNumber.
    */
   private static int digitWidth;
   private static char colorChar;
   private static int drawTextLength;
   private static int drawNumberX;
   private static int drawNumberY;
   private static int digitIndex;
   /**
    * Four bag weapons, -1 for a free slot. countBagWeapons moves used slots to the front, so
    * bagSlots[0] == -1 means the bag is empty.
    */
   private static int[] bagSlots;
   /**
    * Bag slot browsed on the status or loot screen, 0 to bagCount - 1.
    */
   private static int selectedBagSlot;
   /**
    * Used bag slots, as counted by countBagWeapons.
    */
   private static int bagCount;
   /**
    * Weapon the hero wears; ids up to 21 select the first pose set and the first badge, higher ids
    * the second.
    */
   static int equippedWeapon;
   /**
    * Scratch array for compacting bagSlots.
    */
   private static int[] compactBagSlots;
   /**
    * Mini-map placement: mapOriginX and mapOriginY are the top-left of the map sprite and mapRight
    * its right edge; panning keeps mapOriginX <= 20 and mapRight >= 220.
    */
   private static int mapHalfWidth;
   private static int mapHalfHeight;
   private static int mapOriginX;
   private static int mapOriginY;
   private static int mapRight;
   /**
    * Frame box of the mini-map sprite; entries 2 and 3 are its width and height.
    */
   private static int[] mapSize;
   /**
    * On the stage picker, whether each arrow bobs; on the mini-map, whether more map lies that
    * way.
    */
   private static boolean arrowLeftOn;
   private static boolean arrowRightOn;
   /**
    * Level ids per chapter; group g is chapter g + 1. Stages 1 to 5 begin at the first id of
    * groups 0 to 4.
    */
   private static int[][] stageGroups;
   /**
    * One mini-map marker per level of the current chapter: -100 until the level is entered, then
    * the map sprite frame of its marker.
    */
   private static int[] stageStars;
   /**
    * Position of the current level in its chapter group, or -1.
    */
   private static int selectedStageIndex;
   /**
    * Rectangle of one marker frame from the map sprite.
    */
   private static int[] mapNpcRect;
   private static Image[] mapNpcImages;
   /**
    * Allows one playSound call to act. setScreen sets it on entering the title (2) or play (38)
    * and playSound clears it, so a track starts once per entry rather than every frame.
    */
   private static boolean needsSound;
   /**
    * Time the current frame began in run().
    */
   static long frameStartMs;
   static long frameNowMs;
   /**
    * Frames since the last setScreen, incremented at the end of each paint().
    */
   static int frameCounter;
   /**
    * Step of the stage intro sequence, reset to 0 when a new level starts.
    */
   static int introPos;
   /**
    * Distance the loading runner crosses in 23 frames, and its current progress.
    */
   private static int loadBarSpan;
   private static int loadBarX;
   /**
    * True from a key press until the next release, even while input is locked; the title uses it
    * to skip to its menu.
    */
   private static boolean keyDownFlag;
   /**
    * Bits of the keys currently down, set and cleared by the key events.
    */
   private static int keyMask;
   /**
    * keyMask as sampled at the start of the last paint().
    */
   public static int heldKeys;
   /**
    * Keys that went down or came up since the previous paint(), derived from keyMask and heldKeys.
    */
   private static int pressedKeys;
   private static int releasedKeys;
   /**
    * Times of the press before the last one and of the last one; isDoubleTapped compares their gap
    * with keyWindowMs.
    */
   private static long previousKeyTime;
   private static long lastKeyTime;
   private static long keyWindowMs;
   /**
    * Ring of the last three presses: time and mapped key bit, 999 for keys that have no bit.
    */
   private static long[] keyTimes;
   private static int[] keyCodes;
   /**
    * Ring indexes: keyHistoryEnd counts presses, and keyHistoryStart stays at most three behind
    * it.
    */
   private static int keyHistoryEnd;
   private static int keyHistoryStart;
   private static int lastKeyCode;
   /**
    * Running script: next command, command count, command codes and their string arguments, taken
    * from Stage by startScript.
    */
   private static int scriptIndex;
   private static int scriptLength;
   private static byte[] scriptCodes;
   private static String[][] scriptArgs;
   /**
    * Number of declared script variables; their names are stored in lower case.
    */
   private static int variableCount;
   private static String[] variableNames;
   /**
    * Script variables, matched by lower-case name through variableNames. Declarations stop at 29
    * entries.
    */
   private static int[] variableValues;
   /**
    * Script run state: 3 runs one command per frame, 4 waits for an animation to set it back to 3,
    * 5 means no script is running.
    */
   private static int scriptState;
   /**
    * Lower-cased name during a variable lookup, cleared afterwards.
    */
   private static String scriptKey;
   /**
    * Halves of the last condition joined by && or ||.
    */
   private static String condLeft;
   private static String condRight;
   /**
    * Comparison operators tried in order; evalCondition takes the first one it finds.
    */
   private static String[] comparators;
   /**
    * Actor found by the last actor command; cleared after each command.
    */
   static Actor activeActor;
   /**
    * Set when command 63 starts an actor animation and waits for it.
    */
   static boolean activeFlag;
   /**
    * Target position of command 70.
    */
   private static int scriptX;
   private static int scriptY;
   /**
    * Actor type and extra value command 55 uses to find its actor.
    */
   private static int scriptActorType;
   private static int scriptActorExtra;
   /**
    * Shared state of wrapText, splitText and drawColoredText: start and end of the current line or
    * segment, width so far and lines made.
    */
   private static int wrapLineStart;
   private static int wrapBreakIndex;
   private static int wrapWidth;
   private static int wrapLines;
   /**
    * Length of the text being wrapped.
    */
   private static int textLen;
   /**
    * Set by script command 76 when a stage is cleared; screen 38 then ignores the pause key and
    * opens the win banner after 100 frames.
    */
   private static boolean eventPending;
   /**
    * True when drawColoredText's next ordinary character starts a new segment.
    */
   private static boolean newLineFlag;
   /**
    * Width of the characters drawColoredText has passed.
    */
   private static int measuredWidth;
   /**
    * Width limit of the line splitText is building.
    */
   private static int lineLimit;
   /**
    * Wipe transition: wipeX is the front stripe and wipeEdge the solid edge, both moving by
    * wipeSpeed in direction wipeDir.
    */
   private static int wipeX;
   private static int wipeEdge;
   private static int wipeSpeed;
   private static int wipeDir;
   /**
    * wipeActive holds the script and the intro until the wipe finishes. wipeRunning keeps it
    * drawing and stays true after a covering wipe, so the screen stays black until an uncovering
    * one ends.
    */
   private static boolean wipeActive;
   private static boolean wipeRunning;
   /**
    * Width of the stripe being drawn, 5 for the front one and 15 behind it.
    */
   private static int wipeBar;
   /**
    * Weapon table from arm.zhaoyun: armStride signed 16-bit fields per weapon, read by
    * getArmValue.
    */
   private static byte[] armData;
   /**
    * Weapon names and descriptions from arm.b, indexed by weapon id.
    */
   private static String[] armNames;
   private static String[] armDescs;
   private static byte armStride;
   /**
    * Weapon count read by loadArmData, which sizes armData, armNames and armDescs from it.
    */
   private static int armCount;
   /**
    * Scratch for the converted weapon text, cleared once parsed.
    */
   private static byte[] armRaw;
   private static String armText;
   /**
    * Piece count and piece start while splitting armText on '|'.
    */
   private static int armTextIndex;
   private static int armTextStart;
   /**
    * Byte offset last computed by getArmValue.
    */
   private static int armOffset;
   /**
    * Audio record: music flag, effects flag and volume.
    */
   private static byte[] saveSoundBuf;
   /**
    * Hero record buffer; one record uses 23 of its bytes.
    */
   private static byte[] saveLevelBuf;
   /**
    * Read or write position in saveLevelBuf.
    */
   private static int saveLevelPos;
   /**
    * Store opened by the save or load in progress, or null; saveSoundSettings closes it at the end
    * of each.
    */
   private static RecordStore recordStore;

   static {
      String[] yesNoLabels = new String[]{"\u662f", "\u5426"};
      String[] mainMenuLabels = new String[]{"\u5267\u60c5\u6a21\u5f0f", "\u81ea\u7531\u6a21\u5f0f", "\u58f0\u97f3\u8bbe\u7f6e", "\u5e2e  \u52a9", "\u5173  \u4e8e", "\u5236\u4f5c\u540d\u5355", "\u9000\u51fa\u6e38\u620f"};
      String[] soundLabels = new String[]{"\u80cc\u666f\u97f3\u4e50", "\u97f3\u6548", "\u97f3\u91cf"};
      String[] onOffLabels = new String[]{"\u5f00", "\u5173"};
      String[] storyIntro = new String[]{"\u4e1c\u6c49\u672b\u5e74,\u9ec4\u5dfe\u4e4b\u4e71,\u7fa4\u96c4\u5e76\u8d77,\u4e00\u65f6\u591a\u5c11\u8c6a\u6770,\u53f2\u79f0\u4e09\u56fd\uff01", "\u70fd\u70df\u4e4b\u4e2d,\u552f\u6709\u4e00\u4eba,\u767d\u9a6c\u94f6\u67aa,\u8840\u67d3\u5f81\u888d,\u51b2\u9635\u6276\u5371\u4e3b,\u5a01\u9707\u957f\u5742\u5761\uff01"};
      String[] rankNames = new String[]{"\u65b0\u5175", "\u536b\u58eb", "\u6821\u5c09", "\u90fd\u5c09", "\u5c06\u519b"};
      String[] areaNames = new String[]{"\u9ec4\u5dfe\u91ce\u5730", "\u5367\u725b\u5c71", "\u8944\u9633\u57ce"};
      String[] mapLegend = new String[]{"\u5c0f\u5175", "\u5927BOSS", "\u8d75\u4e91", "\u8def\u5361", "\u51fa\u53e3", "\u4f4f\u5b85", "\u5175\u7cae\u5e93"};
      stageNames = new String[]{"\u6559\u5b66\u5173", "\u78d0\u6cb3\u4e4b\u6218", "\u4f0f\u725b\u5c71\u4e4b\u6218", "\u8944\u9633\u4e4b\u6218", "\u65b0\u91ce\u4e4b\u6218", "\u957f\u5742\u5761\u4e4b\u6218"};
      stageDescs = new String[]{"\u68a6\u4e2d\u51fb\u8d25\u5415\u5e03", "\u8425\u6551\u516c\u5b59\u74d2", "\u901a\u8fc7\u88ab\u5c71\u8d3c\u5360\u9886\u7684\u4f0f\u725b\u5c71", "\u5feb\u901f\u6551\u51fa\u5218\u5907", "\u51fb\u8d25\u590f\u4faf\u60c7\u5927\u519b", "\u6df1\u5165\u66f9\u519b\u6551\u51fa\u963f\u6597"};
      numberWords = new String[]{"\u7b2c", "\u5173", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d"};
      statusTexts = new String[]{"\u5df2\u5f00\u542f", "\u672a\u5f00\u542f"};
      String[] levelUpTexts = new String[]{"\u606d\u559c, \u5347\u7ea7\u5230\uff1a", "\u7ea7\uff01"};
      tipTexts = new String[]{"\u5173\u95ed\u6e38\u620f\u97f3\u4e50\u6216\u97f3\u6548\u53ef\u4ee5\u8ba9\u6e38\u620f\u66f4\u6d41\u7545", "\u8bf7\u8282\u7ea6\u4f7f\u7528\u60a8\u7684\u65e0\u53cc\u5fc5\u6740\u6280", "\u6309*\u952e\u53ef\u4ee5\u968f\u65f6\u67e5\u770b\u6e38\u620f\u5730\u56fe", "0\u952e:\u4f7f\u7528\u65e0\u53cc\u5fc5\u6740\u6280", "ok\u952e\u62165\u952e\u8fde\u63095\u4e0b\u53ef\u4ee5\u4f7f\u75285\u8fde\u62db", "\u6309\u4f4fok\u952e\u62165\u952e\u4e3a3\u8fde\u62db", "\u63091\u952e\u4f7f\u7528\u6b66\u5668\u523b\u5370\u6280\u80fd"};
      difficultyTexts = new String[]{"\u666e\u901a\u7684\u6e38\u620f\u96be\u5ea6,\u9002\u5408\u521d\u5b66\u8005", "\u6e38\u620f\u96be\u5ea6\u6709\u4e00\u5b9a\u63d0\u5347,\u5bf9\u73a9\u5bb6\u624b\u4e2d\u7684\u6b66\u5668\u8981\u6c42\u8f83\u9ad8", "\u5177\u6709\u6311\u6218\u7684\u6e38\u620f\u96be\u5ea6,\u80fd\u83b7\u5f97\u6700\u9876\u7ea7\u7684\u6b66\u5668"};
      tipIndex = 0;
      // Both names share one plain system font of size 8, Font.SIZE_SMALL; tinyFont uses size 0,
      // Font.SIZE_MEDIUM.
      normalFont = smallFont = Font.getFont(0, 0, 8);
      tinyFont = Font.getFont(0, 0, 0);
      smallFontHeight = smallFont.getHeight();
      tinyFont.getHeight();
      normalFontHeight = normalFont.getHeight();
      scrollLines = null;
      scrollFirst = 0;
      scrollOffset = 0;
      scrollEnd = 0;
      scrollPixel = 0;
      lineHeight = normalFontHeight + 3;
      // Example: with a 16-pixel font lineHeight is 19 and 285 / 19 gives 15 rows.
      visibleLines = 285 / lineHeight;
      menuIndex = 0;
      menuIndexB = 0;
      soundOption = 0;
      // Audio values used before setAudioSettings loads the stored ones.
      volume = 5;
      musicOn = false;
      sfxOn = true;
      selectedMenuItem = 0;
      selectedOption = 0;
      difficulty = 0;
      difficultyEasy = 0;
      difficultyNormal = 1;
      difficultyHard = 2;
      soundPlayers = null;
      currentPlayer = null;
      hpBarImages = null;
      dialogImage = null;
      headImage = null;
      hpImage = null;
      soundHitImage = null;
      soundHitImage1 = null;
      soundHitModel = null;
      soundHitModel1 = null;
      gameUiImages = null;
      gameUiAnimator = null;
      gameUi2Image = null;
      gameUi2Model = null;
      rolaImages = null;
      gameUi3Animator = null;
      rainAnimator = null;
      rainImages = null;
      rainX = 0;
      rainY = 0;
      stageTexts = null;
      cgLabelImage = null;
      rainOffsetX = 0;
      rainOffsetY = 0;
      rainSpeed = 0;
      rainSlide = 0;
      introSlide = false;
      loadingImage = null;
      gameUiImage = null;
      sceneImages = new Image[6];
      maskImage = null;
      dialogClosed = false;
      levelUpActive = false;
      levelUpCount = 0;
      killQuestActive = false;
      killQuestWakesRange = false;
      initStep = 0;
      introTextY = 0;
      optionTopY = 100;
      hpFactor = 1;
      startHpFactor = 1;
      defenseFactor = 1;
      attackFactor = 1;
      rewardFactor = 1;
      selectedStage = 0;
      unlockedStage = 1;
      slideY = 0;
      slideVel = 0;
      slideTarget = 0;
      slideActive = false;
      slideDir = 0;
      pendingText = null;
      visibleLinesCount = 1;
      pushOffset = 0;
      pushVel = 0;
      pushTarget = 0;
      pushActive = false;
      pushDir = 0;
      pushing = false;
      textLineHeight = 20;
      textTick = 0;
      messageLines = null;
      msgActive = false;
      captionActive = false;
      captionLines = null;
      captionPending = false;
      flashActive = false;
      flashMode = 0;
      savedCamX = 0;
      savedCamY = 0;
      rectsA = new int[]{0, 0, 26, 114, 26, 0, 14, 80};
      listTopY = 137;
      menuFadeStep = 0;
      blinkVisible = true;
      rolaRects = new int[]{0, 0, 112, 52, 0, 52, 112, 52, 112, 0, 100, 52, 112, 52, 100, 52};
      bandHeight = 10;
      spriteIndex = 0;
      pressBlinkStep = 0;
      inputLocked = false;
      cancelPressed = false;
      confirmPressed = false;
      firePressed = false;
      chapterIndex = -1;
      rectBuf = new int[4];
      arrowFrame = 3;
      arrowTick = 0;
      messageTicks = 0;
      weaponPickMode = false;
      // All four found-weapon entries start empty.
      inventory = new byte[]{-1, -1, -1, -1};
      skillPickMode = false;
      lootUnresolved = true;
      bagFullMsg = false;
      noSwapMsg = false;
      swapMsg = false;
      inventoryIndex = 0;
      countUpA = 0;
      countUpB = 0;
      countUpTargetA = 100;
      countUpTargetB = 100;
      bagSlots = new int[4];
      selectedBagSlot = 0;
      bagCount = 0;
      // Starting weapon id; the restart prompt sets it again.
      equippedWeapon = 56;
      compactBagSlots = new int[bagSlots.length];
      mapHalfWidth = 0;
      mapHalfHeight = 0;
      arrowLeftOn = true;
      arrowRightOn = true;
      stageGroups = new int[][]{{3, 4, 5, 6, 7}, {8, 9, 10, 11, 12}, {13, 14, 15, 16, 17}, {18, 19, 20, 21, 22, 23, 24}, {32, 25, 33, 30, 31, 26, 28, 34, 27, 29}};
      stageStars = null;
      selectedStageIndex = -1;
      mapNpcImages = null;
      needsSound = true;
      frameStartMs = 0L;
      frameNowMs = 0L;
      frameCounter = 0;
      introPos = 0;
      loadBarX = 0;
      keyDownFlag = false;
      keyMask = 0;
      heldKeys = 0;
      pressedKeys = 0;
      releasedKeys = 0;
      previousKeyTime = 0L;
      lastKeyTime = 0L;
      keyWindowMs = 200L;
      keyTimes = new long[3];
      keyCodes = new int[3];
      keyHistoryEnd = 0;
      keyHistoryStart = 0;
      lastKeyCode = 0;
      variableCount = 0;
      variableNames = new String[30];
      variableValues = new int[30];
      scriptKey = null;
      condLeft = "";
      condRight = "";
      // Two-character operators come first: for "hp>=3" a bare ">" would match at the same
      // position and leave "=3" as the right side, which Integer.parseInt rejects.
      comparators = new String[]{">=", ">", "<=", "<", "==", "!="};
      activeActor = null;
      activeFlag = false;
      eventPending = false;
      newLineFlag = true;
      measuredWidth = 0;
      wipeSpeed = 0;
      wipeDir = 0;
      wipeActive = false;
      wipeRunning = false;
      wipeBar = 0;
      armData = null;
      armNames = null;
      armDescs = null;
      // 13 fields of 2 bytes, so 26 bytes per weapon.
      armStride = 13;
      armCount = 0;
      armRaw = null;
      armText = null;
      armOffset = 0;
      saveSoundBuf = new byte[3];
      saveLevelBuf = new byte[500];
      saveLevelPos = 0;
      recordStore = null;
   }

   /**
    * Full-screen canvas; the displayed stats start at 100 until the hero record loads.
    */
   public GameCanvas() {
      String[] billingPrompts = new String[]{"\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u83b7\u9001\u7ec8\u8eab\u6fc0\u6d3b\u6e38\u620f\u4e1a\u52a1\u3002\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51712\u6761\uff0c\u5408\u8ba14\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f00\u542f\u6240\u6709\u5173\u5361\u3002\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u539f\u5730\u6ee1\u72b6\u6001\u590d\u6d3b\u3002\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f3a\u5316\u6218\u5229\u54c1\u5c5e\u6027\u3002\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39", "\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u5f3a\u5316\u6218\u5229\u54c1\u5c5e\u6027\u3002\u4fe1\u606f\u8d392\u5143/\u6761\uff08\u51711\u6761\uff0c\u5408\u8ba12\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39"};
      this.messageTimer = 0;
      this.showOkMessage = false;
      this.showFailMessage = false;
      this.setFullScreenMode(true);
      displayMaxHp = 100;
      battleHp = 100;
      displayEnergy = 100;
      displayAttack = 100;
      displayDefense = 100;
   }

   // Difficulty selection screen.
   private static void updateStageSelect() {
      // Earlier screens may have released this sheet, so it is reloaded when missing.
      if (soundHitModel1 == null || soundHitImage1 == null) {
         soundHitModel1 = loadModel("/soundhit1.bin", 0);
         soundHitImage1 = loadImage("/soundhit1.png");
      }

      drawTitleBackground();

      // Three difficulty buttons stacked from optionTopY.
      for(int i = 0; i < 3; ++i) {
         spriteIndex = 0;
         drawX = 240 - rectsA[(spriteIndex << 2) + 3] >> 1;
         drawY = optionTopY + (rectsA[(spriteIndex << 2) + 2] + 8) * i;
         offsetY = 0;
         if (selectedOption == i) {
            offsetY = 4 * rectsA[(spriteIndex << 2) + 3];
         }

         graphics.setClip(0, 0, 240, 320);
         // The highlight (frame 5 of soundHitModel1, entries 20 to 23) is drawn in two halves that
         // meet at x = 120: the left half as stored, the right half with transform 3,
         // Sprite.TRANS_ROT180.
         if (selectedOption == i) {
            drawX = 120 - soundHitModel1[0][22];
            graphics.setClip(drawX, drawY, soundHitModel1[0][22], soundHitModel1[0][23]);
            graphics.drawImage(soundHitImage1, drawX - soundHitModel1[0][20], drawY - soundHitModel1[0][21], 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawRegion(soundHitImage1, soundHitModel1[0][20], soundHitModel1[0][21], soundHitModel1[0][22], soundHitModel1[0][23], 3, 120, drawY, 20);
         }

         // The button label is frame i (0 to 2) of the same sheet, centred horizontally and 5
         // pixels below the row top.
         spriteIndex = i;
         drawY += 5;
         drawX = 240 - soundHitModel1[0][(spriteIndex << 2) + 2] >> 1;
         graphics.setClip(drawX, drawY, soundHitModel1[0][(spriteIndex << 2) + 2], soundHitModel1[0][(spriteIndex << 2) + 3]);
         graphics.drawImage(soundHitImage1, drawX - soundHitModel1[0][spriteIndex << 2], drawY - soundHitModel1[0][(spriteIndex << 2) + 1], 20);
      }

      graphics.setClip(0, 0, 240, 320);
      // Description of the highlighted difficulty, wrapped to 210 pixels.
      String[] lines = wrapText(difficultyTexts[selectedOption], 210);
      graphics.setFont(normalFont);
      graphics.setColor(16777215);

      for(int i = 0; i < lines.length; ++i) {
         graphics.drawString(lines[i], 10, 230 + i * normalFont.getHeight() + 3, 20);
      }

      // Up and down move the highlight, clamped to 0..2 without wrapping.
      if (isHeld(4)) {
         if (--selectedOption < 0) {
            selectedOption = 0;
         }
      } else if (isHeld(8)) {
         if (++selectedOption > 2) {
            selectedOption = 2;
         }
      } else if (isHeld(4352)) {
         inputLocked = true;
         pressBlinkStep = 0;
         confirmPressed = true;
      } else if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      // A confirm or cancel press does not act at once. It sets a latch and locks input, and the
      // action runs after 10 more frames. Meanwhile the pressed button blinks, because
      // drawTitleBackground hides it on odd values of pressBlinkStep.
      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10) {
         // Back: free mode returns to the title and resets selectedStage to 0, any other stage
         // returns to the stage picker.
         if (cancelPressed) {
            if (selectedStage == 6) {
               selectedStage = 0;
               setScreen(2);
               return;
            }

            setScreen(46);
            return;
         }

         if (confirmPressed) {
            // Frees the picker's previews and this screen's sheets before the level assets load.
            for(int i = 0; i < sceneImages.length; ++i) {
               sceneImages[i] = null;
            }

            maskImage = null;
            System.gc();
            arrowLeftOn = false;
            arrowRightOn = true;
            soundHitModel = null;
            soundHitImage = null;
            soundHitModel1 = null;
            soundHitImage1 = null;
            titleImage = null;
            System.gc();
            // Each of stages 1 to 5 starts at the first level of its group in stageGroups (stage 1
            // at group 0, stage 5 at group 4); stage 0 uses level 0 and free mode level 35.
            switch(selectedStage) {
            case 0:
               Stage.levelId = 0;
               break;
            case 1:
               Stage.levelId = 3;
               break;
            case 2:
               Stage.levelId = 8;
               break;
            case 3:
               Stage.levelId = 13;
               break;
            case 4:
               Stage.levelId = 18;
               break;
            case 5:
               Stage.levelId = 32;
               break;
            case 6:
               Stage.levelId = 35;
               break;
            default:
               break;
            }

            // The difficulty factors and Actor.dodgeStepCount apply to every enemy in the run. Hard (option
            // 2) raises the maximum and starting HP to 4×, defence to 4×, and attack and reward to 2×.
            switch(selectedOption) {
            case 0:
               hpFactor = 1;
               startHpFactor = 1;
               defenseFactor = 1;
               attackFactor = 1;
               rewardFactor = 1;
               Actor.dodgeStepCount = 35;
               difficulty = 0;
               break;
            case 1:
               hpFactor = 3;
               startHpFactor = 3;
               defenseFactor = 1;
               attackFactor = 1;
               rewardFactor = 1;
               Actor.dodgeStepCount = 28;
               difficulty = difficultyNormal;
               break;
            case 2:
               hpFactor = 4;
               startHpFactor = 4;
               defenseFactor = 4;
               attackFactor = 2;
               rewardFactor = 2;
               Actor.dodgeStepCount = 20;
               difficulty = difficultyHard;
               break;
            default:
               break;
            }

            // Loads the status screen sheets, zeroes the hero's energy and restores its HP to
            // maximum, shows the equipped weapon, then opens the status screen (11).
            introPos = 0;
            if (gameUiImage == null) {
               gameUiImage = loadImage("/gameUi.png");
            }

            gameUiAnimator = new Animator(loadAnimData("/gameUi1.bin", 0));
            gameUiImages = new Image[1];
            gameUiImages[0] = loadImage("/gameUi1.png");
            Actor.energy = 0;
            player.hp = player.maxHp;
            soundHitModel1 = null;
            soundHitImage1 = null;
            shownWeapon = equippedWeapon;
            selectedBagSlot = 0;
            bagCount = countBagWeapons();
            Actor.energy = 0;
            setScreen(11);
            // chapterIndex must be set before stageStars is sized from its group.
            refreshStageIndex();
            if (chapterIndex >= 1) {
               // Markers start at -100, meaning not yet visited; the chapter 1 array has one slot
               // more than its group.
               if (chapterIndex == 1) {
                  stageStars = new int[stageGroups[chapterIndex - 1].length + 1];
               } else {
                  stageStars = new int[stageGroups[chapterIndex - 1].length];
               }

               for(int i = 0; i < stageStars.length; ++i) {
                  stageStars[i] = -100;
               }
            }

            stopAllSounds();
         }
      }

   }

   /**
    * Stage picker (screen 46): preview, open or locked state, difficulty stars and description for
    * selectedStage, with left and right changing the stage and a latched confirm or cancel.
    */
   private static void drawStageSelect() {
      drawTitleBackground();

      // Previews are loaded on any frame they are missing and dropped when the picker closes.
      for(int i = 0; i < sceneImages.length; ++i) {
         if (sceneImages[i] == null) {
            sceneImages[i] = loadImage(new StringBuffer().append("/scene").append(i).append(".png").toString());
         }
      }

      if (maskImage == null) {
         maskImage = loadImage("/mask.png");
      }

      if (soundHitImage == null || soundHitModel == null) {
         soundHitImage = loadImage("/soundhit.png");
         soundHitModel = loadModel("/soundhit.bin", 0);
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setFont(normalFont);
      // The name box sits at (70, 58), 100 × 30, with the stage name centred in it and the open or
      // locked status 30 pixels above.
      if (sceneImages[selectedStage] != null) {
         drawX = 70;
         drawY = 58;
         graphics.setColor(0);
         graphics.drawRect(drawX, drawY, 100, 30);
         graphics.setColor(3833746);
         graphics.drawRect(drawX + 1, drawY + 1, 98, 28);
         armText = numberWords[0];
         armText = new StringBuffer().append(armText).append(numberWords[2 + selectedStage]).toString();
         armText = new StringBuffer().append(armText).append(numberWords[1]).toString();
         graphics.setColor(16777215);
         graphics.drawString(stageNames[selectedStage], 240 - graphics.getFont().stringWidth(stageNames[selectedStage]) >> 1, drawY + (30 - normalFontHeight >> 1), 20);
         // Locked stages show the status in red (16711680 is 0xFF0000) and get the mask over the
         // preview.
         if (selectedStage >= unlockedStage) {
            graphics.setColor(16711680);
            graphics.drawString(statusTexts[1], 240 - graphics.getFont().stringWidth(statusTexts[1]) >> 1, drawY + (30 - normalFontHeight >> 1) - 30, 20);
         } else {
            graphics.drawString(statusTexts[0], 240 - graphics.getFont().stringWidth(statusTexts[0]) >> 1, drawY + (30 - normalFontHeight >> 1) - 30, 20);
         }

         drawX = 70;
         drawY = 106 + sceneImages[selectedStage].getHeight() + 18;
         drawX = 240 - sceneImages[selectedStage].getWidth() >> 1;
         drawY = 106;
         graphics.drawImage(sceneImages[selectedStage], drawX, drawY, 20);
         if (selectedStage >= unlockedStage) {
            graphics.drawImage(maskImage, drawX + 3, drawY + 3, 20);
         }

         graphics.setColor(0);
         graphics.drawRect(drawX - 5, drawY - 5, sceneImages[selectedStage].getWidth() + 10, sceneImages[selectedStage].getHeight() + 10);
      }

      // Arrow frames 4 and 5 of soundHitModel sit 18 pixels outside the preview; when enabled they
      // shift by 1 pixel every two frames through (frameCounter >> 1) & 1.
      spriteIndex = 4;
      if (arrowLeftOn) {
         drawCellX = drawX - soundHitModel[0][(spriteIndex << 2) + 2] - 18 + (frameCounter >> 1 & 1);
      } else {
         drawCellX = drawX - soundHitModel[0][(spriteIndex << 2) + 2] - 18;
      }

      drawCellY = 106 + (sceneImages[selectedStage].getHeight() - soundHitModel[0][(spriteIndex << 2) + 3] >> 1);
      // No left arrow on stage 0 and no right arrow on stage 5, the ends of the list.
      if (selectedStage != 0) {
         graphics.setClip(drawCellX, drawCellY, soundHitModel[0][(spriteIndex << 2) + 2], soundHitModel[0][(spriteIndex << 2) + 3]);
         graphics.drawImage(soundHitImage, drawCellX - soundHitModel[0][spriteIndex << 2], drawCellY - soundHitModel[0][(spriteIndex << 2) + 1], 20);
      }

      spriteIndex = 5;
      if (arrowRightOn) {
         drawCellX = drawX + sceneImages[selectedStage].getWidth() + 18 + (frameCounter >> 1 & 1);
      } else {
         drawCellX = drawX + sceneImages[selectedStage].getWidth() + 18;
      }

      if (selectedStage != 5) {
         graphics.setClip(drawCellX, drawCellY, soundHitModel[0][(spriteIndex << 2) + 2], soundHitModel[0][(spriteIndex << 2) + 3]);
         graphics.drawImage(soundHitImage, drawCellX - soundHitModel[0][spriteIndex << 2], drawCellY - soundHitModel[0][(spriteIndex << 2) + 1], 20);
      }

      // Difficulty stars per stage 0 to 5: 1, 2, 3, 4, 4, 5.
      int stars = 0;
      switch(selectedStage) {
      case 0:
         stars = 1;
         break;
      case 1:
         stars = 2;
         break;
      case 2:
         stars = 3;
         break;
      case 3:
         stars = 4;
         break;
      case 4:
         stars = 4;
         break;
      case 5:
         stars = 5;
         break;
      default:
         break;
      }

      spriteIndex = 8;
      drawCellY = drawY + sceneImages[selectedStage].getHeight() + 10;
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawString("\u96be\u5ea6\uff1a", drawX, drawCellY - 3, 20);

      // The star is frame 8 of soundHitModel1 (entries 32 to 35), spaced by its width plus 3 after
      // the label.
      for(int i = 0; i < stars; ++i) {
         drawCellX = drawX + i * (soundHitModel1[0][34] + 3) + tinyFont.stringWidth("\u96be\u5ea6\uff1a");
         graphics.setClip(drawCellX, drawCellY, soundHitModel1[0][34], soundHitModel1[0][35]);
         graphics.drawImage(soundHitImage1, drawCellX - soundHitModel1[0][32], drawCellY - soundHitModel1[0][33], 20);
      }

      graphics.setClip(0, 0, 240, 320);
      // The description is wrapped to 120 pixels and drawn under the stars.
      String[] lines = wrapText(stageDescs[selectedStage], 120);

      for(int i = 0; i < lines.length; ++i) {
         drawColoredText(lines[i], 0, drawX, drawCellY + (i + 1) * normalFont.getHeight() + 5);
      }

      // Left (1) and right (2) change the stage, clamped to 0..5.
      if (isHeld(1)) {
         arrowRightOn = true;
         if (--selectedStage < 0) {
            selectedStage = 0;
         }
      } else if (isHeld(2)) {
         arrowLeftOn = true;
         if (++selectedStage > 5) {
            selectedStage = 5;
         }
      } else if (isHeld(4352)) {
         // A locked stage can only be confirmed while musicEnabled is true, which leads to the
         // send offer below.
         if (musicEnabled) {
            inputLocked = true;
            pressBlinkStep = 0;
            confirmPressed = true;
         } else if (selectedStage < unlockedStage) {
            inputLocked = true;
            pressBlinkStep = 0;
            confirmPressed = true;
         }
      } else if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      if (selectedStage == 0) {
         arrowLeftOn = false;
      } else if (selectedStage == 2) {
         arrowRightOn = false;
      }

      // Both answers free the previews and mask; cancel returns to screen 49.
      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10) {
         for(int i = 0; i < sceneImages.length; ++i) {
            sceneImages[i] = null;
         }

         maskImage = null;
         System.gc();
         if (cancelPressed) {
            setScreen(49);
            return;
         }

         if (confirmPressed) {
            // Stage 0 skips the difficulty screen: it runs on difficulty 0 and opens the status
            // screen directly.
            if (selectedStage == 0) {
               Stage.levelId = 0;
               difficulty = 0;
               if (gameUiImage == null) {
                  gameUiImage = loadImage("/gameUi.png");
               }

               gameUiAnimator = new Animator(loadAnimData("/gameUi1.bin", 0));
               gameUiImages = new Image[1];
               gameUiImages[0] = loadImage("/gameUi1.png");
               Actor.energy = 0;
               player.hp = player.maxHp;
               soundHitModel1 = null;
               soundHitImage1 = null;
               shownWeapon = equippedWeapon;
               selectedBagSlot = 0;
               bagCount = countBagWeapons();
               setScreen(11);
               return;
            }

            // The latches are cleared here because the branches below may return without changing
            // screen.
            inputLocked = false;
            pressBlinkStep = 0;
            confirmPressed = false;
            if (musicEnabled) {
               // With the send offers on, confirming any stage after 0 first opens action 0 while
               // it is unclaimed and not fully sent; once claimed, a locked stage does nothing.
               if (claimedFlags[0] == 0 && sentCounts[0] < requiredCounts[0]) {
                  pendingActionIndex = 0;
                  soundPlayer.loadConfig(1);
                  setScreen(100);
                  return;
               }

               if (selectedStage >= unlockedStage) {
                  return;
               }
            }

            // Saves the hero record, then opens the difficulty screen (45).
            setAutoSave(true);
            setScreen(45);
         }
      }

   }

   /**
    * Title backdrop with the two soft-key buttons, frames 6 and 7 of soundHitModel1, in the bottom
    * corners; it loads its images when they are missing.
    */
   private static void drawTitleBackground() {
      spriteIndex = 3;
      drawCellX = 0;
      drawCellY = 0;
      if (titleImage == null) {
         titleImage = loadImage("/title1.png");
      }

      if (soundHitModel1 == null || soundHitImage1 == null) {
         soundHitModel1 = loadModel("/soundhit1.bin", 0);
         soundHitImage1 = loadImage("/soundhit1.png");
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(titleImage, 0, 0, 20);

      for(int i = 0; i < 2; ++i) {
         spriteIndex = 5;
         if (i == 0) {
            drawCellX = 0;
            drawCellY = 320 - soundHitModel1[0][(spriteIndex << 2) + 3];
         } else {
            drawCellX = 240 - soundHitModel1[0][(i + 6 << 2) + 2];
            drawCellY = 320 - soundHitModel1[0][(spriteIndex << 2) + 3];
         }

         spriteIndex = i + 6;
         // Each of the two soft-key buttons is hidden on odd pressBlinkStep values while its own press
         // is pending, which gives a blink during the confirm delay.
         if (i == 0 && (!confirmPressed || confirmPressed && (pressBlinkStep & 1) == 0) || i == 1 && (!cancelPressed || cancelPressed && (pressBlinkStep & 1) == 0)) {
            // Each button is centred in a cell as wide as frame 6 (entry 26) and lowered by 5
            // pixels.
            drawCellX += soundHitModel1[0][26] - soundHitModel1[0][(spriteIndex << 2) + 2] >> 1;
            drawCellY += 5;
            graphics.setClip(drawCellX, drawCellY, soundHitModel1[0][(spriteIndex << 2) + 2], soundHitModel1[0][(spriteIndex << 2) + 3]);
            graphics.drawImage(soundHitImage1, drawCellX - soundHitModel1[0][spriteIndex << 2], drawCellY - soundHitModel1[0][(spriteIndex << 2) + 1], 20);
         }
      }

   }

   // Asks whether game music should be turned on.
   private static void drawQuitBackdrop() {
      drawCellX = 0;
      drawCellY = 0;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(titleImage, 0, 0, 20);
      spriteIndex = 11;
      graphics.setFont(smallFont);
      // The prompt is centred horizontally just above the vertical centre of frame 11 of
      // soundHitModel, which screen 0 loads before opening this screen.
      drawCellX = 240 - smallFont.stringWidth("\u662f\u5426\u6253\u5f00\u6e38\u620f\u97f3\u4e50") >> 1;
      drawCellY = 320 - soundHitModel[0][(spriteIndex << 2) + 3] >> 1;
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawString("\u662f\u5426\u6253\u5f00\u6e38\u620f\u97f3\u4e50", drawCellX, drawCellY - smallFont.getHeight(), 20);

      // Left (confirm, frame 6) and right (cancel, frame 7) buttons sit in the bottom corners,
      // raised 5 pixels; entries 27, 30 and 31 are frame 6's height and frame 7's width and
      // height.
      for(int i = 0; i < 2; ++i) {
         if (i == 0) {
            drawCellX = 0;
            drawCellY = 320 - soundHitModel1[0][27];
         } else {
            drawCellX = 240 - soundHitModel1[0][30];
            drawCellY = 320 - soundHitModel1[0][31];
         }

         if (i == 0 && (!confirmPressed || confirmPressed && (pressBlinkStep & 1) == 0) || i == 1 && (!cancelPressed || cancelPressed && (pressBlinkStep & 1) == 0)) {
            drawCellY -= 5;
            spriteIndex = i + 6;
            graphics.setClip(drawCellX, drawCellY, soundHitModel1[0][(spriteIndex << 2) + 2], soundHitModel1[0][(spriteIndex << 2) + 3]);
            graphics.drawImage(soundHitImage1, drawCellX - soundHitModel1[0][spriteIndex << 2], drawCellY - soundHitModel1[0][(spriteIndex << 2) + 1], 20);
         }
      }

      // Only the left soft key confirms here; fire does nothing.
      if (isHeld(4096)) {
         inputLocked = true;
         pressBlinkStep = 0;
         confirmPressed = true;
      } else if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      // After the blink delay both sheets are freed, music is turned on for confirm and off for
      // cancel, the title opens and the choice is saved.
      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10) {
         soundHitImage = null;
         soundHitModel = null;
         soundHitModel1 = null;
         soundHitImage1 = null;
         System.gc();
         if (cancelPressed) {
            musicOn = false;
            menuIndex = 0;
            setScreen(2);
         } else if (confirmPressed) {
            musicOn = true;
            menuIndex = 0;
            setScreen(2);
         }

         setAudioSettings(true);
      }

   }

   // Scrolling text for the help, about and credits screens.
   private static void drawTitleSplash() {
      if (titleImage == null) {
         titleImage = loadImage("/title1.png");
      }

      spriteIndex = 3;
      drawCellX = 0;
      drawCellY = 0;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(titleImage, 0, 0, 20);
      graphics.setFont(normalFont);
      graphics.setColor(16777215);

      // Only lines scrollFirst to scrollEnd - 1 are drawn, each lineHeight below the last.
      for(int i = scrollFirst; i < scrollEnd; ++i) {
         graphics.drawString(scrollLines[i], 20, 10 + scrollOffset + (i - scrollFirst) * lineHeight + scrollPixel, 20);
      }

      // The text rises 2 pixels a frame. Each time a full line has passed, one more line is
      // revealed, the top one drops once more than visibleLines are shown, and the start offset
      // moves up a row. Example: with lineHeight 19 a step happens every 10 frames, when
      // scrollPixel reaches -20.
      if ((scrollPixel -= 2) < -lineHeight) {
         if (scrollEnd < scrollLines.length && ++scrollEnd > visibleLines) {
            ++scrollFirst;
         }

         if (scrollOffset > 10) {
            scrollOffset -= lineHeight;
         }

         scrollPixel = 0;
      }

      // Scrolling stops once every line is shown and the block has reached its top.
      if (scrollEnd >= scrollLines.length && scrollOffset <= 10) {
         scrollPixel = 0;
      }

      // Only the right soft key (frame 7) is drawn, and only it leaves the screen.
      drawCellX = 240 - soundHitModel1[0][30];
      drawCellY = 320 - soundHitModel1[0][31];
      if (!cancelPressed || cancelPressed && (pressBlinkStep & 1) == 0) {
         drawCellY -= 5;
         spriteIndex = 7;
         graphics.setClip(drawCellX, drawCellY, soundHitModel1[0][(spriteIndex << 2) + 2], soundHitModel1[0][(spriteIndex << 2) + 3]);
         graphics.drawImage(soundHitImage1, drawCellX - soundHitModel1[0][spriteIndex << 2], drawCellY - soundHitModel1[0][(spriteIndex << 2) + 1], 20);
      }

      if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10 && cancelPressed) {
         scrollLines = null;
         titleImage = null;
         menuIndex = 0;
         setScreen(2);
         // frameCounter 84 becomes 85 at the end of this frame, as after a key press on the title,
         // so the title reopens directly on its menu and skips the "press any key" phase.
         frameCounter = 84;
         menuFadeStep = 6;
      }

   }

   /**
    * Loads the result-banner sheet and the rect.png frame used by showBanner, the caption box and
    * the play-screen banner; it must run before any of them draws.
    */
   static void loadFightWords() {
      fightWordImages = new Image[1];
      fightWordImages[0] = loadImage("/fightword.png");
      fightWordSprite = new Animator(loadAnimData("/fightword.bin", 0));
      fightWordSprite.setAction(0, true);
      rectImage = loadImage("/rect.png");
   }

   /**
    * Loads the stage intro animation and the HUD images, resets the intro to step 0 with the actor
    * slide offset at -119, and moves the camera actor to the origin.
    */
   static void loadRainScene() {
      rainAnimator = new Animator(loadAnimData("/rain.bin", 0));
      rainImages = new Image[1];
      rainImages[0] = loadImage("/rain.png");
      cgLabelImage = loadImage("/cgLabel.png");
      introPos = 0;
      rainOffsetX = -119;
      rainOffsetY = 0;
      rainAnimator.setAction(0, true);
      Stage.cameraActor.setAnimation(0, false);
      Stage.cameraActor.x = 0;
      Stage.cameraActor.y = 0;
      hpBarImages = new Image[2];

      for(int i = 0; i < hpBarImages.length; ++i) {
         hpBarImages[i] = loadImage(new StringBuffer().append("/hp").append(i).append(".png").toString());
      }

      dialogImage = loadImage("/dia.png");
      headImage = loadImage("/head.png");
      hpImage = loadImage("/hp.png");
   }

   // Result banner: 1 after a cleared stage, 2 after a lost one.
   private static void drawResultScreen(int kind) {
      // Banner frame 25 of the fightword sheet for a win, 20 for a loss.
      if (kind == 1) {
         spriteIndex = 25;
      } else if (kind == 2) {
         spriteIndex = 20;
      }

      // On the first frame the clip's top edge starts at the centre line (160) and rises 10 pixels
      // a frame, slowing by 1 per frame to at least 1, until it is half the banner height plus 10
      // above the centre.
      if (frameCounter == 1) {
         slideY = 160;
         slideVel = -10;
         slideTarget = slideY - (fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 3] >> 1) - 10;
         slideActive = true;
      }

      // frameCounter is held at 2 during the slide, so the 40-frame wait below starts once the
      // banner is fully open.
      if (slideActive) {
         frameCounter = 2;
      }

      if (slideActive) {
         slideY += slideVel;
         if (++slideVel > -1) {
            slideVel = -1;
         }

         if (slideY < slideTarget) {
            slideY = slideTarget;
            slideActive = false;
         }
      }

      // The visible height is twice the distance risen, capped at the banner height. Example: a
      // 40-pixel banner stops at 130; at slideY 150 the clip is 20 pixels tall, from 150 to 170.
      if ((regionHeight = 160 - slideY << 1) > fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 3]) {
         regionHeight = fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 3];
      }

      drawX = 240 - fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 2] >> 1;
      drawY = 320 - fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 3] >> 1;
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      // A black band 15 pixels wider than the banner on each side hides the scene behind it.
      graphics.fillRect(0, drawY - 15, 240, fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 3] + 30);
      if (slideY > drawY) {
         drawY = slideY;
      }

      graphics.setClip(drawX, drawY, fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 2], regionHeight);
      drawY = 320 - fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 3] >> 1;
      graphics.drawImage(fightWordImages[0], drawX - fightWordSprite.sheet.shapeVertices[0][spriteIndex << 2], drawY - fightWordSprite.sheet.shapeVertices[0][(spriteIndex << 2) + 1], 20);
      // After 40 frames the script variables are reset for the next level.
      if (frameCounter >= 40) {
         for(int i = 0; i < variableCount; ++i) {
            variableValues[i] = 0;
         }

         if (kind == 1) {
            // Progress advances only when the stage just cleared is the newest unlocked one. The
            // total is capped at 6 stages. Free mode (slot 6) has no stage on the picker that
            // follows, which opens on the newest unlocked one.
            if (selectedStage == unlockedStage - 1) {
               if (++unlockedStage > 6) {
                  unlockedStage = 6;
               }

               selectedStage = unlockedStage - 1;
            } else if (selectedStage == 6) {
               selectedStage = unlockedStage - 1;
            }

            // Saves progress and the hero record, then shows pendingText on screen 50 with its
            // lines ending just above y = 212.
            setSoundsAndSave(true);
            setAutoSave(true);
            messageLines = wrapText(pendingText, 230);
            drawY = 212;
            msgActive = false;
            setScreen(50);
            return;
         }

         // A loss drops any pending text and returns to the title through openResultScene.
         msgActive = false;
         pendingText = null;
         openResultScene(kind);
      }

   }

   /**
    * Post-win text (screen 50): lines of messageLines revealed one per key press.
    */
   private static void drawLevelCutscene() {
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setFont(smallFont);
      graphics.setColor(16777215);

      // Lines stack upward so the newest ends just above drawY. Example: with 3 lines shown,
      // 16-pixel lines and drawY 212, they are drawn at 164, 180 and 196.
      for(int i = 0; i < visibleLinesCount; ++i) {
         graphics.drawString(messageLines[i], 10, drawY + (i - visibleLinesCount) * smallFontHeight, 20);
      }

      graphics.drawString("\u7ee7\u7eed", 5, 320 - smallFontHeight - 5, 20);
      graphics.drawString("\u8df3\u8fc7>>", 240 - smallFont.stringWidth("\u8df3\u8fc7>>") - 5, 320 - smallFontHeight - 5, 20);
      // Fire or the left soft key reveals the next line; after the last one it moves on to the
      // loot screen.
      if (isHeld(256) || isHeld(4096)) {
         if (visibleLinesCount >= messageLines.length) {
            pendingText = null;
            messageLines = null;
            visibleLinesCount = 1;
            openResultScene(1);
         } else {
            ++visibleLinesCount;
         }
      }

      // The right soft key skips the remaining lines.
      if (isHeld(8192)) {
         pendingText = null;
         messageLines = null;
         visibleLinesCount = 1;
         openResultScene(1);
      }

   }

   /**
    * Ends a stage: releases its assets, then a loss (2) returns to the title and anything else
    * opens the loot screen with an empty image array that drawSkillScreen fills on its first
    * frame.
    */
   private static void openResultScene(int kind) {
      releaseGameAssets();
      if (kind == 2) {
         setScreen(2);
         return;
      }

      gameUi3Animator = new Animator(loadAnimData("/gameUi3.bin", 0));
      rolaImages = new Image[4];
      inventoryIndex = 0;
      setScreen(13);
   }

   // Black bars that slide in from the top and bottom of the screen.
   private static void drawSoundPanel() {
      // Nothing is drawn once the bars have slid out.
      if (!pushing) {
         return;
      }

      if (pushActive) {
         pushOffset += pushVel;
         // Sliding in (command 57): the speed drops by 1 a frame to at least 3 and the bars stop
         // at pushTarget; the offsets run 10, 19, 27, 34, 40, 45, 49, 52, 55, 58, then 60.
         if (pushDir > 0) {
            if (--pushVel < 3) {
               pushVel = 3;
            }

            if (pushOffset > pushTarget) {
               pushOffset = pushTarget;
               pushActive = false;
               scriptState = 3;
            }
         } else {
            // Sliding out (command 58) mirrors this with speeds down to -3 and ends with pushing
            // false. Either end lets the script continue.
            if (++pushVel > -3) {
               pushVel = -3;
            }

            if (pushOffset < pushTarget) {
               pushOffset = pushTarget;
               pushActive = false;
               pushing = false;
               scriptState = 3;
            }
         }
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      // Bars of pushOffset pixels along the top and bottom edges.
      graphics.fillRect(0, 0, 240, pushOffset);
      graphics.fillRect(0, 320 - pushOffset, 240, pushOffset);
   }

   /**
    * Starts the play-screen banner: the text is wrapped to 200 pixels, and the banner opens from
    * its centre line (70 plus half of rectImage's height) up to 70, first at 4 pixels a frame and
    * slowing to 1. rectImage must be loaded.
    */
   static void showBanner(String text) {
      textTick = 0;
      messageLines = null;
      System.gc();
      graphics.setFont(normalFont);
      messageLines = wrapText(text, 200);
      textLineHeight = rectImage.getHeight();
      slideY = 70 + (textLineHeight >> 1);
      slideVel = -4;
      slideTarget = 70;
      slideDir = 1;
      slideActive = true;
      msgActive = true;
   }

   /**
    * Caption box drawn over the scene while captionActive; the 0 key (bit 16) closes it and lets
    * the script continue.
    */
   private static void drawCaptionBox() {
      if (!captionActive) {
         return;
      }

      drawX = 10;
      drawY = 106;
      // 220 × 108 frame from rectImage at (10, 106).
      Stage.drawPanelFrame(rectImage, drawX, drawY, 220, 108, 0, 0, rectImage.getWidth(), rectImage.getHeight(), 3, 3, 0);
      graphics.setFont(normalFont);
      drawX += 10;
      drawY += 2;
      graphics.setClip(drawX, drawY, 220, 108);
      graphics.setColor(16777215);

      for(int i = 0; i < captionLines.length; ++i) {
         drawColoredText(captionLines[i], 0, drawX + 5, drawY + 2 + (normalFontHeight + 5) * i);
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      // Black strip under the box for the continue hint.
      graphics.fillRect(0, 213 + normalFont.getHeight() - 5, 240, normalFont.getHeight() + 10);
      graphics.setColor(16777215);
      graphics.drawString("\u63090\u952e\u7ee7\u7eed", 120, 213 + normalFont.getHeight(), 17);
      if (isHeld(16)) {
         captionPending = false;
         captionActive = false;
         captionLines = null;
         System.gc();
         scriptState = 3;
      }

   }

   /**
    * Full-screen flash: modes 1 and 2 paint white on two frames out of four, and mode 4 cycles
    * black, white, then the normal picture every three frames.
    */
   public static void flashScreen() {
      if (flashActive) {
         if ((flashMode == 1 || flashMode == 2) && (frameCounter >> 1 & 1) == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            return;
         }

         if (flashMode == 4) {
            if (frameCounter % 3 == 0) {
               graphics.setColor(0);
               graphics.setClip(0, 0, 240, 320);
               graphics.fillRect(0, 0, 240, 320);
               return;
            }

            if (frameCounter % 3 == 1) {
               graphics.setColor(16777215);
               graphics.setClip(0, 0, 240, 320);
               graphics.fillRect(0, 0, 240, 320);
            }
         }
      }

   }

   /**
    * Quit prompt (screen 4): confirm opens screen 5, which ends run() and destroys the app; cancel
    * returns to the screen it came from.
    */
   private static void drawQuitScreen() {
      spriteIndex = 3;
      drawCellX = 0;
      drawCellY = 0;
      if (titleImage == null) {
         titleImage = loadImage("/title1.png");
      }

      // Only the image is checked, and the model is reloaded along with it.
      if (soundHitImage1 == null) {
         soundHitModel1 = loadModel("/soundhit1.bin", 0);
         soundHitImage1 = loadImage("/soundhit1.png");
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(titleImage, 0, 0, 20);
      graphics.setColor(16777215);
      graphics.drawString("\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f\uff1f", 240 - graphics.getFont().stringWidth("\u662f\u5426\u8981\u9000\u51fa\u6e38\u620f\uff1f") >> 1, 160, 20);
      // The buttons are drawn only when the prompt came from the title or the pause menu.
      if (previousScreenId == 2 || previousScreenId == 31) {
         for(int i = 0; i < 2; ++i) {
            if (i == 0) {
               drawCellX = 0;
               drawCellY = 320 - soundHitModel1[0][27];
            } else {
               drawCellX = 240 - soundHitModel1[0][30];
               drawCellY = 320 - soundHitModel1[0][31];
            }

            if (i == 0 && (!confirmPressed || confirmPressed && (pressBlinkStep & 1) == 0) || i == 1 && (!cancelPressed || cancelPressed && (pressBlinkStep & 1) == 0)) {
               drawCellY -= 5;
               spriteIndex = i + 6;
               graphics.setClip(drawCellX, drawCellY, soundHitModel1[0][(spriteIndex << 2) + 2], soundHitModel1[0][(spriteIndex << 2) + 3]);
               graphics.drawImage(soundHitImage1, drawCellX - soundHitModel1[0][spriteIndex << 2], drawCellY - soundHitModel1[0][(spriteIndex << 2) + 1], 20);
            }
         }
      }

      if (isHeld(4096)) {
         inputLocked = true;
         pressBlinkStep = 0;
         confirmPressed = true;
      } else if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10) {
         if (cancelPressed) {
            soundHitModel1 = null;
            titleImage = null;
            soundHitImage1 = null;
            frameCounter = 85;
            setScreen(previousScreenId);
            menuFadeStep = 6;
            return;
         }

         if (confirmPressed) {
            setScreen(5);
         }
      }

   }

   // Continue or start a new game.
   private static void drawSelectScreen() {
      drawTitleBackground();
      mainHeadImage = null;
      if (rolaImage == null) {
         rolaImage = loadImage("/rola.png");
         rolaSelectImage = loadImage("/rolaeselect.png");
      }

      graphics.setClip(0, 0, 240, 320);
      // Two option plates 10 pixels apart from y = 106; the rola.png strip over the first shows
      // the cell for selectedMenuItem, 52 pixels per cell.
      graphics.drawImage(rolaSelectImage, 0, 106, 20);
      graphics.drawImage(rolaSelectImage, 0, 106 + rolaSelectImage.getHeight() + 10, 20);
      graphics.setClip(rolaRects[0], 106, rolaRects[2], rolaRects[3]);
      graphics.drawImage(rolaImage, 0, 106 - selectedMenuItem * 52, 20);
      graphics.setClip(0, 0, 240, 320);
      if (selectedMenuItem == 0) {
         graphics.setColor(16777215);
      } else {
         graphics.setColor(0);
      }

      // The hero's level sits on the first plate; the text on the highlighted row is white and on
      // the other row black.
      graphics.drawString(new StringBuffer().append("Lv : ").append(player.experienceLevel).toString(), 180, 126, 20);
      if (selectedMenuItem == 0) {
         graphics.setColor(0);
      } else {
         graphics.setColor(16777215);
      }

      graphics.drawString("\u5f00\u59cb\u65b0\u6e38\u620f", 120, 106 + rolaSelectImage.getHeight() + 20, 17);

      for(int i = 0; i < 2; ++i) {
         spriteIndex = 0;
         drawX = 80 * (i + 1);
         drawY = 0 + (rectsA[(spriteIndex << 2) + 2] + 12) - 40;
         offsetY = 0;
         if (selectedMenuItem == i) {
            offsetY = 4 * rectsA[(spriteIndex << 2) + 3];
         }

         spriteIndex = i;
         drawY += 5;
      }

      // Up and down choose between continue (0) and new game (1), without wrapping.
      if (isHeld(4)) {
         if (--selectedMenuItem < 0) {
            selectedMenuItem = 0;
         }
      } else if (isHeld(8)) {
         if (++selectedMenuItem > 1) {
            selectedMenuItem = 1;
         }
      } else if (isHeld(4352)) {
         inputLocked = true;
         pressBlinkStep = 0;
         confirmPressed = true;
      } else if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      // Cancel returns to the title; confirm opens the stage picker for continue or the restart
      // prompt for new game, freeing the plate images.
      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10) {
         if (cancelPressed) {
            System.gc();
            frameCounter = 0;
            setScreen(2);
            menuFadeStep = 6;
            selectedMenuItem = 0;
            return;
         }

         if (confirmPressed) {
            if (selectedMenuItem == 0) {
               setScreen(46);
            } else if (selectedMenuItem == 1) {
               setScreen(51);
            }

            selectedMenuItem = 0;
            selectedOption = 0;
            rolaImage = null;
            rolaSelectImage = null;
         }
      }

   }

   /**
    * Restart prompt (screen 51): confirm resets the hero to level 1 with 100 HP, 20 attack, 10
    * armour and an empty bag, leaves only the first stage open and opens the stage picker; cancel
    * goes back to screen 49.
    */
   private static void drawRestartConfirm() {
      if (soundHitModel == null) {
         soundHitModel = loadModel("/soundhit.bin", 0);
      }

      drawCellX = 0;
      drawCellY = 0;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(titleImage, 0, 0, 20);
      spriteIndex = 11;
      graphics.setFont(smallFont);
      drawCellX = 240 - smallFont.stringWidth("\u662f\u5426\u91cd\u65b0\u5f00\u59cb\u6e38\u620f") >> 1;
      drawCellY = 320 - soundHitModel[0][(spriteIndex << 2) + 3] >> 1;
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawString("\u662f\u5426\u91cd\u65b0\u5f00\u59cb\u6e38\u620f", drawCellX, drawCellY - smallFont.getHeight(), 20);

      for(int i = 0; i < 2; ++i) {
         if (i == 0) {
            drawCellX = 0;
            drawCellY = 320 - soundHitModel1[0][27];
         } else {
            drawCellX = 240 - soundHitModel1[0][30];
            drawCellY = 320 - soundHitModel1[0][31];
         }

         if (i == 0 && (!confirmPressed || confirmPressed && (pressBlinkStep & 1) == 0) || i == 1 && (!cancelPressed || cancelPressed && (pressBlinkStep & 1) == 0)) {
            drawCellY -= 5;
            spriteIndex = i + 6;
            graphics.setClip(drawCellX, drawCellY, soundHitModel1[0][(spriteIndex << 2) + 2], soundHitModel1[0][(spriteIndex << 2) + 3]);
            graphics.drawImage(soundHitImage1, drawCellX - soundHitModel1[0][spriteIndex << 2], drawCellY - soundHitModel1[0][(spriteIndex << 2) + 1], 20);
         }
      }

      if (isHeld(4096)) {
         inputLocked = true;
         pressBlinkStep = 0;
         confirmPressed = true;
      } else if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10) {
         soundHitImage = null;
         soundHitModel = null;
         soundHitModel1 = null;
         soundHitImage1 = null;
         System.gc();
         if (cancelPressed) {
            musicOn = false;
            menuIndex = 0;
            setScreen(49);
         } else if (confirmPressed) {
            selectedOption = 0;
            selectedMenuItem = 0;
            rolaImage = null;
            rolaSelectImage = null;
            // The reset is kept in memory only; the stores keep the old values until the next
            // setAutoSave(true) and setSoundsAndSave(true).
            player.maxExperienceLevel = 60;
            player.experienceLevel = 1;
            player.experience = 0;
            player.maxHp = 100;
            player.hp = battleHp = player.maxHp;
            player.attack = 20;
            player.armor = 10;
            Actor.energy = 100;
            player.layer = 0;

            for(int i = 0; i < 4; ++i) {
               bagSlots[i] = -1;
            }

            unlockedStage = 1;
            selectedStage = 0;
            equippedWeapon = 56;
            setScreen(46);
         }

         // The audio record is saved for both answers.
         setAudioSettings(true);
      }

   }

   /**
    * Stage intro (screen 36) driven by introPos: a label card for steps 0 to 3, a white band
    * widening up to step 11, the animated scene with a sliding actor and the first caption until
    * 100, a wipe to the second caption, a closing wipe pair at 170 and 172, and from 173 the
    * level's map screen with script levelId + 2.
    */
   private static void drawStageIntro() {
      // The screen is cleared to black every frame until the last uncovering wipe begins.
      if (introPos <= 172) {
         graphics.setColor(0);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
      }

      if (wipeActive || introPos != 140) {
         if (introPos <= 3) {
            bandHeight = 10;
            graphics.drawImage(cgLabelImage, 240 - cgLabelImage.getWidth() >> 1, 320 - cgLabelImage.getHeight() >> 1, 20);
         } else if (introPos == 4) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 320 - bandHeight >> 1, 240, bandHeight);
         } else if (introPos <= 171) {
            // Both animations advance without restarting (setAction or setAnimation with false)
            // and are drawn; the camera actor is offset by the negated slide.
            rainAnimator.setAction(rainAnimator.actionId, false);
            rainAnimator.draw(rainImages, rainX, rainY);
            Stage.cameraActor.setAnimation(Stage.cameraActor.sprite.actionId, false);
            Stage.cameraActor.draw(-rainOffsetX, -rainOffsetY);
            // Caption lines appear only after step 20 and not during the actor slide.
            if (introPos > 20 && !introSlide) {
               graphics.setClip(0, 0, 240, 320);
               graphics.setFont(normalFont);
               graphics.setColor(16777215);

               for(int i = 0; i < scrollLines.length; ++i) {
                  graphics.drawString(scrollLines[i], 20, introTextY + (normalFontHeight + 3) * i, 20);
               }
            }
         }
      }

      drawTransition();
      if (introPos <= 100) {
         rainX = 120;
         rainY = 210;
         // Up to step 11 everything above and below a centred band of bandHeight is masked: 10 at
         // step 4, then 33, 50 and 100 from steps 5, 8 and 11.
         if (introPos <= 11) {
            graphics.setColor(0);
            if (introPos == 5) {
               bandHeight = 33;
            } else if (introPos == 8) {
               bandHeight = 50;
            } else if (introPos == 11) {
               bandHeight = 100;
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320 - bandHeight >> 1);
            graphics.fillRect(0, 320 + bandHeight >> 1, 240, 320 - bandHeight >> 1);
         }

         // Step 20 starts the actor slide and jumps to 21 so it starts only once.
         if (introPos == 20) {
            rainOffsetX = -119;
            rainOffsetY = 126;
            rainSpeed = 20;
            rainSlide = 0;
            introSlide = true;
            introPos = 21;
         }

         // rainOffsetX grows by rainSpeed, which then drops by 1 to at least 4: -99, -80, -62,
         // -45, -29, -14, 0, then 13, which is clamped to 0 and ends the slide. The animation then
         // switches to action 1 and the first caption is wrapped under it.
         if (introSlide) {
            rainOffsetX += rainSpeed;
            if (--rainSpeed < 4) {
               rainSpeed = 4;
            }

            if (rainOffsetX > 0) {
               rainOffsetX = 0;
               introSlide = false;
               rainAnimator.setAction(1, false);
               graphics.setFont(normalFont);
               scrollLines = null;
               scrollLines = wrapText(stageTexts[0], 200);
               introTextY = rainY + 10;
            }
         }

         // Step 100 starts a covering wipe; introPos does not advance while the wipe is active.
         if (introPos == 100) {
            startTransition(1);
            introPos = 101;
         }
      } else if (introPos <= 140) {
         // Once the wipe has covered the screen, the animation moves up, an uncovering wipe starts
         // and the sequence jumps to 141 with the second caption.
         if (!wipeActive && introPos == 101) {
            rainX = 120;
            rainY = 140;
            rainOffsetY = 140 - 84;
            startTransition(-1);
            introPos = 141;
            graphics.setFont(normalFont);
            scrollLines = null;
            scrollLines = wrapText(stageTexts[1], 200);
            introTextY = rainY + 10;
         }
      } else if (introPos == 170 && !wipeActive) {
         startTransition(1);
         introPos = 171;
      } else if (introPos == 172 && !wipeActive) {
         startTransition(-1);
         introPos = 173;
      } else if (introPos >= 173 && !wipeActive) {
         rainAnimator = null;
         rainImages = null;
         cgLabelImage = null;
         setScreen(mapScreenId);
         startScript(Stage.levelId + 2);
      }

      // Any new key press skips the caption wait of the current part (to 99 or 169), but not
      // during a wipe or the slide.
      if (pressedKeys != 0 && !wipeActive && !introSlide) {
         if (introPos >= 21 && introPos < 99) {
            introPos = 99;
         } else if (introPos >= 141 && introPos < 169) {
            introPos = 169;
         }
      }

      if (!wipeActive) {
         ++introPos;
      }

   }

   /**
    * Sound settings (screen 9): music on or off and volume, with the backdrop and the screen to
    * return to chosen by previousScreenId.
    */
   private static void drawSoundSettings() {
      if (soundHitImage == null || soundHitModel == null) {
         soundHitModel = loadModel("/soundhit.bin", 0);
         soundHitImage = loadImage("/soundhit.png");
      }

      if (soundHitImage1 == null || soundHitModel1 == null) {
         soundHitModel1 = loadModel("/soundhit1.bin", 0);
         soundHitImage1 = loadImage("/soundhit1.png");
      }

      if (titleImage == null) {
         titleImage = loadImage("/title1.png");
      }

      // The title backdrop is drawn when coming from the title (2) or the pause menu (31).
      if (previousScreenId == 2) {
         drawCellX = 0;
         drawCellY = 0;
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(titleImage, 0, 0, 20);
      } else if (previousScreenId == 31) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(titleImage, 0, 0, 20);
      }

      // Two rows: a label (soundSetModel frame 0 or 1) at x = 90 and, 10 pixels to its right,
      // frame 3 for the chosen row and frame 4 for the other.
      for(int i = 0; i < 2; ++i) {
         drawCellX = 90;
         drawCellY = 130 + i * (soundSetModel[0][(i << 2) + 3] + 10);
         graphics.setClip(drawCellX, drawCellY, soundSetModel[0][(i << 2) + 2], soundSetModel[0][(i << 2) + 3]);
         graphics.drawImage(soundSetImage, drawCellX - soundSetModel[0][i << 2], drawCellY - soundSetModel[0][(i << 2) + 1], 20);
         drawCellX += soundSetModel[0][(i << 2) + 2] + 10;
         spriteIndex = 4;
         if (soundOption == i) {
            spriteIndex = 3;
         }

         if (i < 2) {
            graphics.setClip(drawCellX, drawCellY, soundSetModel[0][(spriteIndex << 2) + 2], soundSetModel[0][(spriteIndex << 2) + 3]);
            graphics.drawImage(soundSetImage, drawCellX - soundSetModel[0][spriteIndex << 2], drawCellY - soundSetModel[0][(spriteIndex << 2) + 1], 20);
         }
      }

      for(int i = 0; i < 2; ++i) {
         graphics.setClip(0, 0, 240, 320);
         if (i == 0) {
            drawCellX = 0;
            drawCellY = 320 - soundHitModel1[0][27];
         } else {
            drawCellX = 240 - soundHitModel1[0][30];
            drawCellY = 320 - soundHitModel1[0][31];
         }

         if (i == 0 && (!confirmPressed || confirmPressed && (pressBlinkStep & 1) == 0) || i == 1 && (!cancelPressed || cancelPressed && (pressBlinkStep & 1) == 0)) {
            drawCellY -= 5;
            spriteIndex = i + 6;
            graphics.setClip(drawCellX, drawCellY, soundHitModel1[0][(spriteIndex << 2) + 2], soundHitModel1[0][(spriteIndex << 2) + 3]);
            graphics.drawImage(soundHitImage1, drawCellX - soundHitModel1[0][spriteIndex << 2], drawCellY - soundHitModel1[0][(spriteIndex << 2) + 1], 20);
         }
      }

      // Up and down pick on or off; left and right change the volume 0..10 at once, and the change
      // stays even if the screen is cancelled.
      if (isHeld(4)) {
         if (--soundOption < 0) {
            soundOption = 0;
         }
      } else if (isHeld(8)) {
         if (++soundOption > 1) {
            soundOption = 1;
         }
      } else if (isHeld(1)) {
         if (--volume < 0) {
            volume = 0;
         }
      } else if (isHeld(2)) {
         if (++volume > 10) {
            volume = 10;
         }
      } else if (isHeld(4096)) {
         inputLocked = true;
         pressBlinkStep = 0;
         confirmPressed = true;
      } else if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      // Only confirm applies and saves the on or off choice. Both answers free the settings sheet
      // and return to the title (2), or otherwise free the other sheets and return to the pause
      // menu (31).
      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10 && (confirmPressed || cancelPressed)) {
         soundSetImage = null;
         soundSetModel = null;
         System.gc();
         if (confirmPressed) {
            musicOn = soundOption == 0;
            setAudioSettings(true);
         }

         if (previousScreenId == 2) {
            titleImage = loadImage("/title1.png");
            menuIndex = 0;
            frameCounter = 0;
            menuFadeStep = 6;
            setScreen(2);
            return;
         }

         soundHitModel = null;
         soundHitImage = null;
         soundHitModel1 = null;
         soundHitImage1 = null;
         titleImage = null;
         setScreen(31);
      }

   }

   /**
    * Sets chapterIndex from Stage.levelId. Example: level 15 is in group 2, so chapterIndex
    * becomes 3; levels 0 and 35 are in no group and leave -1.
    */
   private static void refreshStageIndex() {
      chapterIndex = -1;

      for(int group = 0; group < stageGroups.length; ++group) {
         for(int i = 0; i < stageGroups[group].length; ++i) {
            if (Stage.levelId == stageGroups[group][i]) {
               chapterIndex = group + 1;
               break;
            }
         }
      }

   }

   /**
    * Marks the current level on the mini-map: its position i in the chapter group gets a marker
    * frame in stageStars[i] and becomes selectedStageIndex. stageStars must already be sized for
    * the chapter.
    */
   public static void updateStageIndex() {
      selectedStageIndex = -1;

      for(int group = 0; group < stageGroups.length; ++group) {
         int i = 0;

         while(i < stageGroups[group].length) {
            if (Stage.levelId != stageGroups[group][i]) {
               ++i;
               continue;
            }

            // In groups 0 to 3 the frame is the level's offset from the group's first id, which
            // equals i. Example: level 10 is at i = 2 in group 1 and gets frame 2.
            stageStars[i] = stageGroups[group][i] - stageGroups[group][0];
            // Group 4 is not in id order, so its offsets are mapped to frames. Example: level 30
            // is at i = 3 and its offset 30 - 32 = -2 maps to frame 3; level 32 keeps frame 0.
            if (group == 4) {
               switch(stageStars[i]) {
               case -7:
                  stageStars[i] = 1;
                  break;
               case -6:
                  stageStars[i] = 5;
                  break;
               case -5:
                  stageStars[i] = 8;
                  break;
               case -4:
                  stageStars[i] = 6;
                  break;
               case -3:
                  stageStars[i] = 9;
                  break;
               case -2:
                  stageStars[i] = 3;
                  break;
               case -1:
                  stageStars[i] = 4;
                  break;
               case 1:
                  stageStars[i] = 2;
                  break;
               case 2:
                  stageStars[i] = 7;
                  break;
               default:
                  break;
               }
            }

            selectedStageIndex = i;
            break;
         }
      }

   }

   // In-game pause menu.
   private static void drawMainMenu() {
      if (titleImage == null) {
         titleImage = loadImage("/title1.png");
      }

      if (gameUi2Image == null || gameUi2Model == null) {
         gameUi2Image = loadImage("/gameUi2.png");
         gameUi2Model = loadModel("/gameUi2.bin", 0);
      }

      if (gameUiImage == null) {
         gameUiImage = loadImage("/gameUi.png");
      }

      // Four items cut from gameUi.png, each a 26-pixel row placed 31 pixels below the previous
      // one and centred on x = 120.
      graphics.drawImage(titleImage, 0, 0, 20);
      offsetX = 120;
      offsetY = 47;
      menuItemWidth = 114;
      menuItemHeight = 26;
      drawCellX = offsetX - (menuItemWidth >> 1);
      drawCellY = offsetY;

      for(int i = 0; i < 4; ++i) {
         drawCellY += menuItemHeight + 5;
         graphics.setClip(drawCellX, drawCellY, menuItemWidth, menuItemHeight);
         graphics.drawImage(gameUiImage, drawCellX, drawCellY - i * menuItemHeight, 20);
      }

      // The arrows point at the row of menuIndexB using frames 3 to 6 of gameUi2Model, advancing
      // every third tick; the right arrow is the same frame mirrored (transform 2,
      // Sprite.TRANS_MIRROR).
      drawCellY = offsetY + (menuItemHeight + 5) * (menuIndexB + 1) + (menuItemHeight >> 1);
      if (arrowFrame < 6) {
         if (arrowTick % 3 == 0) {
            ++arrowFrame;
         }
      } else {
         arrowFrame = 3;
      }

      graphics.setClip(drawCellX - gameUi2Model[0][(arrowFrame << 2) + 2], drawCellY - (gameUi2Model[0][(arrowFrame << 2) + 3] >> 1), gameUi2Model[0][(arrowFrame << 2) + 2], gameUi2Model[0][(arrowFrame << 2) + 3]);
      graphics.drawImage(gameUi2Image, drawCellX - gameUi2Model[0][(arrowFrame << 2) + 2] - gameUi2Model[0][arrowFrame << 2], drawCellY - (gameUi2Model[0][(arrowFrame << 2) + 3] >> 1) - gameUi2Model[0][(arrowFrame << 2) + 1], 20);
      graphics.setClip(0, 0, 240, 320);
      drawRegionPiece(graphics, gameUi2Image, gameUi2Model[0][arrowFrame << 2], gameUi2Model[0][(arrowFrame << 2) + 1], gameUi2Model[0][(arrowFrame << 2) + 2], gameUi2Model[0][(arrowFrame << 2) + 3], 2, drawCellX + menuItemWidth, offsetY + (menuItemHeight + 5) * (menuIndexB + 1) + (menuItemHeight >> 1) - (gameUi2Model[0][(arrowFrame << 2) + 3] >> 1), 20);
      if (++arrowTick > 102) {
         arrowTick = 0;
      }

      // Up and down move between the four items without wrapping; the right soft key resumes and
      // fire confirms.
      if (isHeld(4)) {
         if (--menuIndexB < 0) {
            menuIndexB = 0;
         }
      } else if (isHeld(8)) {
         if (++menuIndexB > 3) {
            menuIndexB = 3;
         }
      } else if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      } else if (isHeld(256)) {
         inputLocked = true;
         pressBlinkStep = 0;
         confirmPressed = true;
      }

      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10) {
         if (cancelPressed) {
            gameUiImage = null;
            titleImage = null;
            gameUi2Image = null;
            gameUi2Model = null;
            System.gc();
            setScreen(38);
            return;
         }

         if (confirmPressed) {
            // Item 0 resumes play, 1 opens sound settings, 2 clears the script variables and
            // leaves the stage for the title, and 3 opens the quit prompt.
            switch(menuIndexB) {
            case 0:
               gameUiImage = null;
               titleImage = null;
               gameUi2Image = null;
               gameUi2Model = null;
               System.gc();
               setScreen(38);
               return;
            case 1:
               soundSetImage = loadImage("/soundset.png");
               soundSetModel = loadModel("/soundset.bin", 0);
               setScreen(9);
               return;
            case 2:
               for(int i = 0; i < variableCount; ++i) {
                  variableValues[i] = 0;
               }

               openResultScene(2);
               return;
            case 3:
               setScreen(4);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Frees the level's HUD and banner images, copies the experience of Stage.hero into player
    * before the scene is unloaded, then unloads the scene and clears the map cache.
    */
   private static void releaseGameAssets() {
      for(int i = 0; i < hpBarImages.length; ++i) {
         hpBarImages[i] = null;
      }

      hpBarImages = null;
      dialogImage = null;
      headImage = null;
      fightWordImages = null;
      rectImage = null;
      fightWordSprite = null;
      System.gc();
      player.experience = Stage.hero.experience;
      gameState.unloadScene();
      Stage.clearMapCache();
   }

   // Character and weapon status screen before a battle.
   private static void drawStatusScreen() {
      if (titleImage == null) {
         titleImage = loadImage("/title1.png");
      }

      if (gameUi2Image == null || gameUi2Model == null) {
         gameUi2Image = loadImage("/gameUi2.png");
         gameUi2Model = loadModel("/gameUi2.bin", 0);
      }

      if (upArrowImage == null) {
         upArrowImage = loadImage("/up.png");
      }

      // In pick mode the backdrop is the title with both soft keys; otherwise it is title1.png
      // with three buttons, frames 0 (left soft key), 1 (fire, centred) and 2 (right soft key) of
      // gameUi2Model, each blinking while its latch waits.
      if (weaponPickMode) {
         drawTitleBackground();
         // In pick mode the stats preview the highlighted weapon (shownWeapon). Weapon flags 10,
         // 9, 11 and 7 give +30 HP, +10 attack, +10 defence and +30 energy.
         if (getArmValue(shownWeapon, 10) == 1) {
            displayMaxHp = player.maxHp + 30;
         } else {
            displayMaxHp = player.maxHp;
         }

         if (getArmValue(shownWeapon, 9) == 1) {
            displayAttack = player.attack + 10;
         } else {
            displayAttack = player.attack;
         }

         if (getArmValue(shownWeapon, 11) == 1) {
            displayDefense = player.armor + 10;
         } else {
            displayDefense = player.armor;
         }

         if (getArmValue(shownWeapon, 7) == 1) {
            displayEnergy = Actor.maxEnergy + 30;
         } else {
            displayEnergy = Actor.maxEnergy;
         }
      } else {
         graphics.drawImage(titleImage, 0, 0, 20);
         if (!confirmPressed || confirmPressed && (pressBlinkStep & 1) == 0) {
            spriteIndex = 0;
            drawCellX = 0;
            drawCellY = 320 - gameUi2Model[0][(spriteIndex << 2) + 3] - 8;
            graphics.setClip(drawCellX, drawCellY, gameUi2Model[0][(spriteIndex << 2) + 2], gameUi2Model[0][(spriteIndex << 2) + 3]);
            graphics.drawImage(gameUi2Image, drawCellX - gameUi2Model[0][spriteIndex << 2], drawCellY - gameUi2Model[0][(spriteIndex << 2) + 1], 20);
         }

         if (!firePressed || firePressed && (pressBlinkStep & 1) == 0) {
            spriteIndex = 1;
            drawCellX = 120 - (gameUi2Model[0][(spriteIndex << 2) + 2] >> 1);
            drawCellY = 320 - gameUi2Model[0][(spriteIndex << 2) + 3] - 8;
            graphics.setClip(drawCellX, drawCellY, gameUi2Model[0][(spriteIndex << 2) + 2], gameUi2Model[0][(spriteIndex << 2) + 3]);
            graphics.drawImage(gameUi2Image, drawCellX - gameUi2Model[0][spriteIndex << 2], drawCellY - gameUi2Model[0][(spriteIndex << 2) + 1], 20);
         }

         if (!cancelPressed || cancelPressed && (pressBlinkStep & 1) == 0) {
            spriteIndex = 2;
            drawCellX = 240 - gameUi2Model[0][(spriteIndex << 2) + 2];
            drawCellY = 320 - gameUi2Model[0][(spriteIndex << 2) + 3] - 8;
            graphics.setClip(drawCellX, drawCellY, gameUi2Model[0][(spriteIndex << 2) + 2], gameUi2Model[0][(spriteIndex << 2) + 3]);
            graphics.drawImage(gameUi2Image, drawCellX - gameUi2Model[0][spriteIndex << 2], drawCellY - gameUi2Model[0][(spriteIndex << 2) + 1], 20);
         }

         // Outside pick mode the HP bonus follows equippedWeapon, while the other stats follow
         // shownWeapon.
         if (getArmValue(equippedWeapon, 10) == 1) {
            displayMaxHp = player.maxHp + 30;
         } else {
            displayMaxHp = player.maxHp;
         }

         if (getArmValue(shownWeapon, 9) == 1) {
            displayAttack = player.attack + 10;
         } else {
            displayAttack = player.attack;
         }

         if (getArmValue(shownWeapon, 11) == 1) {
            displayDefense = player.armor + 10;
         } else {
            displayDefense = player.armor;
         }

         if (getArmValue(shownWeapon, 7) == 1) {
            displayEnergy = Actor.maxEnergy + 30;
         } else {
            displayEnergy = Actor.maxEnergy;
         }
      }

      // Values go right of label rectangles taken from the gameUi1 animation. Attack and defence
      // add weapon fields 2 and 3 to the displayed base, and fields 2 to 5 are also listed on
      // their own.
      gameUiAnimator.draw(gameUiImages, 0, 0);
      spriteIndex = 12;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(player.experienceLevel), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 13;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(displayMaxHp), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 31;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(displayEnergy), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 14;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(displayAttack + getArmValue(shownWeapon, 2)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 15;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(displayDefense + getArmValue(shownWeapon, 3)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 16;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(getArmValue(shownWeapon, 5)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 27;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(getArmValue(shownWeapon, 2)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 28;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(getArmValue(shownWeapon, 3)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 29;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(getArmValue(shownWeapon, 4)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      spriteIndex = 30;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      drawNumber(String.valueOf(getArmValue(shownWeapon, 5)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
      int skill = 6;
      spriteIndex = 32;

      // Up to four skill icons, one per weapon flag that is set.
      while(spriteIndex <= 35) {
         rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);

         // skill carries over between slots, so each flag from 6 to 12 is drawn at most once and
         // slots after the last set flag stay empty; the icon for flag k is frame k + 1 of
         // gameUi2Model.
         for(; skill < 13; ++skill) {
            if (getArmValue(shownWeapon, skill) == 1) {
               graphics.setClip(rectBuf[0], rectBuf[1], rectBuf[2], rectBuf[3]);
               graphics.drawImage(gameUi2Image, rectBuf[0] - gameUi2Model[0][skill + 1 << 2], rectBuf[1] - gameUi2Model[0][(skill + 1 << 2) + 1], 20);
               ++skill;
               break;
            }
         }

         ++spriteIndex;
      }

      graphics.setClip(0, 0, 240, 320);
      spriteIndex = 18;
      rectBuf = gameUiAnimator.getFrameRects(0, 0, spriteIndex);
      graphics.drawString(armNames[shownWeapon], rectBuf[0] + rectBuf[2] + 20, rectBuf[1], 20);
      // Even weapon ids get one suffix label and odd ids the other, placed after the name using
      // tinyFont character widths.
      if (shownWeapon % 2 == 0) {
         graphics.drawString("(\u7a81)", rectBuf[0] + rectBuf[2] + 25 + armNames[shownWeapon].length() * tinyFont.charWidth('\u76f4'), rectBuf[1], 20);
      } else {
         graphics.drawString("(\u9635)", rectBuf[0] + rectBuf[2] + 25 + armNames[shownWeapon].length() * tinyFont.charWidth('\u76f4'), rectBuf[1], 20);
      }

      int badge;
      // Badge frame 24 for weapons up to 21, 25 for higher ids, the same split as the two pose
      // sets.
      if (shownWeapon <= 21) {
         badge = 24;
      } else {
         badge = 25;
      }

      graphics.setClip(rectBuf[0] + 4, rectBuf[1] + 5, gameUi2Model[0][(badge << 2) + 2], gameUi2Model[0][(badge << 2) + 3]);
      graphics.drawImage(gameUi2Image, rectBuf[0] - gameUi2Model[0][badge << 2] + 4, rectBuf[1] - gameUi2Model[0][(badge << 2) + 1] + 5, 20);
      if (weaponPickMode) {
         if (arrowFrame < 6) {
            if (arrowTick % 3 == 0) {
               ++arrowFrame;
            }
         } else {
            arrowFrame = 3;
         }

         // Left and right arrows show only when there is a further bag slot on that side.
         if (selectedBagSlot > 0 && bagCount > 0) {
            graphics.setClip(rectBuf[0] - gameUi2Model[0][(arrowFrame << 2) + 2], rectBuf[1] + (rectBuf[3] >> 1) - (gameUi2Model[0][(arrowFrame << 2) + 3] >> 1), gameUi2Model[0][(arrowFrame << 2) + 2], gameUi2Model[0][(arrowFrame << 2) + 3]);
            graphics.drawImage(gameUi2Image, rectBuf[0] - gameUi2Model[0][(arrowFrame << 2) + 2] - gameUi2Model[0][arrowFrame << 2], rectBuf[1] + (rectBuf[3] >> 1) - (gameUi2Model[0][(arrowFrame << 2) + 3] >> 1) - gameUi2Model[0][(arrowFrame << 2) + 1], 20);
         }

         if (selectedBagSlot < bagCount - 1 && bagCount > 0) {
            graphics.setClip(0, 0, 240, 320);
            drawRegionPiece(graphics, gameUi2Image, gameUi2Model[0][arrowFrame << 2], gameUi2Model[0][(arrowFrame << 2) + 1], gameUi2Model[0][(arrowFrame << 2) + 2], gameUi2Model[0][(arrowFrame << 2) + 3], 2, rectBuf[0] + rectBuf[2], rectBuf[1] + (rectBuf[3] >> 1) - (gameUi2Model[0][(arrowFrame << 2) + 3] >> 1), 20);
         }

         // The fire hint shows only with the send offers on; it is a two-cell image whose cells
         // alternate every tick.
         if (musicEnabled) {
            graphics.setClip(120 - (upArrowImage.getWidth() >> 2), 320 - upArrowImage.getHeight() - 8, upArrowImage.getWidth() >> 1, upArrowImage.getHeight());
            graphics.drawImage(upArrowImage, 120 - (upArrowImage.getWidth() >> 2) + arrowTick % 2 * (upArrowImage.getWidth() >> 1), 320 - upArrowImage.getHeight() - 8, 17);
         }

         if (++arrowTick > 102) {
            arrowTick = 0;
         }
      }

      // Status strips cover y 255 to 265 plus the font height and close after 20 frames.
      if (noSwapMsg) {
         ++messageTicks;
         graphics.setFont(normalFont);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 255, 240, normalFont.getHeight() + 10);
         graphics.setColor(16777215);
         graphics.drawString("\u6ca1\u6709\u66ff\u6362\u7684\u6b66\u5668", 120, 260, 17);
         if (messageTicks >= 20) {
            messageTicks = 0;
            noSwapMsg = false;
         }
      }

      if (swapMsg) {
         ++messageTicks;
         graphics.setFont(normalFont);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 255, 240, normalFont.getHeight() + 10);
         graphics.setColor(16777215);
         graphics.drawString(new StringBuffer().append("\u66f4\u6362\u6b66\u5668").append(armNames[equippedWeapon]).toString(), 120, 260, 17);
         if (messageTicks >= 20) {
            messageTicks = 0;
            swapMsg = false;
         }
      }

      if (weaponPickMode) {
         // Pick mode keys: left and right browse the bag and preview that weapon, the left soft
         // key confirms the swap, the right soft key cancels, and fire with the send offers on
         // rerolls the browsed slot through action 4.
         if (isHeld(1)) {
            if (bagCount > 0) {
               if (--selectedBagSlot < 0) {
                  selectedBagSlot = 0;
               }

               shownWeapon = bagSlots[selectedBagSlot];
            }
         } else if (isHeld(2)) {
            if (bagCount > 0) {
               if (++selectedBagSlot > bagCount - 1) {
                  selectedBagSlot = bagCount - 1;
               }

               shownWeapon = bagSlots[selectedBagSlot];
            }
         } else if (isHeld(4096)) {
            inputLocked = true;
            pressBlinkStep = 0;
            confirmPressed = true;
         } else if (isHeld(8192)) {
            inputLocked = true;
            pressBlinkStep = 0;
            cancelPressed = true;
         } else if (isHeld(256) && musicEnabled) {
            inputLocked = true;
            pressBlinkStep = 0;
            firePressed = true;
         }

         if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10) {
            if (confirmPressed) {
               weaponPickMode = false;
               inputLocked = false;
               confirmPressed = false;
               // Swapping moves the equipped weapon back into the bag and takes the chosen one
               // out. setBagSlot recompacts the bag after each step.
               int previousWeapon = equippedWeapon;
               equippedWeapon = shownWeapon;
               setBagSlot(-1, selectedBagSlot);
               setBagSlot(1, previousWeapon);
               swapMsg = true;
               arrowTick = 0;
               selectedBagSlot = 0;
            }

            if (cancelPressed) {
               weaponPickMode = false;
               inputLocked = false;
               cancelPressed = false;
               arrowTick = 0;
               shownWeapon = savedShownWeapon;
               selectedBagSlot = 0;
            }
         }

         // Fire acts at once, without the blink delay.
         if (firePressed) {
            inputLocked = false;
            firePressed = false;
            pendingActionIndex = 4;
            pendingSlotIndex = selectedBagSlot;
            soundPlayer.loadConfig(2);
            setScreen(100);
            return;
         }
      } else {
         // Normal mode keys: the right soft key goes back (to the picker for level 0, otherwise to
         // the difficulty screen), the left soft key enters pick mode if the bag holds a weapon,
         // and fire starts the battle.
         if (isHeld(8192)) {
            inputLocked = true;
            pressBlinkStep = 0;
            cancelPressed = true;
         } else if (isHeld(4096)) {
            inputLocked = true;
            pressBlinkStep = 0;
            confirmPressed = true;
         } else if (isHeld(256)) {
            inputLocked = true;
            pressBlinkStep = 0;
            firePressed = true;
         }

         if ((confirmPressed || cancelPressed || firePressed) && ++pressBlinkStep > 10) {
            if (cancelPressed) {
               if (Stage.levelId == 0) {
                  upArrowImage = null;
                  setScreen(46);
                  return;
               }

               upArrowImage = null;
               setScreen(45);
               return;
            }

            if (confirmPressed) {
               // Entering pick mode keeps shownWeapon for a later cancel and previews the first
               // bag weapon.
               savedShownWeapon = shownWeapon;
               if (bagCount > 0) {
                  shownWeapon = bagSlots[selectedBagSlot];
                  weaponPickMode = true;
               } else {
                  noSwapMsg = true;
               }

               inputLocked = false;
               confirmPressed = false;
               return;
            }

            if (firePressed) {
               // Hero pose ids: weapons up to 21 use the first set, higher ids the same poses 42
               // later (poseHurt 3 becomes 45); only the second set assigns poseVictory and
               // poseLoss.
               if (equippedWeapon <= 21) {
                  Actor.poseNone = 0;
                  Actor.poseHurt = 3;
                  Actor.poseDie = 4;
                  Actor.poseStandA = 7;
                  Actor.poseMoveStart = 8;
                  Actor.poseGuard = 11;
                  Actor.poseAttackLow = 12;
                  Actor.poseAttackMid = 13;
                  Actor.poseAttackHigh = 14;
                  Actor.poseAttackEnd = 15;
                  Actor.poseCharge = 16;
                  Actor.poseRecover = 19;
                  Actor.poseSwing = 20;
                  Actor.poseSwingB = 21;
                  Actor.poseSwingC = 22;
                  Actor.poseSwingD = 23;
                  Actor.poseBlock = 24;
                  Actor.poseBlockEnd = 27;
                  Actor.poseFlee = 28;
                  Actor.poseSpecial = 31;
                  Actor.poseSpecialMove = 32;
                  Actor.poseRangeStart = 8;
                  Actor.poseRangeEnd = 33;
                  Actor.poseRangeExtra = 34;
                  Actor.poseJump = 37;
                  Actor.poseFall = 38;
                  Actor.poseDance = 41;
               } else {
                  Actor.poseNone = 42;
                  Actor.poseHurt = 45;
                  Actor.poseDie = 46;
                  Actor.poseStandA = 49;
                  Actor.poseMoveStart = 50;
                  Actor.poseGuard = 53;
                  Actor.poseAttackLow = 54;
                  Actor.poseAttackMid = 55;
                  Actor.poseAttackHigh = 56;
                  Actor.poseAttackEnd = 57;
                  Actor.poseCharge = 58;
                  Actor.poseRecover = 61;
                  Actor.poseSwing = 62;
                  Actor.poseSwingB = 63;
                  Actor.poseSwingC = 64;
                  Actor.poseSwingD = 65;
                  Actor.poseBlock = 66;
                  Actor.poseBlockEnd = 69;
                  Actor.poseFlee = 70;
                  Actor.poseSpecial = 73;
                  Actor.poseSpecialMove = 74;
                  Actor.poseRangeStart = 50;
                  Actor.poseRangeEnd = 75;
                  Actor.poseRangeExtra = 76;
                  Actor.poseJump = 79;
                  Actor.poseFall = 80;
                  Actor.poseDance = 83;
                  Actor.poseVictory = 89;
                  Actor.poseLoss = 92;
               }

               // The battle starts at the displayed maximum HP, which includes the +30 of flag 10
               // on the equipped weapon; a random tip from 0 to 6 is picked and the loading screen
               // (41) opens.
               battleHp = displayMaxHp;
               titleImage = null;
               gameUi2Image = null;
               gameUi2Model = null;
               upArrowImage = null;
               Actor.totalHits = 0;
               tipIndex = Math.abs(Stage.random.nextInt() % 7);
               setScreen(41);
            }
         }
      }

   }

   // Loot screen: keep, swap or drop the weapons found in a stage.
   private static void drawSkillScreen() {
      if (upArrowImage == null) {
         upArrowImage = loadImage("/up.png");
      }

      // The bag is recounted and compacted every frame.
      bagCount = countBagWeapons();
      int skill = 6;

      // lootUnresolved ends up true if any of the four found weapons is still unresolved, otherwise
      // false.
      for(int i = 0; i < 4; ++i) {
         if (inventory[i] != -1) {
            lootUnresolved = true;
            break;
         }

         lootUnresolved = false;
      }

      // With nothing left to resolve it goes straight to the stage picker.
      if (!lootUnresolved) {
         setScreen(46);
      } else {
         if (titleImage == null) {
            titleImage = loadImage("/title1.png");
         }

         // openResultScene leaves rolaImages empty, so the four sheets load on this screen's first
         // frame.
         if (gameUi3Animator == null || rolaImages[0] == null || rolaImages[1] == null || rolaImages[2] == null || rolaImages[3] == null) {
            gameUi3Animator = new Animator(loadAnimData("/gameUi3.bin", 0));
            rolaImages = new Image[4];
            rolaImages[0] = loadImage("/rola.png");
            rolaImages[1] = loadImage("/gameUi1.png");
            rolaImages[2] = loadImage("/gameUi2.png");
            rolaImages[3] = loadImage("/gameUi3.png");
         }

         graphics.drawImage(titleImage, 0, 0, 20);
         // Animation action 1 lays out the compare view, action 0 the single weapon view.
         if (skillPickMode) {
            gameUi3Animator.setAction(1, true);
         } else {
            gameUi3Animator.setAction(0, true);
         }

         gameUi3Animator.draw(rolaImages, 0, 0);
         spriteIndex = 4;

         // Fields 2 to 5 of the found weapon go beside label frames 4 to 7, and icons for flags 6
         // to 12 go in frames 8 to 11, each flag at most once, using frame flag + 10 of sheet 2.
         while(spriteIndex <= 7) {
            rectBuf = gameUi3Animator.getFrameRects(0, 0, spriteIndex);
            drawNumber(String.valueOf(getArmValue(inventory[inventoryIndex], spriteIndex - 2)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
            ++spriteIndex;
         }

         spriteIndex = 8;

         while(spriteIndex <= 11) {
            rectBuf = gameUi3Animator.getFrameRects(0, 0, spriteIndex);

            for(; skill < 13; ++skill) {
               if (getArmValue(inventory[inventoryIndex], skill) == 1) {
                  graphics.setClip(rectBuf[0], rectBuf[1], rectBuf[2], rectBuf[3]);
                  graphics.drawImage(rolaImages[2], rectBuf[0] - gameUi3Animator.sheet.shapeVertices[2][skill + 10 << 2], rectBuf[1] - gameUi3Animator.sheet.shapeVertices[2][(skill + 10 << 2) + 1], 20);
                  ++skill;
                  break;
               }
            }

            ++spriteIndex;
         }

         graphics.setClip(0, 0, 240, 320);
         spriteIndex = 3;
         rectBuf = gameUi3Animator.getFrameRects(0, 0, spriteIndex);
         graphics.drawString(armNames[inventory[inventoryIndex]], rectBuf[0] + rectBuf[2] + 20, rectBuf[1], 20);
         if (inventory[inventoryIndex] % 2 == 0) {
            graphics.drawString("(\u7a81)", rectBuf[0] + rectBuf[2] + 25 + armNames[inventory[inventoryIndex]].length() * tinyFont.charWidth('\u76f4'), rectBuf[1], 20);
         } else {
            graphics.drawString("(\u9635)", rectBuf[0] + rectBuf[2] + 25 + armNames[inventory[inventoryIndex]].length() * tinyFont.charWidth('\u76f4'), rectBuf[1], 20);
         }

         int badge;
         // Badge frame 14 for weapons up to 21, 15 otherwise.
         if (inventory[inventoryIndex] <= 21) {
            badge = 14;
         } else {
            badge = 15;
         }

         graphics.setClip(rectBuf[0], rectBuf[1], gameUi3Animator.sheet.shapeVertices[2][(badge << 2) + 2], gameUi3Animator.sheet.shapeVertices[2][(badge << 2) + 3]);
         graphics.drawImage(rolaImages[2], rectBuf[0] - gameUi3Animator.sheet.shapeVertices[2][badge << 2], rectBuf[1] - gameUi3Animator.sheet.shapeVertices[2][(badge << 2) + 1], 20);
      }

      // Compare view: fields of the browsed bag weapon go beside frames 14 to 17 and its icons in
      // 18 to 21, with its name beside frame 13.
      if (skillPickMode) {
         spriteIndex = 14;

         while(spriteIndex <= 17) {
            rectBuf = gameUi3Animator.getFrameRects(0, 0, spriteIndex);
            drawNumber(String.valueOf(getArmValue(bagSlots[selectedBagSlot], spriteIndex - 12)), rectBuf[0] + rectBuf[2] + 10, rectBuf[1]);
            ++spriteIndex;
         }

         int slotSkill = 6;
         spriteIndex = 18;

         while(spriteIndex <= 21) {
            rectBuf = gameUi3Animator.getFrameRects(0, 0, spriteIndex);

            for(; slotSkill < 13; ++slotSkill) {
               if (getArmValue(bagSlots[selectedBagSlot], slotSkill) == 1) {
                  graphics.setClip(rectBuf[0], rectBuf[1], rectBuf[2], rectBuf[3]);
                  graphics.drawImage(rolaImages[2], rectBuf[0] - gameUi3Animator.sheet.shapeVertices[2][slotSkill + 10 << 2], rectBuf[1] - gameUi3Animator.sheet.shapeVertices[2][(slotSkill + 10 << 2) + 1], 20);
                  ++slotSkill;
                  break;
               }
            }

            ++spriteIndex;
         }

         spriteIndex = 13;
         graphics.setClip(0, 0, 240, 320);
         rectBuf = gameUi3Animator.getFrameRects(0, 0, spriteIndex);
         graphics.drawString(armNames[bagSlots[selectedBagSlot]], rectBuf[0] + rectBuf[2] + 20, rectBuf[1], 20);
         if (bagSlots[selectedBagSlot] % 2 == 0) {
            graphics.drawString("(\u7a81)", rectBuf[0] + rectBuf[2] + 25 + armNames[bagSlots[selectedBagSlot]].length() * tinyFont.charWidth('\u76f4'), rectBuf[1], 20);
         } else {
            graphics.drawString("(\u9635)", rectBuf[0] + rectBuf[2] + 25 + armNames[bagSlots[selectedBagSlot]].length() * tinyFont.charWidth('\u76f4'), rectBuf[1], 20);
         }

         int slotBadge;
         if (bagSlots[selectedBagSlot] <= 21) {
            slotBadge = 14;
         } else {
            slotBadge = 15;
         }

         graphics.setClip(rectBuf[0], rectBuf[1], gameUi3Animator.sheet.shapeVertices[2][(slotBadge << 2) + 2], gameUi3Animator.sheet.shapeVertices[2][(slotBadge << 2) + 3]);
         graphics.drawImage(rolaImages[2], rectBuf[0] - gameUi3Animator.sheet.shapeVertices[2][slotBadge << 2], rectBuf[1] - gameUi3Animator.sheet.shapeVertices[2][(slotBadge << 2) + 1], 20);
         // Arrow frames here are 0 to 3 of sheet 2.
         if (arrowFrame < 3) {
            if (arrowTick % 3 == 0) {
               ++arrowFrame;
            }
         } else {
            arrowFrame = 0;
         }

         if (selectedBagSlot > 0 && bagCount > 0) {
            graphics.setClip(rectBuf[0] - gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 2], rectBuf[1] + (rectBuf[3] >> 1) - (gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 3] >> 1), gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 2], gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 3]);
            graphics.drawImage(rolaImages[2], rectBuf[0] - gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 2] - gameUi3Animator.sheet.shapeVertices[2][arrowFrame << 2], rectBuf[1] + (rectBuf[3] >> 1) - (gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 3] >> 1) - gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 1], 20);
         }

         if (selectedBagSlot < bagCount - 1 && bagCount > 0) {
            graphics.setClip(0, 0, 240, 320);
            drawRegionPiece(graphics, rolaImages[2], gameUi3Animator.sheet.shapeVertices[2][arrowFrame << 2], gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 1], gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 2], gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 3], 2, rectBuf[0] + rectBuf[2], rectBuf[1] + (rectBuf[3] >> 1) - (gameUi3Animator.sheet.shapeVertices[2][(arrowFrame << 2) + 3] >> 1), 20);
         }

         if (musicEnabled) {
            graphics.setClip(120 - (upArrowImage.getWidth() >> 2), 320 - upArrowImage.getHeight() - 8, upArrowImage.getWidth() >> 1, upArrowImage.getHeight());
            graphics.drawImage(upArrowImage, 120 - (upArrowImage.getWidth() >> 2) + arrowTick % 2 * (upArrowImage.getWidth() >> 1), 320 - upArrowImage.getHeight() - 8, 17);
         }

         if (++arrowTick > 102) {
            arrowTick = 0;
         }
      }

      // Status strips for a full bag, nothing to replace and a weapon obtained; each shows for 20
      // frames.
      if (bagFullMsg) {
         ++messageTicks;
         graphics.setFont(normalFont);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 255, 240, normalFont.getHeight() + 10);
         graphics.setColor(16777215);
         graphics.drawString("\u80cc\u5305\u5df2\u6ee1\u8bf7\u6574\u7406", 120, 260, 17);
         if (messageTicks >= 20) {
            messageTicks = 0;
            bagFullMsg = false;
         }
      }

      if (noSwapMsg) {
         ++messageTicks;
         graphics.setFont(normalFont);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 255, 240, normalFont.getHeight() + 10);
         graphics.setColor(16777215);
         graphics.drawString("\u6ca1\u6709\u66ff\u6362\u7684\u6b66\u5668", 120, 260, 17);
         if (messageTicks >= 20) {
            messageTicks = 0;
            noSwapMsg = false;
         }
      }

      if (swapMsg) {
         ++messageTicks;
         graphics.setFont(normalFont);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 255, 240, normalFont.getHeight() + 10);
         graphics.setColor(16777215);
         if (skillPickMode) {
            graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u6b66\u5668 ").append(armNames[bagSlots[selectedBagSlot]]).toString(), 120, 260, 17);
         } else {
            graphics.drawString(new StringBuffer().append("\u83b7\u5f97\u6b66\u5668 ").append(armNames[inventory[inventoryIndex]]).toString(), 120, 260, 17);
         }

         // When the obtained strip ends, the found weapon is cleared and the next one shown; past
         // the last entry or at an empty one the stage picker opens.
         if (messageTicks >= 20) {
            messageTicks = 0;
            swapMsg = false;
            skillPickMode = false;
            inventory[inventoryIndex] = -1;
            if (++inventoryIndex >= 4 || inventory[inventoryIndex] == -1) {
               upArrowImage = null;
               setScreen(46);
            }
         }
      }

      // Compare view keys: left and right browse the bag, the left soft key returns to the single
      // view, the right soft key replaces the browsed slot with the found weapon, and fire with
      // the send offers on rerolls the found weapon through action 3.
      if (skillPickMode) {
         if (isHeld(1)) {
            if (bagCount > 0 && --selectedBagSlot < 0) {
               selectedBagSlot = 0;
               return;
            }
         } else if (isHeld(2)) {
            if (bagCount > 0 && ++selectedBagSlot > bagCount - 1) {
               selectedBagSlot = bagCount - 1;
               return;
            }
         } else {
            if (isHeld(4096)) {
               skillPickMode = false;
               return;
            }

            if (isHeld(8192)) {
               bagSlots[selectedBagSlot] = inventory[inventoryIndex];
               pendingSlotIndex = bagSlots[selectedBagSlot];
               swapMsg = true;
               return;
            }

            if (isHeld(256) && musicEnabled) {
               pendingActionIndex = 3;
               soundPlayer.loadConfig(2);
               setScreen(100);
               return;
            }
         }
      } else {
         // Leaves right away when the current found slot is empty.
         for(int i = inventoryIndex; i < 4 && inventory[i] == -1; ++i) {
            upArrowImage = null;
            setScreen(46);
         }

         // The right soft key keeps the found weapon in the first free bag slot; with no free slot
         // the bag-full strip shows.
         if (isHeld(8192)) {
            for(int i = 0; i < 4; ++i) {
               if (bagSlots[i] == -1) {
                  bagSlots[i] = inventory[inventoryIndex];
                  swapMsg = true;
                  System.out.println("\u786e\u8ba4");
                  return;
               }

               bagFullMsg = true;
               noSwapMsg = false;
            }

            return;
         }

         // The left soft key drops the found weapon and moves to the next one.
         if (isHeld(4096)) {
            System.out.println("\u4e22\u5f03");
            inventory[inventoryIndex] = -1;
            ++inventoryIndex;
            noSwapMsg = false;
            if (inventoryIndex >= 4 || inventory[inventoryIndex] == -1) {
               setScreen(46);
               return;
            }
         } else if (isHeld(256)) {
            if (bagSlots[0] != -1) {
               skillPickMode = true;
            } else {
               noSwapMsg = true;
            }

            bagFullMsg = false;
         }
      }

   }

   /**
    * Draws a string of decimal digits using a sheet chosen by the screen: on 12 fightword frames
    * 48 to 57 (the character codes), on 13 frames 4 to 13 of gameUi3 sheet 2, elsewhere frames 14
    * to 23 of gameUi2Model. Each digit advances x by its own frame width; example: "25" off
    * screens 12 and 13 uses frames 16 and 19.
    */
   private static void drawNumber(String digits, int x, int y) {
      drawTextLength = digits.length();
      drawNumberX = x;
      drawNumberY = y;
      offsetX = 0;
      offsetY = 1;
      // The fightword sheet is reloaded here if it has been released.
      if (screenId == 12) {
         if (fightWordImages == null || fightWordSprite == null) {
            fightWordImages = new Image[1];
            fightWordImages[0] = loadImage("/fightword.png");
            fightWordSprite = new Animator(loadAnimData("/fightword.bin", 0));
         }

         for(int i = 0; i < drawTextLength; ++i) {
            digitIndex = 48 + digits.charAt(i) - 48;
            digitWidth = fightWordSprite.sheet.shapeVertices[0][(digitIndex << 2) + 2];
            graphics.setClip(drawNumberX, drawNumberY, fightWordSprite.sheet.shapeVertices[0][(digitIndex << 2) + 2] + offsetX, fightWordSprite.sheet.shapeVertices[0][(digitIndex << 2) + 3] + offsetY);
            graphics.drawImage(fightWordImages[0], drawNumberX - fightWordSprite.sheet.shapeVertices[0][digitIndex << 2] + offsetX, drawNumberY - fightWordSprite.sheet.shapeVertices[0][(digitIndex << 2) + 1] + offsetY, 20);
            drawNumberX += digitWidth;
         }
      } else if (screenId == 13) {
         for(int i = 0; i < drawTextLength; ++i) {
            digitIndex = 4 + digits.charAt(i) - 48;
            digitWidth = gameUi3Animator.sheet.shapeVertices[2][(digitIndex << 2) + 2];
            graphics.setClip(drawNumberX, drawNumberY, gameUi3Animator.sheet.shapeVertices[2][(digitIndex << 2) + 2] + offsetX, gameUi3Animator.sheet.shapeVertices[2][(digitIndex << 2) + 3] + offsetY);
            graphics.drawImage(rolaImages[2], drawNumberX - gameUi3Animator.sheet.shapeVertices[2][digitIndex << 2] + offsetX, drawNumberY - gameUi3Animator.sheet.shapeVertices[2][(digitIndex << 2) + 1] + offsetY, 20);
            drawNumberX += digitWidth;
         }
      } else {
         for(int i = 0; i < drawTextLength; ++i) {
            digitIndex = 14 + digits.charAt(i) - 48;
            digitWidth = gameUi2Model[0][(digitIndex << 2) + 2];
            graphics.setClip(drawNumberX, drawNumberY, gameUi2Model[0][(digitIndex << 2) + 2] + offsetX, gameUi2Model[0][(digitIndex << 2) + 3] + offsetY);
            graphics.drawImage(gameUi2Image, drawNumberX - gameUi2Model[0][digitIndex << 2] + offsetX, drawNumberY - gameUi2Model[0][(digitIndex << 2) + 1] + offsetY, 20);
            drawNumberX += digitWidth;
         }
      }

   }

   // Negative mode clears a slot index, positive mode puts a weapon into the first free slot.
   private static void setBagSlot(int mode, int value) {
      if (mode < 0) {
         if (value >= 0) {
            bagSlots[value] = -1;
         }
      } else if (mode > 0) {
         for(int i = 0; i < bagSlots.length; ++i) {
            if (bagSlots[i] == -1) {
               bagSlots[i] = value;
               break;
            }
         }
      }

      // Example swap: bag [9, 1, -1, -1] with slot 1 cleared compacts to [9, -1, -1, -1]; adding
      // weapon 56 then gives [9, 56, -1, -1].
      bagCount = countBagWeapons();
   }

   // Moves the used slots to the front and returns how many there are.
   private static int countBagWeapons() {
      // Example: [-1, 9, -1, 1] becomes [9, 1, -1, -1] and 2 is returned.
      int count = 0;

      for(int i = 0; i < bagSlots.length; ++i) {
         compactBagSlots[i] = -1;
         if (bagSlots[i] != -1) {
            compactBagSlots[count++] = bagSlots[i];
         }
      }

      System.arraycopy(compactBagSlots, 0, bagSlots, 0, bagSlots.length);
      return count;
   }

   /**
    * Mini-map (screen 30): marker cells of visited levels are filled green for the current level
    * (65280 is 0x00FF00) and blue for the others (255 is 0x0000FF) under the chapter map sprite,
    * which left and right pan by 10 pixels.
    */
   private static void drawMapSelect() {
      if (gameUi2Image == null || gameUi2Model == null) {
         gameUi2Image = loadImage("/gameUi2.png");
         gameUi2Model = loadModel("/gameUi2.bin", 0);
      }

      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      if (mapSprite != null) {
         mapSprite.setAction(0, false);

         for(int i = 0; i < stageStars.length; ++i) {
            if (stageStars[i] >= 0) {
               mapNpcRect = mapSprite.getFrameRects(0, 0, stageStars[i]);
               if (selectedStageIndex == i) {
                  graphics.setColor(65280);
               } else {
                  graphics.setColor(255);
               }

               graphics.setClip(0, 0, 240, 320);
               graphics.fillRect(mapOriginX + mapNpcRect[0], mapOriginY + mapNpcRect[1], mapNpcRect[2], mapNpcRect[3]);
            }
         }

         mapSprite.draw(mapNpcImages, mapOriginX, mapOriginY);
      }

      spriteIndex = 2;
      drawCellX = 240 - gameUi2Model[0][(spriteIndex << 2) + 2];
      drawCellY = 320 - gameUi2Model[0][(spriteIndex << 2) + 3] - 8;
      graphics.setClip(drawCellX, drawCellY, gameUi2Model[0][(spriteIndex << 2) + 2], gameUi2Model[0][(spriteIndex << 2) + 3]);
      graphics.drawImage(gameUi2Image, drawCellX - gameUi2Model[0][spriteIndex << 2], drawCellY - gameUi2Model[0][(spriteIndex << 2) + 1], 20);
      // A step is undone when it would put the map's right edge left of 220 or its left edge right
      // of 20, and the arrow on that side turns off; keys act on the press frame and while held.
      if (!isHeld(1) && !isDown(1)) {
         if (isHeld(2) || isDown(2)) {
            mapOriginX -= 10;
            mapRight -= 10;
            arrowRightOn = true;
            if (mapRight < 220) {
               mapOriginX += 10;
               mapRight += 10;
               arrowLeftOn = false;
            }
         }
      } else {
         mapOriginX += 10;
         mapRight += 10;
         arrowLeftOn = true;
         if (mapOriginX > 20) {
            mapOriginX -= 10;
            mapRight -= 10;
            arrowRightOn = false;
         }
      }

      if (isHeld(8192)) {
         inputLocked = true;
         pressBlinkStep = 0;
         cancelPressed = true;
      }

      // Closing frees the map sprite and marker images, and gameUiImage when returning to play.
      if ((confirmPressed || cancelPressed) && ++pressBlinkStep > 10 && cancelPressed) {
         mapSprite = null;

         for(int i = 0; i < mapNpcImages.length; ++i) {
            mapNpcImages[i] = null;
         }

         mapNpcImages = null;
         if (previousScreenId == 38) {
            gameUiImage = null;
         }

         System.gc();
         setScreen(previousScreenId);
      }

   }

   /**
    * One frame: key edges, one script command, the current screen, then frameCounter++.
    */
   public final void paint(Graphics g) {
      graphics = g;
      // Example: with heldKeys 0 and keyMask 256 (fire), pressedKeys is 256 this frame; the next
      // frame heldKeys is 256 and pressedKeys is 0, so isHeld reports each press once.
      pressedKeys = ~heldKeys & keyMask;
      releasedKeys = heldKeys & ~keyMask;
      heldKeys = keyMask;
      // The script steps before the screen is chosen, so a command that changes screen takes
      // effect in this same frame.
      updateScript();
      switch(screenId) {
      case 0:
         if (!musicEnabled) {
            skipFightFlag = true;
         }

         // The first frame builds the stage and a fresh level 1 hero, loads weapon tables and all
         // saved records, and starts the hero with weapons 1 and 9 in the bag. The stored level
         // record, loaded last, may then overwrite those stats and the bag.
         if (initStep == 0) {
            gameState = new Stage();
            player = new PlayerActor();
            player.maxExperienceLevel = 60;
            player.experienceLevel = 1;
            player.experience = 0;
            player.maxHp = 100;
            player.hp = battleHp = player.maxHp;
            player.attack = 20;
            player.armor = 10;
            player.layer = 0;
            // loadArmData must come before loadArmText, which fills the name arrays it allocates.
            loadArmData();
            loadArmText();
            setAudioSettings(false);
            setSoundsAndSave(false);

            for(int i = 0; i < bagSlots.length; ++i) {
               bagSlots[i] = -1;
            }

            bagSlots[0] = 1;
            bagSlots[1] = 9;
            setAutoSave(false);

            try {
               // sound.bin: 4 bytes skipped, a 16-bit count, a table of count 4-byte entries
               // skipped, then each sound as a 32-bit length and its bytes. Sounds 0 and 1 are
               // MIDI, the rest WAV; any failure stops loading and leaves the remaining slots
               // null.
               DataInputStream stream = new DataInputStream("/sound.bin".getClass().getResourceAsStream("/sound.bin"));
               stream.skip(4L);
               short count = stream.readShort();
               soundCount = count;
               soundPlayers = new Player[count];
               stream.skip(count << 2);

               for(int i = 0; i < count; ++i) {
                  int size = stream.readInt();
                  byte[] data = new byte[size];
                  stream.readFully(data);
                  InputStream input = new ByteArrayInputStream(data);
                  String contentType = "audio/midi";
                  if (i >= 2) {
                     contentType = "audio/x-wav";
                  }

                  soundPlayers[i] = Manager.createPlayer(input, contentType);
                  soundPlayers[i].realize();
                  input.close();
               }

               stream.close();
            } catch (Exception e) {
            }

            // No script runs at boot.
            scriptCodes = null;
            scriptArgs = null;
            scriptState = 5;
         } else if (initStep == 5) {
            loadArmData();
            loadArmText();
         }

         // Up to step 35 the splash is reloaded from data.gdi each frame, freed first from step 21
         // on; step 36 and later choose the next screen.
         if (initStep <= 20) {
            splashImage = loadImageAsset("/data.gdi", 0);
            graphics.setColor(16777215);
         } else if (initStep <= 35) {
            splashImage = null;
            System.gc();
            splashImage = loadImageAsset("/data.gdi", 0);
            graphics.setColor(16777215);
         } else {
            try {
               // With an open record store holding records the title opens; otherwise the music
               // prompt opens with its sheets loaded.
               if (recordStore != null && recordStore.getNumRecords() > 0) {
                  menuIndex = 0;
                  selectedStage = 0;
                  setScreen(2);
               } else {
                  soundHitModel = loadModel("/soundhit.bin", 0);
                  soundHitImage = loadImage("/soundhit.png");
                  soundHitModel1 = loadModel("/soundhit1.bin", 0);
                  soundHitImage1 = loadImage("/soundhit1.png");
                  titleImage = loadImage("/title1.png");
                  setScreen(1);
               }
            } catch (Exception e) {
            }
         }

         // The splash is drawn centred over a filled background up to step 40.
         if (initStep <= 40) {
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
         }

         ++initStep;
         break;
      case 1:
         drawQuitBackdrop();
         break;
      case 2:
         // Title music (sound 0) starts once per entry, through needsSound.
         playSound(0, true);
         // Frame 1 loads the press-key title; frame 85 swaps in the menu sheets.
         if (frameCounter == 1) {
            splashImage = null;
            titleImage = loadImage("/title.png");
            pressKeyImage = loadImage("/key.png");
         } else if (frameCounter == 85) {
            mainHeadImage = null;
            titleImage = null;
            pressKeyImage = null;
            System.gc();
            if (titleImage == null) {
               titleImage = loadImage("/title1.png");
            }

            mainMenuImages = new Image[1];
            mainMenuImages[0] = loadImage("/main_select0.png");
            mainMenuSprite = new Animator(loadAnimData("/main_select0.bin", 0));
            mainMenuSprite.setAction(12, true);
            mainHeadImage = loadImage("/main_head.png");
            soundHitModel = loadModel("/soundhit.bin", 0);
            soundHitImage = loadImage("/soundhit.png");
            soundHitModel1 = loadModel("/soundhit1.bin", 0);
            soundHitImage1 = loadImage("/soundhit1.png");
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(titleImage, 0, 0, 20);
         // Before frame 85 the press-key image blinks; from 85 on the menu animation is shown.
         if (frameCounter < 85) {
            if (blinkVisible) {
               graphics.drawImage(pressKeyImage, 240 - pressKeyImage.getWidth() >> 1, 320 - (320 - pressKeyImage.getHeight() >> 3), 20);
            }
         } else {
            graphics.drawImage(mainHeadImage, 0, 320 - mainHeadImage.getHeight(), 20);
            mainMenuSprite.draw(mainMenuImages, 107, 160);
         }

         if (frameCounter >= 85) {
            // Up and down wrap through the six items and only act when
            // mainMenuSprite.isNotBusyWith allows it; down shows action (menuIndex + 5) % 6 and up
            // action menuIndex + 6.
            if (isHeld(8) && mainMenuSprite.isNotBusyWith(mainMenuSprite.actionId, mainMenuSprite.actionId)) {
               if (++menuIndex > 5) {
                  menuIndex = 0;
               }

               mainMenuSprite.setAction((menuIndex + 6 - 1) % 6, true);
            } else if (isHeld(4) && mainMenuSprite.isNotBusyWith(mainMenuSprite.actionId, mainMenuSprite.actionId)) {
               if (--menuIndex < 0) {
                  menuIndex = 5;
               }

               mainMenuSprite.setAction(menuIndex + 6, true);
            } else if (isHeld(4352)) {
               // Fire or the left soft key: 0 opens screen 49 on the newest open stage, 1 the
               // difficulty screen with selectedStage 6, 2 sound settings, 3 and 4 scrolling text,
               // 5 the quit prompt.
               switch(menuIndex) {
               case 0:
                  selectedMenuItem = 0;
                  titleImage = null;
                  mainMenuImages = null;
                  mainMenuSprite = null;
                  mainHeadImage = null;
                  menuIndex = 0;
                  selectedStage = unlockedStage - 1;
                  System.gc();
                  setScreen(49);
                  break;
               case 1:
                  selectedMenuItem = 0;
                  titleImage = null;
                  mainMenuImages = null;
                  mainMenuSprite = null;
                  mainHeadImage = null;
                  menuIndex = 0;
                  selectedStage = 6;
                  System.gc();
                  setScreen(45);
                  break;
               case 2:
                  stopAllSounds();
                  titleImage = null;
                  System.gc();
                  soundSetImage = loadImage("/soundset.png");
                  soundSetModel = loadModel("/soundset.bin", 0);
                  menuIndex = 0;
                  setScreen(9);
                  break;
               case 3:
               case 4:
                  stopAllSounds();
                  if (menuIndex == 3) {
                     setScreen(6);
                     scrollLines = wrapText("\u64cd\u4f5c\u8bf4\u660e:\n\u65b9\u5411\u952e\u548c2,8,4,6 \u5206\u522b\u63a7\u5236\u4e0a,\u4e0b,\u5de6,\u53f3,\n\u53cc\u51fb\u65b9\u5411\u952e\u53ef\u4ee5\u5feb\u901f\u5954\u8dd1\u4e00\u5b9a\u8ddd\u79bb\n\u4e2d\u5fc3\u952e\u548c5\u952e\u4e3a\u653b\u51fb\u952e\n\u6309\u4f4f\u653b\u51fb\u952e\u53ef\u4ee5\u53d1\u51fa\u666e\u901a3\u8fde\u51fb\n\u8fde\u70b9\u653b\u51fb\u952e\u53ef\u4ee5\u53d1\u51fa\u4e94\u8fde\u51fb.\u4e94\u8fde\u51fb\u53ef\u4ee5\u65bd\u653e\u67aa\u4e0a\u81ea\u5e26\u7684\u5404\u79cd\u6548\u679c.\n\u4f7f\u7528553\u53ef\u4ee5\u53d1\u51fa\u8ba9\u6b66\u5c06\u7729\u6655\u76843\u8fde\u51fb\n\u63090\u952e\u53ef\u4ee5\u65bd\u653e\u65e0\u53cc.\n\u6309*\u952e\u53ef\u4ee5\u6253\u5f00\u5c0f\u5730\u56fe\n\u5de6\u8f6f\u952e\u53ef\u4ee5\u547c\u51fa\u7cfb\u7edf\u83dc\u5355\n", 200);
                  } else if (menuIndex == 4) {
                     setScreen(7);
                     scrollLines = wrapText("\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u6e38\u620f\n\u7535\u8bdd\uff1a000-00000000", 200);
                  } else if (menuIndex == 5) {
                     setScreen(8);
                     scrollLines = wrapText("\u5236\u4f5c\u4eba\u540d\u5355\uff1a\n \u6e38\u620f\u8bbe\u8ba1\uff1a\u5f20\u4e09\u3001\u674e\u56db\n\u7f8e\u672f\uff1a\u5b59\u4e03\u3001\u5468\u516b\n\u7a0b\u5e8f\uff1a\u5434\u4e5d\n", 200);
                  }

                  menuIndex = 0;
                  scrollFirst = 0;
                  scrollEnd = 0;
                  scrollPixel = 0;
                  // The text starts one full page below its resting place and rises into view.
                  scrollOffset = 10 + visibleLines * lineHeight;
                  break;
               case 5:
                  menuIndex = 0;
                  setScreen(4);
                  break;
               default:
                  break;
               }

               menuFadeStep = 0;
            }

            // Every 9 frames the menu fade steps toward 6, and frameCounter is held at 10000 so it
            // stays bounded.
            if ((frameCounter - 85) % 9 == 8) {
               if (++menuFadeStep >= 6) {
                  menuFadeStep = 6;
               }

               if (frameCounter > 10000) {
                  frameCounter = 10000;
               }
            }
         } else {
            // Until a key goes down the press-key phase loops over frames 2 to 84. A press sets
            // 84, which the increment at the end of paint() turns into 85, the frame that loads
            // the menu.
            if (frameCounter == 84) {
               frameCounter = 2;
            }

            if (keyDownFlag) {
               frameCounter = 84;
            }
         }

         if (frameCounter % 4 == 0) {
            blinkVisible = !blinkVisible;
         }
         break;
      case 4:
         drawQuitScreen();
         break;
      case 6:
      case 7:
      case 8:
         drawTitleSplash();
         break;
      case 9:
         drawSoundSettings();
         break;
      case 11:
         drawStatusScreen();
         break;
      case 12: {
         if (titleImage == null) {
            titleImage = loadImage("/title1.png");
         }

         if (gameUi3Animator == null || rolaImages[0] == null || rolaImages[1] == null || rolaImages[2] == null || rolaImages[3] == null) {
            gameUi3Animator = new Animator(loadAnimData("/gameUi3.bin", 0));
            rolaImages = new Image[4];
            rolaImages[0] = loadImage("/rola.png");
            rolaImages[1] = loadImage("/gameUi1.png");
            rolaImages[2] = loadImage("/gameUi2.png");
            rolaImages[3] = loadImage("/gameUi3.png");
         }

         graphics.drawImage(titleImage, 0, 0, 20);
         gameUi3Animator.setAction(2, true);
         gameUi3Animator.draw(rolaImages, 0, 0);
         // Count-up: countUpA rises by 1 a frame to its target, then countUpB does the same, both
         // drawn with the screen 12 digits.
         if (countUpA < countUpTargetA) {
            ++countUpA;
         }

         spriteIndex = 3;
         rectBuf = gameUi3Animator.getFrameRects(0, 0, spriteIndex);
         drawNumber(String.valueOf(countUpA), rectBuf[0] + (rectBuf[2] << 1), rectBuf[1] - 3);
         if (countUpA == countUpTargetA) {
            if (countUpB < countUpTargetB) {
               ++countUpB;
            }

            spriteIndex = 4;
            rectBuf = gameUi3Animator.getFrameRects(0, 0, spriteIndex);
            drawNumber(String.valueOf(countUpB), rectBuf[0] + (rectBuf[2] << 1), rectBuf[1] - 3);
         }
         break;
      }
      case 13:
         drawSkillScreen();
         break;
      case 30:
         drawMapSelect();
         break;
      case 31:
         drawMainMenu();
         break;
      case 36:
      case 40:
         // Screens 36 and 40: actors only update when no dialog or caption is up; 40 also plays
         // track 1 and updates the camera.
         Stage.updateMoveTarget();
         if (!Stage.dialogActive && !captionActive) {
            Stage.tickActors();
         }

         if (screenId == 40) {
            playSound(1, true);
            Stage.updateCamera(false);
         }

         Stage.drawMapView();
         Stage.updateScene();
         Stage.drawHud();
         Stage.drawDialog();
         drawCaptionBox();
         if (screenId == 36) {
            drawStageIntro();
         } else {
            drawTransition();
         }

         drawSoundPanel();
         break;
      case 38: {
         // Play screen: track 1, actor updates, camera, shaken map view, HUD, banner, defeat
         // handling, and the pause and mini-map keys.
         playSound(1, true);
         Stage.tickActors();
         Stage.updateCamera(false);
         // stageCounter counts down once every two frames. stageStep flips sign every frame, so
         // the view jitters up and down by stageCounter pixels, and the jitter dies out as the count
         // reaches 0.
         if ((Stage.mapFrameCount & 1) == 0) {
            --Stage.stageCounter;
         }

         if (Stage.stageCounter < 0) {
            Stage.stageCounter = 0;
         }

         Stage.stageValue = (Stage.stageStep = -Stage.stageStep) * Stage.stageCounter;
         // The shake offset is applied only while the map and scene draw, then the camera is
         // restored before the HUD.
         savedCamX = Stage.camX;
         savedCamY = Stage.camY;
         Stage.camX = Stage.camX;
         Stage.camY += Stage.stageValue;
         Stage.drawMapView();
         Stage.updateScene();
         Stage.camX = savedCamX;
         Stage.camY = savedCamY;
         Stage.drawHud();
         // While opening, textTick is held at 2, and while closing at 42, so the full display
         // lasts about 38 frames after the banner opens and it is hidden a few frames after it
         // closes.
         if (msgActive) {
            if (slideActive) {
               if (slideDir > 0) {
                  textTick = 2;
               } else if (slideDir < 0) {
                  textTick = 42;
               }
            }

            if (slideActive) {
               slideY += slideVel;
               if (slideDir > 0) {
                  if (++slideVel > -1) {
                     slideVel = -1;
                  }

                  if (slideY < slideTarget) {
                     slideY = slideTarget;
                     slideActive = false;
                  }
               } else {
                  if (--slideVel < 1) {
                     slideVel = 1;
                  }

                  if (slideY > slideTarget) {
                     slideY = slideTarget;
                     slideActive = false;
                  }
               }
            }

            // The banner image is cut into three strips: left edge, repeated middle, right edge.
            bannerStripW = rectImage.getWidth() / 3;
            bannerH = rectImage.getHeight();
            bannerCount = 220 / bannerStripW;
            drawX = 10;
            drawY = 70;

            for(int i = 1; i < bannerCount - 1; ++i) {
               // Each strip is drawn as two halves: the top clipped between slideY and the centre
               // line (70 plus half the strip height), the bottom mirrored below it, so the banner
               // grows outward from its centre. Example: for a 30-pixel rect.png the centre is 85,
               // and slideY moving from 85 to 70 opens it from 0 to 30 pixels.
               graphics.setClip(drawX + i * bannerStripW, slideY, bannerStripW, drawY + (textLineHeight >> 1) - slideY);
               graphics.drawImage(rectImage, drawX + (i - 1) * bannerStripW, slideY, 20);
               graphics.setClip(drawX + i * bannerStripW, drawY + (textLineHeight >> 1), bannerStripW, drawY + (textLineHeight >> 1) - slideY);
               graphics.drawImage(rectImage, drawX + (i - 1) * bannerStripW, drawY + (textLineHeight >> 1) - (bannerH >> 1) - ((textLineHeight >> 1) - (drawY + (textLineHeight >> 1) - slideY)), 20);
            }

            // When 220 is not a multiple of the strip width, the leftover width is filled with
            // part of a middle strip before the right edge.
            if (220 % bannerStripW != 0) {
               graphics.setClip(drawX + (bannerCount - 1) * bannerStripW, slideY, 220 % bannerStripW, drawY + (textLineHeight >> 1) - slideY);
               graphics.drawImage(rectImage, drawX + (bannerCount - 1) * bannerStripW - bannerStripW, slideY, 20);
               graphics.setClip(drawX + (bannerCount - 1) * bannerStripW, drawY + (textLineHeight >> 1), 220 % bannerStripW, drawY + (textLineHeight >> 1) - slideY);
               graphics.drawImage(rectImage, drawX + (bannerCount - 1) * bannerStripW - bannerStripW, drawY + (textLineHeight >> 1) - (bannerH >> 1) - ((textLineHeight >> 1) - (drawY + (textLineHeight >> 1) - slideY)), 20);
            }

            // Left edge strip, then the right edge strip, which shows the image's third strip.
            graphics.setClip(drawX, slideY, bannerStripW, drawY + (textLineHeight >> 1) - slideY);
            graphics.drawImage(rectImage, drawX, slideY, 20);
            graphics.setClip(drawX, drawY + (textLineHeight >> 1), bannerStripW, drawY + (textLineHeight >> 1) - slideY);
            graphics.drawImage(rectImage, drawX, drawY + (textLineHeight >> 1) - (bannerH >> 1) - ((textLineHeight >> 1) - (drawY + (textLineHeight >> 1) - slideY)), 20);
            graphics.setClip(drawX + 220 - bannerStripW, slideY, bannerStripW, drawY + (textLineHeight >> 1) - slideY);
            graphics.drawImage(rectImage, drawX + 220 - (bannerStripW << 1) - bannerStripW, slideY, 20);
            graphics.setClip(drawX + 220 - bannerStripW, drawY + (textLineHeight >> 1), bannerStripW, drawY + (textLineHeight >> 1) - slideY);
            graphics.drawImage(rectImage, drawX + 220 - (bannerStripW << 1) - bannerStripW, drawY + (textLineHeight >> 1) - (bannerH >> 1) - ((textLineHeight >> 1) - (drawY + (textLineHeight >> 1) - slideY)), 20);
            graphics.setFont(normalFont);
            drawX += 10;
            drawY += 4;
            // The text is clipped to the open part of the banner.
            graphics.setClip(drawX, slideY, 220, 70 + (textLineHeight >> 1) - slideY << 1);
            graphics.setColor(16777215);

            for(int i = 0; i < messageLines.length; ++i) {
               drawColoredText(messageLines[i], 0, drawX, drawY + (normalFontHeight + 5) * i);
            }

            // At 40 ticks the banner closes toward its centre line; after 50 it is hidden.
            if (++textTick == 40) {
               slideDir = -1;
               slideY = 70;
               slideVel = 4;
               slideTarget = 70 + (textLineHeight >> 1);
               slideActive = true;
            } else if (textTick > 50) {
               msgActive = false;
            }
         }

         graphics.setColor(16711680);
         graphics.setClip(0, 0, 240, 320);
         // On defeat, unless skipFightFlag is set, the revive offer (action 2) opens; otherwise
         // the loss banner. With the send offers on, skipFightFlag is then cleared so the next
         // defeat offers the revive again.
         if (Stage.hero.defeated) {
            if (!skipFightFlag) {
               frameCounter = 0;
               pendingActionIndex = 2;
               skipFightFlag = false;
               soundPlayer.loadConfig(3);
               setScreen(100);
            } else {
               setScreen(47);
               if (musicEnabled) {
                  skipFightFlag = false;
               }
            }
         }

         // Screen 38 keys: the left soft key pauses, unless a stage-clear event is pending, and
         // '*' opens the mini-map from scene 3 on, in a chapter's levels.
         if (!isHeld(8192)) {
            if (isHeld(4096) && !eventPending) {
               stopAllSounds();
               setScreen(31);
            } else if (isHeld(32) && Stage.levelId >= 3 && chapterIndex >= 1) {
               stopAllSounds();
               if (gameUiImage == null) {
                  gameUiImage = loadImage("/gameUi.png");
               }

               arrowLeftOn = true;
               arrowRightOn = true;
               if (chapterIndex >= 1) {
                  // The chapter map animation is guan plus chapterIndex, and its marker names come
                  // from mapNpcName.png.
                  mapSprite = new Animator(loadAnimData(new StringBuffer().append("/guan").append(chapterIndex).append(".bin").toString(), 0));
                  mapSprite.setAction(0, false);
                  mapNpcImages = new Image[1];
                  mapNpcImages[0] = loadImage("/mapNpcName.png");
               }

               // The map is centred horizontally with its centre 10 pixels above the screen's;
               // mapRight tracks its right edge while panning.
               mapSize = mapSprite.getFrameBoxes();
               regionHeight = mapSize[3];
               regionWidth = mapSize[2];
               mapHalfWidth = regionWidth >> 1;
               mapHalfHeight = regionHeight >> 1;
               mapOriginX = 120 - mapHalfWidth;
               mapOriginY = 160 - mapHalfHeight - 10;
               mapRight = 120 + mapHalfWidth;
               setScreen(30);
            }
         }

         Actor actor;
         if ((actor = Stage.findActor(30, 100)) != null) {
            System.out.println(new StringBuffer().append("actor visible is ").append(actor.isVisible()).toString());
         }

         drawSoundPanel();
         // The win banner opens 100 frames after the stage-clear command, after the 50-frame
         // message banner.
         if (eventPending && frameCounter > 100) {
            setScreen(48);
            eventPending = false;
         }
         break;
      }
      case 39:
         // Dialog view without actor updates; the right soft key returns to play.
         Stage.drawMapView();
         Stage.updateScene();
         Stage.drawHud();
         Stage.drawDialog();
         if (isHeld(8192)) {
            setScreen(38);
         }
         break;
      case 41:
         // Loading: the runner screen, then one loading step of the stage each frame.
         drawLoadingScreen();
         gameState.runLoadStep();
         break;
      case 45:
         updateStageSelect();
         break;
      case 46:
         drawStageSelect();
         break;
      case 47:
         drawResultScreen(2);
         break;
      case 48:
         drawResultScreen(1);
         break;
      case 49:
         drawSelectScreen();
         break;
      case 50:
         drawLevelCutscene();
         break;
      case 51:
         drawRestartConfirm();
         break;
      case 100: {
         Graphics screen = g;
         GameCanvas canvas = this;
         screen.setFont(normalFont);
         // Grant check at the start of each frame: once enough sends have succeeded, the action is
         // applied and the screen moves on.
         if (sentCounts[pendingActionIndex] >= requiredCounts[pendingActionIndex]) {
            switch(pendingActionIndex) {
            case 0:
               unlockedStage = 2;
               claimedFlags[0] = 1;
               setSoundsAndSave(true);
               setAutoSave(true);
               setScreen(46);
               break;
            case 1:
               unlockedStage = 6;
               claimedFlags[1] = 1;
               setSoundsAndSave(true);
               setAutoSave(true);
               setScreen(46);
               break;
            case 2:
               // Revive: the hero returns at displayMaxHp with displayEnergy, and the counter
               // resets so the next revive needs new sends.
               Stage.hero.defeated = false;
               sentCounts[pendingActionIndex] = 0;
               Stage.actors[0].hp = displayMaxHp;
               Actor.energy = displayEnergy;
               setScreen(38);
               break;
            case 3:
            case 4:
               if (pendingActionIndex == 3) {
                  // A reroll moves the weapon up a tier at random: up to 10 becomes 11..21, 11 to
                  // 21 becomes 22..32, 22 to 32 becomes 33..43, and 33 or more becomes 57..64.
                  // Example: weapon 5 with nextInt giving 7 yields 7 % 11 + 11 = 18.
                  if (inventory[inventoryIndex] <= 10) {
                     inventory[inventoryIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 11 + 11);
                  } else if (inventory[inventoryIndex] > 10 && inventory[inventoryIndex] <= 21) {
                     inventory[inventoryIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 11 + 22);
                  } else if (inventory[inventoryIndex] > 21 && inventory[inventoryIndex] <= 32) {
                     inventory[inventoryIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 11 + 33);
                  } else if (inventory[inventoryIndex] > 32 && inventory[inventoryIndex] <= 56) {
                     inventory[inventoryIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 8 + 57);
                  } else if (inventory[inventoryIndex] >= 57) {
                     inventory[inventoryIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 8 + 57);
                  }

                  setScreen(13);
               }

               if (pendingActionIndex == 4) {
                  if (bagSlots[pendingSlotIndex] <= 10) {
                     bagSlots[pendingSlotIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 11 + 11);
                  } else if (bagSlots[pendingSlotIndex] > 10 && bagSlots[pendingSlotIndex] <= 21) {
                     bagSlots[pendingSlotIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 11 + 22);
                  } else if (bagSlots[pendingSlotIndex] > 21 && bagSlots[pendingSlotIndex] <= 32) {
                     bagSlots[pendingSlotIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 11 + 33);
                  } else if (bagSlots[pendingSlotIndex] > 32 && bagSlots[pendingSlotIndex] <= 56) {
                     bagSlots[pendingSlotIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 8 + 57);
                  } else if (bagSlots[pendingSlotIndex] >= 57) {
                     bagSlots[pendingSlotIndex] = (byte)(Math.abs(Actor.rng.nextInt()) % 8 + 57);
                  }

                  // The status screen then shows the rerolled weapon.
                  shownWeapon = bagSlots[pendingSlotIndex];
                  setScreen(11);
               }

               sentCounts[pendingActionIndex] = 0;
               break;
            default:
               break;
            }

            soundHitModel = null;
            soundHitModel1 = null;
         }

         if (titleImage == null) {
            titleImage = loadImage("/title1.png");
         }

         if (soundHitModel1 == null || soundHitImage1 == null) {
            soundHitModel1 = loadModel("/soundhit1.bin", 0);
            soundHitImage1 = loadImage("/soundhit1.png");
         }

         screen.drawImage(titleImage, 0, 0, 20);
         screen.setColor(16777215);
         // Message: the header text, then the sent count in colour 1 (green) and the remaining
         // count in colour 3 (red) through @c markers. Example: with 2 required and 1 sent, both
         // numbers are 1.
         canvas.messageText = ResourceInfo.firstEntry;
         canvas.messageText = new StringBuffer().append(canvas.messageText).append("\n\u5df2\u53d1@c1").append(sentCounts[pendingActionIndex]).append("@c0\u6761,\u8fd8\u9700\u8981\u53d1\u9001@c3").append(requiredCounts[pendingActionIndex] - sentCounts[pendingActionIndex]).append("@c0\u6761").toString();
         String[] lines = wrapText(canvas.messageText, 210);

         for(int i = 0; i < lines.length; ++i) {
            drawColoredText(lines[i], 0, 15, 10 + i * normalFont.getHeight() + 3);
         }

         // Success and failure strips at y 192, each shown for 30 frames.
         if (canvas.showOkMessage) {
            screen.setColor(0);
            screen.fillRect(0, 192, 240, normalFont.getHeight() + 6);
            screen.setColor(-1);
            screen.drawString(ResourceInfo.secondEntry, 120, 195, 17);
            if (++canvas.messageTimer > 30) {
               canvas.showOkMessage = false;
               canvas.messageTimer = 0;
            }
         }

         if (canvas.showFailMessage) {
            screen.setColor(0);
            screen.fillRect(0, 192, 240, normalFont.getHeight() + 6);
            screen.setColor(-1);
            screen.drawString(ResourceInfo.thirdEntry, 120, 195, 17);
            if (++canvas.messageTimer > 30) {
               canvas.showFailMessage = false;
               canvas.messageTimer = 0;
            }
         }

         for(int i = 0; i < 2; ++i) {
            if (i == 0) {
               drawCellX = 0;
               drawCellY = 320 - soundHitModel1[0][27];
            } else {
               drawCellX = 240 - soundHitModel1[0][30];
               drawCellY = 320 - soundHitModel1[0][31];
            }

            if (i == 0 && (!confirmPressed || confirmPressed && (pressBlinkStep & 1) == 0) || i == 1 && (!cancelPressed || cancelPressed && (pressBlinkStep & 1) == 0)) {
               drawCellY -= 5;
               spriteIndex = i + 6;
               graphics.setClip(drawCellX, drawCellY, soundHitModel1[0][(spriteIndex << 2) + 2], soundHitModel1[0][(spriteIndex << 2) + 3]);
               graphics.drawImage(soundHitImage1, drawCellX - soundHitModel1[0][spriteIndex << 2], drawCellY - soundHitModel1[0][(spriteIndex << 2) + 1], 20);
            }
         }

         // The left soft key sends and the right soft key backs out.
         if (isHeld(4096)) {
            inputLocked = true;
            pressBlinkStep = 0;
            confirmPressed = true;
         } else if (isHeld(8192)) {
            inputLocked = true;
            pressBlinkStep = 0;
            cancelPressed = true;
         }

         // The code below only runs once the 10-frame blink delay has passed.
         if (!confirmPressed && !cancelPressed || ++pressBlinkStep <= 10) {
            break;
         }

         System.gc();
         // Back-out targets: the title for actions 0 and 1, play with skipFightFlag for 2 so the
         // loss banner follows, the loot screen for 3 and the status screen for 4.
         if (cancelPressed) {
            switch(pendingActionIndex) {
            case 0:
            case 1:
               setScreen(2);
               break;
            case 2:
               skipFightFlag = true;
               setScreen(38);
               break;
            case 3:
               setScreen(13);
               break;
            case 4:
               setScreen(11);
               break;
            default:
               break;
            }
            break;
         }

         // A send result of 0 counts the send and saves the counters, 1 or 2 shows the failure
         // strip; the latches clear so the screen stays for the grant check on the next frame.
         if (confirmPressed) {
            int action = pendingActionIndex;
            GameCanvas sender = canvas;
            canvas.sendResult = soundPlayer.getCode();
            if (sender.sendResult == 0) {
               sender.showOkMessage = true;
               ++sentCounts[action];
               setAutoSave(true);
            } else if (sender.sendResult == 1 || sender.sendResult == 2) {
               sender.showFailMessage = true;
            }

            System.out.println(new StringBuffer().append("send = ").append(canvas.sendResult).toString());
            inputLocked = false;
            pressBlinkStep = 0;
            confirmPressed = false;
         }
         break;
      }
      default:
         break;
      }

      ++frameCounter;
   }

   /**
    * Every screen change goes through here: previousScreenId keeps the old screen, frameCounter
    * restarts (a change made during paint() gives the new screen frame 1 first), and the latches
    * and input lock are cleared.
    */
   public static void setScreen(int id) {
      frameCounter = 0;
      previousScreenId = screenId;
      screenId = id;
      pressBlinkStep = 0;
      inputLocked = false;
      cancelPressed = false;
      confirmPressed = false;
      firePressed = false;
      switch(screenId) {
      // The title and play screens allow one playSound; sound settings seed soundOption from
      // musicOn; loading restarts its runner.
      case 2:
      case 38:
         needsSound = true;
         break;
      case 9:
         soundOption = musicOn ? 0 : 1;
         return;
      case 41:
         loadBarX = 0;
         return;
      default:
         break;
      }

   }

   /**
    * Game loop on its own thread until screen 5, after which the app is destroyed.
    */
   public final void run() {
      while(screenId != 5) {
         if (paused) {
            Thread.yield();
            continue;
         }

         frameStartMs = System.currentTimeMillis();
         frameNowMs = System.currentTimeMillis();
         // repaint plus serviceRepaints draws the frame before the timing wait.
         this.repaint();
         this.serviceRepaints();
         // Garbage collection whenever frameCounter is a multiple of 32.
         if ((frameCounter & 31) == 0) {
            System.gc();
         }

         // Yields until frameDelayMs has passed since frameStartMs; a slow frame is not made up
         // later.
         while(frameStartMs + (long)frameDelayMs > System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      SanGuo.app.destroyApp(true);
   }

   // Loading screen with a running figure and a random tip.
   private static void drawLoadingScreen() {
      if (titleImage == null) {
         titleImage = loadImage("/title1.png");
      }

      if (soundHitImage1 == null || soundHitModel1 == null) {
         soundHitModel1 = loadModel("/soundhit1.bin", 0);
         soundHitImage1 = loadImage("/soundhit1.png");
      }

      // The runner (frame 5 of soundHitModel1) crosses from twice its width left of the screen to
      // twice its width past the right edge in 23 frames, since loadBarSpan = 240 + 4 × width.
      // Example: a 20-pixel runner has a span of 320 and sits at x = -40 + frameCounter × 320 /
      // 23.
      loadBarSpan = 240 + (soundHitModel1[0][22] << 2);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(titleImage, 0, 0, 20);
      drawX = 240 - soundHitModel1[0][38];
      drawY = 320 - soundHitModel1[0][39];
      loadBarX = frameCounter * loadBarSpan / 23;
      drawX = -(soundHitModel1[0][22] << 1) + loadBarX;
      drawY = 320 - (soundHitModel1[0][39] >> 1) - (soundHitModel1[0][23] >> 1);
      graphics.setClip(drawX, drawY, soundHitModel1[0][22], soundHitModel1[0][23]);
      graphics.drawImage(soundHitImage1, drawX - soundHitModel1[0][20], drawY - soundHitModel1[0][21], 20);
      graphics.setClip(0, 0, 240, 320);
      // Tips 5 and 6 are shown as tip 4.
      if (tipIndex > 4) {
         tipIndex = 4;
      }

      String[] lines = wrapText(tipTexts[tipIndex], 210);
      graphics.setFont(normalFont);
      graphics.setColor(16777215);

      for(int i = 0; i < lines.length; ++i) {
         graphics.drawString(lines[i], 10, 160 + i * normalFont.getHeight() + 3, 20);
      }

      // A copy rotated 180 degrees (transform 3) sits right after the runner; the badge in the
      // bottom right corner is frame 9 (entries 36 to 39).
      drawRegionPiece(graphics, soundHitImage1, soundHitModel1[0][20], soundHitModel1[0][21], soundHitModel1[0][22], soundHitModel1[0][23], 3, drawX - soundHitModel1[0][20] + soundHitModel1[0][22], drawY, 20);
      graphics.setClip(240 - soundHitModel1[0][38], 320 - soundHitModel1[0][39], soundHitModel1[0][38], soundHitModel1[0][39]);
      graphics.drawImage(soundHitImage1, 240 - soundHitModel1[0][38] - soundHitModel1[0][36], 320 - soundHitModel1[0][39] - soundHitModel1[0][37], 20);
   }

   // Key bits: 1 left, 2 right, 4 up, 8 down, 256 fire, 4096 left soft key, 8192 right soft key.
   public final void keyPressed(int keyCode) {
      // keyDownFlag is set before the lock check, so the title sees presses even while input is
      // locked.
      keyDownFlag = true;
      if (inputLocked) {
         return;
      }

      // Keys with no bit are logged as 999.
      lastKeyCode = 999;
      // Each game bit has a negative code, a small positive code and a digit key: the soft keys, 5
      // for fire, and 4, 6, 2, 8 for left, right, up and down. Other keys get their own bits: 0 is
      // 16, * is 32, # is 64, 1 is 128, 7 is 512, 9 is 1024 and 3 is 2048.
      switch(keyCode) {
      case -22:
      case -7:
      case 22:
         keyMask |= 8192;
         lastKeyCode = 8192;
         break;
      case -21:
      case -6:
      case 21:
         keyMask |= 4096;
         lastKeyCode = 4096;
         break;
      case -5:
      case 20:
      case 53:
         keyMask |= 256;
         lastKeyCode = 256;
         break;
      case -4:
      case 5:
      case 54:
         keyMask |= 2;
         lastKeyCode = 2;
         break;
      case -3:
      case 2:
      case 52:
         keyMask |= 1;
         lastKeyCode = 1;
         break;
      case -2:
      case 6:
      case 56:
         keyMask |= 8;
         lastKeyCode = 8;
         break;
      case -1:
      case 1:
      case 50:
         keyMask |= 4;
         lastKeyCode = 4;
         break;
      case 35:
         keyMask |= 64;
         lastKeyCode = 64;
         break;
      case 42:
         keyMask |= 32;
         lastKeyCode = 32;
         break;
      case 48:
         keyMask |= 16;
         lastKeyCode = 16;
         break;
      case 49:
         keyMask |= 128;
         lastKeyCode = 128;
         break;
      case 51:
         keyMask |= 2048;
         lastKeyCode = 2048;
         break;
      case 55:
         keyMask |= 512;
         lastKeyCode = 512;
         break;
      case 57:
         keyMask |= 1024;
         lastKeyCode = 1024;
         break;
      default:
         break;
      }

      // Logs the press in the three-entry ring.
      keyTimes[keyHistoryEnd % 3] = System.currentTimeMillis();
      keyCodes[keyHistoryEnd % 3] = lastKeyCode;
      if (++keyHistoryEnd - keyHistoryStart >= 3) {
         ++keyHistoryStart;
      }

      // These two times feed isDoubleTapped(): the press before the latest one, and the latest.
      previousKeyTime = lastKeyTime;
      lastKeyTime = System.currentTimeMillis();
   }

   /**
    * Clears the released key's bit for the same codes as keyPressed plus -20 for fire; each mask
    * is the complement of the bit, e.g. -8193 is ~8192.
    */
   public final void keyReleased(int keyCode) {
      keyDownFlag = false;
      switch(keyCode) {
      case -22:
      case -7:
      case 22:
         keyMask &= -8193;
         return;
      case -21:
      case -6:
      case 21:
         keyMask &= -4097;
         return;
      case -20:
      case -5:
      case 20:
      case 53:
         keyMask &= -257;
         return;
      case -4:
      case 5:
      case 54:
         keyMask &= -3;
         return;
      case -3:
      case 2:
      case 52:
         keyMask &= -2;
         return;
      case -2:
      case 6:
      case 56:
         keyMask &= -9;
         return;
      case -1:
      case 1:
      case 50:
         keyMask &= -5;
         return;
      case 35:
         keyMask &= -65;
         return;
      case 42:
         keyMask &= -33;
         return;
      case 48:
         keyMask &= -17;
         return;
      case 49:
         keyMask &= -129;
         return;
      case 51:
         keyMask &= -2049;
         break;
      case 55:
         keyMask &= -513;
         return;
      case 57:
         keyMask &= -1025;
         return;
      default:
         break;
      }

   }

   /**
    * When the canvas is hidden, play switches to the pause menu, the loop pauses, every key bit is
    * dropped so no key stays held, and sound stops.
    */
   protected final void hideNotify() {
      if (screenId == 38) {
         setScreen(31);
      }

      paused = true;
      keyMask = 0;
      heldKeys = 0;
      pressedKeys = 0;
      releasedKeys = 0;
      stopAllSounds();
   }

   protected final void showNotify() {
      paused = false;
   }

   /**
    * True only on the frame the key went down, not while it stays down.
    */
   public static boolean isHeld(int mask) {
      return (pressedKeys & mask) != 0;
   }

   /**
    * True on every frame the key is down.
    */
   public static boolean isDown(int mask) {
      return (heldKeys & mask) != 0;
   }

   /**
    * True on the frame the key came up.
    */
   public static boolean isReleased(int mask) {
      return (releasedKeys & mask) != 0;
   }

   /**
    * True while the key is down if the last two presses, of any keys, came less than keyWindowMs
    * (200 ms) apart.
    */
   public static boolean isDoubleTapped(int mask) {
      return (heldKeys & mask) != 0 && lastKeyTime - previousKeyTime < keyWindowMs;
   }

   /**
    * Acts at most once per needsSound grant. Sounds 0 and 1 are skipped while music is off and the
    * rest while effects are off, as are indexes past soundCount and null players; state 400 is
    * Player.STARTED, so a player already playing is left alone.
    */
   public static void playSound(int index, boolean loop) {
      if (!needsSound) {
         return;
      }

      currentPlayer = soundPlayers[index];
      needsSound = false;
      if (index <= 1 && !musicOn || index >= 2 && !sfxOn) {
         return;
      }

      if (index > soundCount - 1) {
         return;
      }

      if (soundPlayers[index] == null) {
         return;
      }

      if (currentPlayer == soundPlayers[index]) {
         if (currentPlayer.getState() != 400) {
            try {
               soundPlayers[index].start();
               return;
            } catch (Exception e) {
               return;
            }
         }

         return;
      }

      // Stops every started player and deallocates prefetched ones (state 300, Player.PREFETCHED).
      try {
         for(int i = 0; i < soundCount; ++i) {
            if (soundPlayers[i] != null) {
               if (soundPlayers[i].getState() == 400) {
                  soundPlayers[i].stop();
               }

               if (soundPlayers[i].getState() == 300) {
                  soundPlayers[i].deallocate();
               }
            }
         }

         currentPlayer = null;
      } catch (Exception e) {
      }

      // Volume 0..10 becomes a VolumeControl level of 0..100; a loop count of -1 repeats the sound
      // forever.
      try {
         currentPlayer = soundPlayers[index];
         int level = volume;
         ((VolumeControl)currentPlayer.getControl("VolumeControl")).setLevel(level * 10);
         if (loop) {
            soundPlayers[index].setLoopCount(-1);
         } else {
            soundPlayers[index].setLoopCount(1);
         }

         soundPlayers[index].start();
      } catch (Exception e) {
      }
   }

   /**
    * Stops every player in Player.STARTED (400); failures are ignored.
    */
   private static void stopAllSounds() {
      try {
         for(int i = 0; i < soundCount; ++i) {
            if (soundPlayers[i] != null && soundPlayers[i].getState() == 400) {
               soundPlayers[i].stop();
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Big-endian 32-bit read; example: bytes 00 00 01 02 give 258.
    */
   public static int readInt32(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   /**
    * Big-endian signed 16-bit read; example: bytes FF FE give -2.
    */
   public static short readInt16(byte[] data, int offset) {
      return (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
   }

   /**
    * Reads a sprite model resource: after 4 bytes and a 16-bit field comes a 32-bit header length
    * that counts those 10 bytes, so length - 10 more bytes are skipped. Then come a 16-bit group
    * count and, per group, a 16-bit frame count and four shorts per frame. Returns null for zero
    * groups or any read failure.
    */
   private static int[][] loadModel(String path, int index) {
      if (path != null) {
         try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            stream.skipBytes(4);
            stream.readUnsignedShort();
            stream.skip(0L);
            stream.skip((long)(stream.readInt() - 4 - 2 - 4));
            short count = stream.readShort();
            if (count <= 0) {
               stream.close();
               return null;
            }

            int[][] model = new int[count][];

            for(int i = 0; i < model.length; ++i) {
               model[i] = new int[stream.readShort() << 2];

               for(int j = 0; j < model[i].length; ++j) {
                  model[i][j] = stream.readShort();
               }
            }

            stream.close();
            return model;
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("Load image model ").append(path).append(" is error..").toString());
            return null;
         }
      }

      return null;
   }

   /**
    * Returns null and logs instead of throwing when the image cannot be created.
    */
   public static Image loadImage(String path) {
      if (path != null) {
         try {
            return Image.createImage(path);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("load ").append(path).append(" failed...").toString());
            return null;
         }
      }

      return null;
   }

   /**
    * Same header as loadModel, then a 32-bit length and that many image bytes, decoded with
    * Image.createImage; null with a log on failure.
    */
   private static Image loadImageAsset(String path, int index) {
      try {
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         stream.skip(4L);
         stream.readShort();
         stream.skip(0L);
         stream.skip((long)(stream.readInt() - 4 - 2 - 4));
         byte[] data = new byte[stream.readInt()];
         stream.readFully(data, 0, data.length);
         Image image = Image.createImage(data, 0, data.length);
         stream.close();
         return image;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("hnd load ").append(0).append(" failed...").toString());
         return null;
      }
   }

   /**
    * Lets other code set scriptState, e.g. 3 to resume a script waiting in state 4.
    */
   public static void setStepWait(int state) {
      scriptState = state;
   }

   /**
    * Starts script index from Stage's tables at its first command, replacing any running script;
    * returns false for a negative index or a missing script.
    */
   public static boolean startScript(int index) {
      if (index < 0) {
         return false;
      }

      if (Stage.scriptCodes[index] == null) {
         return false;
      }

      scriptCodes = Stage.scriptCodes[index];
      scriptArgs = Stage.scripts[index];
      scriptIndex = 0;
      scriptLength = scriptCodes.length;
      scriptState = 3;
      return true;
   }

   // Runs one script command per call while the script state is 3 (running).
   private static void updateScript() {
      if (scriptState == 3) {
         if (scriptIndex < scriptLength) {
            switch(scriptCodes[scriptIndex]) {
            // 48 declares a variable with its first value; declaring it again keeps the old value,
            // and nothing is added once 29 exist.
            case 48: {
               String name = scriptArgs[scriptIndex][0];
               int value = Integer.parseInt(scriptArgs[scriptIndex][1]);
               if (variableCount < 29) {
                  int found = 0;
                  scriptKey = name.toLowerCase();

                  for(int i = 0; i < variableCount; ++i) {
                     if (variableNames[i].compareTo(scriptKey) == 0) {
                        found = 1;
                     }
                  }

                  if (found == 0) {
                     variableNames[variableCount] = scriptKey;
                     variableValues[variableCount] = value;
                     ++variableCount;
                  }

                  scriptKey = null;
               }
               break;
            }
            // 49 sets an existing variable; unknown names are ignored.
            case 49:
               setVariable(scriptArgs[scriptIndex][0], Integer.parseInt(scriptArgs[scriptIndex][1]));
               break;
            // 50 stores the intro captions: a count, then that many strings.
            case 50: {
               int count = Integer.parseInt(scriptArgs[scriptIndex][0]);
               stageTexts = new String[count];

               for(int i = 0; i < count; ++i) {
                  stageTexts[i] = scriptArgs[scriptIndex][i + 1];
               }
               break;
            }
            // 52 locks or unlocks key input.
            case 52:
               inputLocked = parseBool(scriptArgs[scriptIndex][0]);
               break;
            // 53 is an if. One && or || is supported; the text before the operator loses one
            // character, expected to be a space, and both parts are trimmed. Example: "a>=1 &&
            // b<2" splits into "a>=1" and "b<2".
            case 53: {
               String condition = scriptArgs[scriptIndex][0];
               int andIndex = condition.indexOf("&&");
               int orIndex = condition.indexOf("||");
               if (andIndex > 0 || orIndex > 0) {
                  int split = andIndex > 0 ? andIndex : orIndex;
                  condLeft = condition.substring(0, split - 1).trim();
                  condRight = condition.substring(split + 2, condition.length()).trim();
               }

               // A false condition skips ahead to the next end-of-block command (54).
               if (andIndex > 0 ? !evalCondition(condLeft) || !evalCondition(condRight) : (orIndex > 0 ? !evalCondition(condLeft) && !evalCondition(condRight) : !evalCondition(condition))) {
                  int i = scriptIndex + 1;

                  // Blocks do not nest: the first later 54 ends the skip, and with no 54 the
                  // script simply goes on with the next command.
                  while(true) {
                     if (i >= scriptLength) {
                        ++scriptIndex;
                        return;
                     }

                     if (scriptCodes[i] == 54) {
                        scriptIndex = i;
                        ++scriptIndex;
                        return;
                     }

                     ++i;
                  }
               }

               System.out.println("is equal");
               break;
            }
            // 55 activates or deactivates the actor found by type and extra value; if none is
            // found nothing happens.
            case 55:
               scriptActorType = Integer.parseInt(scriptArgs[scriptIndex][0]);
               scriptActorExtra = Integer.parseInt(scriptArgs[scriptIndex][1]);
               if ((activeActor = Stage.findActor(scriptActorType, scriptActorExtra)) != null) {
                  if (parseBool(scriptArgs[scriptIndex][2])) {
                     activeActor.activate();
                  } else {
                     activeActor.deactivate();
                  }
               }

               activeActor = null;
               System.gc();
               break;
            // 56 opens the play screen.
            case 56:
               setScreen(38);
               break;
            // 57 and 58 slide the black bars in or out and wait until drawSoundPanel finishes.
            case 57:
               pushOffset = 0;
               pushVel = 10;
               pushTarget = 60;
               pushDir = 1;
               pushActive = true;
               pushing = true;
               scriptState = 4;
               break;
            case 58:
               pushOffset = 60;
               pushVel = -10;
               pushTarget = 0;
               pushDir = -1;
               pushActive = true;
               pushing = true;
               scriptState = 4;
               break;
            // 59 snaps and 60 moves the camera toward x, y, with a direction letter read by
            // parseDirection.
            case 59:
               Stage.snapCamera(Integer.parseInt(scriptArgs[scriptIndex][0]), Integer.parseInt(scriptArgs[scriptIndex][1]), parseDirection(scriptArgs[scriptIndex][2]));
               break;
            case 60:
               Stage.requestCameraFocus(Integer.parseInt(scriptArgs[scriptIndex][0]), Integer.parseInt(scriptArgs[scriptIndex][1]), parseDirection(scriptArgs[scriptIndex][2]));
               break;
            // 61 switches screen; 62 sets the screen the intro ends on.
            case 61:
               setScreen(Integer.parseInt(scriptArgs[scriptIndex][0]));
               break;
            case 62:
               mapScreenId = Integer.parseInt(scriptArgs[scriptIndex][0]);
               break;
            // 63 plays an actor animation and waits for it; if the actor is not found the script
            // goes on at once.
            case 63:
               if ((activeActor = Stage.findActor(Integer.parseInt(scriptArgs[scriptIndex][0]), Integer.parseInt(scriptArgs[scriptIndex][1]))) != null) {
                  activeActor.setAnimation(Integer.parseInt(scriptArgs[scriptIndex][2]), parseBool(scriptArgs[scriptIndex][3]));
                  activeFlag = true;
                  scriptState = 4;
               }

               activeActor = null;
               System.gc();
               break;
            // 64 turns an actor; 65 starts an actor move and sets Stage.focusPending from its
            // sixth argument.
            case 64:
               if ((activeActor = Stage.findActor(Integer.parseInt(scriptArgs[scriptIndex][0]), Integer.parseInt(scriptArgs[scriptIndex][1]))) != null) {
                  activeActor.facing = parseDirection(scriptArgs[scriptIndex][2]);
               }

               activeActor = null;
               System.gc();
               break;
            case 65:
               if ((activeActor = Stage.findActor(Integer.parseInt(scriptArgs[scriptIndex][0]), Integer.parseInt(scriptArgs[scriptIndex][1]))) != null) {
                  Stage.beginActorMove(activeActor, parseDirection(scriptArgs[scriptIndex][2]), Integer.parseInt(scriptArgs[scriptIndex][3]), Integer.parseInt(scriptArgs[scriptIndex][4]));
                  Stage.focusPending = parseBool(scriptArgs[scriptIndex][5]);
               }

               activeActor = null;
               System.gc();
               break;
            // 66 opens a dialog for the given id with text; 67 calls openDialog with -1 and no
            // text.
            case 66:
               Stage.openDialog(Integer.parseInt(scriptArgs[scriptIndex][0]), 1, scriptArgs[scriptIndex][1]);
               break;
            case 67:
               Stage.openDialog(Integer.parseInt(scriptArgs[scriptIndex][0]), -1, "");
               break;
            // 68 covers and 69 uncovers the screen with the wipe; both wait for it.
            case 68:
               startTransition(1);
               break;
            case 69:
               startTransition(-1);
               break;
            // 70 places an actor at x, y and snaps the camera there when its fifth argument is
            // true.
            case 70:
               if ((activeActor = Stage.findActor(Integer.parseInt(scriptArgs[scriptIndex][0]), Integer.parseInt(scriptArgs[scriptIndex][1]))) != null) {
                  scriptX = Integer.parseInt(scriptArgs[scriptIndex][2]);
                  scriptY = Integer.parseInt(scriptArgs[scriptIndex][3]);
                  Stage.setActorPosition(activeActor, scriptX, scriptY);
                  if (parseBool(scriptArgs[scriptIndex][4])) {
                     Stage.snapCamera(scriptX, scriptY, activeActor.facing);
                  }
               }

               activeActor = null;
               System.gc();
               break;
            // 71 shows a caption box and waits for the 0 key.
            case 71: {
               String text = scriptArgs[scriptIndex][0];
               scriptState = 4;
               captionLines = null;
               System.gc();
               graphics.setFont(normalFont);
               captionLines = wrapText(text, 190);
               captionActive = true;
               break;
            }
            // 72 snaps the camera to the hero; actor positions keep 8 fractional bits, hence >> 8.
            case 72:
               Stage.snapCamera(Stage.actors[0].x >> 8, Stage.actors[0].y >> 8, Stage.actors[0].facing);
               break;
            // 73 sets the hero's idle pose for its facing, 74 sets Actor.enabled, and 75 passes
            // its four arguments to Stage.setActorsActive.
            case 73:
               Stage.actors[0].setAnimation(Actor.poseNone + Stage.actors[0].facing, true);
               break;
            case 74:
               Actor.enabled = parseBool(scriptArgs[scriptIndex][0]);
               break;
            case 75:
               Stage.setActorsActive(Integer.parseInt(scriptArgs[scriptIndex][0]), parseBool(scriptArgs[scriptIndex][1]), Integer.parseInt(scriptArgs[scriptIndex][2]), Integer.parseInt(scriptArgs[scriptIndex][3]));
               break;
            // 76 clears the stage: a banner, the pause key blocked, and the win banner after 100
            // frames on screen 38.
            case 76:
               frameCounter = 0;
               eventPending = true;
               showBanner("\u4efb\u52a1\u5b8c\u6210");
               setScreen(38);
               break;
            // 77 ends the stage as a loss and returns to the title.
            case 77:
               openResultScene(2);
               // paint() draws the title right after this step: its first frame is frame 1, as
               // when a screen's own case leaves for it, so that it loads its images first.
               frameCounter = 1;
               break;
            // 78 switches level: it frees the current one, sets the new level id, its chapter and
            // a random tip, and opens the loading screen.
            case 78:
               releaseGameAssets();
               Stage.levelId = Integer.parseInt(scriptArgs[scriptIndex][0]);
               introPos = 0;
               refreshStageIndex();
               tipIndex = Math.abs(Stage.random.nextInt() % 7);
               setScreen(41);
               if (loadingImage == null) {
                  loadingImage = loadImage("/load.png");
               }

               stopAllSounds();
               break;
            // 79 and 80 set up a kill quest; 80 also sets the range flag and last extra value.
            case 79:
               killQuestActive = true;
               killQuestKills = Integer.parseInt(scriptArgs[scriptIndex][0]);
               killQuestBanner = scriptArgs[scriptIndex][1];
               killQuestVariable = scriptArgs[scriptIndex][2];
               killQuestValue = Integer.parseInt(scriptArgs[scriptIndex][3]);
               killQuestActorType = Integer.parseInt(scriptArgs[scriptIndex][4]);
               killQuestFirstExtra = Integer.parseInt(scriptArgs[scriptIndex][5]);
               break;
            case 80:
               killQuestActive = true;
               killQuestWakesRange = true;
               killQuestKills = Integer.parseInt(scriptArgs[scriptIndex][0]);
               killQuestBanner = scriptArgs[scriptIndex][1];
               killQuestVariable = scriptArgs[scriptIndex][2];
               killQuestValue = Integer.parseInt(scriptArgs[scriptIndex][3]);
               killQuestActorType = Integer.parseInt(scriptArgs[scriptIndex][4]);
               killQuestFirstExtra = Integer.parseInt(scriptArgs[scriptIndex][5]);
               killQuestLastExtra = Integer.parseInt(scriptArgs[scriptIndex][6]);
               break;
            // 81 stores the text shown after the next win.
            case 81:
               pendingText = scriptArgs[scriptIndex][0];
               break;
            default:
               break;
            }

            // Exactly one command runs per frame; a command that set state 4 resumes with the
            // following command.
            ++scriptIndex;
            return;
         }

         // At the end the script becomes idle and its tables are dropped.
         scriptState = 5;
         scriptCodes = null;
         scriptArgs = null;
         scriptLength = 0;
      }

   }

   /**
    * Use only while scriptState is 3: updateScript advances scriptIndex only in that state.
    */
   public static void runScriptUntilEnd() {
      while(scriptIndex < scriptLength) {
         updateScript();
      }

   }

   /**
    * Case-insensitive; only existing variables change.
    */
   public static void setVariable(String name, int value) {
      scriptKey = name.toLowerCase();

      for(int i = 0; i < variableCount; ++i) {
         if (variableNames[i].compareTo(scriptKey) == 0) {
            variableValues[i] = value;
            break;
         }
      }

      scriptKey = null;
   }

   /**
    * Case-insensitive lookup; returns -1 for an unknown name.
    */
   private static int findVariable(String name) {
      scriptKey = name.toLowerCase();

      for(int i = 0; i < variableCount; ++i) {
         if (variableNames[i].compareTo(scriptKey) == 0) {
            scriptKey = null;
            return variableValues[i];
         }
      }

      scriptKey = null;
      return -1;
   }

   /**
    * u, d, l and r in any case give 1, 0, 2 and 3; any other text gives 0, the same as d.
    */
   private static int parseDirection(String text) {
      if (text.toLowerCase().compareTo("u") == 0) {
         return 1;
      } else if (text.toLowerCase().compareTo("d") == 0) {
         return 0;
      } else if (text.toLowerCase().compareTo("l") == 0) {
         return 2;
      } else {
         return text.toLowerCase().compareTo("r") == 0 ? 3 : 0;
      }
   }

   /**
    * Only "false", in any case, gives false; every other text gives true.
    */
   private static boolean parseBool(String text) {
      return text.toLowerCase().compareTo("false") != 0;
   }

   // Compares a script variable with another variable or a number, e.g. "count>=3".
   private static boolean evalCondition(String condition) {
      int operator = 0;
      int position = 0;

      for(int i = 0; i < comparators.length; ++i) {
         if ((position = condition.indexOf(comparators[i])) >= 0) {
            operator = i;
            break;
         }
      }

      // A condition with no operator is false.
      if (position < 0) {
         return false;
      }

      // The left side must name a variable, and an unknown name gives -1. The right side is a
      // variable if one has that name, otherwise an integer. Example: "count>=3" finds ">=" at 5
      // and compares the value of count with 3.
      int left = findVariable(condition.substring(0, position));
      String rightText = condition.substring(position + comparators[operator].length(), condition.length());
      int right;
      if ((right = findVariable(rightText)) == -1) {
         right = Integer.parseInt(rightText);
      }

      switch(operator) {
      case 0:
         return left >= right;
      case 1:
         return left > right;
      case 2:
         return left <= right;
      case 3:
         return left < right;
      case 4:
         return left == right;
      case 5:
         return left != right;
      default:
         return true;
      }
   }

   // Splits text into lines; "@cN" and "@fN" are color and font markers, "\n" or a literal "\\n" break lines.
   public static String[] wrapText(String text, int width) {
      wrapLineStart = 0;
      wrapBreakIndex = 0;
      wrapWidth = 0;
      wrapLines = 0;
      // Measuring starts with normalFont; @f markers switch the font on graphics, and the last one
      // stays in effect after return.
      graphics.setFont(normalFont);
      textLen = text.length();
      Vector lines = new Vector(80);
      int i = 0;

      while(i < textLen) {
         // Markers are skipped when measuring but stay in the returned lines for drawColoredText.
         if (i <= textLen - 3 && text.charAt(i) == '@' && (text.charAt(i + 1) == 'c' || text.charAt(i + 1) == 'f')) {
            if (text.charAt(i + 1) == 'f') {
               if (text.charAt(i + 2) == '0') {
                  graphics.setFont(smallFont);
               } else if (text.charAt(i + 2) == '1') {
                  graphics.setFont(normalFont);
               }
            }

            i += 3;
            continue;
         }

         // A line ends when its width reaches the limit, at a newline, at the last character or at
         // a backslash-n pair; on overflow the character that crossed the limit starts the next
         // line. Example: at width 200 with 12-pixel characters the 17th character reaches 204, so
         // the line keeps 16.
         if ((wrapWidth += graphics.getFont().charWidth(text.charAt(i))) >= width || text.charAt(i) == '\n' || i == textLen - 1 || text.charAt(i) == '\\' && i < textLen - 1 && text.charAt(i + 1) == 'n') {
            wrapBreakIndex = i;
            if (i == textLen - 1 && text.charAt(i) != '\n') {
               wrapBreakIndex = textLen;
            }

            lines.addElement(new String(text.substring(wrapLineStart, wrapBreakIndex)));
            // The newline itself, or both characters of a backslash-n pair, are left out of the
            // next line.
            wrapLineStart = i;
            if (text.charAt(i) == '\n') {
               ++wrapLineStart;
            }

            if (text.charAt(i) == '\\' && i < textLen - 1 && text.charAt(i + 1) == 'n') {
               wrapLineStart += 2;
               ++i;
            }

            ++wrapLines;
            wrapWidth = 0;
         }

         ++i;
      }

      String[] result = new String[lines.size()];

      for(int j = 0; j < lines.size(); ++j) {
         result[j] = (String)lines.elementAt(j);
      }

      return result;
   }

   public static void drawColoredText(String text, int anchor, int x, int y) {
      drawTextLength = text.length();
      wrapBreakIndex = -1;
      wrapLineStart = -1;
      newLineFlag = true;
      wrapWidth = 0;
      measuredWidth = 0;
      int i = 0;

      while(i < drawTextLength) {
         if (i <= drawTextLength - 3 && text.charAt(i) == '@' && (text.charAt(i + 1) == 'c' || text.charAt(i + 1) == 'f')) {
            wrapBreakIndex = i;
            if (wrapLineStart >= 0 && wrapBreakIndex - wrapLineStart > 0) {
               graphics.drawSubstring(text, wrapLineStart, wrapBreakIndex - wrapLineStart, x + wrapWidth, y, 20);
               wrapWidth = measuredWidth;
            }

            if ((colorChar = text.charAt(i + 1)) == 'f') {
               if ((colorChar = text.charAt(i + 2)) == '0') {
                  graphics.setFont(smallFont);
               } else if (colorChar == '1') {
                  graphics.setFont(normalFont);
               }
            } else if (colorChar == 'c') {
               if ((colorChar = text.charAt(i + 2)) == '0') {
                  graphics.setColor(16777215);
               } else if (colorChar == '1') {
                  graphics.setColor(65280);
               } else if (colorChar == '2') {
                  graphics.setColor(16776960);
               } else if (colorChar == '3') {
                  graphics.setColor(16711680);
               }
            }

            i += 3;
            newLineFlag = true;
            continue;
         }

         if (newLineFlag) {
            wrapLineStart = i;
            newLineFlag = false;
         }

         measuredWidth += graphics.getFont().charWidth(text.charAt(i));
         ++i;
      }

      if (wrapBreakIndex < wrapLineStart) {
         graphics.drawSubstring(text, wrapLineStart, drawTextLength - wrapLineStart, x + wrapWidth, y, 20);
      }

   }

   // Like wrapText, but odd lines use the second width.
   public static String[] splitText(String text, int evenWidth, int oddWidth) {
      wrapLineStart = 0;
      wrapBreakIndex = 0;
      wrapWidth = 0;
      wrapLines = 0;
      textLen = text.length();
      graphics.setFont(normalFont);
      Vector lines = new Vector(50);
      int i = 0;

      while(i < textLen) {
         if (i <= textLen - 3 && text.charAt(i) == '@' && (text.charAt(i + 1) == 'c' || text.charAt(i + 1) == 'f')) {
            if (text.charAt(i + 1) == 'f') {
               if (text.charAt(i + 2) == '0') {
                  graphics.setFont(smallFont);
               } else if (text.charAt(i + 2) == '1') {
                  graphics.setFont(normalFont);
               }
            }

            i += 3;
            continue;
         }

         if (text.charAt(i) != '@' || text.charAt(i) != 'c' || text.charAt(i) != 'f' || text.charAt(i) != '0' || text.charAt(i) != '1' || text.charAt(i) != '2' || text.charAt(i) != '3') {
            wrapWidth += graphics.getFont().charWidth(text.charAt(i));
         }

         // Even-numbered lines (0, 2, ...) break at evenWidth and odd ones at oddWidth. Example:
         // with 100 and 150 the first line holds up to 100 pixels and the second up to 150.
         lineLimit = evenWidth;
         if ((wrapLines & 1) == 1) {
            lineLimit = oddWidth;
         }

         if (wrapWidth >= lineLimit || text.charAt(i) == '\n' || i == textLen - 1 || text.charAt(i) == '\\' && i < textLen - 1 && text.charAt(i + 1) == 'n') {
            wrapBreakIndex = i;
            if (i == textLen - 1 && text.charAt(i) != '\n') {
               wrapBreakIndex = textLen;
            }

            lines.addElement(new String(text.substring(wrapLineStart, wrapBreakIndex)));
            wrapLineStart = i;
            if (text.charAt(i) == '\n') {
               ++wrapLineStart;
            }

            if (text.charAt(i) == '\\' && i < textLen - 1 && text.charAt(i + 1) == 'n') {
               wrapLineStart += 2;
               ++i;
            }

            ++wrapLines;
            wrapWidth = 0;
         }

         ++i;
      }

      String[] result = new String[lines.size()];

      for(int j = 0; j < lines.size(); ++j) {
         result[j] = (String)lines.elementAt(j);
      }

      return result;
   }

   /**
    * Same header skip as loadModel, then SpriteData reads the rest; null with a log on failure.
    */
   public static SpriteData loadAnimData(String path, int index) {
      try {
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         stream.skipBytes(4);
         stream.readUnsignedShort();
         stream.skip(0L);
         stream.skip((long)(stream.readInt() - 4 - 2 - 4));
         SpriteData data = new SpriteData();
         data.load(stream);
         stream.close();
         System.gc();
         return data;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("load animation ").append(path).append(" index =").append(0).append("  error!!!!!!!!!!!!!").toString());
         return null;
      }
   }

   /**
    * Starts a wipe and makes the script wait. Covering starts at the left (front stripe at 0,
    * solid edge at -35) moving right at 30; uncovering starts past the right edge (275 and 240)
    * moving left at 30.
    */
   private static void startTransition(int direction) {
      wipeDir = direction;
      scriptState = 4;
      if (wipeDir > 0) {
         wipeX = 0;
         wipeEdge = -35;
         wipeSpeed = 30;
      } else {
         wipeX = 275;
         wipeEdge = 240;
         wipeSpeed = -30;
      }

      wipeActive = true;
      wipeRunning = true;
   }

   // Striped wipe that covers the screen (direction > 0) or uncovers it.
   private static void drawTransition() {
      if (wipeRunning) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         if (wipeDir > 0) {
            if (wipeEdge >= 275) {
               wipeActive = false;
               scriptState = 3;
            }

            if (wipeEdge > 0) {
               graphics.fillRect(0, 0, wipeEdge, 320);
            }

            wipeBar = 5;

            for(int x = wipeX; x > wipeEdge; x -= wipeBar + 10) {
               graphics.fillRect(x - wipeBar, 0, wipeBar, 320);
               if ((wipeBar += 10) > 15) {
                  wipeBar = 15;
               }
            }

            if (--wipeSpeed < 5) {
               wipeSpeed = 5;
            }

            wipeX += wipeSpeed;
            wipeEdge += wipeSpeed;
            return;
         }

         if (wipeX <= -35) {
            wipeActive = false;
            wipeRunning = false;
            scriptState = 3;
         }

         if (wipeEdge > 0) {
            graphics.fillRect(0, 0, wipeEdge, 320);
         }

         wipeBar = 5;

         for(int x = wipeX; x > wipeEdge; x -= wipeBar + 10) {
            graphics.fillRect(x - wipeBar, 0, wipeBar, 320);
            if ((wipeBar += 10) > 15) {
               wipeBar = 15;
            }
         }

         if (++wipeSpeed > -5) {
            wipeSpeed = -5;
         }

         wipeX += wipeSpeed;
         wipeEdge += wipeSpeed;
      }

   }

   private static void loadArmData() {
      try {
         DataInputStream stream = new DataInputStream("/arm.zhaoyun".getClass().getResourceAsStream("/arm.zhaoyun"));
         armCount = stream.readShort();
         armData = new byte[armCount * (armStride << 1)];
         armNames = new String[armCount];
         armDescs = new String[armCount];
         stream.readFully(armData, 0, armData.length);
         stream.close();
         System.gc();
      } catch (Exception e) {
         System.out.println("Load arm data is error...");
      }

   }

   // Weapon names and descriptions, separated by '|' and alternating name / description.
   private static void loadArmText() {
      try {
         DataInputStream stream = new DataInputStream("/arm.b".getClass().getResourceAsStream("/arm.b"));
         if ((armCount = stream.available()) > 0) {
            byte[] raw = new byte[armCount];
            stream.readFully(raw, 0, raw.length);
            armRaw = decodeUnicodeBytes(raw, 0, raw.length);
            stream.close();
            armText = new String(armRaw, 0, armRaw.length, "UTF-8");
            armRaw = null;
            System.gc();
         } else {
            stream.close();
         }

         if (armText != null) {
            armTextIndex = 0;
            armTextStart = 0;

            for(int i = 0; i < armText.length(); ++i) {
               if (armText.charAt(i) == '|') {
                  if (armTextIndex % 2 == 0) {
                     armNames[armTextIndex >> 1] = new String(armText.substring(armTextStart, i));
                  } else {
                     armDescs[armTextIndex >> 1] = new String(armText.substring(armTextStart, i));
                  }

                  ++armTextIndex;
                  armTextStart = i + 1;
               }
            }

            armText = null;
         }

         System.gc();
      } catch (Exception e) {
         System.out.println("Load arm des is error...");
      }

   }

   // Converts big-endian UTF-16 bytes to UTF-8.
   private static byte[] decodeUnicodeBytes(byte[] data, int offset, int length) {
      byte[] buffer = new byte[length / 2 * 3];
      int count = 0;

      for(int i = 0; i < length + 0; i += 2) {
         int high = data[i];
         int low = data[i + 1];
         if (high < 0) {
            high += 256;
         }

         if (low < 0) {
            low += 256;
         }

         int code;
         if ((code = (high & 255) << 8 | low & 255) >= 0 && code <= 127) {
            buffer[count++] = (byte)code;
         } else if (code >= 128 && code <= 2047) {
            buffer[count++] = (byte)(192 | code >> 6 & 31);
            buffer[count++] = (byte)(128 | code & 63);
         } else if (code >= 2048 && code <= 65535) {
            buffer[count++] = (byte)(224 | code >> 12);
            buffer[count++] = (byte)(128 | code >> 6 & 63);
            buffer[count++] = (byte)(128 | code & 63);
         }
      }

      byte[] result = new byte[count];
      System.arraycopy(buffer, 0, result, 0, result.length);
      System.gc();
      return result;
   }

   public static int getArmValue(int arm, int field) {
      armOffset = arm * (armStride << 1) + (field << 1);
      return armData[armOffset] << 8 | armData[armOffset + 1] & 255;
   }

   // Saves or loads the highest unlocked stage.
   private static void setSoundsAndSave(boolean save) {
      openRecordStore("mfzhaoyunkey");
      byte[] record = new byte[1];

      try {
         if (recordStore != null) {
            if (save) {
               record[0] = (byte)unlockedStage;
               if (recordStore.getNumRecords() == 0) {
                  recordStore.addRecord(record, 0, record.length);
               } else {
                  recordStore.setRecord(1, record, 0, record.length);
               }
            } else if (recordStore.getNumRecords() > 0) {
               recordStore.getRecord(1, record, 0);
               unlockedStage = record[0];
            } else {
               unlockedStage = 1;
            }
         }
      } catch (Exception e) {
         System.out.println("Save/Load sound setting failed..");
      }

      saveSoundSettings();
   }

   private static void setAudioSettings(boolean save) {
      openRecordStore("mfzhaoyunsnd");

      try {
         if (recordStore != null) {
            if (save) {
               saveSoundBuf[0] = (byte)(musicOn ? 1 : 0);
               saveSoundBuf[1] = (byte)(sfxOn ? 1 : 0);
               saveSoundBuf[2] = (byte)volume;
               if (recordStore.getNumRecords() == 0) {
                  recordStore.addRecord(saveSoundBuf, 0, saveSoundBuf.length);
               } else {
                  recordStore.setRecord(1, saveSoundBuf, 0, saveSoundBuf.length);
               }
            } else if (recordStore.getNumRecords() > 0) {
               recordStore.getRecord(1, saveSoundBuf, 0);
               musicOn = saveSoundBuf[0] == 1;
               sfxOn = saveSoundBuf[1] == 1;
               volume = saveSoundBuf[2];
            } else {
               musicOn = true;
               sfxOn = false;
               volume = 5;
            }
         }
      } catch (Exception e) {
         System.out.println("Save/Load sound setting failed..");
      }

      saveSoundSettings();
   }

   // Saves or loads the player's stats, billing counters and weapons.
   public static void setAutoSave(boolean save) {
      openRecordStore("mfzhaoyunlevel");

      try {
         saveLevelPos = 0;
         if (save) {
            writeShort(saveLevelBuf, saveLevelPos, player.experienceLevel);
            saveLevelPos += 2;
            writeShort(saveLevelBuf, saveLevelPos, player.experience);
            saveLevelPos += 2;
            writeShort(saveLevelBuf, saveLevelPos, player.maxHp);
            saveLevelPos += 2;
            writeShort(saveLevelBuf, saveLevelPos, player.attack);
            saveLevelPos += 2;
            writeShort(saveLevelBuf, saveLevelPos, player.armor);
            saveLevelPos += 2;
            writeShort(saveLevelBuf, saveLevelPos, claimedFlags[0]);
            saveLevelPos += 2;
            writeShort(saveLevelBuf, saveLevelPos, claimedFlags[1]);
            saveLevelPos += 2;
            writeShort(saveLevelBuf, saveLevelPos, sentCounts[0]);
            saveLevelPos += 2;
            writeShort(saveLevelBuf, saveLevelPos, sentCounts[1]);
            saveLevelPos += 2;
            saveLevelBuf[saveLevelPos++] = (byte)equippedWeapon;

            for(int i = 0; i < bagSlots.length; ++i) {
               saveLevelBuf[saveLevelPos++] = (byte)bagSlots[i];
            }

            if (recordStore.getNumRecords() == 0) {
               recordStore.addRecord(saveLevelBuf, 0, saveLevelPos);
            } else {
               recordStore.setRecord(1, saveLevelBuf, 0, saveLevelPos);
            }
         } else {
            if (recordStore.getNumRecords() > 0) {
               recordStore.getRecord(1, saveLevelBuf, 0);
               player.experienceLevel = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               player.experience = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               player.maxHp = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               player.attack = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               player.armor = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               claimedFlags[0] = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               claimedFlags[1] = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               sentCounts[0] = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               sentCounts[1] = readUnsignedInt16(saveLevelBuf, saveLevelPos);
               saveLevelPos += 2;
               // The equipped weapon byte is read back as unsigned, from 0 to 255. Bag bytes keep
               // their sign, so a free slot (-1) reads back as -1.
               equippedWeapon = saveLevelBuf[saveLevelPos++] & 255;

               for(int i = 0; i < bagSlots.length; ++i) {
                  bagSlots[i] = saveLevelBuf[saveLevelPos++];
               }

               bagCount = countBagWeapons();
            }

            displayMaxHp = player.maxHp;
            displayAttack = player.attack;
            displayDefense = player.armor;
         }
      } catch (Exception e) {
         System.out.println("saveLevelRecord is error...");
      }

      saveSoundSettings();
   }

   private static void openRecordStore(String name) {
      try {
         recordStore = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         System.out.println("Open RecordStore is failed..");
      }

   }

   // Closes the currently open record store.
   public static void saveSoundSettings() {
      try {
         if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
         }
      } catch (Exception e) {
         System.out.println("Close RecordStore is failed..");
      }

   }

   private static void writeShort(byte[] data, int offset, int value) {
      data[offset++] = (byte)(value >> 8);
      data[offset] = (byte)value;
   }

   private static int readUnsignedInt16(byte[] data, int offset) {
      return (data[offset] & 255) << 8 | data[offset + 1] & 255;
   }

   public static void drawRegionPiece(Graphics target, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      target.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
   }
}
