/*
 * Models a battle unit and holds the shared battlefield state as statics: a tile grid, the player
 * and enemy arrays, the active and focus units, a range list and a dead-unit stack. loadStage
 * builds the grid either from Master.saveData records or from the stage resource, and
 * prepareSprites then drops sprite frames that no loaded unit uses. The combat methods treat this
 * unit as the target and the static activeUnit as the actor. takeDamage credits experience and
 * pushes units whose hp reaches zero onto deadUnits, which removeDeadUnit later unlinks one at a
 * time. Turn flow uses resetActions, glebliner and getnextmess to pick actors, markRange and
 * sortRangeByHp to pick targets, and drawUnits to render units and refresh the hover panel.
 */
package strategy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The fields tilex, tiley, currentX and currentY and the methods snapTo and animate come from
 * SmoothCursor.
 */
public class Unit extends SmoothCursor {
	/**
	 * Values for state and actionState. recalcStats and drawUnits also treat state 4 as fury
	 * (attack times 1.3) and state 5 as guard (defense times 1.3).
	 */
	public static final int ACTION_NONE   = 0;
	public static final int ACTION_ATTACK = 1;
	public static final int ACTION_HEAVY  = 2;

	/**
	 * Indexed by classId in drawStatsPanel: 0 to 5 are base classes and 6 to 11 are their promoted
	 * forms, matching the 12-entry growth tables.
	 */
	static String[] unitNames = {
		"Infantry",
		"Cavalry",
		"Archer",
		"Cavalry Archer",
		"Advisor",
		"Staff Officer",
		"Elite Defender",
		"Elite Cavalier",
		"Elite Crossbowman",
		"Elite Dragoon",
		"Chief Advisor",
		"Commander"
	};
	static FrameSet unitSprites = null;
	static FrameSet effectSprites;
	static FrameSet faceSprites = null;
	/**
	 * Indexed [tiley][tilex] and sized world_h by world_w in loadStage; at most one unit per tile.
	 */
	static Unit[][] grid = null;
	static Unit[] playerUnits = null;
	static Unit[] enemyUnits = null;

	/**
	 * activeUnit is the acting unit that the combat and range methods read without a null check,
	 * so it must be set before they run.
	 */
	static Unit activeUnit = null, focusUnit = null;
	
	static int playerCount, deployedCount, enemyCount = 0;
	static Unit curMess = null, previousHover = null;
	static int unitIndex = 0;
	public static final int MAXRANGE = 10;
	/**
	 * Fixed capacity of MAXRANGE; markRange stops collecting once it is full.
	 */
	static Unit[] rangeList = new Unit[MAXRANGE];
	static int rangeCount = 0;
	
	/**
	 * Used as a stack: takeDamage appends and removeDeadUnit pops the last entry.
	 */
	static Vector deadUnits = null;
	
	static GameScreen infoPanel;
	static int shadowColor = 0xBBFFFFFF;
	static int hpColor = 0xBBFF00BB;
	static int expColor = 0xBB00FFBB;

	/**
	 * Makes drawUnits rebuild the info panel even when the hovered unit has not changed; healSelf
	 * sets it.
	 */
	static boolean needsRedraw = false;
	
