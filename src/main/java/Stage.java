/*
 * Keeps one stage's state in static fields and runs its per-frame work: actor thinking and
 * projectile hits on the hero, the HUD and hit counters, two sliding dialog panels, scripted actor
 * walks, camera easing, and a wrapping tile buffer for the ground layer. Loading is spread over
 * frames: runLoadStep switches on GameCanvas.frameCounter to read animations, then actors and
 * scripts, then the map, then places the camera and runs two entry scripts before changing screen.
 * Positions of actors, effects and camera targets are fixed-point with 8 fraction bits. The
 * drawing methods reuse shared scratch fields such as offsetX, tileIndex and the slice fields, so
 * none of those hold a value from one call to the next.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only runLoadStep, unloadScene and loadScripts are instance methods; all other members are
 * static, so an instance is needed only to drive loading and unloading.
 */
public final class Stage {

	/**
	 * Read in load step 7 from /anim.bin; entry k is meant to pair with animImages[k], and a count
	 * mismatch between the two files is only logged.
	 */
	public static SpriteData[] animations;

	public static Image[] animImages;

	/**
	 * actors holds the whole scene with the hero at index 0; visibleActors holds every actor not
	 * on layer 1, only its first visibleCount slots are filled, and updateScene reorders those
	 * slots by y each frame.
	 */
	public static Actor[] actors;
	public static Actor[] visibleActors;
	public static int visibleCount = 0;

	/**
	 * Layer 1 actors, drawn under the sorted ones; only the first hiddenCount slots are filled.
	 */
	private static Actor[] hiddenActors;
	private static int hiddenCount = 0;

	/**
	 * hero is always actors[0] and is built as a PlayerActor; cameraActor is the last type 1 actor
	 * read, and drawDialog draws it as the lower panel's portrait.
	 */
	public static PlayerActor hero;
	public static Actor cameraActor;

	public static Animator jianSprite;

	public static Image[] jianImages;

	static Random random = new Random();

	// Preloads the system fonts.
	static {
		// Requests the plain system font in the MIDP small, medium and large sizes once, when the
		// class loads.
		Font.getFont(0, 0, 8);
		Font.getFont(0, 0, 0);
		Font.getFont(0, 0, 16);
	}

	/**
	 * tickActors and updateScene both index entries 0 to 49 of this pool, so it is assumed to hold
	 * at least 50 effects.
	 */
	static SpritePool effectPool = new SpritePool();

	/**
	 * Set from GameCanvas.graphics by drawHud; drawText draws through this field, so it has to run
	 * after drawHud has set it at least once.
	 */
	private static Graphics graphics = null;

	private static int hpIconW;
	private static int hpIconH;
	private static int hpIndicatorW;
	private static int hpIndicatorH;

	private static int hpBarMaxW;
	private static int hpBarW;
	private static int hpBarX;

	/**
	 * Source rectangles in groups of four ints (x, y, width, height), entry n starting at index
	 * n*4. Entry 0 frames the enemy HP panel inside hpImage; the entries picked by tileIndex or by
	 * the dialog type cut portraits out of headImage.
	 */
	private static int[] glyphRects = { 0, 0, 140, 46, 0, 0, 50, 34, 50, 0, 50, 34, 100, 0, 50, 34, 150, 0, 50, 34, 0,
		34, 50, 34, 50, 34, 50, 34, 100, 34, 50, 34, 150, 34, 50, 34, 0, 68, 50, 34, 50, 68, 50, 34, 100, 68, 50,
		34, 150, 68, 50, 34, 0, 102, 50, 34, 50, 102, 50, 34, 100, 102, 50, 34, 150, 102, 50, 34, 0, 136, 50, 34,
		50, 136, 50, 34, 100, 136, 50, 34, 150, 136, 50, 34, 0, 170, 50, 34, 50, 170, 50, 34, 100, 170, 50, 34, 150,
		170, 50, 34 };

	/**
	 * Cleared at the start of tickActors; whenever it is true at drawHud time, the combo timer
	 * Actor.globalTime is moved to the current frame start, which keeps the combo alive.
	 */
	public static boolean comboShown = false;

	private static String numberText;

	/**
	 * Counts drawHud calls while energy is full; the full-energy strip shows on two of every four
	 * ticks, and the counter wraps to 0 after passing 1000.
	 */
	private static int blinkTick = 0;

	/**
	 * Scratch state for drawText: pen position, current glyph entry, text length and current
	 * character.
	 */
	private static int drawX;
	private static int drawY;
	private static int glyphIndex;
	private static int textLength;
	private static int currentChar;

	/**
	 * Screen size and panel layout scratch, rewritten by drawHud, openDialog and drawDialog every
	 * call.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static int panelHalfWidth;
	private static int panelHeight;
	private static int offsetX;
	private static int offsetY;
	private static int lineOffsetY;

	/**
	 * Lower-panel portrait slide: slideX moves by slideSpeed toward slideEndX while slideInward is
	 * set; leftOpen and rightOpen tell which of the two panels is shown.
	 */
	private static int slideX = 0;
	private static int slideY = 0;
	private static int slideSpeed = 0;
	private static int slideEndX = 0;
	private static boolean slideInward = false;
	private static boolean leftOpen;
	private static boolean rightOpen;
	/**
	 * Frames since each panel opened (index 0 lower, 1 upper); scrolling is refused until a
	 * counter reaches 20, and only openDialog resets them.
	 */
	private static int[] scrollCounters = new int[2];

	/**
	 * Upper-panel portrait slide, moving rightX toward rightTargetX while rightSliding is set.
	 */
	private static int rightX = 0;
	private static int rightY = 0;
	private static int rightSpeed = 0;
	private static int rightTargetX = 0;
	private static boolean rightSliding = false;

	/**
	 * Lower text box slide; leftX is the right edge of the box, which grows from the left edge of
	 * the screen.
	 */
	private static int leftX = 0;
	private static int leftY = 0;
	private static int leftSpeed = 0;
	private static int leftTargetX = 0;
	private static boolean leftSliding = false;

	/**
	 * Upper speech bubble slide; bubbleX is the left edge of the bubble, which grows from the
	 * right edge of the screen.
	 */
	private static int bubbleX = 0;
	private static int bubbleY = 0;
	private static int bubbleSpeed = 0;
	private static int bubbleTargetX = 0;
	private static boolean bubbleSliding = false;

	/**
	 * Wrapped text of each panel; ScrollStart is the first shown line, VisibleLines is 1 or 2, and
	 * ScrollEnd is the last even start index.
	 */
	private static String[] leftLines = null;
	private static int leftScrollStart;
	private static int leftVisibleLines;
	private static int leftScrollEnd;
	private static String[] rightLines = null;
	private static int rightScrollStart;
	private static int rightVisibleLines;
	private static int rightScrollEnd;

	/**
	 * Bit 1 lets the lower panel scroll and bit 2 the upper one; opening sets the panel's bit and
	 * starting to close sets it to 0.
	 */
	private static int dialogMode = 0;
	private static int dialogType = 0;
	static boolean dialogActive = false;
	private static int dialogDirection = 1;

	/**
	 * Scratch for the three-slice and nine-slice painters: slice size, counts and the target
	 * Graphics.
	 */
	private static int sliceWidth = 0;
	private static int sliceHeight = 0;
	private static Graphics sliceGraphics = null;
	private static int sliceCount = 0;
	private static int sliceCols = 0;
	private static int sliceRows = 0;

	/**
	 * State of the scripted walk begun by beginActorMove; the targets are fixed-point.
	 */
	private static boolean actorMoving = false;
	private static Actor movingActor = null;
	private static int moveTargetX;
	private static int moveTargetY;

	/**
	 * Respawns granted during the current updateScene call, capped at 10.
	 */
	private static int nearbyCount = 0;
	private static long lastUpdateTime = 0L;

	/**
	 * pendingLevel is captured in load step 1 and drives every file read; levelId is updated only
	 * in step 23, after script 0 has run.
	 */
	public static int levelId;
	public static int pendingLevel;

	private static int animCount;
	/**
	 * True only while actor 0, the hero, is being read in loadSceneActors.
	 */
	public static boolean loadingHero = false;

	/**
	 * Each holds the last actor read whose extra equals 101, 102 or 103, or null if none; they are
	 * not cleared between loads.
	 */
	public static Actor dropTemplate101 = null;
	public static Actor dropTemplate102 = null;
	public static Actor dropTemplate103 = null;

	/**
	 * Scratch arrays for addActor, which grows both actor lists by one.
	 */
	private static Actor[] expandedActors = null;
	private static Actor[] expandedVisible = null;
	private static int oldActorCount = 0;

	/**
	 * scriptCodes[i][j] is the first character of entry j of script i; scripts[i][j] holds its
	 * comma-separated arguments, or null when the entry has no arguments.
	 */
	public static String[][][] scripts = null;
	public static byte[][] scriptCodes = null;

	private static int blockCount;

	/**
	 * Top-left of the view in map pixels, clamped by updateCamera to the range 0 to camMax.
	 */
	public static int camX;
	public static int camY;

	/**
	 * Largest camera position; for a map 40 tiles wide, camMaxX = 640 - 240 - 1 = 399.
	 */
	private static int camMaxX;
	private static int camMaxY;

	/**
	 * Extra per-frame camera step after a facing change: the counter on the new facing's axis is
	 * set to 10 and loses 1 per frame down to 1, and camDir gives its sign.
	 */
	private static int camStepX = 0;
	private static int camStepY = 0;
	private static int camCounterX = 0;
	private static int camCounterY = 0;
	private static int camDirX = 1;
	private static int camDirY = 1;
	/**
	 * Starts at a value no facing in use equals, so the first updateCamera call counts as a change
	 * of direction.
	 */
	private static int lastCamDir = -100;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int focusDir;
	/**
	 * Set by requestCameraFocus; while set on screens 40 or 41 the camera aims at cameraTargetX
	 * and cameraTargetY, or at movingActor if one is walking.
	 */
	static boolean focusPending = false;
	private static int camDir = 0;
	/**
	 * When set, drawMapView redraws every visible tile into mapBuffer instead of only the newly
	 * exposed strips.
	 */
	private static boolean cameraDirty;

