package plumber;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    private int totalScore = 0;
    private boolean leaveAllowed = false;
    private Sound soundFlow;
    private Sound soundPick;
    private Sound soundWarn;
    public static String lastPlayerName = ""; 
    byte[] warnSoundData = new byte[] {
        0x02, 0x4a, 0x3a, 0x40, 0x04, 0x00, 0x15, 0x1c, 0x4e, (byte)0x84, 0x20, 0x42,
        (byte)0x88, 0x31, 0x42, 0x10, 0x21, 0x44, (byte)0x96, (byte)0xa0, 0x00
    };
    byte[] pickSoundData = new byte[] {
        0x02, 0x4a, 0x3a, 0x40, 0x04, 0x00, 0x27, 0x22, (byte)0xc5, 0x18, (byte)0xa1, 0x5a,
        0x13, (byte)0xa2, 0x4d, 0x51, 0x45, 0x68, 0x4e, (byte)0x84, 0x68, (byte)0x93,
        0x14, 0x35, 0x42, (byte)0xd4, 0x27, 0x44, 0x1a, (byte)0xa0, 0x00
    };
    byte[] flowSoundData = new byte[] {
        0x02, 0x4a, 0x3a, 0x40, 0x04, 0x00, 0x1b, 0x22, (byte)0xc2, 0x34, 0x51, 0x1a,
        0x16, (byte)0xa1, 0x3a, 0x24, (byte)0x9d, 0x0d, 0x50, (byte)0x9d, 0x10, 0x6a,
        (byte)0x80, 0x00
    };
    private Font font;
    private Random random = new Random();
    private int messageTimer = 0;
    private String message = "";
    private int scrollX = PipeCanvas.screenWidth / 2;
    protected Image spriteSheet = null;
    protected Image tileImage = null;
    protected Image levelImage = null;
    protected Image arrowImage = null;
    private int frame = 0;
    protected int level;
    protected int[] spriteCoords = {437, 453, 469, 485, 181, 197, 213, 229, 0, 16, 21, 37, 53,
        69, 85, 101, 117, 133, 149, 165, 277, 291, 309, 325, 341, 357, 373, 389, 405, 421,
        2, 4, 3, 19, 1, 6, 64, 48, 80, 32 };
    protected int[][] iconRects = {{130, 0, 13, 13}, {130, 13, 13, 13}, {130, 26, 13, 13}};
    public int[][] levelData;
    protected String levelName;
    private int direction;
    private int cursor;
    private boolean anyCleared;
    protected int lives;
    private int state;
    private final int stateItemInfo = 0;
    private final int statePlaying = 1;
    private final int stateLevelClear = 2;
    private final int stateTimeout = 3;
    private final int stateOveruse = 4;
    private final int stateNoChance = 5;
    private final int stateGameOver = 6;
    private final int stateUnused = 7;
    private final int stateClosing = 8;
    private final int stateShock = 9;
    private final int stateOpening = 10;
    private final int stateFadeIn = 11;
    private int itemsLeft;
    private int timer;
    private int moveCount;
    protected final int stateRecover = 10;
    protected Image menuImage = null;
    short readyStep;
    boolean newGame;
    Image numImage = null;
    PipeCell[] pieces;
    int[] pieceTimers;
    boolean levelDone = false;
    int levelScore;
    int timeBonus;
    private int[][] buttonRects = {
        {0, 0, 9, 9}, {43, 0, 9, 9}, {0, 43, 9, 9}, {43, 43, 9, 9},
        {21, 0, 10, 9}, {21, 43, 10, 9}, {0, 21, 9, 10}, {43, 21, 9, 10}
    };
    private int transX;
    private int transY;
    private int transW;
    private int transH;
    private final int buttonWidth = this.buttonRects[0][2];
    // Each tip ends with '\0', which stops the per-character tip renderer
    private String[] tips = {
        "堵塞水管,需要清理\0",
        "握住后清除污垢，清理水管\0",
        "有效堵住水管，调整水流流动方向\0",
        "让水流带有清洁功效，能清除所有流经的污垢\0",
        "危险！请勿触摸！\0",
        "水流受到重力作用，从高处流下具有一定的速\0",
        "度，高度越高速度越快冲力越强。在平行管道\0",
        "中，若水流从足够高度流下，则可能从另一边\0",
        "冲出，若高度不足，则会因水管壁的摩擦力而\0",
        "停滞。\0"
    };
    private short[] itemTypes = {8, 3, 4, 5, 2};
    boolean[] itemUnlocked = {false, false, false, false, false};
    short selectedItem;
    boolean extraFlag;
    boolean sequentialTips;
    int tipIndex = 0;
    String currentTip = "";

    public GameScreen(Font font) throws Exception{
        this.font=font;
        this.soundFlow = new Sound(this.flowSoundData, Sound.FORMAT_TONE);
        this.soundPick = new Sound(this.pickSoundData, Sound.FORMAT_TONE);
        this.soundWarn = new Sound(this.warnSoundData, Sound.FORMAT_TONE);
    }

    protected void drawPressKeyHint(Graphics g, int y) {
        g.setColor(0);
        g.setClip(0, y, PipeCanvas.screenWidth, this.font.getHeight());
        g.drawString("按下键继续", (PipeCanvas.screenWidth - this.font.stringWidth("按下键继续")) / 2, y,
                     Graphics.TOP | Graphics.LEFT);
    }

    public void drawNumber(Graphics g, int x, int y, int num) {
        int digitCount = 0;
        for (int temp = num; temp > 0; temp /= 10) {
            ++digitCount;
        }
        if (num == 0) {
            this.drawDigit(g, x, y, 0);
        } else {
            int drawX = x + (digitCount - 1) * 10;
            for (int temp2 = num; temp2 > 0; temp2 /= 10) {
                drawX -= this.drawDigit(g, drawX, y, temp2 % 10);
            }
        }
    }

    public int drawDigit(Graphics g, int x, int y, int digit) {
        int offsetX = digit * 10;
        g.setClip(x, y, 10, 7);
        g.drawImage(this.numImage, x - offsetX, y, Graphics.TOP | Graphics.LEFT);
        return 10;
    }

    public void drawSprite(Graphics g, int x, int y, int spriteId) {
        int srcX = 0;
        int srcY = 0;
        for (int i = 0; i < this.spriteCoords.length; ++i) {
            if (this.spriteCoords[i] == spriteId) {
                srcX = i % 10 * 13;
                srcY = i / 10 * 13;
            }
        }
        g.setClip(x, y, 13, 13);
        g.drawImage(this.spriteSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    // Sounds are skipped while any of them is still playing
    void playFlowSound() {
        if (!PipeCanvas.soundEnabled) {
            return;
        }
        if (this.soundFlow.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (this.soundPick.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (this.soundWarn.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        this.soundFlow.setGain(240);
        this.soundFlow.play(1);
    }

    void playPickSound() {
        if (!PipeCanvas.soundEnabled) {
            return;
        }
        if (this.soundFlow.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (this.soundPick.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (this.soundWarn.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        this.soundPick.setGain(240);
        this.soundPick.play(1);
    }

    void playWarnSound() {
        if (!PipeCanvas.soundEnabled) {
            return;
        }
        if (this.soundFlow.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (this.soundPick.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (this.soundWarn.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        this.soundWarn.setGain(240);
        this.soundWarn.play(1);
    }

    void drawMessageBox(String message, Graphics g) {
        int boxWidth = this.font.stringWidth(message) + PipeCanvas.spriteRects[0][2] * 2;
        int boxHeight = this.font.getHeight() + PipeCanvas.spriteRects[0][3] * 2 + 8;
        int boxX = PipeCanvas.screenWidth - boxWidth >> 1;
        int boxY = PipeCanvas.screenHeight - boxHeight >> 1;
        this.drawPanel(g, boxX, boxY, boxWidth, boxHeight);
        g.setColor(0xFF0000);
        g.setClip(boxX + PipeCanvas.spriteRects[0][2], boxY + PipeCanvas.spriteRects[0][3],
                  boxWidth - PipeCanvas.spriteRects[0][2] * 2, boxHeight - PipeCanvas.spriteRects[0][3] * 2);
        g.drawString(message, boxX + PipeCanvas.spriteRects[0][2], boxY + PipeCanvas.spriteRects[0][3],
                     Graphics.TOP | Graphics.LEFT);
    }

    int getScore() {
        return totalScore;
    }

    void startLevel(int targetLevel, boolean newGame) {
        this.newGame = newGame;
        this.readyStep = 0;
        messageTimer = 0;
        leaveAllowed = false;
        if (!newGame) {
            for (int i = 0; i < this.levelData[0].length; ++i) {
                this.levelData[0][i] = 0;
            }
        }
        try {
            if (this.spriteSheet == null) {
                this.spriteSheet = Image.createImage("/objs.png");
            }
            if (this.tileImage == null) {
                this.tileImage = Image.createImage("/sbk.png");
            }
            if (this.arrowImage == null) {
                this.arrowImage = Image.createImage("/arrow.png");
            }
            if (this.numImage == null) {
                this.numImage = Image.createImage("/num.png");
            }
        } catch (Exception e) {
        }
        try {
            this.loadLevelData(targetLevel);
        } catch (Exception e) {
            System.out.print(e);
        }
        this.scrollX = PipeCanvas.screenWidth / 2;
        this.anyCleared = false;
        this.loadLevelImage(targetLevel);
        this.state = this.stateFadeIn;
        this.resetTransition(false);
        this.level = targetLevel;
        this.direction = 0;
        this.cursor = this.levelData[1][2];
        if (newGame) {
            this.lives = 3;
            this.totalScore = 0;
        }
        this.itemsLeft = this.levelData[1][0] + this.levelData[1][4];
        this.timer = 0;
        this.moveCount = 0;
        this.initPieces();
        this.readyStep = 1;
    }

    private void loadLevelImage(int mapNum) {
        String resName = "/" + mapNum + ".png";
        try {
            levelImage = Image.createImage(resName);
        } catch (Exception e) {
        }
    }

    boolean update(PipeCanvas canvas) {
        if (messageTimer > 0) {
            --messageTimer;
            canvas.flushScreen();
            return false;
        }
        if (messageTimer == 0 && message != "") {
            return true;
        }
        if (leaveAllowed) {
            return true;
        } else {
            if (readyStep == 1) {
                this.updateState();
            }
            canvas.flushScreen();
            return false;
        }
    }

    void render(Graphics g) {
        try {
            if (this.spriteSheet == null) {
                this.spriteSheet = Image.createImage("/objs.png");
            }
            if (this.tileImage == null) {
                this.tileImage = Image.createImage("/sbk.png");
            }
            if (this.arrowImage == null) {
                this.arrowImage = Image.createImage("/arrow.png");
            }
            if (this.numImage == null) {
                this.numImage = Image.createImage("/num.png");
            }
            if (this.levelImage == null) {
                this.loadLevelImage(this.level);
            }
        } catch (Exception e) {
        }
        int baseX = (PipeCanvas.screenWidth - this.levelImage.getWidth()) / 2;
        int baseY = baseX;
        if (state != this.stateClosing && !this.newGame) {
            this.drawBackground(g, baseX, baseY, this.levelImage.getWidth(), this.levelImage.getHeight());
            g.drawImage(this.levelImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
            this.drawWindowFrame(g, baseX - this.buttonRects[0][2], baseY - this.buttonRects[0][3],
                                 this.levelImage.getWidth() + this.buttonRects[0][2] * 2,
                                 this.levelImage.getHeight() + this.buttonRects[0][3] * 2, false);
            this.drawGrid(g, baseX, baseY);
            this.drawPowerPoints(g, baseX, baseY);
            this.drawCursor(g, baseX, baseY);
            this.drawHud(g);
        }
        switch (state) {
            case stateItemInfo: {
                this.drawItemInfoScreen(g);
                break;
            }
            case stateLevelClear: {
                this.drawLevelClearScreen(g);
                break;
            }
            case stateTimeout: {
                this.drawTimeoutScreen(g);
                break;
            }
            case stateOveruse: {
                this.drawOveruseScreen(g);
                break;
            }
            case stateNoChance: {
                this.drawNoChanceScreen(g);
                break;
            }
            case stateGameOver: {
                this.drawGameOverScreen(g);
                break;
            }
            case stateShock: {
                this.drawMessageBox(" 触电身亡！", g);
                this.drawPressKeyHint(g, (PipeCanvas.screenHeight - this.font.getHeight()) / 2 + this.font.getHeight() + 2);
                break;
            }
            case stateFadeIn: {
                this.drawFadeScreen(g);
                break;
            }
            case stateClosing:
            case stateOpening: {
                this.drawTransitionFrame(g);
                break;
            }
        }
        if (messageTimer > 0 && message.length() > 0) {
            this.drawMessageBox(message, g);
        }
    }

    private void drawHud(Graphics g) {
        int iconX = (PipeCanvas.screenWidth - 135) / 2;
        int iconY = PipeCanvas.screenHeight - this.iconRects[0][3];
        this.drawSprite(g, iconX, iconY, 16);
        iconX += 17;
        iconX += this.drawDigit(g, iconX, iconY, this.lives);
        iconX += 2;
        int frameIndex = this.frame / 10 % 2 == 0 ? 0 : 1;
        g.setClip(iconX, iconY, this.iconRects[frameIndex][2], 13);
        g.drawImage(this.spriteSheet, iconX - this.iconRects[0][0], iconY - this.iconRects[frameIndex][1],
                    Graphics.TOP | Graphics.LEFT);
        iconX += 17;
        this.drawNumber(g, iconX, iconY, this.moveCount);
        iconX += 32;
        g.setClip(iconX, iconY, this.iconRects[2][2], 13);
        g.drawImage(this.spriteSheet, iconX - this.iconRects[0][0], iconY - this.iconRects[2][1],
                    Graphics.TOP | Graphics.LEFT);
        iconX += 17;
        this.drawNumber(g, iconX, iconY, this.timer);
    }

    void handleKey(int keyCode) {
        switch (keyCode) {
            case 0: {
                if (this.state != this.statePlaying) break;
                this.moveLeft();
                break;
            }
            case 1: {
                if (this.state != this.statePlaying) break;
                this.moveRight();
                break;
            }
            case 2: {
                if (this.state != this.statePlaying) break;
                this.moveUp();
                break;
            }
            case 3:
            case 4: {
                switch (this.state) {
                    case stateItemInfo: {
                        this.selectNextItem();
                        break;
                    }
                    case statePlaying: {
                        if (keyCode != 3) break;
                        this.moveDown();
                        break;
                    }
                    case stateLevelClear: {
                        if (this.levelDone) {
                            if (this.levelScore > 0) {
                                this.totalScore += this.levelScore;
                                this.levelScore = 0;
                            }
                            ++this.level;
                            if (this.level > 10) {
                                this.state = this.stateGameOver;
                                this.frame = 0;
                                break;
                            }
                            this.state = this.stateFadeIn;
                            this.resetTransition(false);
                            this.scrollX = 0;
                            this.frame = 0;
                            break;
                        }
                        --this.lives;
                        if (this.lives < 0) {
                            this.state = this.stateGameOver;
                            this.frame = 0;
                            break;
                        }
                        this.state = this.stateFadeIn;
                        this.resetTransition(false);
                        this.scrollX = 0;
                        this.frame = 0;
                        break;
                    }
                    case stateTimeout:
                    case stateOveruse:
                    case stateShock: {
                        if (this.lives < 0) {
                            this.state = this.stateGameOver;
                            this.frame = 0;
                            break;
                        }
                        this.state = this.stateFadeIn;
                        this.resetTransition(false);
                        this.scrollX = 0;
                        this.frame = 0;
                        break;
                    }
                    case stateNoChance: {
                        this.state = this.stateGameOver;
                        this.frame = 0;
                        break;
                    }
                    case stateGameOver: {
                        this.leaveAllowed = true;
                    }
                }
                break;
            }
        }
    }

    private void moveLeft() {
        if (this.cursor % 12 != 0 && this.isPassable(this.cursor - 1)) {
            ++this.moveCount;
            --this.cursor;
            if (this.levelData[0][this.cursor] == 3 && this.direction <= 1) {
                this.levelData[0][this.cursor] = 0;
                this.playFlowSound();
                this.direction = 4;
            }
            if (this.direction > 1) {
                this.direction = 4;
            }
            if (this.levelData[0][this.cursor] == 4 && this.cursor % 12 != 0) {
                this.levelData[0][this.cursor] = this.levelData[0][this.cursor - 1] == 0 ? 0 : 4;
                this.levelData[0][this.cursor - 1] = this.levelData[0][this.cursor - 1] == 0 ? 4
                                                     : this.levelData[0][this.cursor - 1];
                this.moveCount = this.levelData[0][this.cursor] == 4 ? this.moveCount - 1
                                 : this.moveCount;
                this.cursor = this.levelData[0][this.cursor] == 4 ? this.cursor + 1
                              : this.cursor;
            } else if (this.levelData[0][this.cursor] == 4 && this.cursor % 12 == 0) {
                ++this.cursor;
                --this.moveCount;
            }
            this.spawnPiece();
            if (this.direction > 1 && this.levelData[0][this.cursor] == 8) {
                this.levelData[0][this.cursor] = 0;
                this.playPickSound();
                this.direction = 0;
            }
        }
    }

    private void moveRight() {
        if (this.cursor % 12 != 11 && this.isPassable(this.cursor + 1)) {
            ++this.moveCount;
            ++this.cursor;
            if (this.levelData[0][this.cursor] == 3 && this.direction <= 1) {
                this.levelData[0][this.cursor] = 0;
                this.playFlowSound();
                this.direction = 5;
            }
            if (this.direction > 1) {
                this.direction = 5;
            }
            if (this.levelData[0][this.cursor] == 4 && this.cursor % 12 != 11) {
                this.levelData[0][this.cursor] = this.levelData[0][this.cursor + 1] == 0 ? 0 : 4;
                this.levelData[0][this.cursor + 1] = this.levelData[0][this.cursor + 1] == 0 ? 4
                                                     : this.levelData[0][this.cursor + 1];
                this.moveCount = this.levelData[0][this.cursor] == 4 ? this.moveCount - 1
                                 : this.moveCount;
                this.cursor = this.levelData[0][this.cursor] == 4 ? this.cursor - 1
                              : this.cursor;
            } else if (this.levelData[0][this.cursor] == 4 && this.cursor % 12 == 11) {
                --this.cursor;
                --this.moveCount;
            }
            this.spawnPiece();
            if (this.direction > 1 && this.levelData[0][this.cursor] == 8) {
                this.levelData[0][this.cursor] = 0;
                this.playPickSound();
                this.direction = 0;
            }
        }
    }

    private void moveUp() {
        if (this.cursor / 12 != 0 && this.isPassable(this.cursor - 12)) {
            ++this.moveCount;
            this.cursor -= 12;
            if (this.levelData[0][this.cursor] == 3 && this.direction <= 1) {
                this.levelData[0][this.cursor] = 0;
                this.playFlowSound();
                this.direction = 2;
            }
            if (this.direction > 1) {
                this.direction = 2;
            }
            if (this.levelData[0][this.cursor] == 4 && this.cursor / 12 != 0) {
                this.levelData[0][this.cursor] = this.levelData[0][this.cursor - 12] == 0 ? 0 : 4;
                this.levelData[0][this.cursor - 12] = this.levelData[0][this.cursor - 12] == 0 ? 4
                                                      : this.levelData[0][this.cursor - 12];
                this.moveCount = this.levelData[0][this.cursor] == 4 ? this.moveCount - 1
                                 : this.moveCount;
                this.cursor = this.levelData[0][this.cursor] == 4 ? this.cursor + 12
                              : this.cursor;
            } else if (this.levelData[0][this.cursor] == 4 && this.cursor / 12 == 0) {
                this.cursor += 12;
                --this.moveCount;
            }
            this.spawnPiece();
            if (this.direction > 1 && this.levelData[0][this.cursor] == 8) {
                this.levelData[0][this.cursor] = 0;
                this.playPickSound();
                this.direction = 0;
            }
        }
    }

    private void moveDown() {
        if (this.cursor / 12 != 11 && this.isPassable(this.cursor + 12)) {
            ++this.moveCount;
            this.cursor += 12;
            if (this.levelData[0][this.cursor] == 3 && this.direction <= 1) {
                this.levelData[0][this.cursor] = 0;
                this.playFlowSound();
                this.direction = 3;
            }
            if (this.direction > 1) {
                this.direction = 3;
            }
            if (this.levelData[0][this.cursor] == 4 && this.cursor / 12 != 11) {
                this.levelData[0][this.cursor] = this.levelData[0][this.cursor + 12] == 0 ? 0 : 4;
                this.levelData[0][this.cursor + 12] = this.levelData[0][this.cursor + 12] == 0 ? 4
                                                      : this.levelData[0][this.cursor + 12];
                this.moveCount = this.levelData[0][this.cursor] == 4 ? this.moveCount - 1
                                 : this.moveCount;
                this.cursor = this.levelData[0][this.cursor] == 4 ? this.cursor - 12
                              : this.cursor;
            } else if (this.levelData[0][this.cursor] == 4 && this.cursor / 12 == 11) {
                this.cursor -= 12;
                --this.moveCount;
            }
            this.spawnPiece();
            if (this.direction > 1 && this.levelData[0][this.cursor] == 8) {
                this.levelData[0][this.cursor] = 0;
                this.playPickSound();
                this.direction = 0;
            }
        }
    }

    void idle() {
    }

    private void updateState() {
        switch (state) {
            case stateItemInfo: {
                if (this.lives <= 0) {
                    this.state = this.stateNoChance;
                    this.frame = 0;
                    break;
                }
                break;
            }
            case statePlaying: {
                ++this.frame;
                this.updateFlow();
                this.checkLevelEnd();
                break;
            }
            case stateLevelClear: {
                ++this.frame;
                this.computeLevelBonus();
                break;
            }
            case stateTimeout: {
                this.checkLevelEnd();
                break;
            }
            case stateOveruse: {
                this.checkLevelEnd();
                break;
            }
            case stateNoChance: {
                this.checkLevelEnd();
                break;
            }
            case stateGameOver: {
                ++this.frame;
                this.updateGameOver();
                break;
            }
            case stateClosing: {
                this.animateClosing();
                break;
            }
            case stateOpening: {
                this.animateOpening();
                break;
            }
            case stateFadeIn: {
                this.animateFadeIn();
            }
        }
    }

    private void checkLevelEnd() {
        if (this.state == this.statePlaying) {
            this.timer += this.frame % 10 == 0 ? 1 : 0;
            if (this.timer == 9999) {
                this.state = this.stateTimeout;
                --this.lives;
            }
            if (this.moveCount == 999) {
                this.state = this.stateOveruse;
                --this.lives;
            }
        }
        if (this.lives == 0) {
            switch (this.state) {
                case statePlaying: {
                    this.state = this.stateNoChance;
                    break;
                }
                case stateTimeout:
                case stateOveruse: {
                    this.state = this.stateGameOver;
                }
            }
        }
    }

    private boolean isStartClear() {
        for (int i = 0; i < this.levelData[0].length; ++i) {
            if (i % 12 >= 2 || this.levelData[0][i] != 7) continue;
            return false;
        }
        return true;
    }

    private void drawGrid(Graphics g, int baseX, int baseY) {
        for (int row = 0; row < 12; ++row) {
            for (int col = 0; col < 12; ++col) {
                int type = this.levelData[0][row * 12 + col];
                switch (type) {
                    case 7: {
                        this.drawWaterTile(g, col * 13 + baseX, row * 13 + baseY, row * 12 + col);
                        break;
                    }
                    case 8: {
                        this.drawDirtTile(g, col * 13 + baseX, row * 13 + baseY);
                        break;
                    }
                    case 10: 
                    case 5: {
                        this.drawValveTile(g, col * 13 + baseX, row * 13 + baseY, this.levelData[0][row * 12 + col] == 5);
                        break;
                    }
                    case 4: {
                        this.drawStopperTile(g, col * 13 + baseX, row * 13 + baseY);
                        break;
                    }
                    case 3: {
                        this.drawSuckerTile(g, col * 13 + baseX, row * 13 + baseY);
                    }
                }
            }
        }
    }

    private void drawCursor(Graphics g, int baseX, int baseY) {
        int srcX = 0;
        int srcY = 0;
        int spriteId = this.frame / 10 % 2 == 0 ? 0 : 16;
        int cursorX = this.cursor % 12 * 13 + baseX;
        int cursorY = this.cursor / 12 * 13 + baseY;
        switch (this.direction) {
            case 2: {
                spriteId = 32;
                break;
            }
            case 3: {
                spriteId = 48;
                break;
            }
            case 4: {
                spriteId = 64;
                break;
            }
            case 5: {
                spriteId = 80;
                break;
            }
        }
        for (int i = 0; i < this.spriteCoords.length; ++i) {
            if (this.spriteCoords[i] == spriteId) {
                srcX = i % 10 * 13;
                srcY = i / 10 * 13;
            }
        }
        g.setClip(cursorX, cursorY, 13, 13);
        g.drawImage(this.spriteSheet, cursorX - srcX, cursorY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawDirtTile(Graphics g, int x, int y) {
        int srcX = 0;
        int srcY = 0;
        int spriteId = 6;
        for (int i = 0; i < this.spriteCoords.length; ++i) {
            if (this.spriteCoords[i] != spriteId) continue;
            srcX = i % 10 * 13;
            srcY = i / 10 * 13;
        }
        g.setClip(x, y, 13, 13);
        g.drawImage(this.spriteSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSuckerTile(Graphics g, int x, int y) {
        this.drawSprite(g, x, y, 1);
    }

    private void drawStopperTile(Graphics g, int x, int y) {
        this.drawSprite(g, x, y, 2);
    }

    private void drawValveTile(Graphics g, int x, int y, boolean openState) {
        this.drawSprite(g, x, y, openState ? 3 : 19);
    }

    private void drawWaterTile(Graphics g, int x, int y, int tileIndex) {
        int spriteId = 5;
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 == 11) {
            spriteId = 21;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 == 0 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7) {
            spriteId = 37;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 == 0 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 == 11) {
            spriteId = 53;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 == 0 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 == 11) {
            spriteId = 69;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 == 0 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7) {
            spriteId = 85;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 == 0 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7) {
            spriteId = 101;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 == 11) {
            spriteId = 117;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 == 11) {
            spriteId = 133;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 == 0 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 == 11) {
            spriteId = 149;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 == 0 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 == 11) {
            spriteId = 165;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] != 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 == 11 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7) {
            spriteId = 181;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] != 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 == 0 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7) {
            spriteId = 197;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] != 7 || tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 == 11) {
            spriteId = 213;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] != 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7 || tileIndex % 12 == 0 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7) {
            spriteId = 229;
        }
        if (tileIndex % 12 != 0 && this.levelData[0][tileIndex - 1] == 7 && tileIndex / 12 != 0 && this.levelData[0][tileIndex - 12] == 7 && tileIndex / 12 != 11 && this.levelData[0][tileIndex + 12] == 7 && tileIndex % 12 != 11 && this.levelData[0][tileIndex + 1] == 7) {
            spriteId = 245;
        }
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i] == null || this.pieces[i].cell != tileIndex || this.pieces[i].mode != 1) continue;
            spriteId |= 0x100;
        }
        if ((spriteId & 0xFF) != 5 && (spriteId & 0xFF) != 245) {
            this.drawSprite(g, x, y, spriteId);
        } else {
            if ((spriteId & 0xFF) == 5) {
                int offsetY = spriteId == 5 ? 13 : 26;
                g.setClip(x, y, 6, 13);
                g.drawImage(this.spriteSheet, x - 13, y - offsetY, Graphics.TOP | Graphics.LEFT);
                g.setClip(x + 6, y, 7, 13);
                g.drawImage(this.spriteSheet, x, y - offsetY, Graphics.TOP | Graphics.LEFT);
            }
            if ((spriteId & 0xFF) == 245) {
                if (spriteId == 245) {
                    g.setColor(49, 207, 255);
                } else {
                    g.setColor(181, 215, 41);
                }
                g.setClip(x, y, 13, 13);
                g.fillRect(x, y, 13, 13);
            }
        }
    }

    private void initPieces() {
        int count = 0;
        this.pieces = new PipeCell[this.levelData[1][0] + this.levelData[1][4]];
        this.pieceTimers = new int[this.levelData[1][0] + this.levelData[1][4]];
        for (int i = this.levelData[0].length - 1; i >= 0; --i) {
            if (this.levelData[0][i] != 7) continue;
            this.pieces[count] = new PipeCell(this, i, 0);
            --this.levelData[1][0];
            ++count;
        }
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i] == null) continue;
            for (int j = 0; j < this.pieces.length; ++j) {
                if (this.pieces[j] == null) continue;
                if (this.pieces[j].cell == this.pieces[i].cell - 12) {
                    this.pieces[i].above = j;
                }
                if (this.pieces[j].cell == this.pieces[i].cell + 12) {
                    this.pieces[i].below = j;
                }
                if (this.pieces[j].cell == this.pieces[i].cell - 1 && this.pieces[i].cell % 12 != 0) {
                    this.pieces[i].left = j;
                }
                if (this.pieces[j].cell != this.pieces[i].cell + 1 || this.pieces[i].cell % 12 == 11) continue;
                this.pieces[i].right = j;
            }
        }
        for (int i = 0; i < this.pieces.length; ++i) {
            this.pieceTimers[i] = 0;
            if (this.pieces[i] == null || this.pieces[i].above == -1 && this.pieces[i].below == -1 && this.pieces[i].left == -1 && this.pieces[i].right == -1)
                continue;
            this.pieces[i].surplus = this.levelData[1][3];
        }
    }

    private void updateFlow() {
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i] != null && this.pieces[i].finished) {
                if (!this.anyCleared) {
                    this.anyCleared = true;
                }
                this.pieces[i] = null;
            }
            if (this.pieces[i] == null) continue;
            this.pieces[i].moved = false;
        }
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i] == null) continue;
            this.pieces[i].findNeighbours();
            this.pieces[i].moved = false;
        }
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i] == null || this.pieces[i].isIsolated() || this.pieces[i].canSettle()) continue;
            this.pieces[i].surplus = 0;
        }
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i] == null) continue;
            this.pieces[i].step();
        }
        // Keep stepping until every piece has come to rest
        do {
            for (int i = 0; i < this.pieces.length; ++i) {
                if (this.pieces[i] == null || this.pieces[i].nextAction == this.pieces[i].IDLE) continue;
                this.pieces[i].step();
            }
        } while (this.hasActivePieces());
        if (this.levelData[1][0] > 0 && this.levelData[0][this.levelData[1][1]] == 0) {
            for (int i = 0; i < this.pieces.length; ++i) {
                if (this.pieces[i] != null) continue;
                this.pieces[i] = new PipeCell(this, this.levelData[1][1], 0);
                this.pieces[i].findNeighbours();
                this.pieces[i].relink(i);
                this.pieces[i].moved = false;
                --this.levelData[1][0];
                this.levelData[0][this.levelData[1][1]] = 7;
                break;
            }
        }
        if (this.anyCleared && this.isStartClear()) {
            this.state = this.stateLevelClear;
            this.checkAllDrained();
            this.frame = 0;
            if (this.level >= PipeCanvas.maxLevel && this.levelDone) {
                PipeCanvas.maxLevel = this.level + 1;
            }
        }
        if (this.levelData[1][6] != -1) {
            for (int i = 0; i < this.pieces.length && this.state != this.stateShock; ++i) {
                if (this.pieces[i] == null) continue;
                for (int k = 0; k < this.levelData[2].length; ++k) {
                    if (this.pieces[i].cell != this.levelData[2][k]) continue;
                    this.state = this.stateShock;
                    --this.lives;
                    break;
                }
            }
            for (int i = 0; i < this.levelData[2].length && this.state != this.stateShock; ++i) {
                if (this.cursor != this.levelData[2][i]) continue;
                this.state = this.stateShock;
                --this.lives;
                break;
            }
        }
    }

    private void swapPieces(PipeCell a, PipeCell b) {
        int cell = a.cell;
        int above = a.above;
        int below = a.below;
        int left = a.left;
        int right = a.right;
        int nextAction = a.nextAction;
        boolean moved = a.moved;
        int surplus = a.surplus;
        a.cell = b.cell;
        a.above = b.above;
        a.below = b.below;
        a.left = b.left;
        a.right = b.right;
        a.nextAction = b.nextAction;
        a.moved = b.moved;
        b.cell = cell;
        b.above = above;
        b.below = below;
        b.left = left;
        b.right = right;
        b.nextAction = nextAction;
        b.moved = moved;
    }

    private boolean hasActivePieces() {
        for (int i = 0; i < this.pieces.length; ++i) {
            if (this.pieces[i] == null || this.pieces[i].nextAction == this.pieces[i].IDLE) continue;
            return true;
        }
        return false;
    }

    private boolean isPassable(int cellIndex) {
        switch (this.levelData[0][cellIndex]) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: 
            case 9: 
            case 10: {
                return true;
            }
            case 8: {
                if (this.direction <= 1) break;
                return true;
            }
        }
        return false;
    }

    private void spawnPiece() {
        if (this.levelData[0][this.cursor] == 5 && this.levelData[0][this.cursor + 12] == 0) {
            this.levelData[0][this.cursor] = 10;
            this.playFlowSound();
            for (int i = 0; i < this.pieces.length; ++i) {
                if (this.pieces[i] != null) continue;
                this.pieces[i] = new PipeCell(this, this.cursor + 12, 1);
                this.pieces[i].findNeighbours();
                this.pieces[i].relink(i);
                this.pieces[i].moved = false;
                --this.levelData[1][4];
                return;
            }
        }
    }

    protected void drawPauseScreen(Graphics g) {
        int clipX = 0;
        int clipY = 0;
        int clipW = PipeCanvas.screenWidth;
        int clipH = PipeCanvas.screenHeight;
        g.setColor(0);
        g.setClip(clipX, clipY, clipW, clipH);
        g.fillRect(clipX, clipY, clipW, clipH);
        this.drawPanel(g, clipX, clipY, clipW, clipH);
        String title = "暂停中";
        int titleW = this.font.stringWidth(title);
        int fontH = this.font.getHeight();
        int titleX = (PipeCanvas.screenWidth - titleW) / 2;
        int titleY = clipY + PipeCanvas.spriteRects[4][3];
        g.setClip(titleX, titleY, titleW, fontH);
        PipeCanvas.drawShadowText(title, titleX, titleY, g, 0);
        int y = titleY + (this.font.getHeight() + 2);
        String passMsg = "我通！我通通通！";
        int msgW = this.font.stringWidth(passMsg);
        int msgX = (PipeCanvas.screenWidth - msgW) / 2;
        g.setClip(msgX, y, msgW, this.font.getHeight());
        PipeCanvas.drawShadowText(passMsg, msgX, y, g, 0xFF0000);
        g.setColor(0);
        y += fontH + 5;
        this.drawDirtTile(g, PipeCanvas.spriteRects[4][2] + 5, y);
        int labelX = PipeCanvas.spriteRects[4][2] + 25;
        String dirtLabel = "污物";
        int labelW = this.font.stringWidth(dirtLabel);
        g.setClip(labelX, y, labelW, this.font.getHeight());
        g.drawString(dirtLabel, labelX, y, Graphics.TOP | Graphics.LEFT);
        int actionX = labelX + labelW;
        String removeText = "(清除)";
        g.setColor(0xFF);
        g.setClip(actionX, y, this.font.stringWidth(removeText), this.font.getHeight());
        g.drawString(removeText, actionX, y, Graphics.TOP | Graphics.LEFT);
        int iconX = PipeCanvas.spriteRects[4][2] + 13;
        y += this.font.getHeight() + 2;
        this.drawSuckerTile(g, iconX, y);
        labelX = PipeCanvas.spriteRects[4][2] + 25;
        String pipeLabel = "皮嘬子";
        labelW = this.font.stringWidth(pipeLabel);
        g.setColor(0);
        g.setClip(labelX, y, labelW, this.font.getHeight());
        g.drawString(pipeLabel, labelX, y, Graphics.TOP | Graphics.LEFT);
        actionX = labelX + labelW;
        String dropText = "(去污)";
        g.setColor(0xFF);
        g.setClip(actionX, y, this.font.stringWidth(dropText), this.font.getHeight());
        g.drawString(dropText, actionX, y, Graphics.TOP | Graphics.LEFT);
        iconX = PipeCanvas.spriteRects[4][2] + 5;
        y += this.font.getHeight() + 2;
        this.drawStopperTile(g, iconX, y);
        labelX = PipeCanvas.spriteRects[4][2] + 25;
        String stopper = "塞子";
        labelW = this.font.stringWidth(stopper);
        g.setColor(0);
        g.setClip(labelX, y, labelW, this.font.getHeight());
        g.drawString(stopper, labelX, y, Graphics.TOP | Graphics.LEFT);
        actionX = labelX + labelW;
        String stopText = "(堵住)";
        g.setColor(0xFF);
        g.setClip(actionX, y, this.font.stringWidth(stopText), this.font.getHeight());
        g.drawString(stopText, actionX, y, Graphics.TOP | Graphics.LEFT);
        iconX = PipeCanvas.spriteRects[4][2] + 13;
        y += this.font.getHeight() + 2;
        this.drawValveTile(g, iconX, y, true);
        labelX = PipeCanvas.spriteRects[4][2] + 25;
        String cleaner = "清洁剂";
        labelW = this.font.stringWidth(cleaner);
        g.setColor(0);
        g.setClip(labelX, y, labelW, this.font.getHeight());
        g.drawString(cleaner, labelX, y, Graphics.TOP | Graphics.LEFT);
        actionX = labelX + labelW;
        String cleanText = "(强去污)";
        g.setColor(0xFF);
        g.setClip(actionX, y, this.font.stringWidth(cleanText), this.font.getHeight());
        g.drawString(cleanText, actionX, y, Graphics.TOP | Graphics.LEFT);
        iconX = PipeCanvas.spriteRects[4][2] + 5;
        y += this.font.getHeight() + 2;
        this.drawSprite(g, iconX, y, 4);
        labelX = PipeCanvas.spriteRects[4][2] + 25;
        String power = "电源";
        labelW = this.font.stringWidth(power);
        g.setColor(0);
        g.setClip(labelX, y, labelW, this.font.getHeight());
        g.drawString(power, labelX, y, Graphics.TOP | Graphics.LEFT);
        actionX = labelX + labelW;
        String dangerText = "(危险勿碰)";
        g.setColor(0xFF);
        g.setClip(actionX, y, this.font.stringWidth(dangerText), this.font.getHeight());
        g.drawString(dangerText, actionX, y, Graphics.TOP | Graphics.LEFT);
    }

    // Level data is stored after a 64-byte header inside a .png resource
    void loadLevelData(int level) throws Exception {
        String resName = "/d" + level + ".png";
        InputStream is = this.getClass().getResourceAsStream(resName);
        DataInputStream reader = new DataInputStream(is);
        try {
            reader.skip(64L);
            this.levelData = this.readLevelArray(reader);
            this.levelName = reader.readUTF();
        } catch (Exception e) {
        }
        reader.close();
    }

    public int[][] readLevelArray(DataInputStream reader) throws Exception {
        short outerLen = reader.readShort();
        int[][] matrix = new int[outerLen][];
        for (int i = 0; i < outerLen; ++i) {
            int innerLen = reader.readShort();
            matrix[i] = new int[innerLen];
            for (int j = 0; j < innerLen; ++j) {
                matrix[i][j] = reader.readInt();
            }
        }
        return matrix;
    }

    private void drawTimeoutScreen(Graphics g) {
        this.drawMessageBox("超时失败！", g);
        this.drawPressKeyHint(g, (PipeCanvas.screenHeight - this.font.getHeight()) / 2 + this.font.getHeight() + 2);
    }

    private void drawOveruseScreen(Graphics g) {
        this.drawMessageBox("笨呀用了那么多次！", g);
        this.drawPressKeyHint(g, (PipeCanvas.screenHeight - this.font.getHeight()) / 2 + this.font.getHeight() + 2);
    }

    private void drawNoChanceScreen(Graphics g) {
        this.drawMessageBox("你没有机会了！", g);
        this.drawPressKeyHint(g, (PipeCanvas.screenHeight - this.font.getHeight()) / 2 + this.font.getHeight() + 2);
    }

    private void drawGameOverScreen(Graphics g) {
        this.drawMessageBox("游戏结束！", g);
        this.drawPressKeyHint(g, (PipeCanvas.screenHeight - this.font.getHeight()) / 2 + this.font.getHeight() + 2);
    }

    private void updateGameOver() {
    }

    private void drawLevelClearScreen(Graphics g) {
        if (this.levelDone) {
            int boxH = 2 + 5 * (this.font.getHeight() + 2) + PipeCanvas.spriteRects[4][3] * 2;
            int boxY = (PipeCanvas.screenHeight - boxH) / 2;
            int boxX = PipeCanvas.screenWidth / 6;
            boxX = (PipeCanvas.screenWidth - (boxX * 4 + PipeCanvas.spriteRects[4][2] * 2)) / 2;
            this.drawPanel(g, boxX, boxY, PipeCanvas.screenWidth / 6 * 4 + PipeCanvas.spriteRects[4][2] * 2, 2 + 5 * (this.font.getHeight() + 2) + PipeCanvas.spriteRects[4][3] * 2);
            boxX += PipeCanvas.spriteRects[4][2];
            boxY += PipeCanvas.spriteRects[4][3];
            g.setColor(0xFF0000);
            g.setClip(boxX, boxY, PipeCanvas.screenWidth / 6 * 4, 2 + 4 * (this.font.getHeight() + 2));
            int titleX = (PipeCanvas.screenWidth - this.font.stringWidth("闯关成功")) / 2;
            boxY += 2;
            PipeCanvas.drawShadowText("闯关成功", titleX, boxY, g, 0);
            int infoY = boxY + (this.font.getHeight() + 4);
            String scoreInfo = "本关得分:" + this.levelScore;
            g.drawString(scoreInfo, boxX + 2, infoY, Graphics.TOP | Graphics.LEFT);
            infoY += this.font.getHeight() + 4;
            scoreInfo = "总积分:" + this.totalScore;
            g.drawString(scoreInfo, boxX + 2, infoY, Graphics.TOP | Graphics.LEFT);
            int hintY = infoY + (this.font.getHeight() + 4);
            this.drawPressKeyHint(g, hintY);
        } else {
            this.drawMessageBox("过关失败!", g);
            this.drawPressKeyHint(g, (PipeCanvas.screenHeight - this.font.getHeight()) / 2 + this.font.getHeight() + 2);
        }
    }

    private void computeLevelBonus() {
        if (this.levelDone) {
            if (this.frame == 1) {
                this.levelScore = this.itemsLeft * 20;
                this.timeBonus = 300 - this.timer * 5;
                if (this.timeBonus < 0) {
                    this.timeBonus = 0;
                }
                this.levelScore += this.timeBonus;
            }
            // Transfer the level score into the total in steps of 55
            if (this.frame > 10) {
                if (this.levelScore > 55) {
                    this.levelScore -= 55;
                    this.totalScore += 55;
                } else {
                    this.totalScore += this.levelScore;
                    this.levelScore = 0;
                }
            }
        }
    }

    private void checkAllDrained() {
        for (int i = 0; i < this.levelData[0].length; ++i) {
            if (this.levelData[0][i] != 7) continue;
            this.levelDone = false;
            return;
        }
        this.levelDone = true;
    }

    private void drawPowerPoints(Graphics g, int baseX, int baseY) {
        if (this.levelData[1][6] != -1) {
            for (int i = 0; i < this.levelData[2].length; ++i) {
                this.drawSprite(g, this.levelData[2][i] % 12 * 13 + baseX, this.levelData[2][i] / 12 * 13 + baseY, 4);
            }
        }
    }

    protected void drawBackground(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        if (this.tileImage == null) {
            try {
                this.tileImage = Image.createImage("/sbk.png");
            } catch (Exception e) {
            }
        }
        g.setColor(49, 207, 255);
        g.setClip(0, 0, PipeCanvas.screenWidth, PipeCanvas.screenHeight);
        g.fillRect(0, 0, PipeCanvas.screenWidth, PipeCanvas.screenHeight);
        g.setColor(165, 234, 255);
        for (int gx = 16; gx < PipeCanvas.screenWidth; gx += 16) {
            g.setClip(gx, 0, 1, PipeCanvas.screenHeight);
            g.fillRect(gx, 0, 1, PipeCanvas.screenHeight);
        }
        for (int gy = 16; gy < PipeCanvas.screenHeight; gy += 16) {
            g.setClip(0, gy, PipeCanvas.screenWidth, 1);
            g.fillRect(0, gy, PipeCanvas.screenWidth, 1);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        for (int tx = 0; tx < PipeCanvas.screenWidth; tx += this.tileImage.getWidth()) {
            for (int ty = 0; ty < PipeCanvas.screenHeight; ty += this.tileImage.getHeight()) {
                g.drawImage(this.tileImage, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void drawPanel(Graphics g, int x, int y, int w, int h) {
        if (w < PipeCanvas.spriteRects[0][2] * 2 + PipeCanvas.spriteRects[4][2]) {
            w = PipeCanvas.spriteRects[0][2] * 2 + PipeCanvas.spriteRects[4][2];
        }
        if (h < PipeCanvas.spriteRects[0][2] * 2 + PipeCanvas.spriteRects[4][2]) {
            h = PipeCanvas.spriteRects[0][2] * 2 + PipeCanvas.spriteRects[4][2];
        }
        if (this.menuImage == null) {
            try {
                this.menuImage = Image.createImage("/menu.png");
            } catch (Exception e) {
            }
        }
        g.setClip(x, y, w, h);
        g.setColor(49, 207, 255);
        g.fillRect(x + PipeCanvas.spriteRects[4][2], y + PipeCanvas.spriteRects[4][3],
                   w - PipeCanvas.spriteRects[4][2] * 2, h - PipeCanvas.spriteRects[4][3] * 2);
        int horizontalStartX = x + PipeCanvas.spriteRects[0][2];
        int horizontalY = y;
        int horizontalWidth = w - PipeCanvas.spriteRects[0][2] * 2;
        int horizontalHeight = PipeCanvas.spriteRects[4][3];
        for (int i = horizontalWidth / PipeCanvas.spriteRects[4][2]; i > 0; --i) {
            g.setClip(horizontalStartX + (horizontalWidth / PipeCanvas.spriteRects[4][2] - i) * PipeCanvas.spriteRects[4][2], horizontalY, PipeCanvas.spriteRects[4][2], PipeCanvas.spriteRects[4][3]);
            g.drawImage(this.menuImage, horizontalStartX + (horizontalWidth / PipeCanvas.spriteRects[4][2] - i) * PipeCanvas.spriteRects[4][2] - PipeCanvas.spriteRects[4][0], horizontalY - PipeCanvas.spriteRects[4][1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(horizontalStartX + horizontalWidth - PipeCanvas.spriteRects[4][2], horizontalY, PipeCanvas.spriteRects[4][2], PipeCanvas.spriteRects[4][3]);
        g.drawImage(this.menuImage, horizontalStartX + horizontalWidth - PipeCanvas.spriteRects[4][2] - PipeCanvas.spriteRects[4][0], horizontalY - PipeCanvas.spriteRects[4][1], Graphics.TOP | Graphics.LEFT);
        int bottomStartX = horizontalStartX;
        int bottomY = y + h - horizontalHeight;
        for (int i = horizontalWidth / PipeCanvas.spriteRects[4][2]; i > 0; --i) {
            g.setClip(bottomStartX + (horizontalWidth / PipeCanvas.spriteRects[4][2] - i) * PipeCanvas.spriteRects[5][2], bottomY, PipeCanvas.spriteRects[5][2], PipeCanvas.spriteRects[5][3]);
            g.drawImage(this.menuImage, bottomStartX + (horizontalWidth / PipeCanvas.spriteRects[4][2] - i) * PipeCanvas.spriteRects[5][2] - PipeCanvas.spriteRects[5][0], bottomY - PipeCanvas.spriteRects[5][1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(bottomStartX + horizontalWidth - PipeCanvas.spriteRects[5][2], bottomY, PipeCanvas.spriteRects[5][2], PipeCanvas.spriteRects[5][3]);
        g.drawImage(this.menuImage, bottomStartX + horizontalWidth - PipeCanvas.spriteRects[5][2] - PipeCanvas.spriteRects[5][0], bottomY - PipeCanvas.spriteRects[5][1], Graphics.TOP | Graphics.LEFT);
        int leftStartX = x;
        int leftY = y + horizontalHeight;
        int leftWidth = PipeCanvas.spriteRects[6][2];
        int edgeHeight = h - PipeCanvas.spriteRects[6][2] * 2;
        for (int i = edgeHeight / PipeCanvas.spriteRects[6][3]; i > 0; --i) {
            g.setClip(leftStartX, leftY + (edgeHeight / PipeCanvas.spriteRects[6][3] - i) * PipeCanvas.spriteRects[6][3], PipeCanvas.spriteRects[6][2], PipeCanvas.spriteRects[6][3]);
            g.drawImage(this.menuImage, leftStartX - PipeCanvas.spriteRects[6][0], leftY + (edgeHeight / PipeCanvas.spriteRects[6][3] - i) * PipeCanvas.spriteRects[6][3] - PipeCanvas.spriteRects[6][1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(leftStartX, leftY + edgeHeight - PipeCanvas.spriteRects[6][3], PipeCanvas.spriteRects[6][2], PipeCanvas.spriteRects[6][3]);
        g.drawImage(this.menuImage, leftStartX - PipeCanvas.spriteRects[6][0], leftY + edgeHeight - PipeCanvas.spriteRects[6][3] - PipeCanvas.spriteRects[6][1], Graphics.TOP | Graphics.LEFT);
        int rightStartX = x + w - leftWidth;
        for (int i = edgeHeight / PipeCanvas.spriteRects[6][3]; i > 0; --i) {
            g.setClip(rightStartX, leftY + (edgeHeight / PipeCanvas.spriteRects[6][3] - i) * PipeCanvas.spriteRects[7][3], PipeCanvas.spriteRects[7][2], PipeCanvas.spriteRects[7][3]);
            g.drawImage(this.menuImage, rightStartX - PipeCanvas.spriteRects[7][0], leftY + (edgeHeight / PipeCanvas.spriteRects[6][3] - i) * PipeCanvas.spriteRects[7][3] - PipeCanvas.spriteRects[7][1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(rightStartX, leftY + edgeHeight - PipeCanvas.spriteRects[7][3], PipeCanvas.spriteRects[7][2], PipeCanvas.spriteRects[7][3]);
        g.drawImage(this.menuImage, rightStartX - PipeCanvas.spriteRects[7][0], leftY + edgeHeight - PipeCanvas.spriteRects[7][3] - PipeCanvas.spriteRects[7][1], Graphics.TOP | Graphics.LEFT);
        int topLeftX = x;
        int topLeftY = y;
        g.setClip(topLeftX, topLeftY, PipeCanvas.spriteRects[0][2], PipeCanvas.spriteRects[0][3]);
        g.drawImage(this.menuImage, topLeftX - PipeCanvas.spriteRects[0][0], topLeftY - PipeCanvas.spriteRects[0][1], Graphics.TOP | Graphics.LEFT);
        int topRightX = x + w - PipeCanvas.spriteRects[1][2];
        int topRightY = topLeftY;
        g.setClip(topRightX, topRightY, PipeCanvas.spriteRects[1][2], PipeCanvas.spriteRects[1][3]);
        g.drawImage(this.menuImage, topRightX - PipeCanvas.spriteRects[1][0], topRightY - PipeCanvas.spriteRects[1][1], Graphics.TOP | Graphics.LEFT);
        int bottomLeftX = x;
        int bottomLeftY = y + h - PipeCanvas.spriteRects[2][3];
        g.setClip(bottomLeftX, bottomLeftY, PipeCanvas.spriteRects[2][2], PipeCanvas.spriteRects[2][3]);
        g.drawImage(this.menuImage, bottomLeftX - PipeCanvas.spriteRects[2][0], bottomLeftY - PipeCanvas.spriteRects[2][1], Graphics.TOP | Graphics.LEFT);
        int bottomRightX = x + w - PipeCanvas.spriteRects[3][2];
        int bottomRightY = bottomLeftY;
        g.setClip(bottomRightX, bottomRightY, PipeCanvas.spriteRects[3][2], PipeCanvas.spriteRects[3][3]);
        g.drawImage(this.menuImage, bottomRightX - PipeCanvas.spriteRects[3][0], bottomRightY - PipeCanvas.spriteRects[3][1], Graphics.TOP | Graphics.LEFT);
    }

    private void resetTransition(boolean fromCenter) {
        if (fromCenter) {
            this.transX = PipeCanvas.screenWidth / 2;
            this.transY = PipeCanvas.screenHeight / 2;
            this.transW = 0;
            this.transH = 0;
        } else {
            this.transX = 0;
            this.transY = 0;
            this.transW = PipeCanvas.screenWidth;
            this.transH = PipeCanvas.screenHeight;
        }
    }

    private void animateOpening() {
        this.transX -= this.buttonWidth;
        this.transY -= this.buttonWidth;
        this.transW += this.buttonWidth * 2;
        this.transH += this.buttonWidth * 2;
        if (this.transX < 0 && this.transY < 0) {
            this.state = this.statePlaying;
            this.frame = 0;
        }
    }

    private void animateClosing() {
        this.transX += this.buttonWidth;
        this.transY += this.buttonWidth;
        this.transW -= this.buttonWidth * 2;
        this.transH -= this.buttonWidth * 2;
        if (this.transX > PipeCanvas.screenWidth / 2 || this.transY > PipeCanvas.screenHeight / 2) {
            this.state = this.stateOpening;
            this.resetTransition(true);
            this.frame = 0;
            this.newGame = false;
        }
    }

    private void drawTransitionFrame(Graphics g) {
        int bandHeight = this.transY;
        int bandWidth = this.transX;
        if (this.transW < this.buttonRects[0][2] + this.buttonRects[1][2] || this.transH < this.buttonRects[0][3] + this.buttonRects[2][3]) {
            bandHeight = PipeCanvas.screenHeight;
            bandWidth = PipeCanvas.screenWidth;
        }
        if (bandHeight == PipeCanvas.screenHeight && bandWidth == PipeCanvas.screenWidth) {
            g.setColor(0);
            g.setClip(0, 0, PipeCanvas.screenWidth, PipeCanvas.screenHeight);
            g.fillRect(0, 0, PipeCanvas.screenWidth, PipeCanvas.screenHeight);
        } else {
            g.setColor(0);
            g.setClip(0, 0, PipeCanvas.screenWidth, bandHeight);
            g.fillRect(0, 0, PipeCanvas.screenWidth, bandHeight);
            g.setClip(0, this.transY + this.transH, PipeCanvas.screenWidth, bandHeight);
            g.fillRect(0, this.transY + this.transH, PipeCanvas.screenWidth, bandHeight);
            g.setClip(0, 0, bandWidth, PipeCanvas.screenHeight);
            g.fillRect(0, 0, bandWidth, PipeCanvas.screenHeight);
            g.setClip(this.transX + this.transW, 0, bandWidth, PipeCanvas.screenHeight);
            g.fillRect(this.transX + this.transW, 0, bandWidth, PipeCanvas.screenHeight);
            this.drawWindowFrame(g, this.transX, this.transY, this.transW, this.transH, true);
        }
    }

    private void drawButtonFrame(Graphics g, int x, int y, int type, boolean fill) {
        if (fill) {
            g.setColor(0);
        }
        g.setClip(x, y, this.buttonRects[type][2], this.buttonRects[type][3]);
        if (fill) {
            g.fillRect(x, y, this.buttonRects[type][2], this.buttonRects[type][3]);
        }
        if (this.menuImage == null) {
            try {
                this.menuImage = Image.createImage("/menu.png");
            } catch (Exception e) {
            }
        }
        g.drawImage(this.menuImage, x - this.buttonRects[type][0], y - this.buttonRects[type][1], Graphics.TOP | Graphics.LEFT);
    }

    private void drawWindowFrame(Graphics g, int x, int y, int w, int h, boolean fill) {
        if (w < this.buttonRects[0][2] + this.buttonRects[1][2]) {
            return;
        }
        if (h < this.buttonRects[0][3] + this.buttonRects[2][3]) {
            return;
        }
        int topStartX = x + this.buttonRects[0][2];
        int topStartY = y;
        int topWidth = w - this.buttonRects[0][2] * 2;
        int topHeight = this.buttonRects[4][3];
        for (int i = topWidth / this.buttonRects[4][2]; i > 0; --i) {
            this.drawButtonFrame(g, topStartX + (topWidth / this.buttonRects[4][2] - i) * this.buttonRects[4][2], topStartY, 4, fill);
        }
        this.drawButtonFrame(g, topStartX + topWidth - this.buttonRects[4][2], topStartY, 4, fill);
        int bottomStartX = topStartX;
        int bottomStartY = y + h - topHeight;
        for (int i = topWidth / this.buttonRects[4][2]; i > 0; --i) {
            this.drawButtonFrame(g, bottomStartX + (topWidth / this.buttonRects[4][2] - i) * this.buttonRects[5][2], bottomStartY, 5, fill);
        }
        this.drawButtonFrame(g, bottomStartX + topWidth - this.buttonRects[5][2], bottomStartY, 5, fill);
        int leftStartX = x;
        int leftStartY = y + topHeight;
        int leftWidth = this.buttonRects[6][2];
        int edgeHeight = h - this.buttonRects[6][2] * 2;
        for (int i = edgeHeight / this.buttonRects[6][3]; i > 0; --i) {
            this.drawButtonFrame(g, leftStartX, leftStartY + (edgeHeight / this.buttonRects[6][3] - i) * this.buttonRects[6][3], 6, fill);
        }
        this.drawButtonFrame(g, leftStartX, leftStartY + edgeHeight - this.buttonRects[6][3], 6, fill);
        int rightStartX = x + w - leftWidth;
        for (int i = edgeHeight / this.buttonRects[6][3]; i > 0; --i) {
            this.drawButtonFrame(g, rightStartX, leftStartY + (edgeHeight / this.buttonRects[6][3] - i) * this.buttonRects[7][3], 7, fill);
        }
        this.drawButtonFrame(g, rightStartX, leftStartY + edgeHeight - this.buttonRects[7][3], 7, fill);
        int corner1X = x;
        int corner1Y = y;
        this.drawButtonFrame(g, corner1X, corner1Y, 0, fill);
        int corner2X = x + w - this.buttonRects[1][2];
        int corner2Y = corner1Y;
        this.drawButtonFrame(g, corner2X, corner2Y, 1, fill);
        int corner3X = x;
        int corner3Y = y + h - this.buttonRects[2][3];
        this.drawButtonFrame(g, corner3X, corner3Y, 2, fill);
        int corner4X = x + w - this.buttonRects[3][2];
        int corner4Y = corner3Y;
        this.drawButtonFrame(g, corner4X, corner4Y, 3, fill);
    }

    private void drawFadeScreen(Graphics g) {
        this.drawTransitionFrame(g);
    }

    private void pickTip() {
        this.sequentialTips = this.levelData[1][5] == 0;
        this.tipIndex = sequentialTips ? this.levelData[1][7] : Math.abs(random.nextInt()) % this.levelData[1][7];
        this.currentTip = this.tips[this.tipIndex];
    }

    private void loadItemFlags() {
        for (int i = 0; i < this.itemUnlocked.length; ++i) {
            this.itemUnlocked[i] = false;
        }
        if (this.level == 4) {
            this.sequentialTips = true;
        } else {
            this.sequentialTips = false;
        }
        for (int i = 0; i < this.levelData[0].length; ++i) {
            for (int j = 0; j < this.itemTypes.length - 1; ++j) {
                if (this.levelData[0][i] != this.itemTypes[j]) continue;
                this.itemUnlocked[j] = true;
            }
        }
        if (this.levelData[2].length > 0) {
            this.itemUnlocked[this.itemUnlocked.length - 1] = true;
        }
        this.selectedItem = 0;
        this.itemUnlocked[this.selectedItem] = false;
    }

    private boolean canAdvanceItem(short index) {
        if (!this.sequentialTips) {
            for (int i = index; i < this.itemUnlocked.length; ++i) {
                if (!this.itemUnlocked[i]) continue;
                return false;
            }
        } else {
            if (index < this.itemUnlocked.length) {
                for (int i = index; i < this.itemUnlocked.length; ++i) {
                    if (!this.itemUnlocked[i]) continue;
                    return false;
                }
                return false;
            }
            if (index >= this.itemUnlocked.length && index < this.tips.length - 1) {
                return false;
            }
        }
        return true;
    }

    private void selectNextItem() {
        if (this.canAdvanceItem(this.selectedItem)) {
            this.state = this.stateClosing;
            this.frame = 0;
        } else if (!this.sequentialTips) {
            for (int i = this.selectedItem + 1; i < this.itemUnlocked.length; ++i) {
                if (!this.itemUnlocked[i]) continue;
                this.selectedItem = (short)i;
                this.itemUnlocked[i] = false;
                return;
            }
        } else if (this.selectedItem < 5) {
            for (int i = this.selectedItem + 1; i < this.itemUnlocked.length; ++i) {
                if (!this.itemUnlocked[i]) continue;
                this.selectedItem = (short)i;
                this.itemUnlocked[i] = false;
                return;
            }
            this.selectedItem = 5;
        } else if (this.selectedItem >= 5 && this.selectedItem < this.tips.length - 1) {
            ++this.selectedItem;
        }
    }

    private void drawItemInfoScreen(Graphics g) {
        int clipX = 0;
        int clipY = 0;
        int clipW = PipeCanvas.screenWidth;
        int clipH = PipeCanvas.screenHeight;
        g.setColor(0);
        g.setClip(clipX, clipY, clipW, clipH);
        g.fillRect(clipX, clipY, clipW, clipH);
        this.drawPanel(g, clipX, clipY, clipW, clipH);
        int titleY = clipY + (PipeCanvas.spriteRects[4][3] + 2);
        String title = this.selectedItem >= 5 ? "原理介绍" : "本关物品介绍";
        int titleW = this.font.stringWidth(title);
        int titleX = (PipeCanvas.screenWidth - titleW) / 2;
        g.setColor(0);
        g.setClip(titleX, titleY, titleW, this.font.getHeight());
        g.drawString(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
        int contentY = titleY + (this.font.getHeight() + 4);
        int iconX = (PipeCanvas.screenWidth - 10) / 2;
        switch (this.selectedItem) {
            case 0: {
                this.drawDirtTile(g, iconX, contentY);
                break;
            }
            case 1: {
                this.drawSuckerTile(g, iconX, contentY);
                break;
            }
            case 2: {
                this.drawStopperTile(g, iconX, contentY);
                break;
            }
            case 3: {
                this.drawValveTile(g, iconX, contentY, true);
                break;
            }
            case 4: {
                this.drawSprite(g, iconX, contentY, 4);
            }
        }
        int charW = this.font.stringWidth("中");
        int lineY = contentY + (this.font.getHeight() + 4);
        int lineX = (PipeCanvas.screenWidth - charW * 5) / 2;
        // Draw the tip as a grid of 5 characters per line, up to 5 lines
        for (int line = 0; line < 5; ++line) {
            for (int ch = 0; ch < 5; ++ch) {
                char c = this.tips[this.selectedItem].charAt(line * 5 + ch);
                if (c == '\u0000') {
                    line = 5;
                    break;
                }
                g.setClip(lineX, lineY, charW, this.font.getHeight());
                g.drawString("" + c, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                lineX += charW;
            }
            lineX = (PipeCanvas.screenWidth - charW * 5) / 2;
            lineY += this.font.getHeight() + 4;
        }
        String hint = "按下键继续";
        int hintW = this.font.stringWidth(hint);
        int hintX = (PipeCanvas.screenWidth - hintW) / 2;
        int hintY = PipeCanvas.screenHeight - PipeCanvas.spriteRects[4][3] - this.font.getHeight();
        g.setColor(0xFFFFEF);
        g.setClip(hintX, hintY, this.font.stringWidth("按下键继续"), this.font.getHeight());
        g.drawString("按下键继续", hintX, hintY, Graphics.TOP | Graphics.LEFT);
    }

    private void animateFadeIn() {
        this.transX += this.buttonWidth;
        this.transY += this.buttonWidth;
        this.transW -= this.buttonWidth * 2;
        this.transH -= this.buttonWidth * 2;
        if (this.transX > PipeCanvas.screenWidth / 2 || this.transY > PipeCanvas.screenHeight / 2) {
            this.readyStep = 0;
            this.startLevel(this.level, false);
            this.state = this.stateItemInfo;
            this.loadItemFlags();
            this.resetTransition(true);
            this.frame = 0;
        }
    }
}