	public static final void loadStage() {
		effectSprites = Master.starBackground;
		enemyCount = 0;
		deployedCount = 0;
		rangeList = new Unit[MAXRANGE];
		rangeCount = 0;
		// A fresh grid each stage, so no unit from a previous stage stays on the board.
		grid = new Unit[GameScreen.world_h][GameScreen.world_w];
		for (int i=0; i<GameScreen.world_h; i++) {
			for (int j=0; j<GameScreen.world_w; j++) grid[i][j] = null;
		}
		int j;
		// This local array shadows the static unitNames; it holds the unitTypeCount per-type names
		// read from name.bin and is indexed by type, not classId.
		String[] unitNames = new String[unitTypeCount];
		byte[] unitClassIDs = new byte[unitTypeCount],
				unitStr = new byte[unitTypeCount],
				unitDex = new byte[unitTypeCount],
				unitInt = new byte[unitTypeCount];

		InputStream is;
		DataInputStream dis;
		try {
			is = Master.classRef.getResourceAsStream("/char/cstat.bin");
			dis = new DataInputStream(is);
			for (j=0; j<unitTypeCount; j++) {
				unitClassIDs[j] = dis.readByte();
				unitStr[j] = dis.readByte();
				unitDex[j] = dis.readByte();
				unitInt[j] = dis.readByte();
			}
			dis.close();
			is = Master.classRef.getResourceAsStream("/char/name.bin");
			dis = new DataInputStream(is);
			for (j=0; j<unitTypeCount; j++) {
				StringBuffer sb = new StringBuffer();
				// Each name record starts with a 16-bit value that is skipped, followed by 16-bit
				// characters up to a carriage return.
				dis.readUnsignedShort();
				char c = ' ';
				while ((c = (char)dis.readUnsignedShort()) != '\r') sb.append(c);
				unitNames[j] = sb.toString();
			}
			dis.close();
		}
		catch (Exception e) {}
		
		// Resume path: rebuilds playerUnits from the saved 11-byte records at tile 0,0 with spawn
		// code 100 (so they count as players), then clears inMenu so the stage file, not the saved
		// board, places them. playerUnits must already be allocated.
		if (Master.paused) {
			int i = 10, x=0, y=0;
			playerCount = Master.saveData[5];
			for (j=0; j<playerCount; j++) {
				byte type = Master.saveData[i+0];
				byte lvl = Master.saveData[i+4];
				byte classID = Master.saveData[i+3];
				playerUnits[j] = new Unit((byte)type, unitNames[type], classID, unitStr[type], unitDex[type], unitInt[type],  (byte)lvl, x, y, 100);
				playerUnits[j].experience = Master.saveData[i+10];
				i += 11;
			}
			Master.inMenu = false;
		}
		// Save layout: player records start at offset 10, 11 bytes each (type, x, y, classId,
		// level, hp high, hp low, state, actionState, acted, experience); enemy records follow
		// with 12 bytes each, byte 10 being the spawn day and byte 11 the moveDelay.
		if (Master.inMenu) {
			//read save data
			int i = 10;
			int type, lvl, x, y, classID;
			playerCount = Master.saveData[5];
			for (j=0; j<playerCount; j++) {
				type = Master.saveData[i+0];
				lvl = Master.saveData[i+4];
				x = Master.saveData[i+1];
				y = Master.saveData[i+2];
				classID = Master.saveData[i+3];
				Unit u = new Unit((byte)type, unitNames[type], (byte)classID, unitStr[type], unitDex[type], unitInt[type],  (byte)lvl, x, y, 100);
				// The hp high byte is signed and the low byte unsigned; bytes 1 and 44 give
				// 1*256+44 = 300.
				u.hp = Master.saveData[i+5]*256+Master.toUnsigned(Master.saveData[i+6]);
				u.state = Master.saveData[i+7];
				u.actionState = Master.saveData[i+8];
				u.acted = (Master.saveData[i+9] == 1);
				u.experience = Master.saveData[i+10];
				playerUnits[j] = u;
				// Only deployed players go on the grid and count in deployedCount; undeployed ones
				// stay in the array with state ACTION_NONE.
				if (u.state != ACTION_NONE) {
					u.recalcStats();
					placeUnit(u);
					deployedCount++;
				}
				i += 11;
			}
			enemyCount = Master.saveData[6];
			enemyUnits = new Unit[enemyCount];
			for (j=0; j<enemyCount; j++) {
				type = Master.saveData[i+0];
				lvl = Master.saveData[i+4];
				x = Master.saveData[i+1];
				y = Master.saveData[i+2];
				byte spawnDay = Master.saveData[i+10];
				Unit u = new Unit((byte)type, unitNames[type], unitClassIDs[type], unitStr[type], unitDex[type], unitInt[type], (byte)lvl,
						x, y, spawnDay);
				// The constructor first computes stats from the table class, so the saved classId
				// is applied afterwards and recalcStats runs again.
				u.classId = Master.saveData[i+3];
				u.hp = Master.saveData[i+5]*256+Master.toUnsigned(Master.saveData[i+6]);
				u.state = Master.saveData[i+7];
				u.actionState = Master.saveData[i+8];
				u.acted = (Master.saveData[i+9] == 1);
				u.moveDelay = Master.saveData[i+11];
				u.recalcStats();
				placeUnit(u);
				enemyUnits[j] = u;
				i += 12;
			}
		}
		else {
			// Fresh stage: all players start undeployed and are redeployed only if the stage file
			// names their kind.
			try {
				for (j=0; j<playerCount; j++) {
					playerUnits[j].state = ACTION_NONE;
				}
				InputStream disis = Master.classRef.getResourceAsStream("/char/stage.bin");
				DataInputStream dndis = new DataInputStream(disis);
				
				GameScreen.totalnewjob = 0;
				// Stage blocks end with a -1 byte; for gameState 3 the loop skips two blocks to
				// reach the third.
				for (j=1; j<Master.gameState; j++) {
					while (dndis.readByte() != -1) {};
				}
				byte b;
				
				// Each unit record has five bytes: type, level, x, y and spawn day, with x, y and
				// spawn day read unsigned.
				while ((b = dndis.readByte()) != -1) {
					byte type = b;
					byte lvl = dndis.readByte();
					int x = Master.toUnsigned(dndis.readByte());
					int y = Master.toUnsigned(dndis.readByte());
					
					int spawnDay = Master.toUnsigned(dndis.readByte());
					// A spawn day of 100 marks a player slot.
					if (spawnDay == 100) {
						deployedCount++;
						if (Master.retreated && type == 10) type = 8;
						boolean found = false;
						// Every existing player whose kind matches is moved to the slot, restored
						// to full hp and placed; the loop does not stop at the first match.
						for (j=0; j<playerCount; j++) {
							if (playerUnits[j].kind == type) {
								playerUnits[j].snapTo(x, y);
								playerUnits[j].acted = false;
								playerUnits[j].state = 1;
								playerUnits[j].actionState = ACTION_NONE;
								playerUnits[j].hp = playerUnits[j].maxHp;
								found = true;
								if (Master.gameState == 5 && type == 8) {
									playerUnits[j].hp /= 10;//set to 10%
								}
								placeUnit(playerUnits[j]);
							}
						}
						if (found) continue;
						// No existing player matched, so a new one is created; spawn code -1 also
						// makes it a player. It is appended at playerCount, so playerUnits needs
						// spare capacity.
						Unit p = new Unit((byte)type, unitNames[type], unitClassIDs[type], unitStr[type], unitDex[type], unitInt[type], 
								(byte)lvl, x, y, -1);
						p.hp = p.maxHp;
						playerUnits[playerCount] = p;
						placeUnit(playerUnits[playerCount]);
						playerCount++;
						GameScreen.totalnewjob++;
					}
					else {
						// Enemies are only placed on the grid here; the enemyUnits array is built
						// after the file has been read.
						Unit e = new Unit((byte)type, unitNames[type], unitClassIDs[type], unitStr[type], unitDex[type], unitInt[type], 
								(byte)lvl, x, y, spawnDay);
						e.hp = e.maxHp;
						placeUnit(e);
						if (Master.gameState == 1) {
							e.hp /= 2;
						}
						enemyCount++;
					}
				}
				
				dndis.close();
				disis.close();
			} catch (IOException ioe) {}
			// Scanning row by row makes enemyUnits follow board position (top row first), not file
			// order.
			enemyUnits = new Unit[enemyCount];
			int e = 0;
			for (int i=0; i<GameScreen.world_h; i++) {
				for (int x=0; x<GameScreen.world_w; x++) {
					if (grid[i][x] != null && !grid[i][x].isPlayer) {
						enemyUnits[e++] = grid[i][x];
					}
				}
			}
		}
		deadUnits = new Vector();
	}
	
