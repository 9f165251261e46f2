/*
 * Runs one battle map of a turn-based tactics game on a J2ME canvas. The constructor loads the map
 * bytes and terrain tiles. After that, tick, keyPressed and render each branch on the static mode
 * number, which setMode changes and stack restores from a ten-slot ring of earlier modes. Player
 * moves and enemy decisions both use the flood fill stored in the static closed table, and
 * generate copies a chosen node chain into pathmap for stepAlongPath to walk one tile at a time.
 * Attacks and skills start an effect through animated, and mode 15 waits for drawAnimation to
 * finish. Notice panels are drawn once into buff and slid in and out by drawPanel.
 */
package strategy;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameCanvas {
	/**
	 * Current state that tick, keyPressed and render all switch on; it is static, so every part of
	 * the screen sees the same value.
	 */
	static int mode = 4;
	/**
	 * Ring of the last ten modes. setMode writes at lastchoice and then advances it, and stack
	 * steps lastchoice back and reads that slot, so only the ten most recent modes can be returned
	 * to.
	 */
	private static int modeold[] = new int[10];
	private static int lastchoice = 0;
	/**
	 * Mode that a key press in mode 20 switches to once the notice is dismissed; startday sets it
	 * to 4 and wannarest sets it to the caller's choice.
	 */
	private static int modenew = 4;
	/**
	 * Mode entered once a target is confirmed in mode 7: 10 for a plain attack, or 26 to 30 when a
	 * skill started the targeting in useSkill.
	 */
	int uppercyclepaletteitem;
	/**
	 * True while the player's side acts. Enemy logic briefly sets it true around one flood fill,
	 * so that fill marks tiles the player's way and records no attack spots.
	 */
	public static boolean youTurn;
	public static int days = 0;

	/**
	 * Movement cost of each terrain id, indexed by the map byte and subtracted per step in the
	 * flood fill; its 36 entries limit map bytes to 0..35. A step onto a cost-10 tile needs at
	 * least 10 points left.
	 */
	static byte chartotile[] = null;
	/**
	 * Indexed [row][column], that is [y][x], everywhere in this class.
	 */
	public static byte map_world[][] = null;
	public static FrameSet tiles = null;
	public static FrameSet spareframes = null;
	public static int world_w;
	public static int world_h;

	/**
	 * Camera position in pixels. showscr subtracts its current values from the drawing origin, and
	 * scroll moves it toward the followed object.
	 */
	static SmoothCursor scrolldxdy = null;
	/**
	 * Tile selection cursor drawn by drawweird; transition animates it toward its target tile.
	 */
	static SmoothCursor cursor = null;
	int uiflip;
	public Menu playermenu = null;
	private Menu unitmenu = null;
	private Menu heuromenu = null;
	private Menu districtmenu = null;
	private Menu yousee = null;
	private Menu skillmenu = null;
	/**
	 * Only mode 22's tick counts this down. After saveGame sets 20, the panel starts sliding out
	 * at 10 and is cleared at 0. A key in mode 22 sets it to 1, so the next tick clears at once.
	 */
	private int napping = 0;
	/**
	 * Number of player units still to pick a profession. The constructor opens the choice screen
	 * while it is positive, and each confirmation in mode 23 lowers it.
	 */
	public static int totalnewjob;
	/**
	 * Count of entries in levelupees2jobid. rexexex shows entry count-1, so the list is shown from
	 * the last entry to the first.
	 */
	int levelupee2jobidx;
	int levelupees2jobid[];
	FrameSet miscframes = null;
	/**
	 * Flood fill result mapping the key world_h*x+y to its Node. For example, with world_h 12,
	 * tile (3,5) has key 41. Keys stay distinct as long as y is below world_h.
	 */
	static Hashtable closed = new Hashtable();
	/**
	 * Nodes of the chosen route with the destination first and the start last; stepAlongPath takes
	 * from the end, so the unit walks from start to destination.
	 */
	static Vector pathmap = new Vector();
	/**
	 * pathdist, yabc3 and da3 hold enemy attack spots. For each of up to ten targets in rangeList,
	 * yabc3 holds up to ten reachable nodes within attack range, and da3 counts them. clear resets
	 * these before each fill.
	 */
	public static boolean pathdist = false;
	public static Node[][] yabc3 = new Node[10][10];
	public static int[] da3 = new int[10];
	/**
	 * True when no effect is playing. animated sets it false, and drawAnimation sets it back after
	 * the last frame; mode 15 waits on it.
	 */
	public boolean animating = true;
	private int animlength = 15;
	private int animframe;
	/**
	 * Offset and velocity of the bouncing damage text; textdelay is the number of frames the
	 * projectile flies before the text appears.
	 */
	private int textoffx = 0;
	private int textoffy = 0;
	private int speedy;
	private int speedx;
	private int decreasebysoxia = 1;
	private int textdelay = 5;
	int animatemode;
	Unit animateactor = null, animatedby = null;
	Unit animatetarget[];
	/**
	 * Number of extra targets in animatetarget (capacity four) that flash and show text with the
	 * main target; it resets to zero when an animation ends.
	 */
	int now9;
	String animatetext;
	/**
	 * Object the camera keeps centred; null leaves the camera where it is.
	 */
	private SmoothCursor actor5 = null;
	int maxscrollx = 0, maxscrolly = 0;
	int cursorframe = 0;
	/**
	 * Offsets that make the targeting cursor wobble; transition changes them by one each tick
	 * while targeting is set.
	 */
	int shakex = 0, shakey = 0;
	boolean shakexrising = false, shakeyfalling = false, targeting = false;
	/**
	 * Off-screen image of the current notice panel. transitionx and transitiony hold its slide
	 * offset, slidespeed its signed slide rate, and scrollmode a sign applied to the offset.
	 */
	FrameSet buff = null;
	int transitionx = 0, transitiony = 0, slidespeed = 0, scrollmode = 1;
	/**
	 * Unit whose stats panel drawPanel draws when buff is null.
	 */
	Unit wannasee = null;
	public int noticeleft = 0, noticetop = 0, noticew = 0, noticeh = 0;
	public final int defaultspeed;
	/**
	 * Padding used for text drawn into buff.
	 */
	public int nextmoving;
	/**
	 * Picks how drawPanel slides the panel: 0 slides along x and back out to the left, 1 slides
	 * along y, and 2 slides in from the left and out past the right edge.
	 */
	public int neverdown;
	public String boardtext;
	public static int panelcolor = -15724448;
	public static int backgroundColor = 1052688;
	public static int white = -1;

	public GameScreen() {
		defaultspeed = 20;
		nextmoving = 2;
		this.neverdown = 0;
		boardtext = null;
		init();
		Unit.unitSprites = new FrameSet("/c.png", 48);
		// With Master.inMenu set, the day count comes from save byte 3 read unsigned and the
		// player's side moves first. Otherwise the enemy side is marked active with day 0, so the
		// first changesoldier after the story flips to the player and day 1.
		if (Master.inMenu) {
			youTurn = true;
			days = Master.toUnsigned(Master.saveData[3]);
			mode = 4;
		} else {
			youTurn = false;
			days = 0;
		}
		int reso[] = null;
		try {
			// The map file is "/map/map" plus gameState plus ".bin": one byte for the width, one
			// for the height, then height rows of width tile bytes. readByte is signed, so each
			// dimension must stay at most 127.
			final InputStream in = Master.classRef
					.getResourceAsStream((new StringBuffer()).append("/map/map")
							.append(Master.gameState).append(".bin").toString());
			final DataInputStream data = new DataInputStream(in);
			world_w = data.readByte();
			world_h = data.readByte();
			map_world = new byte[world_h][world_w];
			reso = new int[world_h * world_w];
			int index = 0;
			for (int i = 0; i < world_h; i++)
				for (int e = 0; e < world_w; e++) {
					map_world[i][e] = data.readByte();
					reso[index++] = map_world[i][e];
				}
			data.close();
			in.close();
		} catch (final IOException e) {
		}
		// Must be set before any flood fill, since closestunitfrommycursor indexes it by map byte.
		chartotile = new byte[] { 1, 2, 3, 10, 10, 2, 1, 10, 2, 1, 1, 10, 10,
				10, 10, 1, 1, 10, 10, 10, 1, 1, 1, 1, 10, 10, 10, 10, 2, 2, 10,
				1, 1, 10, 10, 2 };
		tiles = new FrameSet("/terrain.png", 36);
		// reso holds every tile id the map uses, one per cell, and is passed with the cell count
		// before being dropped.
		tiles.releaseUnused(reso, world_h * world_w);
		reso = null;
		Unit.loadStage();
		cursor = new SmoothCursor();
		cursor.speed = 15;
		// The cursor starts on the unit chosen by glebliner when resuming, or on the first player
		// unit for a new map.
		if (Master.inMenu) {
			Unit.glebliner();
			cursor.snapTo(Unit.activeUnit.tilex, Unit.activeUnit.tiley);
		} else
			cursor.snapTo(Unit.playerUnits[0].tilex, Unit.playerUnits[0].tiley);
		// scrolldxdy must exist before setActor, which writes its scrolling flag. setupscroll
		// needs tiles to be loaded for the pixel sizes.
		scrolldxdy = new SmoothCursor();
		setupscroll();
		setActor(cursor);
		// While professions remain to be chosen, merge is put off; keyPressed mode 23 calls it
		// after the last choice.
		if (totalnewjob > 0)
			setupstuff();
		else
			merge();
	}

	/**
	 * Builds the menus. In unitmenu, enabled[1] is attack and enabled[2] is skill; in
	 * districtmenu, enabled[1] is load. Keypress code relies on these positions.
	 */
	private final void merge() {
		Unit.infoPanel = this;
		Unit.prepareSprites();
		miscframes = new FrameSet("/e.png", 14);
		heuromenu = new Menu(2);
		heuromenu.addItem("attack", null, (byte) 2);
		heuromenu.addItem("stop", null, (byte) 5);
		heuromenu.current = 0;
		unitmenu = new Menu(5);
		unitmenu.addItem("move", null, (byte) 1);
		unitmenu.addItem("attack", null, (byte) 2);
		unitmenu.addItem("skill", null, (byte) 12);
		unitmenu.addItem("info", null, (byte) 6);
		unitmenu.addItem("rest", null, (byte) 3);
		unitmenu.measure();
		unitmenu.current = 0;
		yousee = new Menu(2);
		yousee.addItem("ok", null, (byte) 10);
		yousee.addItem("cancel", null, (byte) 11);
		yousee.current = 0;
		initOptionsMenu();
		districtmenu = new Menu(5);
		districtmenu.addItem("save", null, (byte) 8);
		districtmenu.addItem("load", null, (byte) 9);
		districtmenu.addItem("rest all", null, (byte) 4);
		districtmenu.addItem("options", GameCanvas.optionMenu, (byte) 0);
		districtmenu.addItem("exit", yousee, (byte) 0);
		districtmenu.current = 0;
		animatetarget = new Unit[4];
		now9 = 0;
		Unit.loadFaceSprite();
		// uiflip is one above the story section index to show, and mode 24 counts it down. For
		// gameState 1 it starts at 4, so sections 3, 2, 1 and 0 are shown in that order before
		// changesoldier.
		if (Master.inMenu) {
			startday();
		} else {
			if (Master.gameState == 1)
				uiflip = 4;
			else if (Master.gameState == 8 && !Master.retreated)
				uiflip = 1;
			else
				uiflip = 2;
			startstory();
		}
	}

	/**
	 * Drops references to the map, frames and menus. setActor(null) runs before scrolldxdy is
	 * cleared because setActor writes through scrolldxdy.
	 */
	public final void unload() {
		map_world = null;
		tiles = null;
		miscframes = null;
		Unit.releaseResources();
		setActor(null);
		scrolldxdy = null;
		cursor = null;
		animateactor = null;
		animatedby = null;
		animatetext = null;
		cleartrans();
		if (unitmenu != null) {
			unitmenu.delitems();
			unitmenu = null;
		}
		if (heuromenu != null) {
			heuromenu.delitems();
			heuromenu = null;
		}
		if (districtmenu != null) {
			districtmenu.delitems();
			districtmenu = null;
		}
		if (yousee != null) {
			yousee.delitems();
			yousee = null;
		}
		if (GameCanvas.optionMenu != null) {
			GameCanvas.optionMenu.delitems();
			GameCanvas.optionMenu = null;
		}
		if (skillmenu != null) {
			skillmenu.delitems();
			skillmenu = null;
		}
		if (playermenu != null) {
			playermenu.delitems();
			playermenu = null;
		}
	}

	/**
	 * Each frame moves the cursor and camera first. While the camera is still scrolling, no mode
	 * logic runs, so every state waits for the view to settle.
	 */
	final void tick() {
		transition();
		scroll();
		if (scrolldxdy.scrolling)
			return;
		switch (mode) {
		// Walking a path. When it ends, the player gets the attack/stop menu with attack enabled
		// only if a target is in range; an enemy with focusUnit set attacks in mode 10; any other
		// unit ends its action in mode 12.
		case 8:
			if (stepAlongPath()) {
				if (youTurn) {
					Unit.markRange(Unit.attackRange[Unit.activeUnit.classId],
							false);
					heuromenu.enabled[0] = Unit.rangeCount != 0;
					playermenu = heuromenu;
					setMode(3);
					break;
				}
				if (Unit.focusUnit != null) {
					setMode(10);
					break;
				}
				setMode(12);
			}
			break;

		// Damage is rolled on the target, and the effect, camera move and facing start before the
		// wait in mode 15.
		case 10: {
			final int dam = Unit.focusUnit.rollAttackDamage();
			animated(Unit.activeUnit, Unit.focusUnit, (new StringBuffer())
					.append("-").append(dam).toString(), 0xffff0000, 10);
			setActor(Unit.focusUnit);
			cursor.snapTo(Unit.focusUnit.tilex, Unit.focusUnit.tiley);
			// The attacker faces left (direction true) when the target has a smaller column and
			// right when it has a larger one; on the same column its facing is kept.
			if (cursor.tilex < Unit.activeUnit.tilex)
				Unit.activeUnit.direction = true;
			else if (cursor.tilex > Unit.activeUnit.tilex)
				Unit.activeUnit.direction = false;
			setMode(15);
			break;
		}

		// Ends one unit's action, then picks the next unit of the same side, or switches sides
		// when none remain to act.
		case 12: {
			if (Unit.activeUnit != null)
				Unit.activeUnit.acted = true;
			// Both sides still have units. With either side empty the battle ends below.
			if (Unit.deployedCount != 0 && Unit.enemyCount != 0) {
				if (youTurn)
					Unit.selectNearestUnit();
				else
					Unit.getnextmess();
				// A unit is left to act, so the cursor goes to it; the player then steers freely
				// in mode 4, and the enemy decides in mode 13.
				if (Unit.activeUnit != null) {
					cursor.moveTo(Unit.activeUnit.tilex, Unit.activeUnit.tiley);
					setMode(youTurn ? 4 : 13);
					break;
				}
				// tutorial hints on the first map
				if (Master.gameState == 1 && !youTurn
						&& (days == 2 || days == 4 || days == 6)) {
					Master.instance.sectionTexts = new String[1];
					Master.instance.lineCounts = new int[1];
					Master.instance.sectionIndices = new int[1];
					if (days == 2) {
						Master.instance.sectionTexts[0] = "Press 1 for next unit.\nPress 3 for mini map.\nPress 9 for unit's\ninfomation.";
						Master.instance.lineCounts[0] = 3;
					} else if (days == 4) {
						Master.instance.sectionTexts[0] = "Beware of HP getting\nlow. You can use\nadvisor's skill 'heal'\nor rest to restore HP.";
						Master.instance.lineCounts[0] = 3;
					} else {
						Master.instance.sectionTexts[0] = "Even if we lose, we\nwill keep the\nexperience.";
						Master.instance.lineCounts[0] = 2;
					}
					Master.instance.sectionIndices[0] = 1;
					uiflip = 1;
					startstory();
					break;
				}
				changesoldier();
				break;
			}
			// One side is empty. Victory when deployedCount is not zero. The result panel is drawn
			// into buff and shown in mode 2.
			cmoving = true;
			final int wid = 110;
			final int hei = 70;
			final int pad = 3;
			setPanel((GameCanvas.screenWidth - wid) / 2,
					(GameCanvas.screenHeight - hei) / 2, wid, hei);
			nextmoving = pad;
			neverdown = 2;
			makemoviebuffer();
			Graphics g = buff.frames[0].getGraphics();
			g.translate(pad * 2, pad * 2);
			levelupee2jobidx = 0;
			// Indexes into playerUnits of promoted survivors, read back later by rexexex.
			levelupees2jobid = new int[Unit.deployedCount];
			if (Unit.deployedCount != 0) {
				GameCanvas.drawText(g, "Victory!");
				for (int a = 0; a < Unit.playerCount; a++) {
					// Every player unit gains 65 experience; kind 8 gains 100 more on gameState 7.
					// Promoted units still alive are recorded for the level-up screens.
					Unit.playerUnits[a].experience += 65;
					if (Unit.playerUnits[a].kind == 8 && Master.gameState == 7)
						Unit.playerUnits[a].experience += 100;
					if (Unit.tryPromote(Unit.playerUnits[a])
							&& Unit.playerUnits[a].state != 0) {
						levelupees2jobid[levelupee2jobidx] = a;
						levelupee2jobidx++;
					}
					if (Master.gameState == 5
							&& Unit.playerUnits[a].kind == 8
							&& Unit.playerUnits[a].state != 0)
						Master.retreated = true;
				}
				// Advancing gameState selects the next map file. The save is written at once for
				// every result below 11.
				Master.gameState++;
				if (Master.gameState != 11) {
					Master.paused = true;
					Master.writeSave();
				}
			} else {
				GameCanvas.drawText(g, "You are defeated.");
			}
			g.translate(0, GameCanvas.font.frameHeight + pad * 3);
			GameCanvas.drawText(g, (new StringBuffer()).append("    days used: ")
					.append(days).toString());
			g.translate(0, GameCanvas.font.frameHeight + pad * 2);
			buff.buil();
			setMode(2);
			break;
		}

		// Enemy decision for one unit, tried in order: heal a badly hurt unit, rest when low, use
		// a skill, attack something reachable, move toward a target, or rest.
		case 13: {
			if (scrolldxdy.scrolling) {
				break;
			}
			Unit unit = Unit.activeUnit;
			unit.showInfoPanel();
			transitiony = 0;
			// The direct assignments to mode in this case skip setMode, so the ring of earlier
			// modes is left untouched.
			if (unit.baseClass == 4 || unit.baseClass == 5 && unit.level >= 2) {
				Unit.focusUnit = isdanger();
				if (Unit.focusUnit != null) {
					mode = 26;
					setActor(unit);
					return;
				}
			}
			// Integer division: with maxHp 23 the limit is 4, so hp 3 rests and hp 4 does not.
			if (unit.hp < unit.maxHp / 5) {
				mode = 16;
				return;
			}
			// chooseSkillTarget also sets mode to 27, 29 or 30 when it finds a target.
			if (unit.baseClass == 4 && unit.level >= 3
					|| unit.baseClass == 5 && unit.level >= 4) {
				Unit.focusUnit = chooseSkillTarget(unit);
				if (Unit.focusUnit != null) {
					setActor(unit);
					return;
				}
			}
			// fightmode has already built pathmap and focusUnit, so mode 8 walks there and then
			// attacks in mode 10.
			if (fightmode(unit)) {
				mode = 8;
				setActor(unit);
				return;
			}
			// No attack spot is reachable, so the unit moves toward the sorted targets instead;
			// focusUnit is cleared so mode 8 ends in mode 12 without attacking.
			Unit.focusUnit = null;
			Unit.markRange(unit.moveDelay, false);
			if (Unit.rangeCount > 0) {
				Unit.sortRangeByHp();
				// The fill runs with youTurn true, so every empty reachable tile gets get set and
				// no attack spots are recorded.
				youTurn = true;
				closestunitfrommycursor(unit.tilex, unit.tiley,
						Unit.movePoints[unit.classId], null);
				youTurn = false;
				Node target = null;
				// Targets are tried in rangeList order after sortRangeByHp, and the first one with
				// a usable node decides the move.
				for (int node = 0; node < Unit.rangeCount; node++) {
					target = findPath(unit, Unit.rangeList[node]);
					if (target != null)
						break;
				}
				if (target != null) {
					generate(target.x, target.y);
					mode = 8;
					setActor(unit);
					return;
				}
			}
			mode = 16;
			break;
		}

		// After an effect ends, dead units are removed one per tick. The effect mode -1129 matches
		// no case in drawAnimation, so each removal is a pause of animlength frames with no text.
		case 15:
			if (!animating)
				break;
			if (Unit.deadUnits.size() > 0) {
				animated(null,
						(Unit) Unit.deadUnits
								.lastElement(), null, -1129, 0);
				Unit.removeDeadUnit();
				Master.vibrate();
				break;
			}
			// A promotion shows the level-up panel in mode 20; a key press there continues to mode
			// 12 through modenew.
			setActor(Unit.activeUnit);
			if (Unit.tryPromote(Unit.activeUnit)) {
				setup4showlevelup();
				wannarest(12, Unit.activeUnit);
				break;
			}
			setMode(12);
			break;

		// Rest: heal, then end the action.
		case 16:
			Unit.healSelf();
			setMode(12);
			break;

		// Rest all: every unit that getnextmess still returns is healed and marked acted, until it
		// returns null.
		case 18:
			do {
				Unit.healSelf();
				Unit.activeUnit.acted = true;
				Unit.getnextmess();
			} while (Unit.activeUnit != null);
			setMode(12);
			break;

		case 21:
			pause();
			break;

		// Timed "game saved" notice; see napping.
		case 22:
			if (napping > 0) {
				napping--;
				if (napping == 10) {
					beginslideout();
					break;
				}
				if (napping == 0) {
					cleartrans();
					cmoving = false;
				}
				break;
			}
			setMode(4);
			break;

		// The skill modes 26 to 30 apply their effect to focusUnit and then share setbanana to
		// face the target and wait in mode 15.
		case 26: {
			int thisdam = Unit.focusUnit.heal();
			animated(Unit.activeUnit, Unit.focusUnit, (new StringBuffer())
					.append("+").append(thisdam).toString(), 0xffff0000, 26);
			setbanana();
			break;
		}

		case 27: {
			int bigdamage = Unit.focusUnit.calcHeavyDamage();
			animated(Unit.activeUnit, Unit.focusUnit, (new StringBuffer())
					.append("-").append(bigdamage).toString(), 0xffff0000, 27);
			setbanana();
			break;
		}

		case 28:
			Unit.focusUnit.startCharge();
			animated(Unit.activeUnit, Unit.focusUnit, null, 0xffff0000, 28);
			setbanana();
			break;

		case 29:
			Unit.focusUnit.splashDamage();
			setbanana();
			break;

		case 30: {
			int counterdamage = Unit.focusUnit.rollCounterStrike();
			animated(Unit.activeUnit, Unit.focusUnit, (new StringBuffer())
					.append("-").append(counterdamage).toString(), 0xffff0000,
					30);
			setbanana();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Follows the target with the camera, turns the acting unit toward it by column, and waits for
	 * the effect in mode 15.
	 */
	public final void setbanana() {
		setActor(Unit.focusUnit);
		cursor.snapTo(Unit.focusUnit.tilex, Unit.focusUnit.tiley);
		if (cursor.tilex < Unit.activeUnit.tilex)
			Unit.activeUnit.direction = true;
		else if (cursor.tilex > Unit.activeUnit.tilex)
			Unit.activeUnit.direction = false;
		setMode(15);
	}

	/**
	 * Acts only after the loading screen has been shown. It stops the thread and frees this screen
	 * before the menu or a fresh game screen is built.
	 */
	public final void loadResources() {
		if (!loadingShown)
			return;
		stopThread();
		unload();
		if (Master.inMenu)
			Master.instance.showMenuScreen();
		else
			Master.instance.showGameScreen();
	}

	/**
	 * touchitem keeps the raw key code, and softa the MIDP game action: 1 up, 6 down, 2 left, 5
	 * right.
	 */
	public final void keyPressed(final int keyCode) {
		if (paused)
			return;
		this.touchitem = keyCode;
		softa = getGameAction(keyCode);
		switch (mode) {
		// Any key closes the unit info panel and returns to the mode before it.
		case 1:
			beginslideout();
			cmoving = false;
			stack();
			break;

		// Promoted units are shown first; after them, or with none, the game pauses through mode
		// 21.
		case 2:
			if (levelupee2jobidx > 0 && Master.gameState < 11) {
				rexexex();
				break;
			}
			setMode(21);
			break;

		// Menu navigation. When isRight holds, the menu closes back to its parent, or to the
		// previous mode for a top-level menu. Up and down move the selection, and hold1 runs the
		// selected item.
		case 3:
			if (isRight()) {
				playermenu.dismiss();
				if (playermenu.parent == null) {
					stack();
					break;
				}
				playermenu = playermenu.parent;
				playermenu.relayout();
				break;
			}
			if (softa == 1) {
				playermenu.selectPrevious();
				break;
			}
			if (softa == 6) {
				playermenu.selectNext();
				break;
			}
			if (hold1()) {
				playermenu.dismiss();
				playermenu.activate();
			}
			break;

		// Free cursor. hold1 on an empty tile opens the district menu. On an own unit that has not
		// acted and whose state is not 2, it opens the unit menu with skill enabled only if magic
		// is above zero and attack only if a target is in range.
		case 4:
			if (hold1()) {
				if (Unit.curMess == null) {
					playermenu = districtmenu;
					districtmenu.enabled[1] = Master.saveLoaded;
					setMode(3);
					break;
				}
				if (Unit.curMess.isPlayer && !Unit.curMess.acted
						&& Unit.curMess.state != 2) {
					Unit.activeUnit = Unit.curMess;
					if (Unit.activeUnit.magic > 0)
						unitmenu.enabled[2] = true;
					else
						unitmenu.enabled[2] = false;
					Unit.markRange(Unit.attackRange[Unit.activeUnit.classId],
							false);
					unitmenu.enabled[1] = Unit.rangeCount != 0;
					playermenu = unitmenu;
					setMode(3);
				}
				break;
			}
			if (isRight()) {
				playermenu = districtmenu;
				districtmenu.enabled[1] = Master.saveLoaded;
				setMode(3);
				break;
			}
			// Key codes 57, 49 and 51 are the MIDP number keys 9, 1 and 3: unit info, jump to the
			// next unit, and mini map.
			if (this.touchitem == 57 && Unit.curMess != null) {
				removeiddd1();
				break;
			}
			if (this.touchitem == 49) {
				Unit.getnextmess();
				cursor.moveTo(Unit.activeUnit.tilex, Unit.activeUnit.tiley);
				break;
			}
			if (this.touchitem == 51) {
				setMode(9);
				break;
			}
			removeiddd();
			break;

		// Choosing a destination. Only tiles whose flood fill node has get set are accepted; any
		// other tile vibrates.
		case 6:
			if (isRight()) {
				cursor.moveTo(Unit.activeUnit.tilex, Unit.activeUnit.tiley);
				stack();
				break;
			}
			if (hold1()) {
				if (isPathable(cursor.tilex, cursor.tiley)) {
					generate(cursor.tilex, cursor.tiley);
					setMode(8);
					break;
				}
				Master.vibrate();
				break;
			}
			removeiddd();
			if (cursor.tilex < Unit.activeUnit.tilex) {
				Unit.activeUnit.direction = true;
				break;
			}
			if (cursor.tilex > Unit.activeUnit.tilex)
				Unit.activeUnit.direction = false;
			break;

		// Choosing a target. Only a unit found in rangeList is accepted; the break inside the loop
		// leaves z below rangeCount, so no vibration follows.
		case 7:
			if (isRight()) {
				targeting = false;
				cursor.moveTo(Unit.activeUnit.tilex, Unit.activeUnit.tiley);
				stack();
				break;
			}
			if (hold1()) {
				if (Unit.curMess != null) {
					int z;
					for (z = 0; z < Unit.rangeCount; z++) {
						if (Unit.curMess == Unit.rangeList[z]) {
							Unit.focusUnit = Unit.curMess;
							targeting = false;
							setMode(uppercyclepaletteitem);
							break;
						}
					}
					if (z == Unit.rangeCount)
						Master.vibrate();
					break;
				}
				Master.vibrate();
				break;
			}
			removeiddd();
			if (cursor.tilex < Unit.activeUnit.tilex) {
				Unit.activeUnit.direction = true;
				break;
			}
			if (cursor.tilex > Unit.activeUnit.tilex)
				Unit.activeUnit.direction = false;
			break;

		// Any key closes the mini map.
		case 9:
			setMode(4);
			break;

		// Each confirmation moves to the next promoted unit, from the last entry down; after the
		// first entry the game pauses.
		case 19:
			if (hold1()) {
				levelupee2jobidx--;
				if (levelupee2jobidx > 0) {
					rexexex();
					break;
				}
				setMode(21);
			}
			break;

		// Any key closes the notice and switches to modenew.
		case 20:
			cleartrans();
			cmoving = false;
			setMode(modenew);
			break;

		case 22:
			napping = 1;
			break;

		// Profession choice. Confirming fixes the class with spawnCode 100 and full hp, then opens
		// the next choice or, after the last, the map itself through merge.
		case 23:
			if (hold1()) {
				totalnewjob--;
				Unit.activeUnit.spawnCode = 100;
				Unit.activeUnit.recalcStats();
				Unit.activeUnit.hp = Unit.activeUnit.maxHp;
				if (totalnewjob > 0) {
					setupstuff();
					break;
				}
				cleartrans();
				cmoving = false;
				merge();
				Unit.needsRedraw = true;
				break;
			}
			// Left and right cycle classId within 0..5 or 6..11: 0 goes left to 5, 6 goes left to
			// 11, 5 goes right to 0, and 11 goes right to 6.
			if (softa == 2) {
				Unit.activeUnit.classId--;
				if (Unit.activeUnit.classId == -1 || Unit.activeUnit.classId == 5)
					Unit.activeUnit.classId += 6;
				setupinfo();
				break;
			}
			if (softa == 5) {
				Unit.activeUnit.classId++;
				if (Unit.activeUnit.classId == 6 || Unit.activeUnit.classId == 12)
					Unit.activeUnit.classId -= 6;
				setupinfo();
			}
			break;

		// Each key shows the next lower story section. When uiflip reaches zero the texts are
		// released and the first side change happens.
		case 24:
			uiflip--;
			if (uiflip == 0) {
				cleartrans();
				Master.instance.sectionTexts = null;
				Master.instance.lineCounts = null;
				Master.instance.sectionIndices = null;
				changesoldier();
				break;
			}
			startstory();
			break;

		default:
			break;
		}
	}

	/**
	 * Mode 9 draws only the mini map. Otherwise the world is drawn in camera space, then units,
	 * range marks, cursor, effect, panel and menu.
	 */
	final void render(final Graphics g) {
		if (mode == 9) {
			drawminimap(g);
			return;
		}
		showscr(g);
		if (tiles == null)
			return;
		// Only the visible tiles plus a margin are drawn. For example, with 16-pixel tiles, camera
		// x 40 and a 176-pixel screen, columns 1 up to 15 are drawn, clamped to world_w.
		int startx = Math.max(0, scrolldxdy.currentX / tiles.frameWidth - 1);
		int starty = Math.max(0, scrolldxdy.currentY / tiles.frameHeight - 1);
		int endx = Math.min(world_w, startx + GameCanvas.screenWidth / tiles.frameWidth + 3);
		int endy = Math.min(world_h, starty + GameCanvas.screenHeight / tiles.frameHeight + 3);
		for (int i = startx; i < endx; i++)
			for (int e = starty; e < endy; e++)
				tiles.drawFrame(g,
						map_world[e][i],
						i * tiles.frameWidth,
						e * tiles.frameHeight);

		Unit.drawUnits(g);

		// Mode 6 marks every reachable tile. Mode 7 marks the targets, with the wobbling frame
		// while targeting is set and plain boxes otherwise.
		if (mode == 6)
			drawMoveRange(g);
		else if (mode == 7) {
			for (int i = 0; i < Unit.rangeCount; i++)
				if (targeting)
					miscframes.drawFrame(g, 15, Unit.rangeList[i].tilex
							* tiles.frameWidth, Unit.rangeList[i].tiley
							* tiles.frameHeight);
				else
					bigfont(g, Unit.rangeList[i].tilex, Unit.rangeList[i].tiley);
		}
		if (cmoving)
			return;
		// The cursor shows only on the player's turn and is hidden during an effect.
		if (youTurn && (mode != 15))
			drawweird(g);
		if (mode == 15 && !scrolldxdy.scrolling)
			drawAnimation(g);
		if (mode == 4 || mode == 1 || mode == 20 || mode == 13
				|| mode == 7 || mode == 6 || mode == 15 || mode == 8)
			drawPanel(g);

		if (mode == 3 && !cursor.scrolling) {
			showscr(g);
			// The menu sits 20 pixels right of and 5 below the cursor, pulled left or up so it
			// stays inside the visible area.
			g.translate(Math.min(cursor.currentX + 20, scrolldxdy.currentX + GameCanvas.screenWidth
					- playermenu.w), Math.min(cursor.currentY + 5, scrolldxdy.currentY
					+ GameCanvas.screenHeight - playermenu.h));
			playermenu.paint(g);
			GameCanvas.killfont(g);
			lft(g);
			drawRightButton(g);
		}
		GameCanvas.killfont(g);
	}

	/**
	 * Draws screen-space overlays. During profession choice, two frames of starBackground are
	 * drawn once the panel has stopped sliding and pending is 0. During a story panel, the
	 * speaker's face is drawn.
	 */
	public final void paintOverlay(final Graphics g) {
		if (mode == 24)
			drawweird(g);
		drawPanel(g);
		if (mode == 23 && Master.pending == 0 && slidespeed == 0) {
			Master.starBackground.drawFrame(g, 4, 2, 9 + GameCanvas.font.frameHeight, true);
			Master.starBackground.drawFrame(g, 4, 85, 9 + GameCanvas.font.frameHeight, false);
		} else if (mode == 24
				&& (Unit.activeUnit.kind < 5 || Unit.activeUnit.kind == 12)) {
			// Kinds below 5 use their own face frame and kind 12 uses frame 5; startstory indents
			// the text for the same kinds.
			byte faceFrame = Unit.activeUnit.kind == 12 ? (byte) 5
					: Unit.activeUnit.kind;
			Unit.faceSprites.drawFrame(g, faceFrame, 2, -10);
		}
		GameCanvas.killfont(g);
		lft(g);
	}

	/**
	 * Moves the cursor one tile for each arrow action and returns whether it did.
	 */
	private boolean removeiddd() {
		if (softa == 2) {
			cursor.deltaForward(-1, 0);
			return true;
		}
		if (softa == 5) {
			cursor.deltaForward(1, 0);
			return true;
		}
		if (softa == 1) {
			cursor.deltaForward(0, -1);
			return true;
		}
		if (softa == 6) {
			cursor.deltaForward(0, 1);
			return true;
		}
		return false;
	}

	/**
	 * Side effects come first. Mode 3 needs playermenu already set, mode 4 makes the camera follow
	 * the cursor, and mode 1 builds the info panel for the unit under the cursor. The old mode is
	 * then pushed so stack can restore it.
	 */
	public final void setMode(int e1) {
		if (e1 == 3)
			playermenu.onShow();
		else if (e1 == 4)
			setActor(cursor);
		else if (e1 == 20)
			cmoving = true;
		else if (e1 == 1) {
			cmoving = true;
			int neww = 97;
			int newh = 85;
			setPanel((GameCanvas.screenWidth - neww) / 2, (GameCanvas.screenHeight - newh) / 2,
					neww, newh);
			setnotice(Unit.curMess);
			transitionx = 0;
			neverdown = 2;
		}
		// remember the previous mode so stack() can return to it
		modeold[lastchoice++] = mode;
		// Wraps after ten pushes, overwriting the oldest entry.
		if (lastchoice == 10)
			lastchoice = 0;
		mode = e1;
	}

	/**
	 * Shows "day N" in a panel sized to the text plus 6 pixels on each side. The panel waits in
	 * mode 20 until a key returns to free cursor mode.
	 */
	private final void startday() {
		String zz2 = (new StringBuffer()).append("day ").append(days)
				.toString();
		int wid = GameCanvas.getTextWidth(zz2);
		int hei = GameCanvas.font.frameHeight;
		int pad = 6;
		wid += 2 * pad;
		hei += 2 * pad;
		setPanel((GameCanvas.screenWidth - wid) / 2, (GameCanvas.screenHeight - hei) / 2, wid, hei);
		nextmoving = pad;
		neverdown = 2;
		boardtext = zz2;
		makemoviebuffer();
		buff.buil();
		napping = 20;
		modenew = 4;
		setMode(20);
	}

	/**
	 * Sets mode directly, so the mode being left is not pushed onto the ring.
	 */
	public final void wannarest(int a1, SmoothCursor we) {
		modenew = a1;
		mode = 20;
		setActor(we);
	}

	/**
	 * After the ring wraps, slot 9 is read. Returning to mode 4 asks the units to redraw.
	 */
	public final void stack() {
		lastchoice--;
		if (lastchoice == -1)
			lastchoice = 9;
		mode = modeold[lastchoice];
		if (mode == 4)
			Unit.needsRedraw = true;
	}

	/**
	 * mode is set to 4 first so setMode pushes 4, and closing the info panel always returns to
	 * free cursor mode.
	 */
	public final void removeiddd1() {
		mode = 4;
		setMode(1);
	}

	/**
	 * Fills closed with tiles the active unit can reach using its class move points; drawMoveRange
	 * and isPathable read that result in mode 6.
	 */
	public final void startmove() {
		if (Unit.activeUnit == null)
			stack();
		setMode(6);
		closed.clear();
		closestunitfrommycursor(Unit.activeUnit.tilex, Unit.activeUnit.tiley,
				Unit.movePoints[Unit.activeUnit.classId], null);
	}

	/**
	 * Unlike the victory save, this one writes with Master.paused false. The "game saved" panel
	 * then runs on the napping countdown in mode 22.
	 */
	public final void saveGame() {
		cmoving = true;
		Master.paused = false;
		Master.writeSave();
		setMode(22);
		String dd = "game saved";
		int wid = GameCanvas.getTextWidth(dd);
		int hei = GameCanvas.font.frameHeight;
		int pad = 6;
		wid += 2 * pad;
		hei += 2 * pad;
		setPanel((GameCanvas.screenWidth - wid) / 2, (GameCanvas.screenHeight - hei) / 2, wid, hei);
		nextmoving = pad;
		neverdown = 2;
		boardtext = dd;
		makemoviebuffer();
		buff.buil();
		napping = 20;
	}

	/**
	 * Reads rangeList[0], so it needs at least one target in attack range; the unit menu enables
	 * attack only when rangeCount is not zero.
	 */
	public final void startAttackSelect() {
		Unit.markRange(Unit.attackRange[Unit.activeUnit.classId], false);
		cursor.moveTo(Unit.rangeList[0].tilex, Unit.rangeList[0].tiley);
		if (cursor.tilex < Unit.activeUnit.tilex)
			Unit.activeUnit.direction = true;
		else if (cursor.tilex > Unit.activeUnit.tilex)
			Unit.activeUnit.direction = false;
		uppercyclepaletteitem = 10;
		setMode(7);
	}

	/**
	 * One item per point of magic, taken in order from the unit's base class skill slots; each
	 * item's action byte is 17 plus the skill id.
	 */
	public final void openSkillMenu() {
		Unit a = Unit.activeUnit;
		skillmenu = new Menu(a.magic);
		for (int b = 0; b < a.magic; b++) {
			byte c = Unit.skillSlots[a.baseClass][b];
			skillmenu.addItem(Unit.skillNames[c], null, (byte) (17 + c));
		}

		skillmenu.parent = unitmenu;
		skillmenu.measure();
		// Skills not marked special are enabled only if markRange finds a unit within that skill's
		// range; the menu's parent is unitmenu, so going back returns there.
		for (int i = 0; i < a.magic; i++) {
			byte skill = Unit.skillSlots[a.baseClass][i];
			if (!Unit.isSpecial[skill]) {
				Unit.markRange(Unit.skillRanges[skill], false);
				skillmenu.enabled[i] = Unit.rangeCount > 0;
			}
		}
		playermenu = skillmenu;
	}

	/**
	 * Maps a skill id to its target range and the follow-up mode stored for mode 7. Ids 0 and 1
	 * use range 3, with true only for id 0, the same flag isdanger uses; ids 5, 6 and 7 act on the
	 * unit itself at once.
	 */
	public final void useSkill(int a) {
		switch (a) {
		case 0:
			Unit.markRange(3, true);
			uppercyclepaletteitem = 26;
			setMode(7);
			break;

		case 1:
			Unit.markRange(3, false);
			uppercyclepaletteitem = 27;
			setMode(7);
			break;

		case 2:
			Unit.markRange(3, false);
			uppercyclepaletteitem = 29;
			setMode(7);
			break;

		case 3:
			Unit.markRange(2, false);
			uppercyclepaletteitem = 28;
			setMode(7);
			break;

		case 4:
			Unit.markRange(1, false);
			uppercyclepaletteitem = 30;
			setMode(7);
			break;

		case 5:
		case 7:
			Unit.activeUnit.enterFuryMode();
			animated(Unit.activeUnit, Unit.activeUnit, null, 0xffff0000, 31);
			setMode(15);
			break;

		case 6:
			Unit.activeUnit.enterGuardMode();
			animated(Unit.activeUnit, Unit.activeUnit, null, 0xffff0000, 32);
			setMode(15);
			break;

		default:
			break;
		}
		// For the self skills, rangeCount still holds the result of the last markRange call.
		if (Unit.rangeCount > 0)
			cursor.moveTo(Unit.rangeList[0].tilex, Unit.rangeList[0].tiley);
	}

	/**
	 * Resets the attack spot counts before fightmode runs a new fill.
	 */
	public static final void clear() {
		pathdist = false;
		for (int i = 0; i < 10; i++)
			da3[i] = 0;
	}

	// flood fill of reachable tiles, keeping the best remaining moves per tile
	private static final void closestunitfrommycursor(int alx, int aly, int sd,
			Node ano) {
		// A null parent marks the starting call, so each new fill starts from an empty table.
		if (ano == null)
			closed.clear();
		// Off-map tiles and tiles held by the other side stop the fill; tiles held by the same
		// side can be passed through.
		if (alx < 0 || alx >= world_w || aly < 0 || aly >= world_h)
			return;
		if (Unit.grid[aly][alx] != null
				&& Unit.grid[aly][alx].isPlayer != Unit.activeUnit.isPlayer)
			return;
		// The start tile is free; each later step pays the cost of the tile it enters. With 4
		// points, a cost-1 tile leaves 3, a cost-2 tile leaves 2, and a cost-10 tile goes negative
		// and is dropped.
		int mi = ano == null ? sd : sd - chartotile[map_world[aly][alx]];
		Integer uniqueID = new Integer(world_h * alx + aly);
		Node visitedno = null;
		boolean isbetter = false;
		if (mi < 0)
			return;
		// A tile already reached is expanded again only if this route arrives with more points
		// left; its parent link then switches to the better route.
		if (closed.containsKey(uniqueID)) {
			visitedno = (Node) closed.get(uniqueID);
			if (mi > visitedno.type) {
				visitedno.type = mi;
				visitedno.next = ano;
				isbetter = true;
			}
		}
		if (visitedno != null && isbetter == false)
			return;
		if (visitedno == null) {
			visitedno = new Node(alx, aly, mi, ano);
			closed.put(uniqueID, visitedno);
			// Attack spot checks run only the first time a tile is reached. On the enemy turn its
			// own tile also counts, so it can attack without moving.
			if (youTurn) {
				if (Unit.grid[aly][alx] == null)
					visitedno.get = true;
			} else if (Unit.grid[aly][alx] == null
					|| aly == Unit.activeUnit.tiley && alx == Unit.activeUnit.tilex) {
				visitedno.get = true;
				// Records this node for every target within Manhattan attack range, up to ten per
				// target.
				for (int b = 0; b < Unit.rangeCount; b++) {
					int c = Math.abs(Unit.rangeList[b].tilex - alx)
							+ Math.abs(Unit.rangeList[b].tiley - aly);
					if (Math.abs(Unit.rangeList[b].tilex - alx)
							+ Math.abs(Unit.rangeList[b].tiley - aly) <= Unit.attackRange[Unit.activeUnit.classId]
							&& da3[b] < 10) {
						yabc3[b][da3[b]] = visitedno;
						da3[b]++;
						pathdist = true;
					}
				}
			}
		}
		// With 0 points left the tile is kept but nothing beyond it is explored.
		if (mi > 0) {
			closestunitfrommycursor(alx, aly + 1, mi, visitedno);
			closestunitfrommycursor(alx, aly - 1, mi, visitedno);
			closestunitfrommycursor(alx + 1, aly, mi, visitedno);
			closestunitfrommycursor(alx - 1, aly, mi, visitedno);
		}
	}

	/**
	 * Marks one tile with a translucent rounded box and a solid outline; its fill is darker when
	 * Master.pending is not 0.
	 */
	private static final void bigfont(Graphics g1, int xp, int yp) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g1);
		if (Master.pending == 0)
			dg.setARGBColor(0x44000000);
		else
			dg.setARGBColor(0x66000000);
		g1.fillRoundRect(xp * tiles.frameWidth, yp * tiles.frameHeight,
				tiles.frameWidth - 1, tiles.frameHeight - 1, 3, 3);
		dg.setARGBColor(0xff000000);
		g1.drawRoundRect(xp * tiles.frameWidth, yp * tiles.frameHeight,
				tiles.frameWidth - 1, tiles.frameHeight - 1, 3, 3);
	}

	private static void drawMoveRange(Graphics g) {
		Enumeration nodes = closed.elements();
		while (nodes.hasMoreElements()) {
			Node e = (Node) nodes.nextElement();
			if (e.get)
				bigfont(g, e.x, e.y);
		}
	}

	/**
	 * A tile is a valid destination only if the last fill reached it and set get, which excludes
	 * tiles occupied on the player's turn.
	 */
	private static boolean isPathable(int sendx, int sendy) {
		Integer sendpos = new Integer(world_h * sendx + sendy);
		if (closed.containsKey(sendpos)) {
			Node realpls = (Node) closed.get(sendpos);
			if (realpls.get)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * The unit moves in Unit.grid right away, before it walks. The route is rebuilt by following
	 * parent links back from the chosen tile to the start.
	 */
	public static final void generate(int tx, int ty) {
		Unit.grid[Unit.activeUnit.tiley][Unit.activeUnit.tilex] = null;
		Unit.grid[ty][tx] = Unit.activeUnit;
		Integer tile = new Integer(world_h * tx + ty);
		Node choo = (Node) closed.get(tile);
		pathmap.removeAllElements();
		while (choo != null) {
			pathmap.addElement(choo);
			choo = choo.next;
		}
	}

	/**
	 * Returns true once the route is used up. While the unit is still sliding between tiles it
	 * returns false, so one tile is taken per finished slide.
	 */
	private static boolean stepAlongPath() {
		Unit.activeUnit.refreshLabel();
		if (Unit.activeUnit.scrolling)
			return false;
		if (pathmap.size() == 0)
			return true;
		// The first node taken is the start tile itself, so the first moveTo targets the tile the
		// unit already stands on.
		Node npe = (Node) pathmap.lastElement();
		pathmap.removeElement(npe);
		if (Unit.activeUnit.tilex < npe.x)
			Unit.activeUnit.direction = false;
		else if (Unit.activeUnit.tilex > npe.x)
			Unit.activeUnit.direction = true;
		Unit.activeUnit.moveTo(npe.x, npe.y);
		return false;
	}

	/**
	 * The last player unit with spawnCode -1 becomes the one to choose for.
	 */
	public final void setupstuff() {
		for (int i = 0; i < Unit.playerCount; i++)
			if (Unit.playerUnits[i].spawnCode == -1)
				Unit.activeUnit = Unit.playerUnits[i];

		int wid = 100;
		int hei = 80;
		int pad = 3;
		cleartrans();
		setPanel((GameCanvas.screenWidth - wid) / 2, (GameCanvas.screenHeight - hei) / 2, wid, hei);
		nextmoving = pad;
		neverdown = 2;
		setupinfo();
		setMode(23);
		cmoving = true;
	}

	/**
	 * Redraws the profession card into a fresh buff each time the class changes.
	 */
	public final void setupinfo() {
		Unit oi = Unit.activeUnit;
		int pad = 3;
		cleartrans();
		makemoviebuffer();
		Graphics g = buff.frames[0].getGraphics();
		g.translate(pad, pad + 3);
		GameCanvas.drawText(g, "Choose Profession:");
		g.translate(0, GameCanvas.font.frameHeight + pad + 2);
		GameCanvas.drawText(g, (new StringBuffer()).append("  ")
				.append(Unit.unitNames[oi.classId]).toString());
		g.translate(0, GameCanvas.font.frameHeight + pad * 2);
		GameCanvas.drawText(g, oi.displayName);
		g.translate(0, GameCanvas.font.frameHeight + pad);
		GameCanvas.drawText(g, (new StringBuffer()).append("Str : ").append(oi.strength)
				.toString());
		Unit.unitSprites.drawFrame(g,
				oi.classId * 2 + Master.pending,
				65,
				0,
				oi.direction);
		g.translate(0, GameCanvas.font.frameHeight + pad);
		GameCanvas.drawText(g, (new StringBuffer()).append("Dex : ").append(oi.dexterity)
				.toString());
		g.translate(0, GameCanvas.font.frameHeight + pad);
		GameCanvas.drawText(g, (new StringBuffer()).append("Int : ").append(oi.intelligence)
				.toString());
		g.translate(0, GameCanvas.font.frameHeight + pad * 2);
		String yx[] = { "High Def", "High Atk", "Ranged", "Ranged",
				"Powerful Spell", "MELEE SPELL Hybrid" };
		// Classes 6 to 11 share the descriptions of 0 to 5. For example, classId 9 gives index 3,
		// "Ranged", with ", Mobility" added.
		int mobile = oi.classId < 6 ? oi.classId : oi.classId - 6;
		String xy = yx[mobile];
		if (mobile == 1 || mobile == 3)
			xy = (new StringBuffer()).append(xy).append(", Mobility")
					.toString();
		GameCanvas.drawText(g, xy);
		napping = 1000000;
		buff.buil();
	}

	/**
	 * At level 6 the panel shows the new class sprite at x 55 and the class six below it at x 15,
	 * so the promoted classId must be at least 6. Other levels get a one-line text panel.
	 */
	private final void setup4showlevelup() {
		if (Unit.activeUnit.level == 6) {
			int pad = 4;
			int wid = 110;
			setPanel((GameCanvas.screenWidth - wid) / 2, 5, wid, 60);
			nextmoving = pad;
			neverdown = 1;
			makemoviebuffer();
			Graphics g = buff.frames[0].getGraphics();
			g.translate(pad, pad);
			GameCanvas.drawText(g, (new StringBuffer()).append(Unit.activeUnit.displayName)
					.append(" Promoted").toString());
			g.translate(0, GameCanvas.font.frameHeight + pad);
			GameCanvas.drawText(g, (new StringBuffer())
					.append("to ")
					.append(Unit.unitNames[Unit.activeUnit.classId])
					.toString());
			g.translate(0, GameCanvas.font.frameHeight + pad * 2);
			Unit.unitSprites.drawFrame(g, Unit.activeUnit.classId * 2, 55, 0, true);
			Unit.unitSprites.drawFrame(g, (Unit.activeUnit.classId - 6) * 2, 15, 0, true);
			Master.starBackground.drawFrame(g, 4, 40, 5, false);
			buff.buil();
		} else {
			String dd = (new StringBuffer()).append(Unit.activeUnit.displayName)
					.append(" level up!").toString();
			int wid = GameCanvas.getTextWidth(dd);
			int pad = 4;
			int w = wid + 2 * pad;
			int hei = GameCanvas.font.frameHeight + 2 * pad;
			setPanel((GameCanvas.screenWidth - w) / 2, 5, w, hei);
			nextmoving = pad;
			neverdown = 1;
			boardtext = dd;
			makemoviebuffer();
			buff.buil();
		}
	}

	/**
	 * Shows the promoted unit at position levelupee2jobidx - 1 in the list.
	 */
	private final void rexexex() {
		Unit.activeUnit = Unit.playerUnits[levelupees2jobid[levelupee2jobidx - 1]];
		setup4showlevelup();
		setMode(19);
	}

	private final void startstory() {
		int wid = 118;
		// Each story line adds 8 pixels; 3 lines give a panel 46 pixels high.
		int hei = 22 + Master.instance.lineCounts[uiflip - 1] * 8;
		int pad = 3;
		cleartrans();
		// The speaker is the last unit of that kind, and enemy units are checked after player
		// units, so an enemy match wins.
		int speaker = Master.instance.sectionIndices[uiflip - 1];
		for (int i = 0; i < Unit.playerCount; i++) {
			if (Unit.playerUnits[i].kind == speaker)
				Unit.activeUnit = Unit.playerUnits[i];
		}
		for (int i = 0; i < Unit.enemyCount; i++) {
			if (Unit.enemyUnits[i].kind == speaker)
				Unit.activeUnit = Unit.enemyUnits[i];
		}
		int top;
		// The panel goes to the top when the speaker stands in the bottom three rows, so it does
		// not cover them. scrollmode also flips the slide direction to match.
		if (Unit.activeUnit.tiley > world_h - 3) {
			top = 20;
			scrollmode = 1;
		} else {
			top = GameCanvas.screenHeight - hei - 10;
			scrollmode = -1;
		}
		setPanel((GameCanvas.screenWidth - wid) / 2, top, wid, hei);
		nextmoving = pad;
		neverdown = 1;
		makemoviebuffer();
		Graphics g = buff.frames[0].getGraphics();
		int indent = 0;
		if (speaker < 5 || speaker == 12)
			indent = 25;
		g.translate(pad + indent, pad);
		GameCanvas.drawText(g, Unit.activeUnit.displayName);
		g.translate(-indent, GameCanvas.font.frameHeight + pad + 2);
		GameCanvas.drawText(g, Master.instance.sectionTexts[uiflip - 1]);
		setActor(Unit.activeUnit);
		cursor.snapTo(Unit.activeUnit.tilex, Unit.activeUnit.tiley);
		setMode(24);
		cmoving = true;
		napping = 1000000;
		buff.buil();
	}

	/**
	 * Starts the other side's turn. Units of that side still on the map count their actionState
	 * down; those in state 2 are marked acted, and each reset happens when the count reaches 0.
	 */
	private final void changesoldier() {
		Unit.resetActions();
		youTurn = !youTurn;
		Unit[] side = youTurn ? Unit.playerUnits : Unit.enemyUnits;
		int count = youTurn ? Unit.playerCount : Unit.enemyCount;
		for (int i = 0; i < count; i++) {
			if (side[i].state != 0 && side[i].actionState > 0) {
				side[i].actionState--;
				if (side[i].state == 2)
					side[i].acted = true;
				if (side[i].actionState == 0)
					side[i].resetState();
			}
		}
		// The player's turn adds a day and shows its notice. The enemy's turn hides the cursor and
		// goes straight to mode 13.
		if (youTurn) {
			days++;
			setActor(cursor);
			Unit.glebliner();
			cursor.snapTo(Unit.activeUnit.tilex, Unit.activeUnit.tiley);
			startday();
		} else {
			setActor(null);
			Unit.glebliner();
			setMode(13);
		}
	}

	/**
	 * Scales the whole map to the largest whole cell size that fits and centres it. For example, a
	 * 20 by 15 map on a 176 by 208 screen gets 8-pixel cells, starting 8 pixels from the left.
	 */
	private final void drawminimap(Graphics g) {
		GameCanvas.killfont(g);
		g.setColor(-16777216);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int[] colors = { -5382400, -10116299, -256, -10861548, -3026549,
				-4274267, -10983885, -923768, -3220889, 697102 };
		byte[] tilecolors = { 0, 1, 2, 3, 3, 4, 0, 3, 1, 0, 5, 6, 6, 6, 6, 7,
				8, 9, 9, 9, 8, 8, 8, 8, 9, 9, 9, 9, 1, 1, 2, 8, 8, 2, 2, 3 };
		// Cells of 0 pixels result when the map has more tiles than the screen has pixels on
		// either axis.
		int size = Math.min(GameCanvas.screenWidth / world_w, GameCanvas.screenHeight / world_h);
		int left = (GameCanvas.screenWidth - world_w * size) / 2;
		int top = (GameCanvas.screenHeight - world_h * size) / 2;
		for (int col = 0; col < world_w; col++) {
			for (int row = 0; row < world_h; row++) {
				g.setColor(colors[tilecolors[map_world[row][col]]]);
				g.fillRect(left + col * size, top + row * size, size, size);
			}
		}
		lft(g);
		for (int i = 0; i < Unit.playerCount; i++) {
			if (Unit.playerUnits[i].state != 0) {
				g.setColor(-30584);
				g.fillRect(left + Unit.playerUnits[i].tilex * size, top
						+ Unit.playerUnits[i].tiley * size, size, size);
				g.setColor(-65536);
				g.drawRect(left + Unit.playerUnits[i].tilex * size, top
						+ Unit.playerUnits[i].tiley * size, size, size);
			}
		}
		for (int i = 0; i < Unit.enemyCount; i++) {
			if (Unit.enemyUnits[i].state != 0) {
				g.setColor(-7829249);
				g.fillRect(left + Unit.enemyUnits[i].tilex * size, top
						+ Unit.enemyUnits[i].tiley * size, size, size);
				g.setColor(-16776961);
				g.drawRect(left + Unit.enemyUnits[i].tilex * size, top
						+ Unit.enemyUnits[i].tiley * size, size, size);
			}
		}
		if (Master.pending == 0) {
			g.setColor(-1);
			g.drawRect(left + cursor.tilex * size, top + cursor.tiley * size,
					size, size);
		}
	}

	/**
	 * Picks the reachable tile closest to the target whose distance is still at least the unit's
	 * attack range. With range 1, a tile at distance 1 beats one at distance 3; null means no
	 * reachable tile qualifies.
	 */
	private Node findPath(Unit unit, Unit target) {
		Enumeration nodes = closed.elements();
		Node best = null;
		int bestdist = 9999;
		while (nodes.hasMoreElements()) {
			Node node = (Node) nodes.nextElement();
			if (node.get) {
				int dist = Math.abs(node.x - target.tilex)
						+ Math.abs(node.y - target.tiley);
				if (dist < bestdist && dist >= Unit.attackRange[unit.classId]) {
					bestdist = dist;
					best = node;
				}
			}
		}
		return best;
	}

	/**
	 * Looks for a target the unit can reach and then attack this turn. On success it leaves
	 * focusUnit, pathmap and facing set, and returns true.
	 */
	private boolean fightmode(Unit unit) {
		// The search radius is the lesser of move points and moveDelay, plus attack range, so only
		// targets close enough to matter are sorted.
		Unit.markRange(Math.min(Unit.movePoints[unit.classId], unit.moveDelay)
				+ Unit.attackRange[unit.classId], false);
		if (Unit.rangeCount > 0) {
			Unit.sortRangeByHp();
			clear();
			closestunitfrommycursor(unit.tilex, unit.tiley,
					Unit.movePoints[unit.classId], null);
			if (pathdist) {
				for (int t = 0; t < Unit.rangeCount; t++) {
					// Targets are taken in hp order. For the first one with any attack spot, the
					// spot with the most points left is chosen; among spots with 0, 2 and 1 left,
					// the one with 2 wins.
					if (da3[t] > 0) {
						int best = -1;
						int bestindex = 0;
						Unit.focusUnit = Unit.rangeList[t];
						if (best == -1) {
							for (int n = 0; n < da3[t]; n++) {
								if (yabc3[t][n].type > best) {
									best = yabc3[t][n].type;
									bestindex = n;
								}
							}
						}
						generate(yabc3[t][bestindex].x, yabc3[t][bestindex].y);
						if (yabc3[t][bestindex].x < unit.tilex) {
							unit.direction = true;
						} else if (yabc3[t][bestindex].x > unit.tilex) {
							unit.direction = false;
						}
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the lowest-hp unit within range 3 if it is below a third of its maxHp, using the
	 * same markRange flag as the heal skill. With maxHp 30, hp 9 qualifies and hp 10 does not.
	 */
	private final Unit isdanger() {
		Unit.markRange(3, true);
		if (Unit.rangeCount > 0) {
			Unit.sortRangeByHp();
			if (Unit.rangeList[0].hp < Unit.rangeList[0].maxHp / 3) {
				return Unit.rangeList[0];
			}
		}
		return null;
	}

	/**
	 * Sets mode itself when it returns a target; with null, mode is left at 13.
	 */
	private final Unit chooseSkillTarget(Unit unit) {
		Unit found = null;
		if (unit.baseClass == 4) {
			Unit.markRange(3, false);
			if (Unit.rangeCount > 0) {
				Unit.sortRangeByHp();
				found = Unit.rangeList[0];
				// From level 8, the weakest target is switched to a splash (mode 29) when
				// markRange from its tile finds more than one unit within 1. activeUnit is swapped
				// for that call and restored after.
				if (unit.level >= 8) {
					Unit previous = Unit.activeUnit;
					Unit.activeUnit = found;
					Unit.markRange(1, false);
					Unit.activeUnit = previous;
					if (Unit.rangeCount > 1) {
						mode = 29;
						return found;
					}
				}
				mode = 27;
			}
		} else {
			// Other classes from level 7 prefer a unit within range 1 (mode 30), and fall back to
			// range 3 (mode 27).
			if (unit.level >= 7) {
				Unit.markRange(1, false);
				if (Unit.rangeCount > 0) {
					Unit.sortRangeByHp();
					Unit weakest = Unit.rangeList[0];
					mode = 30;
					return weakest;
				}
			}
			Unit.markRange(3, false);
			if (Unit.rangeCount > 0) {
				Unit.sortRangeByHp();
				found = Unit.rangeList[0];
				mode = 27;
			}
		}
		return found;
	}

	/**
	 * Starts an effect that drawAnimation plays. It lasts 16 frames with text and 11 without,
	 * because the frame counter is compared before it is incremented.
	 */
	public final void animated(Unit animatedby, Unit animateactor, String text,
			int color, int animatemode) {
		this.animatemode = animatemode;
		animating = false;
		animframe = 0;
		textoffx = 0;
		textoffy = 0;
		this.animatedby = animatedby;
		this.animateactor = animateactor;
		if (text != null) {
			animatetext = text;
			animlength = 15;
		} else {
			animatetext = null;
			animlength = 10;
		}
		// Text bounces left when the target stands in the last three columns, keeping it on the
		// map.
		speedx = 3 * (this.animateactor.tilex > world_w - 3 ? -1 : 1);
		speedy = -9;
		// Modes 10, 27, 29 and 30 make the target flash and play a hit sound. Other modes play a
		// sound only for mode 0.
		if (this.animatemode != 27 && this.animatemode != 29
				&& this.animatemode != 10 && this.animatemode != 30) {
			if (this.animatemode == 0) {
				Master.playSound(2);
			}
		} else {
			this.animateactor.hit = true;
			if (this.animatemode == 10) {
				Master.playSound(0);
			} else {
				Master.playSound(1);
			}
		}
	}

	/**
	 * animatetarget holds four units, so at most four extra targets can be added per effect.
	 */
	final void addAnimateTarget(Unit unit) {
		unit.hit = true;
		animatetarget[now9] = unit;
		now9++;
	}

	/**
	 * Draws one frame of the current effect and advances it. It must run once per frame in mode
	 * 15, since it alone sets animating back to true.
	 */
	public final void drawAnimation(Graphics g) {
		if (animating) {
			return;
		}
		if (animateactor.hit) {
			// nextInt() % 2 gives -1, 0 or 1, so the flash jitters by up to one pixel; % 3 and % 5
			// give up to two and four pixels.
			int side = animateactor.isPlayer ? 1 : 0;
			miscframes.drawFrame(g, 6 + side,
					animateactor.currentX + Master.random.nextInt() % 2,
					animateactor.currentY + Master.random.nextInt() % 2);
			for (int i = 0; i < now9; i++) {
				miscframes.drawFrame(g, 6 + side,
						animatetarget[i].currentX + Master.random.nextInt() % 2,
						animatetarget[i].currentY + Master.random.nextInt() % 2);
			}
		}
		switch (animatemode) {
		case 0:
			miscframes.drawFrame(g, 11,
					animateactor.currentX + Master.random.nextInt() % 3,
					animateactor.currentY - animframe);
			break;
		case 30:
			miscframes.drawFrame(g, 10,
					animateactor.currentX + Master.random.nextInt() % 3,
					animateactor.currentY + Master.random.nextInt() % 3);
			// falls through to the projectile of a normal attack
		case 10:
			// The projectile moves one pixel per frame from the attacker toward the target for
			// textdelay frames. Its frame depends on the attacker's base class, and its rotation
			// on which side the target lies.
			if (animframe <= textdelay) {
				int arrow;
				if (animatedby.baseClass == 1) {
					arrow = 0;
				} else if (animatedby.baseClass != 2 && animatedby.baseClass != 3) {
					arrow = 1;
				} else {
					arrow = 2;
				}
				if (animatedby.currentX < animateactor.currentX) {
					miscframes.drawFrame(g, 3 + arrow,
							animatedby.currentX + 3 + animframe, animatedby.currentY, 270);
				} else if (animatedby.currentX > animateactor.currentX) {
					miscframes.drawFrame(g, 3 + arrow,
							animatedby.currentX - 3 - animframe, animatedby.currentY, 90);
				} else if (animatedby.currentY > animateactor.currentY) {
					miscframes.drawFrame(g, 3 + arrow, animatedby.currentX,
							animatedby.currentY - 3 - animframe, 0);
				} else {
					miscframes.drawFrame(g, 3 + arrow, animatedby.currentX,
							animatedby.currentY + 3 + animframe, 180);
				}
			}
			break;
		case 26:
			miscframes.drawFrame(g, 2, animateactor.currentX,
					animateactor.currentY + 5 - animframe / 2);
			break;
		case 27:
		case 29:
			miscframes.drawFrame(g, 8 + animframe % 2,
					animateactor.currentX + Master.random.nextInt() % 5,
					animateactor.currentY + Master.random.nextInt() % 5);
			for (int i = 0; i < now9; i++) {
				miscframes.drawFrame(g, 8 + animframe % 2,
						animatetarget[i].currentX + Master.random.nextInt() % 5,
						animatetarget[i].currentY + Master.random.nextInt() % 5);
			}
			break;
		case 28:
			miscframes.drawFrame(g, 12,
					animateactor.currentX + Master.random.nextInt() % 3,
					animateactor.currentY + Master.random.nextInt() % 3);
			break;
		case 31:
		case 32: {
			if (animframe % 4 < 2) {
				miscframes.drawFrame(g, 13, animateactor.currentX, animateactor.currentY);
			}
			break;
		}
		default:
			break;
		}
		// bouncing damage text after the hit
		if (animframe > textdelay) {
			// Two dark copies offset by one pixel each way outline the red text; anchor 17 is the
			// MIDP HCENTER and TOP flags together.
			if (animatetext != null) {
				g.setColor(-16777148);
				int tx = animateactor.currentX + textoffx;
				int ty = animateactor.currentY + textoffy;
				g.drawString(animatetext, tx + 21, ty + 4, 17);
				g.drawString(animatetext, tx + 19, ty + 2, 17);
				g.setColor(-48060);
				g.drawString(animatetext, tx + 20, ty + 3, 17);
			}
			for (int i = 0; i < now9; i++) {
				g.setColor(-16777148);
				int tx = animatetarget[i].currentX + textoffx;
				int ty = animatetarget[i].currentY + textoffy;
				g.drawString(animatetext, tx + 21, ty + 4, 17);
				g.drawString(animatetext, tx + 19, ty + 2, 17);
				g.setColor(-48060);
				g.drawString(animatetext, tx + 20, ty + 3, 17);
			}
			// Each frame adds speed to the offset and gravity 8 to speedy. Starting at -9, the
			// offsets run -9, -10, -3, then 12, which is clamped to 0 and reflected at 90%, so
			// speedy becomes -13 before gravity is added.
			textoffx += speedx;
			textoffy += speedy;
			if (textoffy > 0) {
				textoffy = 0;
				speedy = -speedy * 9 / 10;
				speedx = speedx * 9 / 10;
			}
			speedy += 8;
		}
		// Clears every hit flag and the extra target list before mode 15 may go on.
		if (animframe++ == animlength) {
			animateactor.hit = false;
			for (int i = 0; i < now9; i++) {
				animatetarget[i].hit = false;
			}
			now9 = 0;
			animating = true;
			return;
		}
	}

	/**
	 * When the map is smaller than the screen, these limits turn negative and scroll clamps the
	 * camera to 0.
	 */
	private final void setupscroll() {
		scrolldxdy.speed = 15;
		maxscrollx = world_w * tiles.frameWidth - GameCanvas.screenWidth;
		maxscrolly = world_h * tiles.frameHeight - GameCanvas.screenHeight;
		scrolldxdy.snapTo(0, 0);
	}

	/**
	 * Keeps the camera target on the followed object's target position minus the screen centre,
	 * clamped to the map, then steps the camera.
	 */
	private final void scroll() {
		if (actor5 != null) {
			scrolldxdy.targetX = actor5.targetX - GameCanvas.centerX;
			scrolldxdy.targetY = actor5.targetY - GameCanvas.centerY;
			scrolldxdy.targetX = Math.max(0, Math.min(scrolldxdy.targetX, maxscrollx));
			scrolldxdy.targetY = Math.max(0, Math.min(scrolldxdy.targetY, maxscrolly));
			scrolldxdy.scrolling = true;
		}
		scrolldxdy.animate();
	}

	/**
	 * Marks the camera as scrolling so tick skips mode logic until the camera has settled on the
	 * new object.
	 */
	public final void setActor(SmoothCursor loc) {
		actor5 = loc;
		scrolldxdy.scrolling = true;
	}

	public final void showscr(Graphics g1x) {
		GameCanvas.killfont(g1x);
		g1x.translate(-scrolldxdy.currentX, -scrolldxdy.currentY);
	}

	/**
	 * While targeting, the shake moves back and forth over about -5..5 in x and -3..3 in y. The
	 * cursor animates only while it is moving.
	 */
	public final void transition() {
		if (targeting) {
			if (shakexrising) {
				shakex++;
				if (shakex > 5)
					shakexrising = false;
			} else {
				shakex--;
				if (shakex < -5)
					shakexrising = true;
			}
			if (shakeyfalling) {
				shakey--;
				if (shakey < -3)
					shakeyfalling = false;
			} else {
				shakey++;
				if (shakey > 3)
					shakeyfalling = true;
			}
		}
		if (!cursor.scrolling)
			return;
		cursor.animate();
	}

	/**
	 * Translates with the camera of Master.secondaryScreen before drawing the cursor. Outside
	 * targeting, the frame alternates with Master.pending.
	 */
	public final void drawweird(Graphics g1) {
		Master.secondaryScreen.showscr(g1);
		if (targeting) {
			miscframes.drawFrame(g1, 14, cursor.currentX + shakex, cursor.currentY + shakey);
		} else {
			miscframes.drawFrame(g1, cursorframe + Master.pending, cursor.currentX, cursor.currentY);
		}
	}

	/**
	 * Places the panel fully off its slide edge and drops its old content; makemoviebuffer or
	 * setnotice must fill it afterwards.
	 */
	public final void setPanel(int left, int top, int width, int height) {
		this.noticeleft = left;
		this.noticetop = top;
		this.noticew = width;
		this.noticeh = height;
		transitionx = -this.noticew;
		transitiony = -this.noticeh;
		cleartrans();
	}

	public final void cleartrans() {
		buff = null;
		wannasee = null;
		boardtext = null;
	}

	/**
	 * Starts sliding in a stats panel for the unit, which is drawn live each frame instead of from
	 * buff.
	 */
	public final void setnotice(Unit unit) {
		this.wannasee = unit;
		slidespeed = 20;
		buff = null;
	}

	/**
	 * Creates buff at the panel size with the background, draws boardtext if set, and starts the
	 * slide in.
	 */
	public final void makemoviebuffer() {
		buff = new FrameSet(1, noticew, noticeh);
		Graphics g = buff.frames[0].getGraphics();
		xbit(g);
		if (boardtext != null) {
			g.translate(nextmoving, nextmoving);
			GameCanvas.drawText(g, boardtext);
		}
		slidespeed = 20;
	}

	/**
	 * Fills the panel, then draws four lines at the top and bottom edges, each adding 0x101010
	 * times (i+1) to the fill colour.
	 */
	public final void xbit(Graphics g) {
		g.setColor(panelcolor);
		g.fillRect(0, 0, noticew, noticeh);
		for (int i = 1; i < 5; i++) {
			g.setColor(panelcolor + 0x101010 * (i + 1));
			g.drawLine(0, 4 - i, noticew - 1, 4 - i);
			g.drawLine(0, noticeh - 5 + i, noticew - 1, noticeh - 5 + i);
		}
	}

	public final void beginslideout() {
		slidespeed = -20;
	}

	/**
	 * Moves the panel by its slide rate scaled by frametime, then draws it. Once a slide out
	 * finishes, its content is dropped so it stops drawing.
	 */
	public final void drawPanel(Graphics g1x) {
		if (buff == null && wannasee == null)
			return;
		if (neverdown == 0) {
			transitiony = 0;
			if (slidespeed != 0) {
				// Pixels per frame are slidespeed * frametime / 100; at speed 20 and a 50 ms frame
				// that is 10 pixels.
				transitionx = (int) (transitionx + slidespeed * frametime / 100L);
				if (slidespeed > 0) {
					if (transitionx >= 0) {
						transitionx = 0;
						slidespeed = 0;
					}
				} else if (transitionx <= -noticew) {
					transitionx = -noticew;
					slidespeed = 0;
					buff = null;
					wannasee = null;
				}
			}
		}
		if (neverdown == 1) {
			transitionx = 0;
			if (slidespeed != 0) {
				transitiony = (int) (transitiony + slidespeed * frametime / 100L);
				if (slidespeed > 0) {
					if (transitiony >= 0) {
						transitiony = 0;
						slidespeed = 0;
					}
				} else if (transitiony <= -noticeh) {
					transitiony = -noticeh;
					slidespeed = 0;
					buff = null;
					wannasee = null;
				}
			}
		}
		if (animatemode == 1) {
			transitionx = 0;
			if (slidespeed != 0) {
				transitiony = (int) (transitiony + slidespeed * frametime / 100L);
				if (slidespeed > 0) {
					if (transitiony >= 0) {
						transitiony = 0;
						slidespeed = 0;
					}
				} else if (transitiony <= -noticeh) {
					transitiony = -noticeh;
					slidespeed = 0;
					buff = null;
					wannasee = null;
				}
			}
		} else if (neverdown == 2) {
			transitiony = 0;
			if (slidespeed != 0) {
				if (slidespeed > 0) {
					transitionx = (int) (transitionx + slidespeed * frametime / 100L);
					if (transitionx >= 0) {
						transitionx = 0;
						slidespeed = 0;
					}
				} else {
					// On a slide out with neverdown 2, x grows until it passes the screen width,
					// so the panel leaves to the right.
					transitionx = (int) (transitionx - slidespeed * frametime / 100L);
					if (transitionx >= GameCanvas.screenWidth) {
						transitionx = -noticew;
						slidespeed = 0;
						buff = null;
						wannasee = null;
					}
				}
			}
		}
		GameCanvas.killfont(g1x);
		// scrollmode -1 turns a negative slide offset into a positive one, so a panel placed low
		// starts below its position and slides up.
		g1x.translate(transitionx * scrollmode + noticeleft,
				transitiony * scrollmode + noticetop);
		if (buff != null)
			buff.drawFrame(g1x, 0, 0, 0);
		else if (wannasee != null) {
			xbit(g1x);
			wannasee.drawStatsPanel(g1x);
		}
	}
}
