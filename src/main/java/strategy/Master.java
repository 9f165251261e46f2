/*
 * Entry point of the application and holder of the global state the screens share. gameState picks
 * what a new IntroScreen shows and where loadResources goes next, while screen code reads and
 * writes the settings flags, section texts and unit counts. startApp creates the three tones and
 * the star frames, allocates the player unit array, loads saved settings, applies the backlight
 * and opens the logo state -2. One 622-byte record holds settings, state and units: writeSave
 * fills it, loadSave reads the settings back, and applySave restores the state fields.
 * showGameScreen and showMenuScreen stop any running screen before they install a new one with its
 * thread.
 */
package strategy;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Master extends MIDlet {
	/**
	 * Face 0, style 0 and size 8 give the small plain system font.
	 */
	public static Font font = Font.getFont(0, 0, 8);
	public static int gameState = 1;
	public static IntroScreen currentScreen = null;
	public static GameScreen secondaryScreen = null;
	public static Master instance = null;
	public static int pending = 0;
	public static Class classRef = null;
	public static int fadeLevel = 0;
	private static boolean fadeDirection = true;
	public static Random random = new Random();
	public static boolean inMenu = false;
	public static boolean paused = false;
	public static boolean restartPending = false;
	public static boolean saveLoaded = false;
	public static boolean recordWritten = false;
	static boolean retreated = false;
	static boolean vibrateEnabled = true;
	static boolean soundEnabled = true;
	static boolean lightsEnabled = true;
	static int extraSetting;
	/**
	 * The IntroScreen constructor fills these with each section's index letter, its break count
	 * and its wrapped text.
	 */
	int[] sectionIndices;
	int[] lineCounts;
	String[] sectionTexts;
	/**
	 * A 10-byte header plus 11 bytes for each of up to 12 player units (132) leaves 480 bytes,
	 * room for 40 enemy units at 12 bytes each.
	 */
	static int recordSize = 622;
	static byte[] saveData = null;
	static Sound[] sounds;
	byte[] toneData1 = { 2, 74, 58, -128, 64, 0, -56, -66, -46, 52, 35, 66,
			52, 0 };
	byte[] toneData2 = { 2, 74, 58, -128, 64, 0, -56, -66, -46, -76, 39, 66,
			-76, 0 };
	byte[] toneData3 = { 2, 74, 58, -128, 64, 0, -88, -66, -45, 16, 57, 0, 0 };
	static FrameSet starBackground;

	public Master() {
		instance = this;
	}

	public final void startApp() {
		sounds = new Sound[3];
		sounds[0] = new Sound(toneData1, 1);
		sounds[1] = new Sound(toneData2, 1);
		sounds[2] = new Sound(toneData3, 1);
		starBackground = new FrameSet("/stars.png", 7);
		Unit.playerUnits = new Unit[12];
		loadSave();
		try {
			DeviceControl.setLights(0, lightsEnabled ? 100 : 0);
		} catch (Exception ex) {
		}
		gameState = -2;
		showGameScreen();
	}

	/**
	 * The buffer is zeroed first, so an empty store leaves default values. On first run a zero
	 * record is added so that record 1 exists for setRecord in writeSave. Settings are taken only
	 * when byte 4, the saved state, is positive, which also enables load game. Errors are ignored.
	 */
	public static final void loadSave() {
		if (saveData == null) {
			saveData = new byte[recordSize];
		}
		for (int i = 0; i < recordSize; ++i) {
			saveData[i] = 0;
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore("ToTK2Save",true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(saveData, 0, recordSize);
			} else {
				// getRecord returns a new array sized to the stored record.
				saveData = recordStore.getRecord(1);
				if (saveData[4] > 0) {
					lightsEnabled = saveData[0] == 1;
					vibrateEnabled = saveData[1] == 1;
					soundEnabled = saveData[2] == 1;
					saveLoaded = true;
					DeviceControl.setLights(0, lightsEnabled ? 100 : 0);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Byte 9 sets both paused and restartPending, and sets inMenu to the opposite.
	 */
	public static final void applySave() {
		gameState = saveData[4];
		retreated = (saveData[7] == 1);
		extraSetting = saveData[8];
		restartPending = (saveData[9] == 1);
		paused = (saveData[9] == 1);
		inMenu = !paused;
		restartPending = paused;
		Unit.playerCount = 0;
	}

	public static final void writeSave() {
		saveData = new byte[recordSize];
		saveData[0] = (byte) (lightsEnabled ? 1 : 0);
		saveData[1] = (byte) (vibrateEnabled ? 1 : 0);
		saveData[2] = (byte) (soundEnabled ? 1 : 0);
		saveData[3] = (byte) secondaryScreen.days;
		saveData[4] = (byte) gameState;
		saveData[5] = (byte) Unit.playerCount;
		saveData[6] = (byte) Unit.enemyCount;
		saveData[7] = (byte) (retreated ? 1 : 0);
		saveData[8] = (byte) extraSetting;
		saveData[9] = (byte) (paused ? 1 : 0);
		// Player units take 11 bytes each, enemy units 12
		int offset = 10;
		for (int i = 0; i < Unit.playerCount; ++i) {
			saveData[offset + 0] = Unit.playerUnits[i].kind;
			saveData[offset + 1] = (byte) Unit.playerUnits[i].tilex;
			saveData[offset + 2] = (byte) Unit.playerUnits[i].tiley;
			saveData[offset + 3] = Unit.playerUnits[i].classId;
			saveData[offset + 4] = Unit.playerUnits[i].level;
			// HP is split into a high byte (hp / 256) and the remainder. Example: 300 gives 1 and
			// 44.
			saveData[offset + 5] = (byte) (Unit.playerUnits[i].hp / 256);
			saveData[offset + 6] = (byte) (Unit.playerUnits[i].hp - saveData[offset
					+ 5]
					* 256);
			saveData[offset + 7] = Unit.playerUnits[i].state;
			saveData[offset + 8] = Unit.playerUnits[i].actionState;
			saveData[offset + 9] = (byte) (Unit.playerUnits[i].acted ? 1 : 0);
			saveData[offset + 10] = (byte) Unit.playerUnits[i].experience;
			offset += 11;
		}
		for (int i = 0; i < Unit.enemyCount; ++i) {
			saveData[offset + 0] = Unit.enemyUnits[i].kind;
			saveData[offset + 1] = (byte) Unit.enemyUnits[i].tilex;
			saveData[offset + 2] = (byte) Unit.enemyUnits[i].tiley;
			saveData[offset + 3] = Unit.enemyUnits[i].classId;
			saveData[offset + 4] = Unit.enemyUnits[i].level;
			saveData[offset + 5] = (byte) (Unit.enemyUnits[i].hp / 256);
			saveData[offset + 6] = (byte) (Unit.enemyUnits[i].hp - saveData[offset
					+ 5]
					* 256);
			saveData[offset + 7] = Unit.enemyUnits[i].state;
			saveData[offset + 8] = Unit.enemyUnits[i].actionState;
			saveData[offset + 9] = (byte) (Unit.enemyUnits[i].acted ? 1 : 0);
			saveData[offset + 10] = (byte) Unit.enemyUnits[i].spawnCode;
			saveData[offset + 11] = (byte) Unit.enemyUnits[i].moveDelay;
			offset += 12;
		}
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					"ToTK2Save", true);
			recordStore.setRecord(1, saveData, 0, recordSize);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
			return;
		}
		saveLoaded = true;
		recordWritten = true;
	}

	public final void pauseApp() {
	}

	public final void destroyApp(final boolean b) {
		this.notifyDestroyed();
	}

	/**
	 * Bounces fadeLevel between 0 and 255 in steps of 40. Going up it reads 0, 40 ... 240, then
	 * 280 clamps to 255 and the direction flips; going down, 15 minus 40 clamps to 0.
	 */
	public static final void updateFade() {
		if (fadeDirection) {
			fadeLevel += 40;
			if (fadeLevel > 255) {
				fadeLevel = 255;
				fadeDirection = false;
			}
		} else {
			fadeLevel -= 40;
			if (fadeLevel < 0) {
				fadeLevel = 0;
				fadeDirection = true;
			}
		}
	}

	private void disposeScreens() {
		if (secondaryScreen != null) {
			secondaryScreen.stopThread();
			secondaryScreen = null;
		}
		if (currentScreen != null) {
			currentScreen.stopThread();
			currentScreen = null;
		}
	}

	/**
	 * The new IntroScreen is built from the current gameState, so callers set the state first.
	 */
	public final void showGameScreen() {
		this.disposeScreens();
		restartPending = false;
		currentScreen = new IntroScreen(gameState);
		currentScreen.startThread();
		Display.getDisplay(this).setCurrent(currentScreen);
	}

	/**
	 * Clears inMenu as well, so the menu route in IntroScreen.loadResources leads here once for
	 * each time the flag is set.
	 */
	public final void showMenuScreen() {
		this.disposeScreens();
		secondaryScreen = new GameScreen();
		secondaryScreen.startThread();
		Display.getDisplay(this).setCurrent(secondaryScreen);
		inMenu = false;
	}

	/**
	 * Example: -1 becomes 255.
	 */
	public static final int toUnsigned(final byte b) {
		return b & 0xFF;
	}

	public static final void vibrate() {
		if (!vibrateEnabled) {
			return;
		}
		try {
			// Vibrates for 500 ms at level 50; failures are ignored.
			DeviceControl.startVibra(50, 500L);
		} catch (Exception ex) {
		}
	}

	/**
	 * n indexes the three tones built in startApp. Each call plays the tone once, and failures are
	 * ignored.
	 */
	public static final void playSound(final int n) {
		if (!soundEnabled) {
			return;
		}
		try {
			sounds[n].play(1);
		} catch (Exception ex) {
		}
	}
}