	/**
	 * Sprite frames come in pairs in 24 groups: groups 0 to 11 for player classIds and 12 to 23
	 * for enemies, matching spriteIndex = classId*2 plus 24 for enemies. Players below level 6
	 * also keep their promoted group, classId+6. For example, a player of classId 2 at level 3
	 * keeps groups 2 and 8, which are frames 4, 5, 16 and 17.
	 */
	public static final void prepareSprites() {
		boolean[] neededFrames = new boolean[24];
		int num = 0;
		for (int i=0; i<playerCount; i++) {
			neededFrames[playerUnits[i].classId] = true;
			if (playerUnits[i].level < 6) neededFrames[playerUnits[i].classId+6] = true;
		}
		for (int i=0; i<enemyCount; i++) {
			neededFrames[enemyUnits[i].classId+12] = true;
		}
		for (int i=0; i<24; i++) {
			if (neededFrames[i]) num+=2;
		}
		int[] framesToKeep = new int[num];
		int j=0;
		for (int i=0; i<24; i++) {
			if (neededFrames[i]) {
				framesToKeep[j++] = i*2;
				framesToKeep[j++] = i*2+1;
			}
		}
		unitSprites.releaseUnused(framesToKeep, num);
	}
	static final void loadFaceSprite() {
		faceSprites = new FrameSet("/face.png", 7);
		// The seventh frame's pixel data is dropped right after loading.
		faceSprites.pixels[6] = null;
	}
	private static void placeUnit(Unit me) {
		Unit.grid[me.tiley][me.tilex] = me;
		// Player units get direction true and enemies false; this flag is passed to drawFrame as
		// the facing.
		me.direction = me.isPlayer;
	}
	/**
	 * Damage is twice the attacker's attack minus this unit's defense, scaled by 100 plus a random
	 * remainder modulo 20, as a percentage. With attack 40, defense 30 and a remainder of -5, that
	 * gives 50*95/100 = 47. takeDamage raises any result below 1 to 1.
	 */
	public final int rollAttackDamage() {
		int pow = (activeUnit.attack*2 - this.defense) * (100+Master.random.nextInt()%20) / 100;
		takeDamage(pow);
		return pow;
	}
	/**
	 * 120% of the actor's power; power 25 gives 30.
	 */
	public final int calcHeavyDamage() {
		int pow = activeUnit.power * 12 / 10;
		takeDamage(pow);
		return pow;
	}
	/**
	 * Full actor power; the target is also registered for the secondary screen's animation.
	 */
	public final int castSpell() {
		int pow = activeUnit.power;
		takeDamage(pow);
		Master.secondaryScreen.addAnimateTarget(this);
		return pow;
	}
	/**
	 * After taking the actor's power as damage, this unit is switched to ACTION_HEAVY unless the
	 * random value is a multiple of three. getnextmess then skips it while it is in that state.
	 */
	public final int rollCounterStrike() {
		int pow = activeUnit.power;
		takeDamage(pow);
		if (Master.random.nextInt()%3 != 0) {
			actionState = Unit.ACTION_ATTACK;
			state = Unit.ACTION_HEAVY;
		}
		return pow;
	}
	/**
	 * The center takes 80% of power, and each orthogonal neighbour on this unit's team gets
	 * castSpell at full power. With power 30 the center loses 24 and each neighbour 30. The bounds
	 * checks keep the neighbour lookups inside the grid.
	 */
	public final void splashDamage() {
		int pow = activeUnit.power * 8/10;
		takeDamage(pow);
		Master.secondaryScreen.animated(activeUnit, focusUnit, "-"+pow,
				0xFFFF0000, 29
		);
		if (tilex>0 && grid[tiley][tilex-1] != null && grid[tiley][tilex-1].isPlayer==isPlayer) grid[tiley][tilex-1].castSpell();
		if (tiley>0 && grid[tiley-1][tilex] != null && grid[tiley-1][tilex].isPlayer==isPlayer) grid[tiley-1][tilex].castSpell();
		if (tilex<GameScreen.world_w-1 && grid[tiley][tilex+1] != null && grid[tiley][tilex+1].isPlayer==isPlayer) grid[tiley][tilex+1].castSpell();
		if (tiley<GameScreen.world_h-1 && grid[tiley+1][tilex] != null && grid[tiley+1][tilex].isPlayer==isPlayer) grid[tiley+1][tilex].castSpell();
	}
	/**
	 * Puts this unit into ACTION_HEAVY; a player actor earns 3 experience.
	 */
	public final void startCharge() {
		if (activeUnit.isPlayer) activeUnit.experience+=3;
		actionState = ACTION_HEAVY;
		state = ACTION_HEAVY;
	}
	public final void enterFuryMode() {
		actionState = 4;
		state = 4;
		recalcStats();
	}
	public final void enterGuardMode() {
		actionState = 4;
		state = 5;
		recalcStats();
	}
	/**
	 * A player actor gains 2 experience per hit and 13 more for a kill, so 15 for a killing blow.
	 * Hp is clamped at zero and the unit is queued for removeDeadUnit.
	 */
	final public void takeDamage(int pow) {
		if (pow < 1) pow = 1;
		if (activeUnit.isPlayer) activeUnit.experience+=2;
		hp -= pow;
		if (hp <= 0) {
			if (activeUnit.isPlayer) activeUnit.experience+=13;
			hp = 0;
			deadUnits.addElement(this);
		}
		showInfoPanel();
	}
	/**
	 * Restores a share of this unit's maxHp equal to the actor's power as a percentage: maxHp 150
	 * and power 30 give 45. The returned amount is the uncapped value even when hp hits maxHp.
	 */
	final public int heal() {
		int healed = 0;
		healed = this.maxHp * activeUnit.power / 100;
		if (activeUnit.isPlayer) activeUnit.experience+=3;
		hp = Math.min(hp + healed, maxHp);
		showInfoPanel();
		return healed;
	}
	
