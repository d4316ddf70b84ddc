/*
 * Runs a full-screen MIDP game shell in one canvas: a screen state machine, the frame loop, key
 * routing, bitmap-font text drawing, the string table, record-store saves, sound slots and PNG
 * palette swapping. The loop is driven by paint: each paint queues run through callSerially, and
 * run measures the frame, advances the Scene in state 16, starts any queued sound and asks for the
 * next repaint. setState moves between splash screens (71, 64), the setup prompts (72 language, 70
 * sound), the scrolling text screens (65, 66), the Menu (32), a one-second loading screen (128)
 * and play (16), creating or freeing Menu and Scene on the way. Most helpers are static and share
 * the screen size, current font and wrap cache, so initGame must run before any text is drawn.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Set in initGame and again at the end of the constructor; static helpers such as vibrate,
	 * loadImage, startGame and the save routines reach the canvas through it.
	 */
	public static GameCanvas instance;
	public Display display;
	public final MainMIDlet midlet;
	public Menu menu;
	public Scene scene;
	/**
	 * Start time of the current timed screen, set by setState(128) and when paintScreen loads a
	 * splash image; paint compares it against 1000 ms and paintScreen against 2000 ms.
	 */
	private long stateStartTime;
	/**
	 * Reset in showNotify and setState, so the first step after a resume or screen change measures
	 * a short interval instead of the whole gap.
	 */
	private long lastFrameTime;
	public int frameTime = 1;
	public boolean paused;
	public boolean exiting;
	/**
	 * Set by run after it asks for a repaint and cleared once paint has drawn, so game content is
	 * redrawn at most once per run step; setState and showNotify also clear it.
	 */
	private boolean needsPaint;
	public static boolean enabled = true;
	private Image splashImage;
	public Image commandImage;
	private int scrollOffset;
	/**
	 * Text scroll position in 1/256 pixel units, since drawScrollText receives scrollPos >> 8; -1
	 * marks a finished scroll, and keyPressed sets 1048576, which arrives as offset 4096.
	 */
	private int scrollPos;
	/**
	 * height >> 7, set once in the constructor: a 320-pixel screen gives 2, so normal scrolling
	 * adds 2 * frameTime per step, about 0.16 pixels per 20 ms frame; screens under 128 pixels get
	 * 0.
	 */
	public static int scrollSpeed;
	/**
	 * Screen code: 16 runs the Scene, 32 draws the Menu, 128 is the loading screen, and any value
	 * with bit 64 set (64, 65, 66, 70, 71, 72) is drawn by paintScreen.
	 */
	public int state;
	/**
	 * Middle-font line height plus one eighth, derived in the constructor.
	 */
	public int rowHeight;
	public int footerHeight;
	public int bottomY;
	/**
	 * Cursor of the sound prompt (kept to 0 or 1 by masking) and of the language prompt (wrapped
	 * modulo langCount).
	 */
	private int selectedIndex = 0;
	/**
	 * Last translated key from keyPressed, cleared on release and in setState; paintScreen reads
	 * it to confirm a prompt on FIRE and to scroll faster while FIRE or DOWN is held.
	 */
	private int lastKey;
	private String message;
	private boolean scrolling;
	Thread thread = null;
	private static String aboutText;
	/**
	 * Stays -1 when the application descriptor has no usable default-lang; on a first run with
	 * several languages that brings up the language prompt.
	 */
	public static int defaultLang = -1;
	public static boolean musicOn = false;
	public static boolean sfxOn = false;
	public static boolean tutorialDone = false;
	public static boolean cheatEnabled = false;
	public static int hudX;
	public static int hudY;
	public static int scoreLimit = 100000;
	/**
	 * Resource names passed to loadImage; turnKey is the first splash, logoKey the second.
	 */
	public static String logoKey = "LOGO";
	public static String turnKey = "TURN";
	public static String menuKey = "MENU";
	public static String splashKey = "SPLH";
	public static int phase = 0;
	/**
	 * Screen metrics refreshed by sizeChanged; textX/textY and centerX/centerY both hold the
	 * screen centre.
	 */
	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
	public static int panelHeight;
	public static int clipHeight;
	public static int textY;
	public static int clipWidth;
	public static int textX;
	/**
	 * Set only by loadSettings when no stored settings exist; it makes the constructor show the
	 * setup prompts, and confirming the sound prompt clears it.
	 */
	public static boolean menuActive;
	public static int pendingCount;
	public static int mainSize;
	public static String version;
	/**
	 * Language tables filled by loadLanguage: the first stringCount strings live in memory, later
	 * indexes are read from the resource through stringOffsets, and only the most recent of those
	 * is kept in cachedIndex/cachedString.
	 */
	public static int langCount;
	private static int stringCount;
	private static int offsetCount;
	private static int dataStart;
	private static int[] stringOffsets;
	private static String[] strings;
	private static int cachedIndex;
	private static String cachedString;
	static Random random;
	// ========================================
	// FONT SYSTEM
	// ========================================
	public static int fontCount = 4;
	public static int maxFrames = 7;
	/**
	 * Number of image frames per font; frame n of a font is the same glyph sheet drawn with its
	 * n-th extra palette, and setFrame clamps to this count.
	 */
	public static int[] framesPerFont = { 1, 2, 3, 7 };
	public static int modeNone = 0;
	public static int modeLeft = 1;
	public static int modeRight = 2;
	public static int charWidth = 9;
	public static int charHeight = 15;
	/**
	 * Font indexes; fontDigits takes its reference cell size from '0' instead of 'A' in setFont.
	 */
	public static int fontBig = 0;
	public static int fontMid = 1;
	public static int fontSmall = 2;
	public static int fontDigits = 3;
	public static int fontDefault = fontMid;
	/**
	 * Cache key for wrapText, compared by reference rather than equals: a different String object
	 * with equal text is wrapped again, and lineCount/wrappedLines always describe the text
	 * wrapped last.
	 */
	public static String lastWrapText;
	public static int lineCount;
	public static int currentFont;
	public static int currentFrame = 0;
	/**
	 * A wrapped text may produce at most 256 lines.
	 */
	private static String[] wrappedLines = new String[256];
	private static StringBuffer wordBuffer = new StringBuffer();
	private static StringBuffer lineBuffer = new StringBuffer();
	/**
	 * Per-font glyph tables indexed by character code 0..254: source position in the font image
	 * and cell size; codes not listed in a .fnt file keep width and height 0, so they draw nothing
	 * and take no space.
	 */
	private static int[] charCounts;
	private static short[][] glyphX;
	private static short[][] glyphY;
	public static byte[][] glyphWidths;
	private static byte[][] glyphHeights;
	private static Image[][] fontImages;

	static {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	// ========================================
	// SAVE DATA
	// ========================================
	public static int[] highScores = new int[8];
	/**
	 * Ten shorts kept in the settings record; index 0 turns sound on or off, 1 is the language and
	 * 3 turns vibration on or off.
	 */
	public static int[] settings = new int[10];
	// ========================================
	// SOUND SYSTEM
	// ========================================
	private static Music[] sounds = new Music[13];
	/**
	 * playSound only records the request here; updateSound starts it on the next run step and
	 * resets this to -1.
	 */
	private static int pendingSound = -1;
	private static boolean pendingLoop = false;
	/**
	 * Scratch buffer for readIntAt, shared by every call.
	 */
	private static byte[] intBuffer = new byte[4];
	
	// ========================================
	// CONSTRUCTOR
	// ========================================
	public GameCanvas(MainMIDlet midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;

		// Reads the version shown in the credits; an exception here leaves version unchanged.
		try {
			if (midlet.getAppProperty("MIDlet-Version") != null) {
				version = midlet.getAppProperty("MIDlet-Version");
			}
		} catch (Exception e) {
		}

		// Credits text for state 66; each newline forces a line break in wrapText.
		aboutText = new StringBuffer()
				.append("The Brak Show\n")
				.append("v").append(version).append("\n")
				.append("2007 Sample Media\nGroup, Ltd\n")
				.append("\n")
				.append("A Placeholder Holdings Company").append("\n")
				.append("All Rights Reserved.")
				.append("\n\n\n")
				.append("studio.example").append("\n\n\n")
				.append("PRODUCER \nTomas Vidal\n\n")
				.append("LEAD PROGRAMMER \nPablo Roca\n\n")
				.append("PROGRAMMING \nDiego Sosa\nMario Luna\nLuis Prado\n\n")
				.append("LEAD DESIGNER \nHugo Campos\n\n")
				.append("ART \nRaul Ortega\nBruno Medina\n\n")
				.append("PORTING \nElias Navarro\n\n")
				.append("COMPOSER \nSimon Herrera\n\n")
				.append("QUALITY ASSURANCE\nMarco Rios\n\n")
				.append("EXECUTIVE\nPRODUCER \nIvan Molina\n\n")
				.toString();

		// A non-numeric default-lang is ignored and defaultLang stays -1.
		try {
			if (this.midlet.getAppProperty("default-lang") != null) {
				defaultLang = Integer.parseInt(this.midlet.getAppProperty("default-lang"));
			}
		} catch (Exception e) {
		}

		// Must precede setFont, getString and the state choice below: it loads the fonts, the
		// settings and the language table they read.
		initGame(this);

		setFont(fontMid);
		// Measured with the middle font, e.g. charHeight 15 gives 15 + (15 >> 3) = 16; the big
		// font is then left current.
		rowHeight = charHeight + (charHeight >> 3);
		setFont(fontBig);

		footerHeight = 13;
		bottomY = rowHeight + footerHeight;
		instance = this;

		// menuActive is only true on a first run: the language prompt comes first when several
		// languages exist and none is preset, otherwise the sound prompt; a returning player goes
		// straight to the first splash.
		if (menuActive) {
			selectedIndex = 0;
			if (langCount > 1 && defaultLang < 0) {
				setState(72);
			} else {
				setState(70);
			}
		} else {
			setState(71);
		}

		// Fills the screen metrics before scrollSpeed is derived from height.
		sizeChanged(getWidth(), getHeight());
		scrollSpeed = height >> 7;
	}

	// ========================================
	// LIFECYCLE
	// ========================================
	public final void exitGame() {
		// Sounds are released and settings written before the MIDlet is destroyed; exiting makes
		// every later run step return at once.
		releaseAllSounds();
		saveSettings(false);
		exiting = true;
		this.midlet.destroyApp(false);
	}

	public final void commandAction(Command c, Displayable d) {
	}

	protected final void sizeChanged(int w, int h) {
		width = w;
		height = h;
		clipHeight = height;
		clipWidth = width;
		// One fifth of the clip height.
		panelHeight = clipHeight / 5;
		textX = centerX = width >> 1;
		textY = centerY = height >> 1;
	}

	protected final void showNotify() {
		paused = false;
		// The thread is created once and runs a single run step; later steps come from paint
		// calling callSerially.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		lastFrameTime = System.currentTimeMillis();
		
		// Menu music resumes on every screen except play (16) and loading (128).
		if (state != 16 && state != 128) {
			playMenuMusic();
		}
		needsPaint = false;
	}

	protected final void hideNotify() {
		// pause calls hideNotify back; paused is already true by then, so that second call only
		// resets the scene timer and the mutual calls end there.
		if (!paused) {
			pause();
			// Forces the paused screen to be drawn before the canvas goes away.
			repaint();
			serviceRepaints();
		}
		Scene.sceneTimer = 0;
	}

	public final void pause() {
		paused = true;
		// In scene mode 17 the scene receives event 8 before the sounds are stopped.
		if (scene != null && Scene.sceneMode == 17) {
			scene.handleEvent(8);
		}
		stopAllSounds();
		// Frees the menu music; playMenuMusic reloads slot 1 when the canvas is shown again.
		releaseSound(1);
		hideNotify();
	}

	// ========================================
	// GAME LOOP (one step per callSerially)
	// ========================================
	public final void run() {
		// While paused, a repaint is still requested so paint runs and queues the next step,
		// keeping the loop alive until showNotify clears the flag.
		if (exiting || paused) {
			if (paused) {
				Thread.yield();
				repaint();
				needsPaint = true;
			}
			return;
		}

		long now = System.currentTimeMillis();
		frameTime = (int) (now - lastFrameTime);
		lastFrameTime = now;
		// Caps a long stall: after a 3-second gap frameTime is 128, so scene.update and scrolling
		// advance by one 128 ms step only.
		if (frameTime > 128) {
			frameTime = 128;
		}

		try {
			// Steps closer than 20 ms are padded with sleep, e.g. 12 ms measured sleeps 8 ms;
			// frameTime keeps the measured 12 and the sleep counts toward the next interval.
			if (frameTime < 20) {
				Thread.sleep(20 - frameTime);
			}
		} catch (InterruptedException ie) {
		}

		if (state == 16) {
			scene.update(frameTime);
		}

		// A sound queued during this step or by input starts here, before the repaint.
		updateSound();
		repaint();
		Thread.yield();
		needsPaint = true;
	}

	// ========================================
	// PAINT
	// ========================================
	public final void paint(Graphics g) {
		// Queued before any drawing, so the loop continues even when drawing below throws.
		display.callSerially(this);

		if (paused) {
			setFont(fontMid);
			clearScreen(g, 0x000000);
			// centred, unclipped, vertically centred lines
			drawScrollText(g, getString(12), textX, textY, clipWidth, textY, textY, 0x20 | 0x04 | 0x01);
			setFont(fontDefault);
			return;
		}

		try {
			// Without a run step since the last draw, this call draws no game content.
			if (needsPaint) {
				// Loading screen: title string 48 and an outline bar; after one second
				// setState(16) builds the scene from inside paint.
				if (state == 128) {
					setFont(fontBig);
					clearScreen(g, 0x000000);
					drawBorder(g);
					drawText(g, getString(48), textX, textY - charHeight, 1);
					g.setClip(0, 0, clipWidth, clipHeight);
					g.setColor(0xDD4433);
					g.drawRect(clipWidth >> 3, textY, clipWidth - (clipWidth >> 2), clipHeight >> 4);
					setFont(fontDefault);
					if (System.currentTimeMillis() - stateStartTime > 1000) {
						setState(16);
					}
				} else if (state == 16) {
					try {
						scene.draw(g);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (state == 32) {
					menu.draw(g);
				} else if ((state & 64) != 0) {
					paintScreen(g);
				}

				needsPaint = false;
			}
		} catch (Exception ex) {
		}
	}

	// ========================================
	// STATE MACHINE
	// ========================================
	public final void setState(int newState) {
		// Entering play stops the menu music, frees the menu and any old scene and collects
		// garbage before Scene.create, then event 0 starts the new scene.
		if (newState == 16) {
			stopSound(1);
			if (menu != null) {
				menu.release();
				menu = null;
			}
			Scene.release();
			System.gc();
			scene = Scene.create(this);
			scene.handleEvent(0);
		} else if (newState == 32) {
			if (scene != null) {
				Scene.release();
				scene = null;
			}
			System.gc();
			try {
				if (commandImage == null) {
					commandImage = loadImage("CMND", 0);
				}
				if (menu == null) {
					menu = new Menu(this);
				} else {
					menu.reset();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			playMenuMusic();
		} else if (newState == 33) {
			setState(32);
			return;
		} else if (newState == 128) {
			stateStartTime = System.currentTimeMillis();
		} else if ((newState & 64) != 0) {
			// Bit-64 screens: 71 resumes menu music, 70 and 72 reload the icon sheet for the
			// prompt soft keys, 64 does nothing extra, and the rest (65 and 66) pick their text
			// and need the Menu for its background image.
			if (newState == 71) {
				playMenuMusic();
			} else if (newState != 64) {
				if (newState == 70 || newState == 72) {
					commandImage = loadImage("CMND", 0);
				} else {
					if (menu == null) {
						menu = new Menu(this);
					}
					// 65 scrolls string 438, 66 the credits, any other code no text.
					message = (newState == 65) ? getString(438) : (newState == 66) ? aboutText : null;
					scrollPos = 0;
					scrolling = true;
				}
				scrollOffset = 0;
				scrollPos = 0;
			}
		}
		// Common tail: restarts the frame clock, stores the state, drops any held key and waits
		// for a run step before the next draw.
		lastFrameTime = System.currentTimeMillis();
		state = newState;
		lastKey = 0;
		needsPaint = false;
	}

	private static void playMenuMusic() {
		// Loads slot 1 when needed and queues it looping if sound is on; nothing happens while it
		// is already playing.
		if (!isSoundPlaying(1)) {
			loadSound(1, 0, 0);
			if (settings[0] != 0) {
				playSound(1, true);
			}
		}
	}

	private void paintScreen(Graphics g) {
		setFont(fontMid);
		long now = System.currentTimeMillis();
		// 71 and 64 are timed splashes: the image loads on the first paint of each, which also
		// starts its 2-second timer; 71 leads to 64 and 64 to the menu.
		if (state == 71) {
			clearScreen(g, 0x000000);
			if (splashImage == null) {
				splashImage = loadImage(turnKey, 0);
				stateStartTime = now;
			}
			g.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1),
					centerY - (splashImage.getHeight() >> 1), 0);
			if (now - stateStartTime > 2000) {
				splashImage = null;
				setState(64);
			}
		} else if (state == 64) {
			clearScreen(g, 0x000000);
			if (splashImage == null) {
				splashImage = loadImage(logoKey, 0);
				stateStartTime = now;
			}
			g.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1),
					centerY - (splashImage.getHeight() >> 1), 0);
			if (now - stateStartTime > 2000) {
				splashImage = null;
				setState(32);
			}
		} else if (state == 66 || state == 65) {
			g.setClip(0, 0, width, height);
			g.drawImage(menu.background, 0, 0, 0);
			// scrollPos below 0 means the text already ended; holding FIRE or DOWN scrolls four
			// times faster, e.g. speed 2 at 20 ms adds 160 instead of 40.
			if (message != null && scrollPos >= 0) {
				if (scrolling) {
					if (lastKey == FIRE || lastKey == DOWN) {
						scrollPos += (scrollSpeed << 2) * frameTime;
					} else {
						scrollPos += scrollSpeed * frameTime;
					}
				}
				// The text box starts a quarter down plus 13 pixels and ends above the footer; on
				// the end of the text the state is set to 32 directly rather than through
				// setState, so the menu is reset here by hand.
				if (drawScrollText(
						g,
						message,
						width >> 4,
						(height >> 2) + 13,
						width - (width >> 3),
						height - ((height >> 2) + bottomY),
						scrollPos >> 8,
						1)) {
					menu.reset();
					state = 32;
					scrollPos = -1;
				}
			}
			// Left icon 3 shows while scrolling and 0 when stopped; right icon 4.
			drawSoftKeys(g, scrolling ? 3 : 0, 4);
		} else if (state == 70) {
			// Sound prompt: choice 0 (string 29) sets settings[0] to 1 and starts the music
			// through startGame, choice 1 (string 28) sets it to 0; both go on to state 71, and
			// clearing menuActive makes later paints of 70 draw nothing.
			if (menuActive) {
				if (lastKey != FIRE) {
					clearScreen(g, 0x000000);
					drawText(g, new StringBuffer()
							.append((selectedIndex == 0) ? "<" : "")
							.append(getString(29))
							.append((selectedIndex == 0) ? ">" : "").toString(),
							textX, textY - 10, 1);
					drawText(g, new StringBuffer()
							.append((selectedIndex == 1) ? "<" : "")
							.append(getString(28))
							.append((selectedIndex == 1) ? ">" : "").toString(),
							textX, textY + 10, 1);
					drawSoftKeys(g, 5, -1);
				} else if (lastKey == FIRE) {
					menuActive = false;
					if (selectedIndex == 0) {
						settings[0] = 1;
						startGame();
						return;
					} else {
						settings[0] = 0;
						setState(71);
					}
				}
			}
		} else if (state == 72) {
			// Language prompt: names from string 33 on, centred as a block, e.g. 3 languages at
			// charHeight 15 on a 320-pixel screen sit at 137, 152 and 167; FIRE loads and saves
			// the choice and moves on to the sound prompt.
			if (menuActive) {
				if (lastKey != FIRE) {
					clearScreen(g, 0x000000);
					for (int i = 0; i < langCount; i++) {
						drawText(g, new StringBuffer()
								.append(selectedIndex == i ? "<" : "")
								.append(getString(33 + i))
								.append(selectedIndex == i ? ">" : "").toString(),
								centerX, (((height - (charHeight * langCount)) >> 1) + (charHeight * i)), 1);
					}
					drawSoftKeys(g, 5, -1);
				} else if (lastKey == FIRE) {
					loadLanguage(selectedIndex);
					saveSettings(false);
					selectedIndex = 0;
					setState(70);
				}
			}
		} else {
			drawSoftKeys(g, -1, 2);
			setFont(fontMid);
		}
	}

	/**
	 * Draws an upward chevron whose apex is at y - charHeight/2 - height/4, with a shadow copy one
	 * pixel down and right drawn first.
	 */
	public static void drawArrow(Graphics g, int x, int y, int width, int height, int mainColor, int shadowColor) {
		y -= charHeight / 2;
		g.setColor(shadowColor);
		g.drawLine(x + 1, y + 1 - height / 4, x + 1 + width / 2, y + 1 + height / 2);
		g.drawLine(x + 1, y + 1 - height / 4, x + 1 - width / 2, y + 1 + height / 2);
		g.setColor(mainColor);
		g.drawLine(x, y - height / 4, x + width / 2, y + height / 2);
		g.drawLine(x, y - height / 4, x - width / 2, y + height / 2);
	}

	public final void drawSoftKeys(Graphics g, int left, int right) {
		// A negative index hides that key; icons are 16x13 cells placed 2 pixels in from the
		// bottom corners.
		if (left >= 0) {
			drawIcon(g, left, 2, clipHeight - 13 - 2);
		}
		if (right >= 0) {
			drawIcon(g, right, clipWidth - 16 - 2, clipHeight - 13 - 2);
		}
	}

	public final void drawFooter(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0xAD2622);
		// Starts at height - bottomY + rowHeight, which equals height - footerHeight, so the strip
		// ends at the screen bottom.
		g.fillRect(0, height - bottomY + rowHeight, width, footerHeight);
	}

	// ========================================
	// INPUT HANDLING
	// ========================================
	protected final void keyPressed(int keyCode) {
		if (paused) {
			return;
		}
		// Raw codes -7, -11 and -51 fold into -51 and -6, -50 into -50; digit keys 2, 4, 5, 6 and
		// 8 become UP, LEFT, FIRE, RIGHT and DOWN, other digits and # and * keep their codes, and
		// the rest go through getGameAction.
		int key = 0;
		switch (keyCode) {
			case -51:
			case -11:
			case -7:
				key = -51;
				break;
			case -50:
			case -6:
				key = -50;
				break;
			case KEY_NUM0:
				key = KEY_NUM0;
				break;
			case KEY_NUM1:
				key = KEY_NUM1;
				break;
			case KEY_NUM2:
				key = UP;
				break;
			case KEY_NUM3:
				key = KEY_NUM3;
				break;
			case KEY_NUM4:
				key = LEFT;
				break;
			case KEY_NUM5:
				key = FIRE;
				break;
			case KEY_NUM6:
				key = RIGHT;
				break;
			case KEY_NUM7:
				key = KEY_NUM7;
				break;
			case KEY_NUM8:
				key = DOWN;
				break;
			case KEY_NUM9:
				key = KEY_NUM9;
				break;
			case KEY_POUND:
				key = KEY_POUND;
				break;
			case KEY_STAR:
				key = KEY_STAR;
				break;
			default:
				key = getGameAction(keyCode);
		}

		if (state == 16) {
			Scene.pressKey(key, keyCode);
		} else if (state == 70) {
			if (key == UP) {
				selectedIndex--;
			} else if (key == DOWN) {
				selectedIndex++;
			} else if (key == -50) {
				key = FIRE;
			}
			// Wraps the two choices: -1 becomes 1 and 2 becomes 0.
			selectedIndex &= 1;
		} else if (state == 72) {
			if (key == UP) {
				selectedIndex--;
			} else if (key == DOWN) {
				selectedIndex++;
			} else if (key == -50) {
				key = FIRE;
			}
			// Wraps around the list: with 3 languages -1 becomes 2 and 3 becomes 0.
			if (selectedIndex < 0) {
				selectedIndex += langCount;
			}
			selectedIndex %= langCount;
		} else if (menu != null && state == 32) {
			menu.handleKey(key);
		} else if (menu != null && (state & 64) != 0) {
			if (key == UP) {
				scrollOffset = -1;
			} else if (key == DOWN) {
				scrollOffset++;
			} else if (key == -51) {
				scrollPos = 1048576;
			} else if (key == FIRE) {
				scrollOffset++;
			} else if (key == -50) {
				scrolling = !scrolling;
				lastKey = 0;
			}
		}
		// In states 70 and 72 the -50 key was turned into FIRE above, so paintScreen confirms the
		// choice on its next draw.
		lastKey = key;
	}

	protected final void keyReleased(int keyCode) {
		if (paused) {
			return;
		}
		int key = 0;
		switch (keyCode) {
			case KEY_NUM1:
				key = KEY_NUM1;
				break;
			case KEY_NUM2:
				key = UP;
				break;
			case KEY_NUM3:
				key = KEY_NUM3;
				break;
			case KEY_NUM4:
				key = LEFT;
				break;
			case KEY_NUM5:
				key = FIRE;
				break;
			case KEY_NUM6:
				key = RIGHT;
				break;
			case KEY_NUM7:
				key = KEY_NUM7;
				break;
			case KEY_NUM8:
				key = DOWN;
				break;
			case KEY_NUM9:
				key = KEY_NUM9;
				break;
			default:
				key = getGameAction(keyCode);
		}

		// Any release clears lastKey, which ends fast scrolling on the text screens.
		lastKey = 0;
		if (state == 16) {
			Scene.releaseKey(key);
		} else if ((state & 64) != 0) {
			if (key == UP || key == DOWN || key == FIRE) {
				scrollOffset = 0;
			}
		}
	}

	public static final void vibrate(int duration) {
		// settings[3] set to 0 turns vibration off; failures of the device call are ignored.
		if (settings[3] == 0) {
			return;
		}
		try {
			Display.getDisplay(instance.midlet).vibrate(duration);
		} catch (Exception ex) {
		}
	}

	public final void drawIcon(Graphics g, int icon, int x, int y) {
		// Icons 8 and 9 reuse cells 0 and 1; the sheet is two cells wide, so icon 5 is column 1,
		// row 2, and the image is shifted by (-16, -26) under a 16x13 clip.
		switch (icon) {
			case 8:
				icon = 0;
				break;
			case 9:
				icon = 1;
				break;
		}
		g.setClip(x, y, 16, 13);
		g.drawImage(commandImage, x - 16 * (icon & 1), y - 13 * (icon >> 1), 0);
	}

	public static int randomInt(int max) {
		// For a positive max the absolute remainder lies in 0..max-1.
		return Math.abs(random.nextInt() % max);
	}

	// ========================================
	// INITIALIZATION
	// ========================================
	private static void initGame(GameCanvas canvas) {
		// Order matters: fonts load first, loadSettings fills settings[1] (or defaultLang on a
		// first run), and loadLanguage clamps a negative index to 0.
		random = new Random();
		instance = canvas;
		height = instance.getHeight();
		width = instance.getWidth();
		centerX = width >> 1;
		centerY = height >> 1;
		loadFonts();
		loadSettings();
		loadLanguage(settings[1]);
		Resources.init();
	}

	// ========================================
	// LOCALIZATION
	// ========================================
	public static final void loadLanguage(int lang) {
		try {
			// Reads /LANG as: a byte language count, one int offset per language, a short count of
			// in-memory strings, a byte length type (1 means one-byte lengths, otherwise two), and
			// a short that is the on-demand offset count plus one; the chosen language's block
			// follows at its offset.
			InputStream file = new StringBuffer().getClass().getResourceAsStream("/LANG");
			DataInputStream data = new DataInputStream(file);
			langCount = data.readUnsignedByte();
			// Indexes outside 0..langCount-1 fall back to 0, and the result is stored in
			// settings[1].
			if (lang < 0) {
				lang = 0;
			}
			if (lang >= langCount) {
				lang = 0;
			}
			settings[1] = lang;
			for (int i = 0; i < langCount; i++) {
				int offset = data.readInt();
				if (i == lang) {
					dataStart = offset;
				}
			}
			// The old tables are dropped and garbage collected before the new ones are allocated.
			stringOffsets = null;
			strings = null;
			System.gc();
			stringCount = data.readUnsignedShort();
			int lengthType = data.readUnsignedByte();
			offsetCount = data.readUnsignedShort() - 1;
			stringOffsets = new int[offsetCount + 1];
			strings = new String[stringCount];
			// Invalidates the on-demand cache, whose offsets belong to the previous language.
			cachedIndex = -1;
			// Bytes already read: 1 + 4 per language + 2 + 1 + 2, e.g. 2 languages give 14, so a
			// language offset of 100 skips 86 bytes.
			int header = 2 + 4 + (langCount * 4);
			data.skipBytes(dataStart - header);
			for (int i = 0; i < stringCount; i++) {
				int length;
				if (lengthType == 1) {
					length = data.readUnsignedByte();
				} else {
					length = data.readUnsignedShort();
				}
				byte[] buffer = new byte[length];
				data.readFully(buffer);
				// One byte per character, matching the 0..254 glyph tables.
				strings[i] = new String(buffer, "ISO-8859-1");
			}
			for (int i = 0; i < offsetCount; i++) {
				stringOffsets[i] = data.readInt();
			}
			data.close();
		} catch (Exception ex) {
		}
	}

	public static final String getString(int index) {
		// Indexes below stringCount come from memory; higher ones reopen /LANG, skip to the
		// absolute position stringOffsets[index - stringCount] and read a short length plus bytes,
		// e.g. with 400 in-memory strings index 438 uses entry 38; a read failure returns null.
		if (index < stringCount) {
			return strings[index];
		} else if (cachedIndex == index) {
			return cachedString;
		} else {
			try {
				InputStream file = new StringBuffer().getClass().getResourceAsStream("/LANG");
				DataInputStream lang = new DataInputStream(file);
				lang.skipBytes(stringOffsets[index - stringCount]);
				int length = lang.readUnsignedShort();
				byte[] buffer = new byte[length];
				lang.readFully(buffer);
				lang.close();
				cachedIndex = index;
				cachedString = new String(buffer, "ISO-8859-1");
				return cachedString;
			} catch (Exception ex) {
				return null;
			}
		}
	}

	// ========================================
	// FONT LOADING
	// ========================================
	private static final void loadFonts() {
		try {
			// Font f loads framesPerFont[f] images of FON<f>; frame 0 keeps the file's own palette
			// because loadImage passes frame - 1.
			charCounts = new int[fontCount];
			glyphX = new short[fontCount][];
			glyphY = new short[fontCount][];
			glyphWidths = new byte[fontCount][];
			glyphHeights = new byte[fontCount][];
			fontImages = new Image[fontCount][maxFrames];

			for (int f = 0; f < fontCount; f++) {
				for (int frame = 0; frame < framesPerFont[f]; frame++) {
					fontImages[f][frame] = loadImage("FON" + f, frame);
				}
				// The .fnt table holds a byte count, then five bytes per character: code, x, y,
				// width, height.
				InputStream file = new StringBuffer().getClass().getResourceAsStream("/FON" + f + ".fnt");
				DataInputStream fontData = new DataInputStream(file);
				try {
					charCounts[f] = fontData.readUnsignedByte();
					glyphX[f] = new short[255];
					glyphY[f] = new short[255];
					glyphWidths[f] = new byte[255];
					glyphHeights[f] = new byte[255];

					for (int i = 0; i < charCounts[f]; i++) {
						int ch = fontData.readUnsignedByte();
						glyphX[f][ch] = (short) fontData.readUnsignedByte();
						glyphY[f][ch] = (short) fontData.readUnsignedByte();
						glyphWidths[f][ch] = (byte) fontData.readUnsignedByte();
						glyphHeights[f][ch] = (byte) fontData.readUnsignedByte();
					}

					// Each font overwrites these; the setFont call after the loop leaves the
					// default font's values.
					charWidth = glyphWidths[f]['A'];
					charHeight = glyphHeights[f]['A'];
				} catch (Exception ex) {
				}
				fontData.close();
			}
			setFont(fontDefault);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setFont(int font) {
		// Indexes at or above fontCount clamp to the last font.
		if (font >= fontCount) {
			font = fontCount;
		}
		if (font >= fontCount) {
			font = fontCount - 1;
		}
		currentFont = font;
		if (currentFont == fontDigits) {
			charWidth = glyphWidths[currentFont]['0'];
			charHeight = glyphHeights[currentFont]['0'];
		} else {
			charWidth = glyphWidths[currentFont]['A'];
			charHeight = glyphHeights[currentFont]['A'];
		}
	}

	public static void setFrame(int frame) {
		if (frame >= framesPerFont[currentFont]) {
			frame = framesPerFont[currentFont] - 1;
		}
		currentFrame = frame;
	}

	public static final int measureText(String text) {
		int width = 0;
		byte[] widths = glyphWidths[currentFont];
		int i = text.length();
		// Sum of glyph widths with no extra spacing.
		while (i-- > 0) {
			width += widths[text.charAt(i)];
		}
		return width;
	}

	public static final int drawText(Graphics g, String text, int sx, int sy, int mode) {
		// Empty text draws nothing and returns -1.
		if (text.length() == 0) {
			return -1;
		}
		Image fontImg = fontImages[currentFont][currentFrame];
		short[] xs = glyphX[currentFont];
		short[] ys = glyphY[currentFont];
		byte[] widths = glyphWidths[currentFont];
		byte[] heights = glyphHeights[currentFont];
		int i = 0;
		int delta = 1;
		int limit = text.length();
		boolean clipMode = true;
		// Mode bits: 0x1 centres on sx, otherwise 0x2 right-aligns by drawing from the last
		// character leftwards; 0x4 narrows the caller's clip and restores it instead of replacing
		// it; 0x8 raises the text by one charHeight.
		if (mode > 0) {
			if ((mode & 0x4) != 0) {
				clipMode = false;
			}
			if ((mode & 0x1) != 0) {
				// e.g. "AB" with widths 9 and 8 at sx 100 starts at 100 - (17 >> 1) = 92.
				sx -= measureText(text) >> 1;
			} else if ((mode & 0x2) != 0) {
				delta = 0;
				i = limit - 1;
				sx -= widths[text.charAt(limit - 1)];
			}
			if ((mode & 0x8) != 0) {
				sy -= charHeight;
			}
		}
		while (true) {
			char ch = text.charAt(i);
			if (clipMode) {
				g.setClip(sx, sy, widths[ch], heights[ch]);
				g.drawImage(fontImg, sx - xs[ch], sy - ys[ch], 0);
			} else {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				g.clipRect(sx, sy, widths[ch], heights[ch]);
				g.drawImage(fontImg, sx - xs[ch], sy - ys[ch], 0);
				g.setClip(clipX, clipY, clipW, clipH);
			}
			if (delta != 0) {
				sx += widths[ch];
				i++;
				if (i >= limit) {
					break;
				}
			} else {
				i--;
				if (i < 0) {
					break;
				}
				sx -= widths[text.charAt(i)];
			}
		}
		// The x after the last glyph; for right-aligned text this is the left edge of the first
		// character.
		return sx;
	}

	// ========================================
	// TEXT WRAPPING
	// ========================================
	private static int wrapText(String text, int maxWidth) {
		// Returns the previous result when the same String object was wrapped last.
		if (lastWrapText == text) {
			return lineCount;
		}

		wordBuffer.delete(0, wordBuffer.length());
		lineBuffer.delete(0, lineBuffer.length());

		lastWrapText = text;
		lineCount = 0;

		// Characters gather in lineBuffer and move into wordBuffer at each space, comma, colon,
		// newline or the final character; a line is emitted on newline, when the width reaches
		// maxWidth, or at the end, and the word still in lineBuffer starts the next line.
		int total = text.length() - 1;
		// Width starts at one charWidth, so each line keeps that much slack under maxWidth.
		int lineW = charWidth;

		for (int i = 0; i <= total; i++) {
			char ch = text.charAt(i);
			byte charW = glyphWidths[currentFont][ch];

			if (ch != '\n') {
				lineW += charW;
				lineBuffer.append(ch);
			}

			if (ch == ' ' || ch == '\n' || ch == ',' || ch == ':' || i == total) {
				wordBuffer.append(lineBuffer);
				lineBuffer.delete(0, lineBuffer.length());
			}

			if (ch == '\n' || lineW >= maxWidth || i == total) {
				// The next line's width restarts from the carried-over word.
				lineW = charWidth + measureText(lineBuffer.toString());

				// A line break made at a space would start the next line with it, so one leading
				// space is removed.
				if (wordBuffer.length() > 0 && wordBuffer.charAt(0) == ' ') {
					wordBuffer.deleteCharAt(0);
				}

				wrappedLines[lineCount] = wordBuffer.toString();
				lineCount++;
				wordBuffer.delete(0, wordBuffer.length());
			}
		}

		return lineCount;
	}

	public static final void drawWrapped(Graphics g, String str, int x, int y, int width, int alignment) {
		if (lastWrapText != str) {
			wrapText(str, width);
		}
		// Passes an offset equal to the text height and a box one line taller starting a line
		// higher, so the first line lands exactly at y and all lines are drawn at once.
		drawScrollText(g, str, x, y - charHeight, width, (lineCount * charHeight) + charHeight,
				lineCount * charHeight, alignment | 0x40);
	}

	public static final boolean drawScrollText(Graphics g, String str, int x, int y, int width, int height,
			int offset, int alignment) {
		// Lines start at y + height - offset, so offset 0 puts the first line at the bottom of the
		// box and a growing offset moves the text up.
		if (lastWrapText != str) {
			wrapText(str, width);
		}

		// Offsets of 524288 or more report the end without drawing.
		if (offset >= 524288) {
			return true;
		}

		// Without bit 4 the box clips and x is centred in it when bit 1 is set; with bit 4 the
		// whole screen is the clip and x is used as given. Bit 4 is then set so drawText narrows
		// this clip instead of replacing it.
		if ((alignment & 4) == 0) {
			g.setClip(x, y, width, height);
		} else {
			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		}

		if ((alignment & 4) == 0) {
			if ((alignment & 1) != 0) {
				x += width >> 1;
			}
			alignment |= 4;
		}

		int depth = offset - height;
		int maxY = y + charHeight + height;
		int minY = y - charHeight;
		int totalHeight = lineCount * charHeight;
		int lineOffset = 0;

		for (int lineY = y + height - offset; lineY < maxY; lineY += charHeight) {
			// Only lines between one line above the box and one line below it are drawn.
			if (lineY > minY && lineOffset < lineCount) {
				// Bit 32 replaces each drawn line's y with a position that centres the whole block
				// vertically on screen.
				if ((alignment & 32) != 0) {
					lineY = (GameCanvas.height / 2) - (totalHeight / 2) + (charHeight * lineOffset);
				}
				drawText(g, wrappedLines[lineOffset], x, lineY, alignment);
			}
			lineOffset++;
		}

		// True once every line has left the top, e.g. a 200-pixel box with 10 lines of 15 ends
		// when offset exceeds 350.
		if (depth > totalHeight) {
			return true;
		}
		return false;
	}

	// ========================================
	// TEXT UTILITIES
	// ========================================
	private static int drawLineRange(Graphics g, String line, int x, int y, int start, int end, int mode) {
		// Draws characters whose index is from start up to before end, advancing x over earlier
		// ones so hidden characters still take their space; a space at index 0 is skipped without
		// advancing. Returns the index reached.
		Image fontImg = fontImages[currentFont][currentFrame];
		short[] xs = glyphX[currentFont];
		short[] ys = glyphY[currentFont];
		byte[] widths = glyphWidths[currentFont];
		byte[] heights = glyphHeights[currentFont];
		char[] chars = line.toCharArray();

		// Mode 8 moves the line down by the height of glyph 0.
		if (mode == 8) {
			y += heights[0];
		}

		int i;
		for (i = 0; i < end && i < chars.length; i++) {
			char ch = chars[i];
			if (i == 0 && ch == ' ') {
				continue;
			}

			if (i >= start && i <= end) {
				g.setClip(x, y, widths[ch], heights[ch]);
				g.drawImage(fontImg, x - xs[ch], y - ys[ch], 0);
			}
			x += widths[ch];
		}
		return i;
	}

	public static final int drawPartial(Graphics g, String text, int x, int y, int totalChars, int currentPos,
			int maxWidth, int maxHeight) {
		// Typewriter reveal: lines are counted until currentPos characters are reached, and the
		// last one is cut to the revealed part; lines whose running total does not pass totalChars
		// are skipped and do not move y. e.g. lines of 10 and 12 characters with currentPos 15 and
		// totalChars 0 draw 10, then 5.
		int lineH = glyphHeights[currentFont]['A'] - 3;
		int endY = y + maxHeight - lineH;
		int charsDrawn = 0;
		int charCount = 0;

		if (lastWrapText != text) {
			wrapText(text, maxWidth);
		}

		g.setClip(x, y, maxWidth, maxHeight);

		for (int i = 0; i < lineCount && charCount < currentPos; i++) {
			String line = wrappedLines[i];
			int lineLen = line.length();
			charCount += lineLen;

			int len = lineLen;
			if (charCount > currentPos) {
				len += currentPos - charCount;
			}

			if (charCount > totalChars) {
				if (charCount - totalChars < lineLen) {
					charsDrawn += drawLineRange(g, line, x, y, charCount - totalChars, len, 0);
				} else {
					charsDrawn += drawLineRange(g, line, x, y, 0, len, 0);
				}
				y += lineH;
			}

			// Stops once the next line would fall below the box.
			if (y > endY) {
				break;
			}
		}

		return charsDrawn;
	}

	// ========================================
	// SAVE/LOAD (RecordStore)
	// ========================================
	public static final void loadGameData() {
		RecordStore rs = null;
		RecordEnumeration re = null;
		try {
			// Reads the single game record in exactly the order saveGameData writes it, so any
			// change to one must be mirrored in the other; a missing record or short data throws
			// and is ignored, leaving the values read so far.
			rs = RecordStore.openRecordStore("scr_brak", true);
			re = rs.enumerateRecords(null, null, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			DataInputStream dis = new DataInputStream(bais);

			int i;
			for (i = 0; i < 8; i++) {
				highScores[i] = dis.readInt();
			}
			for (i = 0; i < 6; i++) {
				GameData.counters[i] = dis.readShort();
			}
			for (i = 0; i < 6; i++) {
				GameData.flags[i] = dis.readByte();
			}
			for (i = 0; i < 8; i++) {
				for (int j = 0; j < 6; j++) {
					GameData.grid[i][j] = dis.readByte();
				}
			}
			for (i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					GameData.visited[i][j] = dis.readBoolean();
				}
			}
			// Entries 1..29 are stored, entry 0 is not; fine positions are the cell shifted left
			// by 10 and the screen point comes from Scene.cellPosition.
			for (i = 1; i < 30; i++) {
				GameData ed = GameData.entries[i];
				ed.col = dis.readInt();
				ed.row = dis.readInt();
				ed.px = ed.col << 10;
				ed.py = ed.row << 10;
				int[] pos = Scene.cellPosition(ed.col, ed.row);
				ed.cx = pos[0];
				ed.cy = pos[1];
				ed.dir = dis.readByte();
				ed.speed = dis.readByte();
				ed.life = dis.readByte();
				ed.hp = dis.readByte();
				ed.energy = dis.readByte();
				ed.mood = dis.readByte();
				ed.active = dis.readBoolean();

				for (int j = 0; j < 4; j++) {
					ed.slots[j] = dis.readShort();
				}
			}

			Settings.volume = dis.readByte();
			Settings.vibrateOn = dis.readBoolean();
			Settings.hintsOn = dis.readBoolean();
			// This part needs instance.scene to exist, so the load only completes while a scene is
			// loaded.
			for (i = 0; i < 32; i++) {
				instance.scene.sceneFlags[i] = dis.readByte();
			}
			instance.scene.sceneFlagCount = dis.readByte();
			for (i = 0; i < instance.scene.sceneFlagCount; i++) {
				instance.scene.sceneFlagSet[i] = dis.readBoolean();
			}
			GameData.instance.speed = 6;
		} catch (Exception ex) {
		} finally {
			try {
				if (re != null) {
					// The enumeration is destroyed and the store closed whether or not the read
					// succeeded.
					re.destroy();
				}
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static final void saveGameData() {
		// Settings are saved first, in their own store.
		saveSettings(false);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("scr_brak", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int i = 0;
			for (i = 0; i < 8; i++) {
				dos.writeInt(highScores[i]);
			}
			for (i = 0; i < 6; i++) {
				dos.writeShort(GameData.counters[i]);
			}
			for (i = 0; i < 6; i++) {
				dos.writeByte(GameData.flags[i]);
			}
			for (i = 0; i < 8; i++) {
				for (int j = 0; j < 6; j++) {
					dos.writeByte(GameData.grid[i][j]);
				}
			}
			for (i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					dos.writeBoolean(GameData.visited[i][j]);
				}
			}
			for (i = 1; i < 30; i++) {
				GameData ed = GameData.entries[i];
				dos.writeInt(ed.col);
				dos.writeInt(ed.row);
				dos.writeByte(ed.dir);
				dos.writeByte(ed.speed);
				dos.writeByte(ed.life);
				dos.writeByte(ed.hp);
				dos.writeByte(ed.energy);
				dos.writeByte(ed.mood);
				dos.writeBoolean(ed.active);
				for (int j = 0; j < 4; j++) {
					dos.writeShort(ed.slots[j]);
				}
			}
			dos.writeByte(Settings.volume);
			dos.writeBoolean(Settings.vibrateOn);
			dos.writeBoolean(Settings.hintsOn);
			for (i = 0; i < 32; i++) {
				dos.writeByte(instance.scene.sceneFlags[i]);
			}
			dos.writeByte(instance.scene.sceneFlagCount);
			for (i = 0; i < instance.scene.sceneFlagCount; i++) {
				dos.writeBoolean(instance.scene.sceneFlagSet[i]);
			}
			byte[] data = baos.toByteArray();

			// Record IDs start at 1, so the record added on the first save is the one overwritten
			// on later saves.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static final void loadSettings() {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			store = RecordStore.openRecordStore("cfg_brak", true);
			enumeration = store.enumerateRecords(null, null, false);
			// A missing record makes nextRecord throw; the catch treats that as a first run: the
			// language comes from defaultLang, a new record is added and menuActive brings up the
			// setup prompts.
			ByteArrayInputStream bais = new ByteArrayInputStream(enumeration.nextRecord());
			DataInputStream dis = new DataInputStream(bais);

			for (int i = 0; i < 10; i++) {
				settings[i] = dis.readShort();
			}
		} catch (Exception ex) {
			settings[1] = defaultLang;
			saveSettings(true);
			menuActive = true;
		} finally {
			try {
				if (enumeration != null) {
					enumeration.destroy();
				}
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static final void saveSettings(boolean createNew) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("cfg_brak", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (int i = 0; i < 10; i++) {
				dos.writeShort(settings[i]);
			}
			byte[] data = baos.toByteArray();
			// true adds a new record, used only on a first run; otherwise record 1 is overwritten.
			if (createNew) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	// ========================================
	// SOUND PLAYBACK
	// ========================================
	public static void playSound(int soundID, boolean loop) {
		// Ignored while sound is off; everything else stops now and the start happens in the next
		// run step.
		if (settings[0] == 0) {
			return;
		}
		stopAllSounds();
		pendingSound = soundID;
		pendingLoop = loop;
	}

	private static boolean playSoundSlot(int soundID, boolean loop) {
		if (soundID >= 0 && soundID < 13) {
			if (settings[0] != 0 && sounds[soundID] != null) {
				// Slots 0 and 1 stop every other slot before playing.
				if (soundID <= 1) {
					stopAllSounds();
				}
				sounds[soundID].play(loop);
			}
			// Both paths return true, so updateSound clears the request even when the slot is out
			// of range or not loaded.
			return true;
		} else {
			return true;
		}
	}

	public static boolean isSoundPlaying(int index) {
		if (index >= 0 && sounds[index] != null) {
			return sounds[index].isPlaying();
		}
		return false;
	}

	public static void stopSound(int index) {
		if (index >= 0 && index < 13 && sounds[index] != null) {
			sounds[index].stop();
		}
	}

	public static void stopAllSounds() {
		// Slots 1..12; slot 0 is left alone.
		for (int i = 1; i < 13; i++) {
			stopSound(i);
		}
	}

	private static void updateSound() {
		try {
			if (pendingSound >= 0) {
				if (playSoundSlot(pendingSound, pendingLoop)) {
					pendingSound = -1;
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Creates and loads the Music for slots 1..12 only once; returns 0 when newly loaded and 1
	 * when already loaded or the slot is unknown.
	 */
	public static int loadSound(int soundID, int options, int level) {
		String soundName = null;
		switch (soundID) {
			case 1:
				soundName = "MENU";
				break;
			case 2:
				soundName = "ENV_HOUSE";
				break;
			case 3:
				soundName = "NEW_DAY";
				break;
			case 4:
				soundName = "KICK";
				break;
			case 5:
				soundName = "RIGHT";
				break;
			case 6:
				soundName = "WRONG";
				break;
			case 7:
				soundName = "ENV_THUNDER";
				break;
			case 8:
				soundName = "ENV_MARLON";
				break;
			case 9:
				soundName = "ENV_BEATING";
				break;
			case 10:
				soundName = "ENV_JERK";
				break;
			case 11:
				soundName = "ENV_SHOP";
				break;
			case 12:
				soundName = "MAP";
				break;
			default:
				return 1;
		}
		if (sounds[soundID] == null) {
			sounds[soundID] = new Music();
			sounds[soundID].load(soundName);
			return 0;
		}
		return 1;
	}

	public static int releaseSound(int index) {
		if (sounds[index] != null) {
			stopSound(index);
			sounds[index].release();
			// Clearing the slot lets loadSound load it again later.
			sounds[index] = null;
		}
		return 0;
	}

	public static int releaseAllSounds() {
		for (int i = 0; i < 13; i++) {
			releaseSound(i);
		}
		return 0;
	}

	// ========================================
	// IMAGE LOADING
	// ========================================
	public static synchronized Image loadImage(String imageName, int frame) {
		Image image = null;
		try {
			// The whole PNG is read into memory, its palette chunks are rewritten for the frame,
			// and the result is decoded; loadImage is synchronized, which also serialises use of
			// the shared intBuffer.
			DataInputStream stream = new DataInputStream(
					instance.getClass().getResourceAsStream("/" + imageName + ".png"));
			byte[] data = new byte[stream.available()];
			stream.readFully(data);
			stream.close();
			byte[] patched = patchPngChunks(data, frame - 1);
			image = Image.createImage(patched, 0, patched.length);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return image;
	}

	// Each frame has its own palette chunk: the chosen one is renamed to PLTE,
	// the original PLTE is renamed to an ancillary chunk the decoder ignores,
	// and the other frames' palette chunks are dropped.
	private static byte[] patchPngChunks(byte[] png, int paletteIndex) {
		// Copies the 8-byte signature, then walks chunks (4-byte length, 4-byte type, data, 4-byte
		// CRC) until the chunk typed 1229278788 has been handled; each copied chunk is length + 12
		// bytes starting at its length field.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.write(png, 0, 8);
			int pos = 8;
			int type;
			do {
				boolean copy = false;
				int length = readIntAt(png, pos);
				pos += 4;
				// Types 1782666863 to 1782666871 are the per-frame chunks; the one at 1782666863 +
				// paletteIndex is renamed in place and kept, the others are dropped.
				if ((type = readIntAt(png, pos)) == 1782666863 + paletteIndex && paletteIndex >= 0) {
					// Writes into the caller's array, so png no longer matches the resource
					// afterwards.
					png[pos] = 80;
					png[pos + 1] = 76;
					png[pos + 2] = 84;
					png[pos + 3] = 69;
					copy = true;
				} else if (type == 1347179589) {
					if (paletteIndex >= 0) {
						png[pos] = 116;
						png[pos + 1] = 82;
						png[pos + 2] = 83;
						png[pos + 3] = 72;
					} else {
						copy = true;
					}
				} else if (type < 1782666863 || type > 1782666871) {
					copy = true;
				}
				if (copy) {
					data.write(png, pos - 4, length + 12);
				}
				pos += 4 + length;
				pos += 4;
			} while (type != 1229278788);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return out.toByteArray();
	}

	private static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			// Big-endian with unsigned bytes, e.g. {0, 0, 1, 2} gives 258.
			int b = bytes[i] >= 0 ? bytes[i] : 256 + bytes[i];
			value |= b << 8 * (3 - i);
		}
		return value;
	}

	private static int readIntAt(byte[] bytes, int offset) {
		System.arraycopy(bytes, offset, intBuffer, 0, 4);
		return bytesToInt(intBuffer);
	}

	// ========================================
	// DRAWING HELPERS
	// ========================================
	public static final void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * Two nested one-pixel rectangles, light outside and dark inside.
	 */
	public static final void drawBorder(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0xE2B20C);
		g.drawRect(1, 1, width - 2, height - 2);
		g.setColor(0x5E4A03);
		g.drawRect(2, 2, width - 4, height - 4);
	}

	public static final int isqrt(int x) {
		// Newton iteration from x / 3 for at most 16 rounds or until stable, e.g. 100 gives 33,
		// 18, 11, 10, 10.
		int last = 0;
		int result = x / 3;
		int iterations = 16;
		while (iterations-- > 0 && last != result) {
			last = result;
			result = (result + (x / result)) >> 1;
		}
		return result;
	}

	private static synchronized void startGame() {
		// Loads and queues the looping menu music, then shows the first splash.
		loadSound(1, 0, 0);
		playSound(1, true);
		instance.setState(71);
	}

	public static void clearArray(Object[] array) {
		for (int i = array.length; --i >= 0;) {
			array[i] = null;
		}
	}

	// ========================================
	// GEOMETRY
	// ========================================
	private static int angleFromDelta(int dx, int dy) {
		// Approximates the angle in degrees from the ratio of the smaller to the larger component
		// (times 1000) via a step table; above 45 degrees the ratio is inverted and 45 added. e.g.
		// dx 10, dy 5 gives ratio 500 and angle 21.
		int octantAdjust = 0;
		int flipped = 0;
		if (dx == 0) {
			if (dy == 0) {
				return 0;
			}
			if (dy > 0) {
				return 90;
			}
			return 270;
		} else {
			int ratio;
			if ((ratio = Math.abs(dy) * 1000 / Math.abs(dx)) > 1000) {
				octantAdjust += 45;
				ratio = Math.abs(dx) * 1000 / Math.abs(dy);
				flipped = 1;
			}
			int angle;
			if (ratio > 900) {
				angle = octantAdjust + (flipped != 0 ? 2 : 40);
			} else if (ratio > 850) {
				angle = octantAdjust + (flipped != 0 ? 5 : 40);
			} else if (ratio > 700) {
				angle = octantAdjust + (flipped != 0 ? 10 : 35);
			} else if (ratio > 600) {
				angle = octantAdjust + (flipped != 0 ? 14 : 31);
			} else if (ratio > 500) {
				angle = octantAdjust + (flipped != 0 ? 18 : 27);
			} else if (ratio > 400) {
				angle = octantAdjust + (flipped != 0 ? 24 : 21);
			} else if (ratio > 300) {
				angle = octantAdjust + (flipped != 0 ? 28 : 17);
			} else if (ratio > 200) {
				angle = octantAdjust + (flipped != 0 ? 34 : 11);
			} else {
				angle = octantAdjust + (flipped != 0 ? 39 : 6);
			}

			// Mirrors the first-octant result into the right quadrant: dy < 0 with dx > 0 gives
			// 360 - angle, both negative add 180, and dx < 0 with dy > 0 gives 180 - angle.
			if (dy < 0) {
				if (dx > 0) {
					angle = 360 - angle;
				} else {
					angle += 180;
				}
			} else if (dx < 0) {
				if (dy == 0) {
					angle += 180;
				} else {
					angle = 180 - angle;
				}
			}

			return angle;
		}
	}

	public static int directionIndex(int fromX, int fromY, int toX, int toY) {
		int angle;
		// Angle of from minus to, shifted by 10 and kept in 67..426, then split into eight
		// 45-degree sectors 0..7; e.g. from (0, 0) to (10, 0) gives 186 + 10 = 196 and sector 2.
		if ((angle = (10 + angleFromDelta(fromX - toX, fromY - toY)) % 360) < 67) {
			angle += 360;
		}
		return (angle - 67) / 45;
	}
}