	private static int[] layerTilesets;
	private static Image[] layerImages;

	/**
	 * Map size in 16-pixel tiles, taken from layer 0; every layer array holds mapCols * mapRows
	 * cells.
	 */
	public static int mapCols;
	public static int mapRows;
	/**
	 * Tiles per row of each layer's tileset image, its width divided by 16.
	 */
	private static int[] tilesPerRow;

	/**
	 * Cell codes indexed [layer][row * mapCols + col]; only layer 0 is drawn here.
	 */
	public static short[][] mapLayers;
	private static int layerIndex = 0;
	public static int topLayer = 2;

	/**
	 * Tile range currently stored in mapBuffer, compared with the visible range to find which
	 * strips are new.
	 */
	private static int drawnMinCol;
	private static int drawnMinRow;
	private static int drawnMaxCol;
	private static int drawnMaxRow;

	/**
	 * A ring buffer of 17 by 22 tiles (272 by 352 pixels): tile (col, row) is stored at (col % 17,
	 * row % 22). A 240 by 320 view spans at most 16 columns and 21 rows, so visible tiles never
	 * share a slot.
	 */
	private static Image mapBuffer;
	private static Graphics mapBufferGraphics;

	public static int stageCounter = 0;
	public static int stageValue = 0;
	public static int stageExtra = 0;
	public static int stageStep = 1;
	public static int mapFrameCount = 0;

	/**
	 * Visible tile range for this frame, inclusive, clamped to the map.
	 */
	private static int tileMinCol;
	private static int tileMinRow;
	private static int tileMaxCol;
	private static int tileMaxRow;

	/**
	 * View position inside the ring buffer; noWrapX is false when the view runs past the buffer's
	 * right edge and wraps to its left edge, noWrapY likewise for rows.
	 */
	private static int viewX;
	private static int viewY;
	private static int viewEndX;
	private static int viewEndY;
	private static boolean noWrapX;
	private static boolean noWrapY;
	private static int splitWidth;
	private static int splitHeight;

	/**
	 * Scratch for drawTileRegion; tileIndex is also used by drawHud and drawDialog as a glyph or
	 * portrait entry.
	 */
	private static int tileCol;
	private static int tileRow;
	private static int tileCode;
	private static int screenTileX;
	private static int screenTileY;
	private static int tileIndex;
	private static int tileFlip;
	private static int tileSrcX;
	private static int tileSrcY;