	/**
	 * Players convert each 100 experience into a level: 230 gives two levels and leaves 30. At
	 * level 20 or above, experience is pinned at 99 and nothing changes. Landing exactly on level
	 * 6 shifts classId to the promoted class; recalcStats makes the same shift for any level above
	 * 5.
	 */
	public static final boolean tryPromote(Unit me) {
		if (me == null) return false;
		if (me.level >= 20) {
			me.experience = 99;
			return false;
		}
		if (me.isPlayer && me.experience >= 100) {
			int levelsGained = me.experience / 100;
			me.experience -= levelsGained * 100;
			me.level += levelsGained;
			if (me.level == 6) me.classId = (byte)(me.classId+6);
			me.recalcStats();
			return true;
		}
		return false;
	}
	/**
	 * Restores one fifth of maxHp, capped at maxHp, and flags the hover panel for a redraw.
	 */
	static final public void healSelf() {
		activeUnit.hp += activeUnit.maxHp / 5;
		if (activeUnit.hp > activeUnit.maxHp) activeUnit.hp = activeUnit.maxHp;
		needsRedraw = true;
		activeUnit.hp = activeUnit.hp;
	}

	/**
	 * Unlinks only the most recently queued dead unit per call, clearing its tile and any static
	 * reference to it. Enemies are removed by swapping in the last enemy, so enemyUnits order is
	 * not preserved. Dead players stay in playerUnits with state ACTION_NONE, which the drawing
	 * and selection code skip.
	 */
	final static public void removeDeadUnit() {
		if (deadUnits.size() == 0) return;
		Unit lastDead = (Unit)deadUnits.lastElement();
		deadUnits.removeElementAt(deadUnits.size()-1);
		grid[lastDead.tiley][lastDead.tilex] = null;
		if (Unit.focusUnit == lastDead)	Unit.focusUnit = null;
		if (Unit.activeUnit == lastDead) Unit.activeUnit = null;
		if (!lastDead.isPlayer) {
			for (int e=0; e<enemyCount; e++) {
				if (lastDead == enemyUnits[e]) {
					enemyUnits[e] = enemyUnits[enemyCount-1];
					enemyUnits[enemyCount-1] = null;
					enemyCount--;
					return;
				}
			}
		}
		else {
			lastDead.state = ACTION_NONE;
			deployedCount--;
		}
	}
	/**
	 * Clears acted only for the side whose turn it is. Enemies whose spawn code is below the
	 * current day also get moveDelay reset to 20.
	 */
	static public final void resetActions() {
		if (GameScreen.youTurn) {
			for (int i=0; i<Unit.playerCount; i++) Unit.playerUnits[i].acted = false;
		}
		else {
			for (int i=0; i<Unit.enemyCount; i++) {
				Unit.enemyUnits[i].acted = false;
				if (GameScreen.days > Unit.enemyUnits[i].spawnCode) Unit.enemyUnits[i].moveDelay = 20;
			}
		}
	}
	/**
	 * Sets unitIndex to one before the first unit, so getnextmess wraps it to 0. With 4 units,
	 * index 3 becomes 4 % 4 = 0. With 0 units, getnextmess returns before using the index.
	 */
	static public final void glebliner() {
		unitIndex = GameScreen.youTurn ? Unit.playerCount : Unit.enemyCount;
		unitIndex--;
		getnextmess();
	}
	/**
	 * Steps round-robin from the unit after unitIndex, skipping units that have acted, are
	 * undeployed or are in ACTION_HEAVY. After a full lap with no candidate, activeUnit becomes
	 * null.
	 */
	static public final void getnextmess() {
		int giveup = 0, units = GameScreen.youTurn ? Unit.playerCount : Unit.enemyCount;
		Unit[] group = GameScreen.youTurn ? Unit.playerUnits : enemyUnits;
		if (units == 0) {
			activeUnit = null;
			return;
		}
		do {
			unitIndex++;
			unitIndex %= units;
			giveup++;
		}
		while ((group[unitIndex].acted || group[unitIndex].state == ACTION_NONE || group[unitIndex].state == ACTION_HEAVY)
				&& (giveup<=units));
		if (giveup > units) {
			activeUnit = null;
		}
		else {
			activeUnit = group[unitIndex];
		}
	}
	/**
	 * Picks the unacted, deployed player with the smallest Manhattan distance from the current
	 * activeUnit, which must be non-null. Ties keep the lowest index; if none qualify, activeUnit
	 * becomes null.
	 */
	static public final void selectNearestUnit() {
		int min = 1000;
		unitIndex  =-1;
		for (int i=0; i<Unit.playerCount; i++) {
			if (!Unit.playerUnits[i].acted && Unit.playerUnits[i].state != ACTION_NONE) {
				int distance = Math.abs(Unit.activeUnit.tilex - Unit.playerUnits[i].tilex) + Math.abs(Unit.activeUnit.tiley - Unit.playerUnits[i].tiley);
				if (distance < min) {
					unitIndex = i;
					min = distance;
				}
			}
		}
		if (unitIndex == -1) activeUnit = null;
		else {
			activeUnit = Unit.playerUnits[unitIndex];
		}
	}
	/**
	 * Scans the square around activeUnit, clamped to the board, and keeps units inside the
	 * Manhattan diamond of the given radius. sameTeam is judged against the side whose turn it is,
	 * so with sameTeam set the active unit itself is included at distance 0. Collection stops at
	 * MAXRANGE, in column-then-row order.
	 */
	static public final void markRange(int range, boolean sameTeam) {
		int minX = Math.max(0, Unit.activeUnit.tilex-range);
		int maxX = Math.min(GameScreen.world_w-1, Unit.activeUnit.tilex+range);
		int minY = Math.max(0, Unit.activeUnit.tiley-range);
		int maxY = Math.min(GameScreen.world_h-1, Unit.activeUnit.tiley+range);
		Unit.rangeCount = 0;
		for (int x=minX; x<=maxX; x++) {
			for (int y=minY; y<=maxY; y++) {
				if (Unit.grid[y][x] != null
						&& (
						(Unit.grid[y][x].isPlayer == GameScreen.youTurn && sameTeam)
							|| (Unit.grid[y][x].isPlayer != GameScreen.youTurn && !sameTeam)
							)
						&& (Math.abs(x-Unit.activeUnit.tilex)+Math.abs(y-Unit.activeUnit.tiley) <= range)) {
					rangeList[rangeCount++] = Unit.grid[y][x];
					if (rangeCount >= MAXRANGE) return;
				}
			}
		}
	}

	/**
	 * Bubble sort by ascending hp; the weakest target ends up first. Equal hp keeps the markRange
	 * order, and a pass with no swap ends the sort early.
	 */
	static public final void sortRangeByHp() {
		boolean swapped = false;
		for (int i=1; i<Unit.rangeCount; i++) {
			swapped = false;
			for (int j=0; j<Unit.rangeCount-i; j++)
				if (Unit.rangeList[j+1].hp < Unit.rangeList[j].hp) {
					Unit tmp = Unit.rangeList[j+1];
					Unit.rangeList[j+1] = Unit.rangeList[j];
					Unit.rangeList[j] = tmp;
					swapped = true;
				}
			if (!swapped) return;
		}
	}

	/**
	 * Drops stage references so they can be collected; playerUnits survives because it carries
	 * over between stages (clearPlayerUnits empties it separately). grid, enemyUnits and rangeList
	 * must be non-null when this is called.
	 */
	final public static void releaseResources() {
		deadUnits = null;
		for (int i=0; i<enemyCount; i++) enemyUnits[i] = null;
		enemyUnits = null;
		for (int i=0; i<GameScreen.world_h; i++) {
			for (int j=0; j<GameScreen.world_w; j++) {
				grid[i][j] = null;
			}
			grid[i] = null;
		}
		grid = null;
		unitSprites = null;
		effectSprites = null;
		faceSprites = null;
		activeUnit = null;
		focusUnit = null;
		curMess = null;
		previousHover = null;
		for (int i=0; i<MAXRANGE; i++) rangeList[i] = null;
		rangeList = null;
	}
	