	/**
	 * Runs one logic step: every actor that is active or has pendingSpawn set is updated, then
	 * each live effect is tested against the hero, applied as a hit, and moved or expired.
	 */
	public static void tickActors() {
		comboShown = false;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].isActive() || actors[i].pendingSpawn) {
				// Type 11 actors patrol on screen 38 while their action is within 3 to 5 and think
				// otherwise; type 19 actors only run updateMelee on screen 38 and never think.
				if (actors[i].type == 11) {
					if (actors[i].sprite.isActionWithin(3, 5)) {
						if (GameCanvas.screenId == 38) {
							actors[i].updatePatrol();
						}
					} else {
						actors[i].think();
					}
				} else if (actors[i].type == 19) {
					if (GameCanvas.screenId == 38) {
						actors[i].updateMelee();
					}
				} else {
					actors[i].think();
				}
			}
		}
		// Effects are tested only against actors[0], the hero.
		Actor target = actors[0];
		for (int i = 0; i < 50; i++) {
			if (!effectPool.pool[i].free) {
				Effect effect = effectPool.pool[i];
				// Boxes are four values per frame (left, top, right, bottom offsets from the
				// owner's position), so frameId * 4 is the first of them.
				int effectBox = effect.sprite.frameId << 2;
				int targetBox = target.sprite.frameId << 2;
				byte[] effectBoxes = effect.sprite.sheet.groupAttackBoxes;
				short[] targetBoxes = target.sprite.sheet.groupBoxes;
				boolean hit = false;
				// A box of zero or negative width or height on either side means no hit this
				// frame.
				if (effectBoxes[effectBox + 2] - effectBoxes[effectBox] > 0
						&& effectBoxes[effectBox + 3] - effectBoxes[effectBox + 1] > 0
						&& targetBoxes[targetBox + 2] - targetBoxes[targetBox] > 0
						&& targetBoxes[targetBox + 3] - targetBoxes[targetBox + 1] > 0) {
					// Uses the extent of whichever box starts further left (or higher, for
					// overlapHeight); the boxes overlap when their starting edges are at most that
					// far apart, touching counts. Example: effect box from x 100, width 10, hero
					// box from x 108: the effect is left, so 8 <= 10 is an overlap on x.
					int overlapWidth = (effect.posX >> 8) + effectBoxes[effectBox] < (target.x >> 8)
							+ targetBoxes[targetBox] ? effectBoxes[effectBox + 2]
									- effectBoxes[effectBox]
									: targetBoxes[targetBox + 2] - targetBoxes[targetBox];
					int overlapHeight = (effect.posY >> 8) + effectBoxes[effectBox + 1] < (target.y >> 8)
							+ targetBoxes[targetBox + 1] ? effectBoxes[effectBox + 3]
									- effectBoxes[effectBox + 1]
									: targetBoxes[targetBox + 3] - targetBoxes[targetBox + 1];
					hit = Math.abs((target.x >> 8) + targetBoxes[targetBox]
							- ((effect.posX >> 8) + effectBoxes[effectBox])) <= overlapWidth
							&& Math.abs((target.y >> 8) + targetBoxes[targetBox + 1]
									- ((effect.posY >> 8) + effectBoxes[effectBox + 1])) <= overlapHeight;
				}
				// A hit is applied only when isNotBusyWith accepts the two poses; otherwise the
				// effect keeps flying through.
				if (hit && target.sprite.isNotBusyWith(Actor.poseRangeExtra, Actor.poseJump)) {
					// Damage is random in [0, owner attack minus the hero's defence), or 0 to 3 when
					// that range is empty or negative. Example: attack 12 and defence 5 give 0 to 6.
					int damage = effect.owner.attack - GameCanvas.displayDefense;
					int roll = Math.abs(Actor.rng.nextInt());
					if (damage <= 0) {
						damage = roll & 3;
					} else {
						damage = roll % damage;
					}
					// The damage number appears 50 pixels above the hero's position.
					target.showText(String.valueOf(Math.abs(damage)), target.x >> 8, (target.y >> 8) - 50);
					target.changeHp(-damage, true);
					target.defeated = target.isDead();
					target.setAnimation(Actor.poseRangeExtra + target.facing, false);
					// The hit effect frees the projectile, so the block below neither moves nor
					// ages it again this frame.
					target.overlay.setAction(18, false);
					effect.free = true;
				}
				// Live effects replay their action, move by their velocity, and are freed once
				// frameIndex passes frameDelay.
				if (!effect.free) {
					effect.setAction(effect.sprite.actionId, false);
					effect.posX += effect.velX;
					effect.posY += effect.velY;
					if (++effect.frameIndex > effect.frameDelay) {
						effect.free = true;
					}
				}
			}
		}
	}

	/**
	 * Draws the hero's HP and energy bars at the bottom left, the attacker's portrait and HP bar
	 * at the top right, the combo counter, and the total hit count at the bottom right.
	 */
	public static void drawHud() {
		graphics = GameCanvas.graphics;
		screenWidth = 240;
		screenHeight = 320;
		// Only the left half of the panel image, plus 2 pixels, is shown; a 200-pixel-wide image
		// gives panelHalfWidth 102.
		panelHalfWidth = (GameCanvas.hpBarImages[0].getWidth() >> 1) + 2;
		panelHeight = GameCanvas.hpBarImages[0].getHeight();
		offsetX = 0;
		offsetY = screenHeight - panelHeight;
		graphics.setClip(offsetX, offsetY, panelHalfWidth, panelHeight);
		graphics.drawImage(GameCanvas.hpBarImages[0], offsetX, offsetY, 20);
		hpBarMaxW = 82;
		hpIconW = GameCanvas.hpBarImages[1].getWidth();
		hpIconH = GameCanvas.hpBarImages[1].getHeight();
		hpIndicatorW = 77;
		hpIndicatorH = 4;
		// The bar frame sits right of the panel, bottom-aligned, and is clipped to leave out its
		// lowest 17 rows.
		graphics.setClip(panelHalfWidth, screenHeight - hpIconH, hpIconW, hpIconH - 17);
		graphics.drawImage(GameCanvas.hpBarImages[1], panelHalfWidth, screenHeight - hpIconH, 20);
		// hpBarW is the width of the lost HP, painted from the bar's right end with a lower row of
		// the same image. Example: hp 30 of 120 gives 82 - 82*30/120 = 82 - 20 = 62, starting 26
		// pixels into the bar.
		hpBarW = hpBarMaxW - hpBarMaxW * hero.hp / GameCanvas.displayMaxHp;
		hpBarX = panelHalfWidth + 6 + hpBarMaxW - hpBarW;
		graphics.setClip(hpBarX, screenHeight - hpIconH + 3, hpBarW, hpIndicatorH);
		graphics.drawImage(GameCanvas.hpBarImages[1], hpBarX, screenHeight - hpIconH - 16, 20);
		// Energy uses the same lost-part scheme on a 77-pixel bar 9 pixels lower.
		hpBarW = hpIndicatorW - hpIndicatorW * Actor.energy / GameCanvas.displayEnergy;
		hpBarX = panelHalfWidth + 14 + hpIndicatorW - hpBarW;
		if (Actor.energy < GameCanvas.displayEnergy) {
			graphics.setClip(hpBarX, screenHeight - hpIconH + 12, hpBarW, hpIndicatorH);
			graphics.drawImage(GameCanvas.hpBarImages[1], hpBarX, screenHeight - hpIconH - 11, 20);
		} else {
			// At full energy the bar strip blinks: it is drawn on ticks 0 and 1 of every 4.
			if (blinkTick % 4 < 2) {
				graphics.setClip(panelHalfWidth, screenHeight - hpIconH + 10, hpIconW, 9);
				graphics.drawImage(GameCanvas.hpBarImages[1], panelHalfWidth, screenHeight - hpIconH - 17, 20);
			}
			if (blinkTick > 1000) {
				blinkTick = 0;
			} else {
				blinkTick = blinkTick + 1;
			}
		}
		if (hero.attackerRef != null) {
			// Picks the attacker's portrait entry by actor type and, for types 5 and 18, by level;
			// any other type keeps whatever tileIndex last held.
			switch (hero.attackerRef.type) {
				case 3:
					tileIndex = 3;
					break;
				case 4:
					tileIndex = 20;
					break;
				case 5:
					if (levelId == 4) {
						tileIndex = 21;
					} else if (levelId == 15 || levelId == 3) {
						tileIndex = 8;
					} else if (levelId == 19) {
						tileIndex = 10;
					} else if (levelId == 20) {
						tileIndex = 11;
					} else if (levelId == 22) {
						tileIndex = 12;
					} else if (levelId == 26) {
						tileIndex = 19;
					} else if (levelId == 28) {
						tileIndex = 21;
					} else if (levelId == 30) {
						tileIndex = 22;
					} else {
						tileIndex = 2;
					}
					break;
				case 8:
					tileIndex = 1;
					break;
				case 11:
					tileIndex = 3;
					break;
				case 18:
					if (levelId == 5) {
						tileIndex = 22;
					} else if (levelId == 16) {
						tileIndex = 7;
					} else if (levelId == 21) {
						tileIndex = 13;
					} else {
						tileIndex = 6;
					}
					break;
				case 19:
					tileIndex = 20;
					break;
				default:
					break;
			}
			// The HP panel sits left of the portrait, 86 pixels plus the portrait width from the
			// right edge.
			offsetX = screenWidth - glyphRects[(tileIndex << 2) + 2] - 86;
			offsetY = 0;
			graphics.setClip(offsetX, offsetY, glyphRects[2], glyphRects[3]);
			graphics.drawImage(GameCanvas.hpImage, offsetX - glyphRects[0], offsetY - glyphRects[1], 20);
			hpBarMaxW = 68;
			hpIconH = 6;
			// Same lost-part scheme on a 68-pixel bar; attacker hp 25 of 50 gives 68 - 34 = 34
			// pixels painted over.
			hpBarW = hpBarMaxW - hpBarMaxW * hero.attackerRef.hp / hero.attackerRef.maxHp;
			hpBarX = offsetX + 7 + hpBarMaxW - hpBarW;
			graphics.setClip(hpBarX, offsetY + 5, hpBarW, hpIconH);
			graphics.drawImage(GameCanvas.hpBarImages[1], hpBarX, offsetY - 14, 20);
			// The portrait is drawn flush with the right screen edge, over the panel's right end.
			offsetX = screenWidth - glyphRects[(tileIndex << 2) + 2];
			graphics.setClip(offsetX, offsetY, glyphRects[(tileIndex << 2) + 2], glyphRects[(tileIndex << 2) + 3]);
			graphics.drawImage(GameCanvas.headImage, offsetX - glyphRects[tileIndex << 2], offsetY - glyphRects[(tileIndex << 2) + 1], 20);
		}
		// Each frame with comboShown set restarts the 3-second window; after 3 seconds without one
		// the combo count is reset.
		if (comboShown) {
			Actor.globalTime = GameCanvas.frameStartMs;
		}
		if (GameCanvas.frameStartMs - Actor.globalTime > 3000L) {
			Actor.hitTicks = 0;
			comboShown = false;
		}
		int numberFont;
		// For the first 200 ms after a refresh the count is drawn with the glyph set starting at
		// entry 48 at its base position, afterwards with the set at 37 shifted 2 pixels right and
		// down.
		if (GameCanvas.frameStartMs - Actor.globalTime > 200L) {
			numberFont = 37;
		} else {
			numberFont = 48;
		}
		// The combo counter shows only from 3 hits on.
		if (Actor.hitTicks >= 3) {
			offsetX = 160;
			offsetY = 70;
			numberText = null;
			numberText = String.valueOf(Actor.hitTicks);
			tileIndex = 26;
			// Right-aligns the digits so they end 2 pixels before the word sprite; every digit is
			// taken to be as wide as glyph entry 14 (index 58 = 14*4 + 2).
			offsetX = 40 + GameCanvas.fightWordSprite.sheet.shapeVertices[0][(tileIndex << 2) + 2] - 20 - numberText.length()
					* GameCanvas.fightWordSprite.sheet.shapeVertices[0][58] - 2;
			if (numberFont == 37) {
				drawText(numberText, offsetX + 2, offsetY + 2, 37);
			} else {
				drawText(numberText, offsetX, offsetY, 48);
			}
			offsetX = 40 + GameCanvas.fightWordSprite.sheet.shapeVertices[0][(tileIndex << 2) + 2] - 20;
			GameCanvas.fightWordSprite.setAction(0, false);
			GameCanvas.fightWordSprite.draw(GameCanvas.fightWordImages, offsetX + 10, offsetY + 5);
		}
		offsetX = 160;
		offsetY = screenHeight - GameCanvas.hpBarImages[1].getHeight() - 10;
		numberText = null;
		numberText = String.valueOf(Actor.totalHits);
		tileIndex = 26;
		// The total hit count is right-aligned against the word sprite the same way, using glyph
		// set 10.
		offsetX = screenWidth - GameCanvas.fightWordSprite.sheet.shapeVertices[0][(tileIndex << 2) + 2] - 20 - numberText.length()
				* GameCanvas.fightWordSprite.sheet.shapeVertices[0][58] - 2;
		drawText(numberText, offsetX, offsetY, 10);
		offsetX = screenWidth - GameCanvas.fightWordSprite.sheet.shapeVertices[0][(tileIndex << 2) + 2] - 20;
		GameCanvas.fightWordSprite.setAction(1, false);
		GameCanvas.fightWordSprite.draw(GameCanvas.fightWordImages, offsetX, offsetY);
	}

	/**
	 * Draws text one glyph at a time from fightWordImages[0], clipping to each glyph's rectangle
	 * and advancing by its width. '+' uses entry 68, '*' entry 70, and a digit d entry glyphBase +
	 * d, so "12" with base 10 draws entries 11 and 12; other characters give entries the table may
	 * not have.
	 */
	static void drawText(String text, int x, int y, int glyphBase) {
		textLength = text.length();
		drawX = x;
		drawY = y;
		for (int i = 0; i < textLength; i++) {
			if ((currentChar = text.charAt(i)) == 43) {
				glyphIndex = 68;
			} else if (currentChar == 42) {
				glyphIndex = 70;
			} else {
				glyphIndex = currentChar - 48 + glyphBase;
			}
			graphics.setClip(drawX, drawY, GameCanvas.fightWordSprite.sheet.shapeVertices[0][(glyphIndex << 2) + 2],
					GameCanvas.fightWordSprite.sheet.shapeVertices[0][(glyphIndex << 2) + 3]);
			graphics.drawImage(GameCanvas.fightWordImages[0], drawX - GameCanvas.fightWordSprite.sheet.shapeVertices[0][glyphIndex << 2],
					drawY - GameCanvas.fightWordSprite.sheet.shapeVertices[0][(glyphIndex << 2) + 1], 20);
			drawX = drawX + GameCanvas.fightWordSprite.sheet.shapeVertices[0][(glyphIndex << 2) + 2];
		}
	}

	/**
	 * Opens (direction > 0) or starts closing (direction < 0) a dialog; type 0 is the bottom panel
	 * with cameraActor as portrait, any other type the top bubble with headImage entry type as
	 * portrait. Direction 0 only records type and direction, changes the step wait and recomputes
	 * dialogActive.
	 */
	public static void openDialog(int type, int direction, String text) {
		dialogType = type;
		dialogDirection = direction;
		screenWidth = 240;
		screenHeight = 320;
		GameCanvas.setStepWait(4);
		if (dialogType == 0) {
			if (direction > 0) {
				GameCanvas.dialogClosed = false;
				panelHalfWidth = screenWidth;
				panelHeight = 51;
				offsetX = 81;
				offsetY = screenHeight - panelHeight;
				leftLines = null;
				System.gc();
				// Both width arguments leave room for one full-width comma plus a 10-pixel margin.
				leftLines = GameCanvas.splitText(text, screenWidth - GameCanvas.graphics.getFont().charWidth('\uff0c') - 10, screenWidth
						- GameCanvas.graphics.getFont().charWidth('\uff0c') - 10);
				// The last start index that keeps two-line pages aligned: 5 lines give 4, 4 lines
				// give 2, 1 line gives 0.
				leftScrollEnd = (leftLines.length & 1) == 0 ? leftLines.length - 2 : leftLines.length - 1;
				leftScrollStart = 0;
				leftVisibleLines = leftLines.length >= 2 ? 2 : leftLines.length;
				dialogMode = 1;
				// Opening moves the portrait first, from -119 toward -38 starting at speed 20 and
				// slowing by 1 per frame (to no less than 4), which takes 5 frames; the text box
				// then grows from 81 pixels to full width.
				slideX = -119;
				slideY = screenHeight - 84;
				slideSpeed = 20;
				slideEndX = -38;
				slideInward = true;
				leftX = offsetX;
				leftY = offsetY;
				leftSpeed = 40;
				leftTargetX = screenWidth;
				leftSliding = false;
				leftOpen = true;
				scrollCounters[0] = 0;
			} else if (direction < 0) {
				// Closing reverses the order: the text box shrinks from full width to 40 pixels,
				// and only then does the portrait slide back out.
				panelHalfWidth = screenWidth;
				panelHeight = 51;
				offsetX = 40;
				offsetY = screenHeight - panelHeight;
				dialogMode = 0;
				slideX = -38;
				slideY = screenHeight - 84;
				slideSpeed = -20;
				slideEndX = -119;
				slideInward = false;
				leftX = screenWidth;
				leftY = offsetY;
				leftSpeed = -40;
				leftTargetX = offsetX;
				leftSliding = true;
				leftOpen = true;
			}
		} else if (direction > 0) {
			GameCanvas.dialogClosed = false;
			// The portrait is placed right-aligned, 1 pixel from the edge, and centred vertically
			// within the height of dialogImage.
			offsetX = screenWidth - glyphRects[(type << 2) + 2] - 1;
			offsetY = GameCanvas.dialogImage.getHeight() - glyphRects[(type << 2) + 3] >> 1;
			rightLines = null;
			System.gc();
			rightLines = GameCanvas.wrapText(text, screenWidth + 10 - glyphRects[(type << 2) + 2] - 6
					- GameCanvas.graphics.getFont().charWidth('\uff0c'));
			rightScrollEnd = (rightLines.length & 1) == 0 ? rightLines.length - 2 : rightLines.length - 1;
			rightScrollStart = 0;
			rightVisibleLines = rightLines.length >= 2 ? 2 : rightLines.length;
			dialogMode = 2;
			// The portrait enters from 10 pixels beyond the right edge; once it arrives, the
			// bubble grows leftward from the right edge to x 0.
			rightX = screenWidth + 10;
			rightY = offsetY;
			rightSpeed = -15;
			rightTargetX = offsetX;
			rightSliding = true;
			bubbleX = screenWidth;
			bubbleY = 0;
			bubbleSpeed = -40;
			bubbleTargetX = 0;
			bubbleSliding = false;
			rightOpen = true;
			scrollCounters[1] = 0;
		} else if (direction < 0) {
			// Closing shrinks the bubble first, then slides the portrait back past the right edge.
			offsetX = screenWidth - glyphRects[(type << 2) + 2] - 1;
			offsetY = GameCanvas.dialogImage.getHeight() - glyphRects[(type << 2) + 3] >> 1;
			dialogMode = 0;
			rightX = offsetX;
			rightY = offsetY;
			rightSpeed = 15;
			rightTargetX = screenWidth + 10;
			rightSliding = false;
			bubbleX = 0;
			bubbleY = 0;
			bubbleSpeed = 40;
			bubbleTargetX = screenWidth;
			bubbleSliding = true;
			rightOpen = true;
		}
		dialogActive = leftOpen || rightOpen;
	}

	/**
	 * Advances the slide animations of both panels by one frame, draws them, and handles
	 * scrolling. A panel's text is drawn only while neither its portrait nor its own slide step is
	 * moving, and the panel is marked closed and its lines released when the closing portrait
	 * reaches its end.
	 */
	public static void drawDialog() {
		if (!dialogActive) {
			return;
		}
		Graphics gfx;
		(gfx = GameCanvas.graphics).setFont(GameCanvas.smallFont);
		if (leftOpen) {
			panelHalfWidth = screenWidth;
			panelHeight = 51;
			offsetX = 0;
			offsetY = screenHeight - panelHeight;
			if (slideInward) {
				slideX += slideSpeed;
				if (dialogDirection > 0) {
					if (--slideSpeed < 4) {
						slideSpeed = 4;
					}
					if (slideX > slideEndX) {
						slideX = slideEndX;
						slideInward = false;
						leftSliding = true;
					}
				} else {
					if (++slideSpeed > -4) {
						slideSpeed = -4;
					}
					if (slideX < slideEndX) {
						slideX = slideEndX;
						slideInward = false;
						leftLines = null;
						System.gc();
						GameCanvas.setStepWait(3);
						GameCanvas.dialogClosed = true;
						leftOpen = false;
						dialogActive = leftOpen || rightOpen;
					}
				}
			}
			if (leftSliding) {
				leftX += leftSpeed;
				if (dialogDirection > 0) {
					if (--leftSpeed < 8) {
						leftSpeed = 8;
					}
					if (leftX > leftTargetX) {
						leftX = leftTargetX;
						leftSliding = false;
					}
				} else {
					if (++leftSpeed > -8) {
						leftSpeed = -8;
					}
					if (leftX < leftTargetX) {
						leftX = leftTargetX;
						leftSliding = false;
						slideInward = true;
					}
				}
			}
			// Text is clipped to the box's revealed width, so lines are uncovered as the box
			// grows.
			if (!slideInward && leftOpen) {
				drawHorizontalStrip(GameCanvas.dialogImage, offsetX, leftY, leftX - offsetX, 0, 0,
						GameCanvas.dialogImage.getWidth(), GameCanvas.dialogImage.getHeight());
				GameCanvas.graphics.setClip(offsetX, leftY, leftX - offsetX, GameCanvas.dialogImage.getHeight());
				GameCanvas.graphics.setColor(16777215);
				offsetX = 81;
				for (int line = leftScrollStart; line < leftScrollStart + leftVisibleLines; line++) {
					lineOffsetY = 10;
					// Lines are spaced normalFontHeight + 5 apart, the first 3 pixels below the
					// panel top.
					GameCanvas.drawColoredText(leftLines[line], 0, lineOffsetY, leftY + (GameCanvas.normalFontHeight + 5)
							* (line - leftScrollStart) + 3);
				}
			}
			// The portrait actor slides in together with the lower panel.
			cameraActor.setAnimation(0, false);
			// draw takes camera offsets as in updateScene, so with the actor's own position
			// zeroed, passing the negated slide position places the portrait at (slideX, slideY -
			// dialogImage height).
			cameraActor.x = 0;
			cameraActor.y = 0;
			cameraActor.draw(-slideX, -slideY + GameCanvas.dialogImage.getHeight());
		}
		if (rightOpen) {
			tileIndex = 1;
			offsetX = screenWidth - glyphRects[(tileIndex << 2) + 2] - 1;
			offsetY = GameCanvas.dialogImage.getHeight() - glyphRects[(tileIndex << 2) + 3] >> 1;
			if (rightSliding) {
				rightX += rightSpeed;
				if (dialogDirection > 0) {
					if (++rightSpeed > -4) {
						rightSpeed = -4;
					}
					if (rightX < rightTargetX) {
						rightX = rightTargetX;
						rightSliding = false;
						bubbleSliding = true;
					}
				} else {
					if (--rightSpeed < 4) {
						rightSpeed = 4;
					}
					if (rightX > rightTargetX) {
						rightX = rightTargetX;
						rightSliding = false;
						rightLines = null;
						System.gc();
						GameCanvas.setStepWait(3);
						GameCanvas.dialogClosed = true;
						rightOpen = false;
						dialogActive = leftOpen || rightOpen;
					}
				}
			}
			if (bubbleSliding) {
				bubbleX += bubbleSpeed;
				if (dialogDirection > 0) {
					if (++bubbleSpeed > -8) {
						bubbleSpeed = -8;
					}
					if (bubbleX < bubbleTargetX) {
						bubbleX = bubbleTargetX;
						bubbleSliding = false;
					}
				} else {
					if (--bubbleSpeed < 8) {
						bubbleSpeed = 8;
					}
					if (bubbleX > bubbleTargetX) {
						bubbleX = bubbleTargetX;
						bubbleSliding = false;
						rightSliding = true;
					}
				}
			}
			tileIndex = dialogType;
			if (!rightSliding && rightOpen) {
				System.out.println(new StringBuffer().append("dia_id = ").append(dialogType).toString());
				drawHorizontalStrip(GameCanvas.dialogImage, bubbleX, 0, screenWidth - bubbleX, 0, 0,
						GameCanvas.dialogImage.getWidth(), GameCanvas.dialogImage.getHeight());
				GameCanvas.graphics.setClip(bubbleX, 0, screenWidth - bubbleX, GameCanvas.dialogImage.getHeight());
				GameCanvas.graphics.setColor(16777215);
				for (int line = rightScrollStart; line < rightScrollStart + rightVisibleLines; line++) {
					GameCanvas.drawColoredText(rightLines[line], 0, bubbleX + 3, 0 + (GameCanvas.normalFontHeight + 5)
							* (line - rightScrollStart) + 3);
				}
			}
			// The upper portrait uses glyph entry dialogType and is drawn every frame while the
			// panel is open, over the bubble.
			GameCanvas.graphics.setClip(rightX, rightY, glyphRects[(tileIndex << 2) + 2], glyphRects[(tileIndex << 2) + 3]);
			GameCanvas.graphics.drawImage(GameCanvas.headImage, rightX - glyphRects[tileIndex << 2],
					rightY - glyphRects[(tileIndex << 2) + 1], 20);
		}
		// The counters are never reset by scrolling, so once 20 frames have passed each frame the
		// key is held moves a page of two lines.
		scrollCounters[0]++;
		scrollCounters[1]++;
		// Scrolling needs key 256 held and a panel that has finished sliding in; the lower panel
		// takes priority and returns early, so both never scroll in one frame.
		if (GameCanvas.isHeld(256) && (leftOpen && !leftSliding || rightOpen && !bubbleSliding)) {
			if ((dialogMode & 1) != 0 && scrollCounters[0] >= 20) {
				// Past the last page the start is held at leftScrollEnd; with 5 lines the starts
				// go 0, 2, 4, and the page at 4 shows one line.
				if ((leftScrollStart += 2) > leftScrollEnd) {
					leftScrollStart = leftScrollEnd;
					GameCanvas.setStepWait(3);
				}
				leftVisibleLines = leftLines.length - leftScrollStart >= 2 ? 2 : leftLines.length - leftScrollStart;
				return;
			}
			if ((dialogMode & 2) != 0 && scrollCounters[1] >= 20) {
				if ((rightScrollStart += 2) > rightScrollEnd) {
					rightScrollStart = rightScrollEnd;
					GameCanvas.setStepWait(3);
				}
				rightVisibleLines = rightLines.length - rightScrollStart >= 2 ? 2 : rightLines.length - rightScrollStart;
			}
		}
	}

	/**
	 * Three-slice stretch along x: the source is cut into three equal columns, the left and right
	 * columns are drawn as end caps and the middle column is tiled between them. Example: srcW 60
	 * and width 130 give 20-pixel slices: middle tiles at 20 to 100, a 10-pixel partial at 100 to
	 * 110, and the right cap at 110 to 130.
	 */
	private static void drawHorizontalStrip(Image image, int x, int y, int width, int srcX, int srcY, int srcW, int height) {
		sliceGraphics = GameCanvas.graphics;
		sliceWidth = srcW / 3;
		sliceHeight = height;
		sliceCount = width / sliceWidth;
		for (int col = 1; col < sliceCount - 1; col++) {
			sliceGraphics.setClip(x + col * sliceWidth, y, sliceWidth, sliceHeight);
			sliceGraphics.drawImage(image, x + (col - 1) * sliceWidth, y, 20);
		}
		if (width % sliceWidth != 0) {
			sliceGraphics.setClip(x + (sliceCount - 1) * sliceWidth, y, width % sliceWidth, sliceHeight);
			sliceGraphics.drawImage(image, x + (sliceCount - 1) * sliceWidth - sliceWidth, y, 20);
		}
		// The caps are drawn last so they cover any middle tile that reaches into them.
		sliceGraphics.setClip(x, y, sliceWidth, sliceHeight);
		sliceGraphics.drawImage(image, x, y, 20);
		sliceGraphics.setClip(x + width - sliceWidth, y, sliceWidth, sliceHeight);
		// Offsetting the image by three slice widths puts its third column under the clip.
		sliceGraphics.drawImage(image, x + width - (sliceWidth << 1) - sliceWidth, y, 20);
	}

	/**
	 * Nine-slice frame: the cell at (shiftX, shiftY) of size cellW by cellH is cut into a 3 by 3
	 * grid; the centre piece is tiled inside, edge pieces along the sides, corners last.
	 */
	public static void drawPanelFrame(Image image, int x, int y, int width, int height, int shiftX, int shiftY, int cellW, int cellH,
			int extra1, int extra2, int extra3) {
		sliceGraphics = GameCanvas.graphics;
		sliceWidth = cellW / 3;
		sliceHeight = cellH / 3;
		sliceCols = width / sliceWidth;
		sliceRows = height / sliceHeight;
		// When the size divides exactly, the last column or row belongs to the border, so the
		// interior loop stops one earlier. Width 100 with 20-pixel slices fills interior columns 1
		// to 3; width 110 fills 1 to 4, and the border then overlaps the last one.
		sliceCols = width % sliceWidth == 0 ? sliceCols - 1 : sliceCols;
		sliceRows = height % sliceHeight == 0 ? sliceRows - 1 : sliceRows;
		for (int col = 1; col < sliceCols; col++) {
			for (int row = 1; row < sliceRows; row++) {
				sliceGraphics.setClip(x + col * sliceWidth, y + row * sliceHeight, sliceWidth, sliceHeight);
				sliceGraphics.drawImage(image, x + col * sliceWidth - shiftX - sliceWidth, y + row * sliceHeight - shiftY - sliceHeight,
						20);
			}
		}
		sliceCols = width / sliceWidth;
		sliceRows = height / sliceHeight;
		for (int col = 1; col < sliceCols - 1; col++) {
			sliceGraphics.setClip(x + col * sliceWidth, y, sliceWidth, sliceHeight);
			sliceGraphics.drawImage(image, x + col * sliceWidth - shiftX - sliceWidth, y - shiftY, 20);
			sliceGraphics.setClip(x + col * sliceWidth, y + height - sliceHeight, sliceWidth, sliceHeight);
			sliceGraphics.drawImage(image, x + col * sliceWidth - shiftX - sliceWidth, y + height - sliceHeight - shiftY
					- (sliceHeight << 1), 20);
		}
		// A leftover width gets one more partial top and bottom edge piece, ending where the right
		// corner begins.
		if (width % sliceWidth != 0) {
			sliceGraphics.setClip(x + (sliceCols - 1) * sliceWidth, y, width % sliceWidth, sliceHeight);
			sliceGraphics.drawImage(image, x + (sliceCols - 1) * sliceWidth - shiftX - sliceWidth, y - shiftY, 20);
			sliceGraphics.setClip(x + (sliceCols - 1) * sliceWidth, y + height - sliceHeight, width % sliceWidth, sliceHeight);
			sliceGraphics.drawImage(image, x + (sliceCols - 1) * sliceWidth - shiftX - sliceWidth, y + height - sliceHeight - shiftY
					- (sliceHeight << 1), 20);
		}
		for (int row = 1; row < sliceRows - 1; row++) {
			sliceGraphics.setClip(x, y + row * sliceHeight, sliceWidth, sliceHeight);
			sliceGraphics.drawImage(image, x - shiftX, y + row * sliceHeight - shiftY - sliceHeight, 20);
			sliceGraphics.setClip(x + width - sliceWidth, y + row * sliceHeight, sliceWidth, sliceHeight);
			sliceGraphics.drawImage(image, x + width - sliceWidth - shiftX - (sliceWidth << 1), y + row * sliceHeight - shiftY - sliceHeight, 20);
		}
		if (height % sliceHeight != 0) {
			sliceGraphics.setClip(x, y + (sliceRows - 1) * sliceHeight, sliceWidth, height % sliceHeight);
			sliceGraphics.drawImage(image, x - shiftX, y + (sliceRows - 1) * sliceHeight - shiftY - sliceHeight, 20);
			sliceGraphics.setClip(x + width - sliceWidth, y + (sliceRows - 1) * sliceHeight, sliceWidth, height % sliceHeight);
			sliceGraphics.drawImage(image, x + width - sliceWidth - shiftX - (sliceWidth << 1), y + (sliceRows - 1) * sliceHeight - shiftY
					- sliceHeight, 20);
		}
		sliceGraphics.setClip(x, y, sliceWidth, sliceHeight);
		sliceGraphics.drawImage(image, x - shiftX, y - shiftY, 20);
		sliceGraphics.setClip(x + width - sliceWidth, y, sliceWidth, sliceHeight);
		sliceGraphics.drawImage(image, x + width - sliceWidth - shiftX - (sliceWidth << 1), y - shiftY, 20);
		sliceGraphics.setClip(x, y + height - sliceHeight, sliceWidth, sliceHeight);
		sliceGraphics.drawImage(image, x - shiftX, y + height - sliceHeight - shiftY - (sliceHeight << 1), 20);
		sliceGraphics.setClip(x + width - sliceWidth, y + height - sliceHeight, sliceWidth, sliceHeight);
		sliceGraphics.drawImage(image, x + width - sliceWidth - shiftX - (sliceWidth << 1), y + height - sliceHeight - shiftY
				- (sliceHeight << 1), 20);
	}

	/**
	 * Starts a scripted walk; the actor itself moves, while updateMoveTarget sets its walking
	 * animation and detects arrival. Setting pendingSpawn keeps tickActors updating the actor even
	 * when it is inactive. Coordinates are pixels, stored fixed-point; a null actor is ignored.
	 */
	public static void beginActorMove(Actor actor, int dir, int targetX, int targetY) {
		if (actor != null) {
			actorMoving = true;
			movingActor = actor;
			actor.facing = dir;
			movingActor.pendingSpawn = actorMoving;
			moveTargetX = targetX << 8;
			moveTargetY = targetY << 8;
			GameCanvas.setStepWait(4);
		}
	}

	/**
	 * Converts pixel coordinates to the 8-bit fixed-point form actors use.
	 */
	public static void setActorPosition(Actor actor, int x, int y) {
		if (actor != null) {
			actor.x = x << 8;
			actor.y = y << 8;
		}
	}

	/**
	 * Finishes the walk once the actor has passed its target along its facing: 0 down by y, 1 up
	 * by y, 2 left by x, 3 right by x; any other facing never finishes. Example: facing 3 with
	 * target x 200 ends when x >> 8 reaches 200.
	 */
	public static void updateMoveTarget() {
		if (actorMoving) {
			// Types 3 to 8 use action 4 plus facing while walking; type 0 uses Actor.poseDie plus
			// facing; other types keep their current animation.
			if (movingActor.type >= 3 && movingActor.type <= 8) {
				movingActor.setAnimation(4 + movingActor.facing, false);
			} else if (movingActor.type == 0) {
				movingActor.setAnimation(Actor.poseDie + movingActor.facing, false);
			}
			switch (movingActor.facing) {
			case 0:
				if (movingActor.y >= moveTargetY) {
					actorMoving = false;
				}
				break;
			case 1:
				if (movingActor.y <= moveTargetY) {
					actorMoving = false;
				}
				break;
			case 2:
				if (movingActor.x <= moveTargetX) {
					actorMoving = false;
				}
				break;
			case 3:
				if (movingActor.x >= moveTargetX) {
					actorMoving = false;
				}
				break;
			default:
				break;
			}
			if (!actorMoving) {
				GameCanvas.setStepWait(3);
				movingActor.pendingSpawn = false;
				movingActor = null;
			}
		}
	}

	/**
	 * Returns the first visible actor with the given kind and extra, or null; kind 4 matches any
	 * actor of type 3, 4 or 5. Layer 1 actors are never searched.
	 */
	public static Actor findActor(int kind, int extra) {
		if (kind == 4) {
			for (int i = 0; i < visibleCount; i++) {
				if ((visibleActors[i].type == 3 || visibleActors[i].type == 4 || visibleActors[i].type == 5) && visibleActors[i].extra == extra) {
					return visibleActors[i];
				}
			}
		} else {
			for (int i = 0; i < visibleCount; i++) {
				if (visibleActors[i].type == kind && visibleActors[i].extra == extra) {
					return visibleActors[i];
				}
			}
		}
		return null;
	}

	/**
	 * Activates or deactivates every visible actor of the kind whose extra lies in the inclusive
	 * range minExtra to maxExtra; kind 4 again stands for types 3, 4 and 5.
	 */
	public static void setActorsActive(int kind, boolean active, int minExtra, int maxExtra) {
		if (kind == 4) {
			for (int i = 0; i < visibleCount; i++) {
				if ((visibleActors[i].type == 3 || visibleActors[i].type == 4 || visibleActors[i].type == 5)
						&& visibleActors[i].extra >= minExtra && visibleActors[i].extra <= maxExtra) {
					if (active) {
						visibleActors[i].activate();
					} else {
						visibleActors[i].deactivate();
					}
				}
			}
		} else {
			for (int i = 0; i < visibleCount; i++) {
				if (visibleActors[i].type == kind && visibleActors[i].extra >= minExtra && visibleActors[i].extra <= maxExtra) {
					if (active) {
						visibleActors[i].activate();
					} else {
						visibleActors[i].deactivate();
					}
				}
			}
		}
	}

	/**
	 * Draws one frame of actors and effects relative to the camera: layer 1 actors, then the
	 * screen flash, then the visible actors sorted by y so that lower ones are drawn later and on
	 * top, then every live effect.
	 */
	public static void updateScene() {
		// Actors loaded with layer 1 are drawn first, beneath the sorted visible actors.
		for (int i = 0; i < hiddenCount; i++) {
			if (hiddenActors[i].isActive()) {
				if (hiddenActors[i].isOnScreen()) {
					hiddenActors[i].draw(camX, camY);
				}
			}
		}
		GameCanvas.flashScreen();
		sortActorsByY(0, visibleCount - 1, visibleActors);
		nearbyCount = 0;
		lastUpdateTime = GameCanvas.frameStartMs;
		for (int i = 0; i < visibleCount; i++) {
			if (visibleActors[i].isActive() && visibleActors[i].isOnScreen()) {
				visibleActors[i].draw(camX, camY);
			}
			// At most 10 defeated off-screen actors of type 3 or 4 may respawn per frame.
			if (nearbyCount < 10 && visibleActors[i].defeated && (visibleActors[i].type == 3 || visibleActors[i].type == 4)
					&& !visibleActors[i].isOnScreen() && visibleActors[i].tryRespawn(lastUpdateTime)) {
				// Only defeated actors of type 3 or 4 that are off screen are offered a respawn,
				// and only successful ones count toward the cap of 10.
				nearbyCount++;
			}
		}
		int originX = camX;
		int originY = camY;
		for (int i = 0; i < 50; i++) {
			Effect effect = effectPool.pool[i];
			if (!effect.free) {
				effect.sprite.draw(effect.images, (effect.posX >> 8) - originX, (effect.posY >> 8) - originY);
			}
		}
	}

	/**
	 * In-place quicksort by ascending y over arr[lo..hi], using the last element as pivot; it
	 * recurses on the left part and loops on the right. Ranges of zero or one element, such as
	 * visibleCount 0 giving hi -1, do nothing.
	 */
	private static void sortActorsByY(int lo, int hi, Actor[] arr) {
		while (hi > lo) {
			int left = lo - 1;
			int right = hi;
			int pivot = arr[hi].y;
			while (true) {
				left++;
				// The left scan stops at the first y at or above the pivot; it cannot pass hi,
				// because the pivot itself stops it.
				if (arr[left].y >= pivot) {
					do {
						right--;
					} while (pivot < arr[right].y && right != lo);
					if (left >= right) {
						Actor tmp = arr[left];
						arr[left] = arr[hi];
						arr[hi] = tmp;
						sortActorsByY(lo, left - 1, arr);
						lo = left + 1;
						break;
					}
					Actor tmp = arr[left];
					arr[left] = arr[right];
					arr[right] = tmp;
				}
			}
		}
	}

	/**
	 * Loads the image and animation data once; later calls do nothing while jianImages is set.
	 */
	public static void loadHudImages() {
		if (jianImages == null) {
			(jianImages = new Image[1])[0] = GameCanvas.loadImage("/jian.png");
			jianSprite = new Animator(GameCanvas.loadAnimData("/jian.bin", 0));
		}
	}

	/**
	 * Performs the load work for the current GameCanvas.frameCounter value, one piece per frame so
	 * the screen can update between steps. Step 1 copies levelId, 7 reads animations, 9 actors and
	 * scripts, 15 the map, 21 places the camera, and 23 runs the entry scripts and switches to
	 * screen 36; unlisted steps collect garbage and sleep 50 ms. Any exception ends the step
	 * quietly.
	 */
	public final void runLoadStep() {
		try {
			switch (GameCanvas.frameCounter) {
			case 1:
				pendingLevel = levelId;
				GameCanvas.loadFightWords();
				return;
			case 2:
			case 3:
			case 5:
			case 11:
			case 13:
			case 19:
				return;
			case 7:
				try {
					DataInputStream stream;
					(stream = new DataInputStream("/anim.bin".getClass().getResourceAsStream("/anim.bin"))).skipBytes(4);
					// Layout of /anim.bin: 4 header bytes, an unsigned 16-bit count, a 4-byte
					// offset per entry (skipped, as records follow in order), then the records.
					animations = new SpriteData[animCount = stream.readUnsignedShort()];
					stream.skip(animCount << 2);
					for (int i = 0; i < animCount; i++) {
						animations[i] = new SpriteData();
						animations[i].load(stream);
					}
					stream.close();
					System.gc();
					DataInputStream imageStream;
					// Layout of /animimage.bin: a 32-bit total length, then a blob holding a
					// 16-bit count, a 4-byte table per image, and each image as a 32-bit length
					// followed by its bytes. Three images put the first length at offset 2 + 3*4 =
					// 14.
					byte[] imagePack = new byte[(imageStream = new DataInputStream("/animimage.bin".getClass()
							.getResourceAsStream("/animimage.bin"))).readInt()];
					imageStream.readFully(imagePack, 0, imagePack.length);
					imageStream.close();
					System.gc();
					short count = GameCanvas.readInt16(imagePack, 0);
					int offset = 2 + (count << 2);
					if (count != animCount) {
						System.out.println("Read anim data number is not equal anim image......");
					}
					animImages = new Image[count];
					for (int k = 0; k < count; k++) {
						int len = GameCanvas.readInt32(imagePack, offset);
						offset += 4;
						animImages[k] = Image.createImage(imagePack, offset, len);
						offset += len;
					}
					break;
				} catch (Exception ex) {
					System.out.println("LOAD ANIM ERROR");
					System.out.println(new StringBuffer().append("").append(ex.getMessage()).toString());
					return;
				}
			case 9:
				loadSceneActors(pendingLevel);
				loadScripts();
				return;
			case 15:
				loadMap(pendingLevel);
				return;
			case 17:
				GameCanvas.setAutoSave(true);
				return;
			case 21:
				updateCamera(true);
				return;
			case 22:
				GameCanvas.updateStageIndex();
				return;
			case 23:
				{
					System.out.println(new StringBuffer().append("s_oldCamX = ").append(camX).toString());
					System.out.println(new StringBuffer().append("s_oldCamY = ").append(camY).toString());
					// Script 0 runs while levelId still holds the previous level; script 1 runs
					// after levelId and the variable "s" are set to the new one.
					GameCanvas.startScript(0);
					GameCanvas.runScriptUntilEnd();
					levelId = pendingLevel;
					System.out.println(new StringBuffer().append("s_currLevel = ").append(levelId).toString());
					GameCanvas.setVariable("s", levelId);
					GameCanvas.startScript(1);
					GameCanvas.runScriptUntilEnd();
					GameCanvas.loadingImage = null;
					System.gc();
					GameCanvas.loadRainScene();
					if (levelId != 0) {
						GameCanvas.introPos = 172;
					}
					// The hero's hp is reset from GameCanvas.battleHp after the scripts have run.
					hero.hp = GameCanvas.battleHp;
					GameCanvas.setScreen(36);
					return;
				}
			default:
				System.gc();
				Thread.sleep(50L);
				break;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Drops every reference held for the stage so the collector can reclaim it. It assumes a
	 * completed load, since each array is dereferenced, and that visibleActors is as long as
	 * actors, which loadSceneActors and addActor keep true.
	 */
	public final void unloadScene() {
		for (int i = 0; i < animations.length; i++) {
			animations[i] = null;
		}
		animations = null;
		System.gc();
		for (int i = 0; i < animImages.length; i++) {
			animImages[i] = null;
		}
		animImages = null;
		System.gc();
		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
			visibleActors[i] = null;
		}
		actors = null;
		visibleActors = null;
		for (int i = 0; i < hiddenActors.length; i++) {
			hiddenActors[i] = null;
		}
		hiddenActors = null;
		System.gc();
		clearMapCache();
		try {
			Thread.sleep(100L);
		} catch (Exception ex) {
		}
	}

	/**
	 * Releases the tile data, tilesets and the ring buffer; a later loadMap rebuilds all of them.
	 */
	public static void clearMapCache() {
		tilesPerRow = null;
		mapLayers = null;
		layerImages = null;
		layerTilesets = null;
		System.gc();
		mapBuffer = null;
		mapBufferGraphics = null;
		System.gc();
	}

	/**
	 * Reads the scene's actors from block sceneIndex of /sence.bin: an unsigned 16-bit count, then
	 * one record per actor. Actor 0 is always built as the hero; each actor goes to hiddenActors
	 * if its layer is 1, otherwise to visibleActors. A read error is only logged, leaving the
	 * arrays partly filled.
	 */
	private static void loadSceneActors(int sceneIndex) {
		try {
			DataInputStream stream;
			int count;
			actors = new Actor[count = (stream = openBlockStream("/sence.bin", sceneIndex)).readUnsignedShort()];
			visibleActors = new Actor[count];
			hiddenActors = new Actor[count];
			visibleCount = 0;
			hiddenCount = 0;
			System.out.println(new StringBuffer().append("numOfActors = ").append(count).toString());
			for (int i = 0; i < count; i++) {
				if (i == 0) {
					hero = new PlayerActor();
					actors[i] = hero;
					loadingHero = true;
				} else {
					actors[i] = new Actor();
					loadingHero = false;
				}
				actors[i].load(stream);
				actors[i].resetAnimation();
				if (actors[i].extra == 101) {
					dropTemplate101 = actors[i];
				}
				if (actors[i].extra == 102) {
					dropTemplate102 = actors[i];
				}
				if (actors[i].extra == 103) {
					dropTemplate103 = actors[i];
				}
				if (actors[i].layer == 1) {
					hiddenActors[hiddenCount++] = actors[i];
				} else {
					visibleActors[visibleCount++] = actors[i];
				}
				if (actors[i].type == 1) {
					cameraActor = actors[i];
				}
			}
			stream.close();
			System.gc();
		} catch (Exception ex) {
			System.out.println("Load Scene error.....");
		}
	}

	/**
	 * Grows actors and visibleActors by one and appends the actor to both: at the end of actors
	 * and at slot visibleCount of visibleActors. With 10 actors of which 7 are visible, it lands
	 * at actors[10] and visibleActors[7]. hiddenActors is left unchanged.
	 */
	public static void addActor(Actor actor) {
		expandedActors = null;
		expandedVisible = null;
		expandedActors = new Actor[(oldActorCount = actors.length) + 1];
		expandedVisible = new Actor[oldActorCount + 1];
		System.arraycopy(actors, 0, expandedActors, 0, oldActorCount);
		System.arraycopy(visibleActors, 0, expandedVisible, 0, oldActorCount);
		expandedActors[oldActorCount] = actor;
		expandedVisible[visibleCount++] = actor;
		actors = null;
		visibleActors = null;
		System.gc();
		actors = expandedActors;
		visibleActors = expandedVisible;
	}

	/**
	 * Reads /script.bin: 4 header bytes, a 16-bit script count, a 4-byte offset per script
	 * (skipped), then for each script a 32-bit entry count and that many UTF strings. An entry's
	 * first character is its code and its second is an argument count digit; for example "M2a,b"
	 * gives code 'M' with arguments "a" and "b".
	 */
	private void loadScripts() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream("/script.bin".getClass().getResourceAsStream("/script.bin"))).skip(4);
			short count;
			scripts = new String[count = stream.readShort()][][];
			scriptCodes = new byte[count][];
			stream.skip(count << 2);
			System.out.println(new StringBuffer().append("Script Count = ").append(count).toString());
			for (int i = 0; i < count; i++) {
				int entries = stream.readInt();
				scripts[i] = null;
				scriptCodes[i] = null;
				if (entries > 0) {
					scripts[i] = new String[entries][];
					scriptCodes[i] = new byte[entries];
					for (int j = 0; j < entries; j++) {
						String line = stream.readUTF();
						scriptCodes[i][j] = (byte) line.charAt(0);
						if (line.length() > 1) {
							// The count digit sizes the argument array; a line with more comma
							// pieces than that overflows it, and the exception ends loading
							// through the catch below.
							scripts[i][j] = new String[line.charAt(1) - 48];
							scripts[i][j] = splitString(line, ",", scripts[i][j]);
						}
					}
				}
			}
			stream.close();
		} catch (Exception ex) {
			System.out.println("Load script is error....");
		}
	}

	/**
	 * Splits text on delim starting at index 2, past the code and count characters, filling parts
	 * in order. Fewer pieces than parts.length is only logged, leaving the rest null; a null or
	 * empty text or a null parts array returns null.
	 */
	private static String[] splitString(String text, String delim, String[] parts) {
		if (text != null && text.length() != 0 && parts != null) {
			int start = 2;
			int found = text.indexOf(delim);
			int n = 0;
			if (found > 0) {
				while (found > 0) {
					parts[n++] = text.substring(start, found);
					start = found + delim.length();
					found = text.indexOf(delim, start);
				}
				parts[n++] = text.substring(start, text.length());
			} else {
				parts[n++] = text.substring(2, text.length());
			}
			if (n != parts.length) {
				System.out.println(new StringBuffer().append("GetSplitString Param count is failed... result.length = ")
						.append(parts.length).append("  count = ").append(n).toString());
			}
			return parts;
		}
		return null;
	}

	/**
	 * Loads image number index from a block file: reads that entry's offset from the table after
	 * the 6-byte header, skips to it, then reads a 32-bit length and the PNG bytes. Returns null
	 * on any failure.
	 */
	private static Image loadTileset(String path, int index) {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skip(4L);
			stream.readShort();
			stream.skip(index << 2);
			// The skip is the offset minus the bytes already consumed: 4 + 2 + index*4 + 4. For
			// index 2 that is offset - 18, landing on the offset from the file start.
			stream.skip(stream.readInt() - 4 - 2 - (index << 2) - 4);
			byte[] data = new byte[stream.readInt()];
			stream.readFully(data, 0, data.length);
			Image image = Image.createImage(data, 0, data.length);
			stream.close();
			return image;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("hnd load ").append(index).append(" failed...").toString());
			return null;
		}
	}

	private static void loadMap(int mapIndex) {
		try {
			DataInputStream stream;
			(stream = openBlockStream("/mapdata.bin", mapIndex)).skipBytes(4);
			// Per layer the block holds a tileset id byte, a width and height (used from layer 0
			// only), 2 further bytes, then mapCols * mapRows 16-bit cell codes.
			byte layerCount = stream.readByte();
			System.out.println(new StringBuffer().append("layer =  ").append(layerCount).toString());
			mapLayers = new short[layerCount][];
			layerTilesets = new int[layerCount];
			layerImages = new Image[layerCount];
			tilesPerRow = new int[layerCount];
			layerIndex = 0;
			// The last layer read is taken as the top one.
			topLayer = layerCount - 1;
			for (int i = 0; i < layerCount; i++) {
				layerTilesets[i] = stream.readByte();
				if (layerTilesets[i] >= 0) {
					layerImages[i] = loadTileset("/tileset.bin", layerTilesets[i]);
				} else {
					System.out.println("Load image id is error....");
				}
				if (i == 0) {
					mapCols = stream.readUnsignedShort();
					mapRows = stream.readUnsignedShort();
				} else {
					stream.skip(4L);
				}
				stream.skipBytes(2);
				int cells = mapCols * mapRows;
				mapLayers[i] = new short[cells];
				for (int j = 0; j < cells; j++) {
					mapLayers[i][j] = stream.readShort();
				}
				tilesPerRow[i] = layerImages[i].getWidth() / 16;
			}
			stream.close();
			// Sets the camera range and an empty, dirty ring buffer so the first drawMapView
			// paints every visible tile.
			camMaxX = (mapCols << 4) - 240 - 1;
			camMaxY = (mapRows << 4) - 320 - 1;
			camX = 0;
			camY = 0;
			cameraDirty = true;
			mapBuffer = Image.createImage(272, 352);
			mapBufferGraphics = mapBuffer.getGraphics();
		} catch (Exception ex) {
		}
	}

	/**
	 * Opens path positioned at the start of block index, using the same offset-table seek as
	 * loadTileset, and records the block count; the caller reads and closes the stream.
	 */
	private static DataInputStream openBlockStream(String path, int index) throws IOException {
		DataInputStream stream;
		(stream = new DataInputStream(path.getClass().getResourceAsStream(path))).skip(4L);
		blockCount = stream.readUnsignedShort();
		System.out.println(new StringBuffer().append("s_blockNum = ").append(blockCount).toString());
		stream.skip(index << 2);
		stream.skip(stream.readInt() - 4 - 2 - (index << 2) - 4);
		return stream;
	}

	/**
	 * Returns how far the camera moves on one axis this frame. If delta fits within step it is
	 * returned whole, so the camera lands on its target. Otherwise a step of the same sign is
	 * taken off first, a base speed of 1, 2 or 4 is chosen from the remaining distance (under 32,
	 * under 64, else), and the step is added back. Examples: delta 100, step 10: 90 remains, so 4
	 * + 10 = 14; delta 40, step 5: 35 remains, so 2 + 5 = 7; delta 100, step -10: 4.
	 */
	private static int easeCameraAxis(int delta, int step) {
		if (Math.abs(delta) > Math.abs(step)) {
			if (step != 0 && delta / step > 0) {
				delta -= step;
			}
			if (delta > 0) {
				if (delta < 32) {
					delta = 1;
				} else if (delta < 64) {
					delta = 2;
				} else {
					delta = 4;
				}
				if (step > 0) {
					delta += step;
				}
			} else {
				if (delta > -32) {
					delta = -1;
				} else if (delta > -64) {
					delta = -2;
				} else {
					delta = -4;
				}
				if (step < 0) {
					delta += step;
				}
			}
		}
		return delta;
	}

	/**
	 * Resets the camera to the map origin, stores a target and facing, and jumps the camera at
	 * once with a full buffer redraw. The stored target is used only on screens 40 and 41.
	 */
	static void snapCamera(int x, int y, int focus) {
		camX = 0;
		camY = 0;
		cameraTargetX = x << 8;
		cameraTargetY = y << 8;
		focusDir = focus;
		updateCamera(true);
	}

	/**
	 * Asks the camera to ease toward a point on screens 40 and 41; the step wait set here is
	 * restored once the target is reached.
	 */
	static void requestCameraFocus(int x, int y, int focus) {
		cameraTargetX = x << 8;
		cameraTargetY = y << 8;
		focusDir = focus;
		focusPending = true;
		GameCanvas.setStepWait(4);
	}

	/**
	 * Moves the camera toward its target: the hero outside screens 40 and 41, the stored target or
	 * walking actor on them. The view is centred on the target's x and on the middle of the hero's
	 * hit box, led 40 pixels ahead vertically or 30 horizontally in the facing direction. With
	 * snap the camera jumps and the buffer is marked dirty; otherwise each axis moves by
	 * easeCameraAxis.
	 */
	static void updateCamera(boolean snap) {
		if (focusPending && movingActor != null) {
			System.out.println("currMoveActor \uff01= null");
			System.out.println("cameraFollow");
			cameraTargetX = movingActor.x;
			cameraTargetY = movingActor.y;
			focusDir = movingActor.facing;
		}
		int targetX;
		int targetY;
		if (GameCanvas.screenId != 40 && GameCanvas.screenId != 41) {
			targetX = (hero.x >> 8) - 120;
			targetY = (hero.y >> 8) + hero.hitBox[1] + (hero.hitBox[3] - hero.hitBox[1] >> 1) - 160;
			camDir = hero.facing;
		} else {
			targetX = (cameraTargetX >> 8) - 120;
			targetY = (cameraTargetY >> 8) + hero.hitBox[1] + (hero.hitBox[3] - hero.hitBox[1] >> 1) - 160;
			camDir = focusDir;
		}
		if (camDir == 0) {
			targetY += 40;
		} else if (camDir == 1) {
			targetY -= 40;
		} else if (camDir == 2) {
			targetX -= 30;
		} else if (camDir == 3) {
			targetX += 30;
		}
		int dx = targetX - camX;
		int dy = targetY - camY;
		// On a new facing the matching axis gets an extra step that starts at 10 and falls by 1
		// each frame to 1, so the camera briefly leads faster in the new direction; facing right
		// gives steps of 10, 9, 8 and so on.
		if (lastCamDir != camDir) {
			if (camDir == 0) {
				camCounterY = 10;
				camDirY = 1;
			} else if (camDir == 1) {
				camCounterY = 10;
				camDirY = -1;
			} else if (camDir == 2) {
				camCounterX = 10;
				camDirX = -1;
			} else if (camDir == 3) {
				camCounterX = 10;
				camDirX = 1;
			}
		}
		camStepX = camDirX * camCounterX;
		camStepY = camDirY * camCounterY;
		if (--camCounterX < 1) {
			camCounterX = 1;
		}
		if (--camCounterY < 1) {
			camCounterY = 1;
		}
		lastCamDir = camDir;
		if (snap) {
			cameraDirty = true;
			camX += dx;
			camY += dy;
		} else {
			camX += easeCameraAxis(dx, camStepX);
			camY += easeCameraAxis(dy, camStepY);
		}
		// The focus request ends when the camera reaches the unclamped target or while any actor
		// is walking; the step wait is restored only if no actor is walking.
		if (focusPending && dx == 0 && dy == 0 || actorMoving) {
			if (movingActor == null) {
				GameCanvas.setStepWait(3);
			}
			focusPending = false;
		}
		// Clamping happens after the move, so dx and dy above were measured against the unclamped
		// position.
		if (camX < 0) {
			camX = 0;
		}
		if (camX > camMaxX) {
			camX = camMaxX;
		}
		if (camY < 0) {
			camY = 0;
		}
		if (camY > camMaxY) {
			camY = camMaxY;
		}
	}

	/**
	 * Brings mapBuffer up to date for the current view and copies the view to the screen. A dirty
	 * camera repaints every visible tile; otherwise only the columns and rows that came into view
	 * are painted, over the full range of the other axis.
	 */
	protected static void drawMapView() {
		mapFrameCount++;
		tileMinCol = camX >> 4;
		tileMinRow = camY >> 4;
		tileMaxCol = camX + 240 >> 4;
		tileMaxRow = camY + 320 >> 4;
		if (tileMinCol < 0) {
			tileMinCol = 0;
		}
		if (tileMinRow < 0) {
			tileMinRow = 0;
		}
		if (tileMaxCol > mapCols - 1) {
			tileMaxCol = mapCols - 1;
		}
		if (tileMaxRow > mapRows - 1) {
			tileMaxRow = mapRows - 1;
		}
		if (cameraDirty) {
			drawTileRegion(tileMinCol, tileMinRow, tileMaxCol, tileMaxRow);
			drawnMinCol = tileMinCol;
			drawnMaxCol = tileMaxCol;
			drawnMinRow = tileMinRow;
			drawnMaxRow = tileMaxRow;
			cameraDirty = false;
		} else {
			if (tileMinCol != drawnMinCol || tileMaxCol != drawnMaxCol) {
				if (tileMaxCol > drawnMaxCol) {
					drawTileRegion(drawnMaxCol + 1, tileMinRow, tileMaxCol, tileMaxRow);
				} else if (tileMinCol < drawnMinCol) {
					drawTileRegion(tileMinCol, tileMinRow, drawnMinCol - 1, tileMaxRow);
				}
				drawnMinCol = tileMinCol;
				drawnMaxCol = tileMaxCol;
			}
			if (tileMinRow != drawnMinRow || tileMaxRow != drawnMaxRow) {
				if (tileMaxRow > drawnMaxRow) {
					drawTileRegion(tileMinCol, drawnMaxRow + 1, tileMaxCol, tileMaxRow);
				} else if (tileMinRow < drawnMinRow) {
					drawTileRegion(tileMinCol, tileMinRow, tileMaxCol, drawnMinRow - 1);
				}
				drawnMinRow = tileMinRow;
				drawnMaxRow = tileMaxRow;
			}
		}
		// Maps the view into the ring buffer. When the view crosses the buffer's edge it is copied
		// in two or four pieces. Example: camX 260 gives viewX 260 and viewEndX 500 % 272 = 228,
		// so buffer x 260 to 272 fills screen x 0 to 12 and buffer x 0 to 228 fills screen x 12 to
		// 240.
		viewX = camX % 272;
		viewY = camY % 352;
		viewEndX = (camX + 240) % 272;
		viewEndY = (camY + 320) % 352;
		noWrapX = viewX < viewEndX;
		noWrapY = viewY < viewEndY;
		if (noWrapX && noWrapY) {
			drawMapPiece(viewX, viewY, 240, 320, 0, 0);
			return;
		}
		if (noWrapY) {
			splitWidth = 272 - viewX;
			drawMapPiece(viewX, viewY, splitWidth, 320, 0, 0);
			drawMapPiece(0, viewY, viewEndX, 320, splitWidth, 0);
			return;
		}
		if (noWrapX) {
			splitHeight = 352 - viewY;
			drawMapPiece(viewX, viewY, 240, splitHeight, 0, 0);
			drawMapPiece(viewX, 0, 240, viewEndY, 0, splitHeight);
			return;
		}
		splitWidth = 272 - viewX;
		splitHeight = 352 - viewY;
		drawMapPiece(viewX, viewY, splitWidth, splitHeight, 0, 0);
		drawMapPiece(0, viewY, viewEndX, splitHeight, splitWidth, 0);
		drawMapPiece(viewX, 0, splitWidth, viewEndY, 0, splitHeight);
		drawMapPiece(0, 0, viewEndX, viewEndY, splitWidth, splitHeight);
	}

	/**
	 * Paints layer 0 tiles in the inclusive range into their ring-buffer slots at (col % 17, row %
	 * 22) * 16.
	 */
	private static void drawTileRegion(int startCol, int startRow, int endCol, int endRow) {
		tileRow = startRow;
		while (tileRow <= endRow) {
			tileCol = startCol;
			while (tileCol <= endCol) {
				tileCode = mapLayers[0][tileRow * mapCols + tileCol];
				screenTileX = tileCol % 17 << 4;
				screenTileY = tileRow % 22 << 4;
				// The low 13 bits are the tile index, bit 0x4000 asks for a horizontal mirror and
				// bit 0x2000 for a vertical flip; tileFlip takes the MIDP Sprite transform values
				// 2 (mirror), 1 (mirror rotated 180, a vertical flip) or 3 (rotate 180) for both.
				tileIndex = tileCode & 0x1fff;
				tileFlip = 0;
				boolean flipH = (tileCode & 0x4000) != 0;
				boolean flipV = (tileCode & 0x2000) != 0;
				if (!flipH && !flipV) {
					tileFlip = 0;
				} else if (flipH && !flipV) {
					tileFlip = 2;
				} else if (!flipH && flipV) {
					tileFlip = 1;
				} else {
					tileFlip = 3;
				}
				// Source position in the tileset; with 8 tiles per row, index 19 comes from x 48,
				// y 32.
				tileSrcX = tileIndex % tilesPerRow[0] << 4;
				tileSrcY = tileIndex / tilesPerRow[0] << 4;
				mapBufferGraphics.setClip(screenTileX, screenTileY, 16, 16);
				// Unflipped tiles are drawn by clipping to the slot and offsetting the whole
				// tileset image; flipped ones go through drawRegionPiece with the transform.
				if (tileFlip == 0) {
					mapBufferGraphics.drawImage(layerImages[0], screenTileX - tileSrcX, screenTileY - tileSrcY, 20);
				} else {
					GameCanvas.drawRegionPiece(mapBufferGraphics, layerImages[0], tileSrcX, tileSrcY, 16, 16,
							tileFlip, screenTileX, screenTileY, 20);
				}
				tileCol++;
			}
			tileRow++;
		}
	}

	/**
	 * Copies the buffer rectangle at (srcX, srcY) of the given size to screen position (dstX,
	 * dstY) by clipping and offsetting the whole buffer; nothing is drawn while
	 * GameCanvas.graphics is null.
	 */
	private static void drawMapPiece(int srcX, int srcY, int width, int height, int dstX, int dstY) {
		if (GameCanvas.graphics != null) {
			GameCanvas.graphics.setClip(dstX, dstY, width, height);
			GameCanvas.graphics.drawImage(mapBuffer, dstX - srcX, dstY - srcY, 20);
		}
	}
}