	/**
	 * Enemy moveDelay when Master.extraSetting is 2.
	 */
	public static final int DELAY_CONSTANT = 10;
	final static public void clearPlayerUnits() {
		for (int i=0; i<playerCount; i++) playerUnits[i] = null;
		playerCount = 0;
	}
	
	String displayName;
	byte strength;
	byte dexterity;
	byte intelligence;
	byte spriteIndex;
	int hp;
	int maxHp;
	/**
	 * The current class, from 0 to 11; baseClass is always the 0 to 5 form derived from it in
	 * recalcStats.
	 */
	byte classId;
	byte baseClass;
	byte level;
	/**
	 * One of the ACTION constants, or 4 for fury or 5 for guard.
	 */
	byte state;
	int attack, defense, power;
	int experience = 0;
	
	/**
	 * The unit type read from the stage or save data; it indexes the per-type stat arrays and
	 * selects the face portrait.
	 */
	byte kind;
	/**
	 * The number of skill level thresholds reached, recounted in recalcStats.
	 */
	int magic;
	byte actionState = 0;
	/**
	 * A unit with hit set is skipped by drawUnits.
	 */
	boolean hit = false;
	int moveDelay = 0;
	/**
	 * 100 or -1 marks a player; any other value is a spawn day that resetActions compares with
	 * GameScreen.days.
	 */
	int spawnCode;
	boolean isPlayer = false, acted = false;
	boolean direction = false;

	public final void refreshLabel() {
		animate();
	}

	static int unitTypeCount = 51;
	/**
	 * The spawn day alone decides the side. For enemies, moveDelay is DELAY_CONSTANT on
	 * extraSetting 2; otherwise it is move points plus attack range plus twice the setting. Class
	 * 2 on setting 1 gives 4+2+2 = 8.
	 */
	public Unit(byte type, String name, byte rawClass, byte str, byte dex, byte intel, byte lvl, int x, int y, int spDay) {
		kind = type;
		snapTo(x, y);
		if (spDay == 100 || spDay == -1) isPlayer = true;
		else isPlayer = false;
		if (isPlayer) direction = true;
		else direction = false;

		displayName = name;
		classId = rawClass;
		baseClass = classId;
		strength = str;
		dexterity = dex;
		intelligence = intel;
		level = lvl;
		spawnCode = spDay;
		state = ACTION_ATTACK;
		recalcStats();
		if (!isPlayer) {
			if (Master.extraSetting == 2) moveDelay = DELAY_CONSTANT;
			else moveDelay = movePoints[classId]+attackRange[classId]+2*Master.extraSetting;
		}
	}

	/**
	 * Per-level gains: levels up to 5 use the baseClass column, and levels above 5 use the
	 * promoted classId column (6 to 11).
	 */
	static byte[] hpGrowth = {16, 14, 12,  12, 10, 12, 25, 22, 18, 16, 12, 18};
	static byte[] strGrowth ={ 2,  3,  2,   2,  1,  2,  4,  5,  4,  4,  3,  4};
	static byte[] defGrowth ={ 3,  2,  2,   2,  1,  2,  5,  3,  4,  3,  2,  4};
	static byte[] powGrowth ={ 0,  0,  0,   0,  3,  3,  0,  0,  0,  0,  5,  4};
	static byte[] movePoints = {4, 5, 4, 5, 4, 4, 5, 6, 5, 6, 4, 4};
	static byte[] attackRange = {1, 1, 2, 2, 1, 1, 1, 1, 3, 2, 1, 1};
	static String[] skillNames = {
			"HEAL", "FRAME", "INFERNO", "CONFUSE",
			"SURPRISAL", "ATTACK+", "DEFENCE+", "SHOOT+",
	};
	/**
	 * Rows are indexed by baseClass. Each entry in a row is a level at which one more skill
	 * unlocks, and skillSlots gives the matching slot.
	 */
	static byte[][] skillLevelReq = {{6}, {6}, {6}, {6}, {1, 3, 6, 8}, {2, 4, 7}};
	static byte[][] skillSlots = {{6}, {5}, {5}, {5}, {0, 1, 3, 2}, {0, 1, 4}};
	static byte[] skillRanges = {3, 3, 3, 2, 1, 0, 0, 0};
	static boolean[] isSpecial = {true, false, false, false, false, true, true, true};
	final void resetState() {
		this.state = ACTION_ATTACK;
		recalcStats();
	}
	/**
	 * Level 8, classId 1 and strength 20 give the following. The first five levels use column 1:
	 * hp 100+5*14 = 170 and attack 20+5*3 = 35. classId then becomes 7, and three more levels add
	 * 3*22 and 3*5, giving hp 236 and attack 50. Strength scales attack to 50*(20+30)/100 = 25.
	 */
	final void recalcStats() {
		this.baseClass = classId > 5 ? (byte)(classId-6) : classId;
		byte levelStats = level < 6 ? level : 5;
		this.maxHp = 100+levelStats*hpGrowth[baseClass];
		this.attack = 20+levelStats*strGrowth[baseClass];
		this.defense = 20+levelStats*defGrowth[baseClass];
		this.power = 20+levelStats*powGrowth[baseClass];
		if (this.level > 5) {
			if (this.classId < 6) this.classId += 6;
			this.maxHp += (level-5)*hpGrowth[this.classId];
			this.attack += (level-5)*strGrowth[this.classId];
			this.defense += (level-5)*defGrowth[this.classId];
			this.power += (level-5)*powGrowth[this.classId];
		}
		spriteIndex = (byte)(this.classId*2);
		this.attack = this.attack * (strength+30) / 100;
		this.defense = this.defense * (dexterity+30) / 100;
		this.power = this.power * (intelligence+40) / 100;
		
		// Enemy stats depend on difficulty: hp drops to 3/4 on setting 0, and hp, attack and power
		// rise on setting 2. Enemy sprites start 24 frames later.
		if (!isPlayer) {
			if (Master.extraSetting == 0) this.maxHp =  this.maxHp*3/4;
			else if (Master.extraSetting == 2) {
				this.maxHp =  this.maxHp*13/10;
				this.attack = this.attack*11/10;
				this.power = this.power*11/10;
			}
			spriteIndex += 24;//enemy sprites
		}
		if (this.state == 4) this.attack = this.attack * 13/10;
		if (this.state == 5) this.defense = this.defense * 13/10;
		//determine skillCount
		magic = 0;
		for (int i=0; i<Unit.skillLevelReq[baseClass].length; i++) {
			if (level >= Unit.skillLevelReq[baseClass][i]) magic++;
		}

	}

	/**
	 * The panel goes on the opposite side from the cursor: below when the cursor is within 30
	 * pixels of the top, sliding in with direction -1. Kinds below 5, and kind 12, get a face
	 * portrait (kind 12 uses face frame 5) and a wider panel.
	 */
	public final void showInfoPanel() {
		int panelY;
		int slideDirection;
		if (GameScreen.cursor.currentY < 30) {
			panelY = GameScreen.screenHeight - 23;
			slideDirection = -1;
		}
		else {
			panelY = 3;
			slideDirection = 1;
		}
		infoPanel.setPanel(3, panelY, 80, 22);
		infoPanel.neverdown = 1;
		infoPanel.scrollmode = slideDirection;
		if ((kind<5 || kind == 12) && Unit.faceSprites != null) {
			infoPanel.noticew = 80 + 23;
		}
		else if (!isPlayer) infoPanel.noticeh = 17;
		infoPanel.makemoviebuffer();
		int gap = 2;
		Graphics g = infoPanel.buff.frames[0].getGraphics();
		if ((kind<5 || kind == 12) && Unit.faceSprites != null) {
			byte drawnKind = kind;
			if (kind == 12) drawnKind = 5;
			Unit.faceSprites.drawFrame(g, drawnKind, 80, 1);
		}
		g.translate(gap, gap+1);
		GameCanvas.drawText(g, displayName);
		String num = level+"";
		g.translate(74 - GameCanvas.getTextWidth(num), 0);
		GameCanvas.drawText(g, num);
		g.translate(GameCanvas.getTextWidth(num) - 74, 0);
		int hpBarWidth = 74;
		int hpBarHeight = 3;
		g.translate(0, gap+GameCanvas.font.frameHeight);
		g.setColor(GameScreen.backgroundColor);
		g.fillRect(0, 0, hpBarWidth, hpBarHeight);
		
		g.setColor(hpColor);
		// The bar length is proportional to hp: 60 out of 120 gives 37 of 74 pixels.
		g.fillRect(0, 0, this.hp*hpBarWidth/this.maxHp, hpBarHeight);
		
		if (isPlayer) {
			g.translate(0, gap+hpBarHeight);
			g.setColor(GameScreen.backgroundColor);
			g.fillRect(0, 0, hpBarWidth, hpBarHeight);
			if (isPlayer) {
				g.setColor(expColor);
				// Experience is out of 100, so the bar uses 74 pixels per 100 points.
				g.fillRect(0, 0, this.experience*hpBarWidth/100, hpBarHeight);
			}
		}
		infoPanel.buff.buil();
	}

	/**
	 * Lays out two columns 50 pixels apart by translating the Graphics origin down line by line;
	 * each offset to the right is undone before the next row.
	 */
	final public void drawStatsPanel(Graphics g) {
		int halfSpacer = 3;
		int spacer = 6;
		g.translate(halfSpacer, halfSpacer);

		GameCanvas.drawText(g, displayName);
		if (kind<5 || kind == 12) {
			byte drawnKind = kind;
			if (kind == 12) drawnKind = 5;
			Unit.faceSprites.drawFrame(g, drawnKind, 68, 0);
		}
		g.translate(0, GameCanvas.font.frameHeight+halfSpacer);
		GameCanvas.drawText(g, "Lvl: "+level);
		g.translate(0, GameCanvas.font.frameHeight+spacer+2);
		GameCanvas.drawText(g, unitNames[this.classId]);
		g.translate(0, GameCanvas.font.frameHeight+halfSpacer+2);
		GameCanvas.drawText(g, "Str: "+strength);
		g.translate(50, 0);
		GameCanvas.drawText(g, "Atk: "+attack);
		g.translate(-50, GameCanvas.font.frameHeight+halfSpacer);
		GameCanvas.drawText(g, "Dex: "+this.dexterity);
		g.translate(50, 0);
		GameCanvas.drawText(g, "Def: "+defense);
		g.translate(-50, GameCanvas.font.frameHeight+halfSpacer);
		GameCanvas.drawText(g, "Int: "+intelligence);
		g.translate(50, 0);
		GameCanvas.drawText(g, "Pow: "+power);
		g.translate(-50, GameCanvas.font.frameHeight+halfSpacer+2);
		GameCanvas.drawText(g, "HP : "+this.hp+"/"+maxHp);	
		g.translate(0, GameCanvas.font.frameHeight+halfSpacer);
		if (isPlayer) GameCanvas.drawText(g, "Exp: "+this.experience+"/100");
		else GameCanvas.drawText(g, "Exp: n/a");
	}

	/**
	 * Culls units more than 20 pixels left of or above the view, or beyond its far edges. Each
	 * sprite pair's first frame is offset by Master.pending. Effect frames mark the unit: frame 0
	 * in the bottom right corner for units that have acted, frame 2 in the bottom left for
	 * ACTION_HEAVY, and frame 1 for fury or guard (players only).
	 */
	public static final void drawUnits(Graphics g) {
		
		for (int i=0; i<playerCount; i++) {
			if (playerUnits[i].currentX < GameScreen.scrolldxdy.currentX - 20 || playerUnits[i].currentX > GameScreen.scrolldxdy.currentX+GameCanvas.screenWidth 
					|| playerUnits[i].currentY < GameScreen.scrolldxdy.currentY - 20 || playerUnits[i].currentY > GameCanvas.screenHeight+GameScreen.scrolldxdy.currentY) continue;
			else {
				if (playerUnits[i].state == Unit.ACTION_NONE || playerUnits[i].hit) continue;
				unitSprites.drawFrame(g,
						playerUnits[i].spriteIndex + Master.pending,
						playerUnits[i].currentX,
						playerUnits[i].currentY,
						playerUnits[i].direction);
				if (playerUnits[i].acted) {
					effectSprites.drawFrame(g, 0,
							playerUnits[i].currentX + unitSprites.frameWidth - effectSprites.frameWidth - 1,
							playerUnits[i].currentY + unitSprites.frameHeight - 1 - effectSprites.frameHeight);
					
				}
				if (playerUnits[i].state == Unit.ACTION_HEAVY) {
					effectSprites.drawFrame(g, 2,
							playerUnits[i].currentX + 1,
							playerUnits[i].currentY + unitSprites.frameHeight - 1 - effectSprites.frameHeight);			
				}
				if (playerUnits[i].state == 4 || playerUnits[i].state == 5) {
					effectSprites.drawFrame(g, 1,
							playerUnits[i].currentX + 1,
							playerUnits[i].currentY + unitSprites.frameHeight - 1 - effectSprites.frameHeight);			
				}
			}
		}
		for (int i=0; i<Unit.enemyCount; i++) {
			if (Unit.enemyUnits[i].currentX < GameScreen.scrolldxdy.currentX - 20 || Unit.enemyUnits[i].currentX > GameScreen.scrolldxdy.currentX+GameCanvas.screenWidth 
					|| Unit.enemyUnits[i].currentY < GameScreen.scrolldxdy.currentY - 20 || Unit.enemyUnits[i].currentY > GameCanvas.screenHeight+GameScreen.scrolldxdy.currentY) continue;
			if (Unit.enemyUnits[i].hit) continue;
			unitSprites.drawFrame(g,
					Unit.enemyUnits[i].spriteIndex + Master.pending,
					Unit.enemyUnits[i].currentX,
					Unit.enemyUnits[i].currentY,
					Unit.enemyUnits[i].direction);
			if (Unit.enemyUnits[i].acted) {
				effectSprites.drawFrame(g, 0,
						Unit.enemyUnits[i].currentX + unitSprites.frameWidth - effectSprites.frameWidth - 1,
						Unit.enemyUnits[i].currentY + unitSprites.frameHeight - 1  - effectSprites.frameHeight);

			}
			if (Unit.enemyUnits[i].state == ACTION_HEAVY) {
				effectSprites.drawFrame(g, 2,
						Unit.enemyUnits[i].currentX + 1,
						Unit.enemyUnits[i].currentY + unitSprites.frameHeight - 1 - effectSprites.frameHeight);			
			}
		}

		//draw info panel
		Unit.curMess = Unit.grid[GameScreen.cursor.tiley][GameScreen.cursor.tilex];
		// The hover panel is rebuilt only in modes 4, 6, 7 and 15, and only when the hovered
		// tile's unit has changed or a redraw was flagged. An empty tile on the player's turn
		// slides the panel out.
		if ((GameScreen.mode == 4 || GameScreen.mode == 7
				|| GameScreen.mode == 6 || GameScreen.mode == 15)
				&& (previousHover != curMess || Unit.needsRedraw)) {
			if (Unit.curMess != null) Unit.curMess.showInfoPanel();
			else if (GameScreen.youTurn) Unit.infoPanel.beginslideout();
			needsRedraw = false;
			previousHover = Unit.curMess;
		}
	}
	
}
