/*
 * Runs the game's single full-screen canvas. A background thread, started in the constructor,
 * drives a screen-state machine (splash, main menu, level select, playing, settings, help,
 * ranking, credits) by calling updateState each frame and repainting, while the synchronized
 * keyPressed routes keys by state. One pop-up menu serves both the main menu and the play screen;
 * it is laid out once its resources load, drawn over the scene, and on closing its selection
 * becomes an action code from 1 to 6 whose meaning depends on which screen is showing. Key
 * bindings, the sound flag, the highest unlocked level, the last player name and a ten-entry
 * ranking live in one record-store record, read at construction and rewritten whole on save.
 */
package plumber;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the frame loop and CommandListener for the score-entry form shown after
 * a game ends.
 */
public class PipeCanvas extends FullCanvas implements Runnable, CommandListener {

    
    /**
     * Public screen-state codes used as switch labels in paint, keyPressed and updateState; they
     * must stay distinct from the private codes 21 to 23 below.
     */
    public final static int STATE_LEVEL_SELECT = 1;
    public final static int STATE_SETTINGS = 2;
    public final static int STATE_HELP = 3;
    public final static int STATE_CREDITS = 5;
    public final static int STATE_RANKING = 4;

    public final static int STATE_UNUSED = 6;

    /**
     * Six menu rows; a row's index plus one is the action code returned by toggleMenu. Entries 0
     * to 4 are relabelled each time the menu opens and entry 5 never changes, but layoutMenu
     * measures the width from whatever labels are present when it runs.
     */
    private String[] menuItems = {"新游戏", "设置", "帮助", "排行榜", "制作组", "退出游戏"};


    protected final static String[] digitCodes = {"4571", "6180", "1355", "1503", "5150", "7210", "3634", "7862", "6493", "3219"};
   
    /**
     * Only entry 4 is read here: its width and height (10 and 10) are the frame margin added
     * around panels that board.drawPanel draws.
     */
    protected final static int[][] spriteRects = {
        {0, 0, 21, 21},
        {21 + 10, 0, 21, 21},
        {0, 21 + 10, 21, 21},
        {21 + 10, 21 + 10, 21, 21},
        {21, 0, 10, 10},
        {21, 21 + 21, 10, 10},
        {0, 21, 10, 10},
        {21 + 21, 21, 10, 10}
    };

   
    /**
     * Key bindings in the order of directionLabels (left, right, up, down); when a pressed key
     * matches entry k, board.handleKey(k) is called. The length 4 also serves as the confirm-key
     * action index and as the row number of the sound toggle in settings.
     */
    private int[] keyCodes = {-3, -4, -1, -2};

    private String[] directionLabels = {"向左", "向右", "向上", "向下"};
    private int pendingCount = 0;
    /**
     * Name of the record store that holds every persisted value.
     */
    private String recordStoreName = "stb";

    private GameScreen board;
    /**
     * Parallel to playerNames and kept sorted from high to low; an empty name marks an unused
     * slot, and rankingCount counts the leading non-empty names.
     */
    private int[] scores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private String[] playerNames = {"","","","","","","","","",""};
    private Image blockImage;
    /**
     * Horizontal strip of square icons whose side equals the image height; icon n is drawn by
     * clipping to one icon and shifting the image left by n times iconSize.
     */
    private Image iconSheet; 
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

  
    /**
     * Private state codes for the main menu, a running game and the splash countdown.
     */
    private final int STATE_MENU = 21;
    private final int STATE_PLAYING = 22; 
    private final int STATE_SPLASH = 23;      

    
    private int state = STATE_SPLASH;
    /**
     * State restored when settings, help, ranking or credits is closed.
     */
    private int previousState;
    
    /**
     * Selected settings row, ranging from 0 to keyCodes.length; the last row is the sound toggle.
     */
    private short cursor = 0;
    /**
     * First visible row, shared by the settings list and the ranking table; each screen resets it
     * when it opens.
     */
    private short scrollOffset = 0;
    
    /**
     * While true, the next non-soft key pressed in settings is stored as the binding for the
     * cursor row.
     */
    private boolean rebindingKey = false;
   
    public static boolean soundEnabled = true;

	
	/**
	 * These exist only while the score form is shown, and commandAction clears them after OK.
	 */
	private Command okCommand;
   	private TextField nameField;

    
    private int rankingCount = 0;
    /**
     * Score captured when the name form opens, so that it can be submitted after the player
     * confirms.
     */
    private int finalScore = 0;
    private String[] rankingHeaders = new String[]{"昵称", "积分", "排名"};

    private String[] settingsButtons = new String[]{"好啦", "修改", "完成"};
    private String keyConfigTitle = "键盘配置"; 

    private Image background = null;
    /**
     * Decremented once per updateState call from 77. The splash image changes at 59, 26 and 0, so
     * with 60 ms frames the countdown lasts about 4.6 seconds.
     */
    private int splashTimer = 77;

   
    private Thread thread = null;
    
    public final static byte PHASE_IDLE = 0;
    public final static byte PHASE_ACTIVE = 1;
    public final static byte PHASE_PAUSED = 2;
    public final static byte PHASE_STARTING = 3;
    public final static byte PHASE_STOPPED = 4;
    public final static byte PHASE_QUIT = 5;

    
    /**
     * Defaults that the constructor replaces with the real canvas size; every layout computation
     * below reads these.
     */
    public static int screenWidth = 176, screenHeight =208;

    private byte phase = PHASE_IDLE;
  
    /**
     * Minimum milliseconds per frame; the constructor sets 60, and a value of zero makes run end
     * its loop after one pass.
     */
    private int frameDelay = 0;
   
    /**
     * While true, the run loop only sleeps in 10 ms steps. It is set by hideNotify, help and the
     * score form, and cleared by showNotify or by leaving help.
     */
    private boolean paused = false;
    
    private CatMID midlet;

    /**
     * Menu geometry is computed by layoutMenu. Until then menuHeight stays 0, which makes
     * dispatchKey pass keys straight through and makes run skip menu repainting.
     */
    private int menuX;
 
    private int menuY;

    private int menuWidth;

    private int menuHeight = 0;
    private int iconSize;




    /**
     * TYPE_TEE's value 4 is also used below as an icon index in drawMenuItem.
     */
    final static int TYPE_EMPTY = 0;
    final static int TYPE_STRAIGHT = 1;
    final static int TYPE_CORNER = 2;
    final static int TYPE_CROSS = 3;
    final static int TYPE_TEE = 4;
    
    private int menuRowHeight;

	/**
	 * Highlighted menu row; it persists between openings and wraps at both ends.
	 */
	private int menuSelection = 0;


    /**
     * One full cycle of pixel shifts, from 0 to -4 and back. advanceBlink steps through it once
     * per frame while the menu is open, moving the arrows beside the selected row.
     */
    private int[] blinkOffsets = {0,-1,-2,-3,-4,-3,-2,-1,0};
    private int blinkIndex = 0;
  
    private boolean menuOpen = false;
	/**
	 * Gates the right soft-key icon during active play.
	 */
	private boolean showHint = true;


    /**
     * When true, the next repaintMenuArea covers the whole screen instead of only the menu
     * rectangle. It is set on every menu open and close so that whatever lay under the menu gets
     * redrawn.
     */
    private boolean fullRepaint = true;

    /**
     * Drawn centred, one line per row, by drawCredits.
     */
    private String[] creditLines = new String[]{"策划:张甲", "制作:李乙", "美工:王丙", "测试:赵戊,钱己"};

    /**
     * Help text pre-wrapped by wrapText in loadHelpText; helpScroll is the index of the first line
     * shown.
     */
    private String[] helpLines;

    private int helpScroll;

    // 已解锁的最高关卡
    static int maxLevel = 1;

    // 选关列表中第一行的关卡号
    int firstVisibleLevel = 1;
    // 选关列表中选中的行
    int levelRow = 0;
    // 0 为选关列表，1 为进入关卡提示
    int levelSelectMode;

    /**
     * Makes one full-screen repaint after the flag is set, then limits repaints to the menu
     * rectangle so that blink frames do not redraw the scene beneath it.
     */
    void repaintMenuArea() {
        if (fullRepaint) {
            this.repaint(0, 0, screenWidth, screenHeight);
            fullRepaint = false;
        } else {
            this.repaint(menuX, menuY, menuWidth, menuHeight);
        }
    }

    /**
     * Must run after iconSheet is loaded. Example: with iconSize 10, a widest label of 60 px and a
     * font height of 16, the width is 60 + 36 + 2 = 98, the row height is 22 and the height is
     * 22*6 + 4 = 136. Because a shift binds looser than a minus, menuX is (176 - 98) >> 1 = 39.
     */
    private void layoutMenu() {
        iconSize = iconSheet.getHeight();
        int maxLabelWidth = 0;
        for (int i = 0; i < menuItems.length; i++) {
            int w = menuItems[i].length()>0 ? font.stringWidth(menuItems[i]) : 0;
            if (maxLabelWidth < w) {
                maxLabelWidth = w;
            }
        }
        // Leaves room on each side of the label for an arrow icon plus an 8 px gap, plus 2 px for
        // the border.
        menuWidth = maxLabelWidth + ((iconSize+8) << 1) + 2;
        menuRowHeight = font.getHeight() + 6;
        menuHeight = menuRowHeight * menuItems.length + 4;
        menuX = screenWidth - menuWidth >> 1;
        menuY = screenHeight - menuHeight >> 1;
    }

    /**
     * Closing returns the selected row plus one (1 to 6) as an action code; opening relabels rows
     * for the current context and returns -1. Callers that close the menu only to dismiss it
     * ignore the result.
     */
    private int toggleMenu() {
        fullRepaint = true;
        if (menuOpen) {
            menuOpen = false;
            // 选择菜单项动作
            return menuSelection + 1;
        } else {
            menuOpen = true;
            // Labels depend on the state at the moment of opening: main-menu wording when state is
            // STATE_MENU, in-game wording otherwise.
            menuItems[0] = (state==STATE_MENU) ? "开始游戏" : "重玩本关";
            menuItems[1] = (state==STATE_MENU) ? "游戏设置" : "重新游戏";
            menuItems[2] = (state==STATE_MENU) ? "游戏帮助" : "游戏设置";
      		menuItems[3] = (state==STATE_MENU) ? "排行榜" : "游戏帮助";
      		menuItems[4] = (state==STATE_MENU) ? "工作组" : "排行榜";
            return -1;
        }
    }
    private void moveMenuUp() {
        menuSelection--;
        if (menuSelection < 0) {
            menuSelection = menuItems.length-1;
        }
    }
    private void moveMenuDown() {
        menuSelection++;
        if (menuSelection >= menuItems.length) {
            menuSelection = 0;
        }
    }
    /**
     * Wraps from the last offset back to 0, and does nothing while the menu is closed.
     */
    private void advanceBlink() {
        if (!menuOpen) return;
        if (blinkIndex + 1 < blinkOffsets.length) {
            blinkIndex++;
        } else {
            blinkIndex = 0;
        }
    }
    // 返回菜单动作编号，-1 表示按键已被菜单处理，0 表示按键交给游戏
    private int handleGameKey(int keyCode) {
        // Key -10 selects only when the menu is already open. Keys -6 and -5 toggle the menu
        // unless the game is paused; when paused they fall through to the -7 case, which only
        // closes an open menu. The result is 0 in that case if the menu was closed.
        switch (keyCode) {
            case -10:
                if (menuOpen) {
                    return this.toggleMenu();
                }
                break;
            case -6: // 左软键
            case -5: // 确定键
                if (phase != PHASE_PAUSED) {
                    return this.toggleMenu();
                }
            case -7: // 右软键
                if (menuOpen) {
                    // 关闭菜单
                    this.toggleMenu(); 
                    return -1;
                }
                break;
        
            case -2: // 下
                if (menuOpen) {
                    moveMenuDown();
                    return -1;
                }
                break;
            case -1: // 上
                if (menuOpen) {
                    moveMenuUp();
                    return -1;
                }
                break;
        }
        // While the menu is open every other key is swallowed with -1; otherwise 0 hands the key
        // to game handling.
        return (menuOpen) ? -1 : 0;
    }
    /**
     * Draws with the phase argument rather than the field, so the main menu can pass PHASE_IDLE.
     * With the menu closed, the left icon is 2 (hidden when paused) and the right icon is 0 when
     * idle or paused, or 3 when active and showHint is set. With the menu open, the left icon is 0
     * and the right icon is 1 unless idle.
     */
    private void drawSoftKeysAndMenu(Graphics g, int phase) {
        int iw=iconSize, ih=iconSize;
        int rightIconX = screenWidth - iw;
        int iconY = screenHeight - ih;

        if (!menuOpen) {
            if (!(phase == PHASE_PAUSED)) {
                // 左软键图标
                g.setClip(1, iconY, iw, ih);
                // Shifting the sheet left by two icon widths inside a one-icon clip shows icon 2
                // at x=1.
                g.drawImage(iconSheet, 1-(iconSize<<1), iconY, Graphics.TOP | Graphics.LEFT);
            }
            // 右软键图标
            g.setClip(rightIconX, iconY, iw, ih);
            switch (phase) {
                case PHASE_IDLE:
                case PHASE_PAUSED:
                      g.drawImage(iconSheet, rightIconX-(0*iconSize), iconY, Graphics.TOP | Graphics.LEFT); 
                    break;
                case PHASE_ACTIVE:
                	 if (showHint)
                      g.drawImage(iconSheet, rightIconX-(3*iconSize), iconY, Graphics.TOP | Graphics.LEFT);
                	break;
                default:
                    break;
            }
            // The clip is reset after each icon so that later drawing is not confined to the icon
            // square.
            g.setClip(0,0, screenWidth, screenHeight);
        } else {
            // 菜单打开时的左软键图标
            g.setClip(1, iconY, iw, ih);
            g.drawImage(iconSheet, 1-(0*iconSize), iconY, Graphics.TOP | Graphics.LEFT);

            if (phase != PHASE_IDLE) {
                g.setClip(rightIconX, iconY, iw, ih);
                g.drawImage(iconSheet, rightIconX-(1*iconSize), iconY, Graphics.TOP | Graphics.LEFT);
            }
            // 打开菜单
            g.setClip(0,0, screenWidth, screenHeight);
            // The panel extends by the spriteRects[4] margin on every side of the menu rectangle.
            board.drawPanel(g, menuX-spriteRects[4][2], menuY-spriteRects[4][3], menuWidth+spriteRects[4][2]*2, menuHeight+spriteRects[4][3]*2);
            int ry = menuY+1, rx = menuX+1;
            g.setFont(font);
            for (int k=0; k < menuItems.length; k++) {
                drawMenuItem(rx, ry, (menuWidth-4), menuRowHeight, g, (k==menuSelection), menuItems[k]);
                ry +=  menuRowHeight;
            }
        }
    }
    
    /**
     * Selected rows get red text and no bevel (the selected flag doubles as drawButton's flat
     * flag), plus icon 4 on both sides of the label. Example: w=94, a label of 48 px, iconSize 10
     * and blink offset -2 give a left arrow at rx+9 and a right arrow at rx+75, so the arrows move
     * apart as the offset drops.
     */
    private void drawMenuItem(final int rx, final int ry, final int w, final int rh, Graphics g, boolean selected, String label) {
        drawButton(rx, ry, w, rh, g, label, (selected) ? 0xff0000 : 0x000000, selected);
        if (selected) {
            // 在标签之前和之后画一个符号
            int boundsw = font.stringWidth(label);
            int arrowX = rx+((w-boundsw)>>1)-iconSize-2+blinkOffsets[blinkIndex];
            int arrowY = ry+(rh>>1)-(iconSize>>1);
            g.setClip(arrowX, arrowY, iconSize, iconSize);
            g.drawImage(this.iconSheet,arrowX-(this.TYPE_TEE*iconSize), arrowY, Graphics.TOP | Graphics.LEFT);
            arrowX = rx+((w-boundsw)>>1)+boundsw+2-blinkOffsets[blinkIndex];
            g.setClip(arrowX, arrowY, iconSize, iconSize);
            g.drawImage(iconSheet, arrowX-(iconSize<<2), arrowY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0,0, screenWidth, screenHeight);
        }
    }
    
    
  
    /**
     * True only when the clip origin equals the menu origin, which is the case for repaints
     * requested by repaintMenuArea's partial branch.
     */
    boolean isClipAtMenu(Graphics intoScreen) {
        int ox = intoScreen.getClipX();
        int oy = intoScreen.getClipY();
        if (ox == menuX && oy == menuY) return true;
        return false;
    }
    void showScreen(Displayable scene) {
        Display.getDisplay(midlet).setCurrent(scene);
    }
    
    /**
     * Each pass first refreshes the menu, then runs one updateState only in PHASE_ACTIVE with the
     * menu closed or not yet laid out, then paces the frame. Exceptions are printed and the loop
     * continues until phase becomes PHASE_QUIT.
     */
    public void run() {
        long lastFrameTime = System.currentTimeMillis();
        while (phase != PHASE_QUIT) {
            try {
                if (paused) {
                    Thread.sleep(10);
                } else {
             
                    // menuHeight becomes positive only after layoutMenu, so nothing is drawn for
                    // the menu during the splash.
                    if (menuHeight > 0) {
                        if (menuOpen) {
                            /*
                             Refresh menu to paint selection indicator blinking
                             */
                            advanceBlink(); // 闪烁状态机
                            repaintMenuArea();
                        } else if (fullRepaint) {
                            repaintMenuArea();
                        }
                    }
                    // The splash countdown and the main menu's auto-open also live in updateState,
                    // so they advance only while the phase is PHASE_ACTIVE. Any other phase sleeps
                    // one frame and skips pacing.
                    if (menuHeight<=0 || !menuOpen) {
                        if (phase == PHASE_ACTIVE) {
                            /*
                             Update game state.
                             */
                            updateState();
                        } else {
                            if (frameDelay > 0) {
                                Thread.sleep(frameDelay);
                            } else {
                                Thread.sleep(50);
                            }
                            continue;
                        }
                    }
                    //延迟处理器以遵守最大帧速率
                    if (frameDelay > 0) {
                        long now = System.currentTimeMillis();
                        if (now - lastFrameTime < frameDelay) {
                            Thread.sleep(frameDelay - (now - lastFrameTime));
                        }
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        // 没有帧延迟时结束循环
                    	this.phase = PHASE_QUIT;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        // Clears the reference once the loop has ended.
        thread = null;
    }

    /**
     * Succeeds only from PHASE_IDLE.
     */
    private boolean startGame() {
        if (phase != PHASE_IDLE) {
            return false;
        } else {
            phase = PHASE_ACTIVE;
            return true;
        }
    }
        /**
         * Before the menu is laid out, every key returns 0 and so goes to game handling.
         */
        private int dispatchKey(int keyCode) {
            if (menuHeight<=0) return 0;
      return handleGameKey(keyCode);
    }
    /**
     * Allows IDLE only from ACTIVE or PAUSED, PAUSED only from ACTIVE, STARTING only from IDLE and
     * STOPPED only from PAUSED; any other target is always allowed.
     */
    private boolean canTransition(byte targetPhase) {
        switch (targetPhase) {
            case PHASE_IDLE:
                if (phase != PHASE_ACTIVE && phase != PHASE_PAUSED) {
                    return false;
                }
                break;
            case PHASE_PAUSED:
                if (phase != PHASE_ACTIVE) {
                    return false;
                }
                break;
            case PHASE_STARTING:
                if (phase != PHASE_IDLE) {
                    return false;
                }
                break;
            case PHASE_STOPPED:
                if (phase != PHASE_PAUSED) {
                    return false;
                }
                break;
        }
        return true;
    }
    private boolean resumeGame() {
        if (phase != PHASE_PAUSED) {
            return false;
        } else {
            phase = PHASE_ACTIVE;
            return true;
        }
    }
    /**
     * Moves any non-idle phase to PHASE_IDLE and returns false if it is already idle.
     */
    private boolean pauseGame() {
        if (phase == PHASE_IDLE) {
            return false;
        } else {
            phase = PHASE_IDLE;
            return true;
        }
    }
    
    /**
     * Only ACTIVE can become PAUSED; in that phase paint adds the board's pause screen.
     */
    private boolean suspendGame() {
  
        if (!canTransition(PHASE_PAUSED)) {
            return false;
        } else {
            phase = PHASE_PAUSED;
            return true;
        }
    }
    
    /**
     * The run loop ends at its next condition check.
     */
    void exitGame() {
        phase = PHASE_QUIT;
        thread = null;
    }
   
    /**
     * Stops updates without changing the phase; showNotify or leaving help clears the flag.
     */
    private void suspendRendering() {
            // 暂停渲染
            paused = true;
    }
   /**
    * Platform callbacks: the loop idles while the canvas is hidden and resumes when it is shown.
    */
   protected void hideNotify() {
	   paused =true;
   }
   protected void showNotify(){
	  paused = false;
  }

  
    /**
     * 闪屏倒计时，结束后播放音效并载入菜单资源
     **/
    private void runSplash() {
        // Each call consumes one tick and repaints. The image loaded at tick 0 stays up through
        // the sound-and-load step that follows on the next call, and load failures are ignored.
        if( splashTimer > 0){
            try{
                splashTimer--;
                if( splashTimer == 59 ){
                    background = Image.createImage( "/box.png" );
                }
                if( splashTimer == 26 ){
                    background = Image.createImage( "/co.png" );
                }
                if( splashTimer == 0 ){
                    background = Image.createImage( "/st.png" );
                }
                this.repaint();
            }catch( Exception ex ){
            }
        }else{
            // Tone-format data played once at gain 240, and only when sound is on.
            byte[] splashSound = { 2, 74, 58, 97, -99, -107, -48, -127, -79, -91, -103, -108, 4, 0, 29, 34, -53, -60, 96, -94, 48, 73, -120, 40, -60, 11, 64, -116, 22, 70, 0 };
            Sound 闪屏声音 = new Sound(splashSound, Sound.FORMAT_TONE);
            闪屏声音.setGain( 240 );
            if( soundEnabled ) 闪屏声音.play( 1 );
            // Also loads the menu resources and switches to STATE_MENU, so this branch is not
            // reached again after a successful load.
            loadHelpText();
        }
    }

    /**
     * Draws on a white background during the countdown and on the main menu's lilac once the timer
     * reaches 0. The second counter is splashTimer/6, so 77 shows 12 and any value below 6 shows
     * 0.
     */
    private void drawSplash( Graphics g ){
        int width = screenWidth, height = screenHeight;
        if( background != null ){
           //清除画面 
           if(splashTimer <= 0){
                g.setColor( 179, 168, 202 );
                }else{
                g.setColor( 0xffffff );
           } 
             
     
            g.fillRect( 0, 0, width, height );
         
            g.drawImage( background, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER );
            g.setFont(font);
            int th = font.getHeight()+5;
            if( splashTimer <= 0 ){
                 drawShadowText( "载入中，请等待....", 4, height-th, g, 0  );
            } else {
                drawShadowText( "按键继续("+(splashTimer/6)+")", 4, height-th, g, 0 );
            } 
        }
    }

    
    /**
     * Reads the real screen size before anything measures layout, and sets frameDelay before the
     * thread starts, because a delay of zero would end the loop. startGame comes last: until it
     * runs, the loop sees PHASE_IDLE and only sleeps. Exceptions are swallowed.
     */
    public PipeCanvas(CatMID midlet) {
    //构造函数
    try{
   		screenWidth = this.getWidth(); screenHeight = this.getHeight();
      	loadSettings();
        frameDelay = 60;
      	// This first image shows for the 18 ticks before the countdown reaches 59.
      	background = Image.createImage("/mt.png");
        this.midlet = midlet;
        thread = new Thread(this);
        thread.start();
        startGame();       
    }catch(Exception e){}
    }
    /**
     * Repaints the whole screen and waits for the paint to finish.
     */
    void flushScreen(){
        this.repaint(0,0, screenWidth, screenHeight);
        this.serviceRepaints();
    }
    /**
     * With lines null it only counts lines, so callers run it twice: once to size the array and
     * once to fill it. A line is cut when the text gathered before the current character is
     * already wider than physicalWidth; the gathered text is kept and the next line starts with
     * that character. Consecutive newlines yield empty lines.
     */
    int wrapText(final String label, final int physicalWidth, String[] lines){
        int lNo=0;
        final int strSize = label.length();
        String currentLine = "";
        for(int x=0; x < strSize; x++){
            final char c = label.charAt(x);
            if( c == '\n' ){
                if( lines != null ){
                    lines[lNo] = currentLine;
                }
                lNo++;
                currentLine = "";
            }else{
                String oldString = currentLine;
                currentLine += c;
                if(  font.stringWidth(oldString) > physicalWidth ){
                    if( lines != null ){
                        lines[lNo] = oldString;
                    }
                    lNo++;
                    currentLine = ""+c;
                }
            }
        }
        // Trailing text without a final newline still forms a line; a final newline adds no empty
        // line after it.
        if( currentLine.length() > 0 ){
            if( lines != null ){
                lines[lNo] = currentLine;
            }
            lNo++;
        }
        return lNo;
    }

    private void loadHelpText(){
        try{
            final String help = "【描述】\n"+ 
            "挑战智力的解迷游戏。\n"+
            "【规则】\n"+
            "运用各种道具, 控制水流方向，清理水管中的所有残余水滴。"+
            "暂停时会将各种道具的用途予以说明。游戏共10关，总共有3次机会。屏幕下方的图标依次代表所剩机会、所走步数以及所用时间。"+
            "成功过关后，系统会根据所用时间以及所走步数给出分数。\n"+
            "【操作】\n"+
            "左功能键弹出游戏菜单，右功能键暂停/恢复游戏。方向键控制光标。\n"+
            
            "【原理】\n"+
            "水流受到重力作用，从高处流下具有一定的速度，高度越高速度越快冲力越强。"+
            "在平行管道中，若水流从足够高度流下，则可能从另一边冲出，若高度不足，则会因水管壁的摩擦力而停滞。\n"+
            "【提示】\n"+
            "获取游戏攻略，查找更多信息请用手机访问：http://wap.example\n"+
            "【客服】\n"+
            "某某网-中国手机娱乐第一门户\n"+
            "中国地区独家发行\n"+
            "www.publisher.example\n"+
            "客服电话：010-00000000\n"+
            "service@publisher.example\n"+
            "内容提供：\n"+
            "示例工作室";
            
            // The first pass counts lines so that the second pass fills an array of exactly that
            // size, with 16 px of margin.
            int lines = wrapText(help, screenWidth - 16, null);
            helpLines = new String[lines];
            lines = wrapText(help, screenWidth - 16, helpLines);

      		// These resources are loaded only after the splash. Setting STATE_MENU lets
      		// updateState open the menu on the next frame, and layoutMenu must follow the
      		// iconSheet load because it reads the icon height.
      		blockImage = Image.createImage( "/mbk.png" );
      		iconSheet = Image.createImage("/mmm.png");
      		board =  new GameScreen(this.font);
      		this.state = this.STATE_MENU;
      		layoutMenu();

        }catch(Exception ex ){
        }
    }
    /**
     * One frame of logic for the current state; exceptions are printed so that the run loop
     * continues.
     */
    protected void updateState() {
        try {

            switch (state) {
                case STATE_LEVEL_SELECT:
                    // The board's tile image is loaded on the first level-select frame; on failure
                    // it stays null and loading is retried every frame.
                    if (board.tileImage == null) {
                        try {
                            board.tileImage = Image.createImage("/sbk.png");
                        } catch (Exception ex) {
                        }
                    }
                    this.repaint();
                    break;

                case STATE_MENU:
                    // 自动打开主菜单
                    synchronized (this) {
                        // The main menu reopens itself by simulating the left soft key whenever it
                        // is closed. Holding the lock shared with the synchronized keyPressed
                        // keeps this from interleaving with key handling.
                        if (state == STATE_MENU && !this.menuOpen) this.dispatchKey(-6);
                    }
                	break;
                case STATE_PLAYING:
                     // A true result from board.update ends the game: the name form opens and the
                     // main menu returns with its own image.
                     if(board.update( this )){
                         this.showScoreEntry();
                         state = STATE_MENU;
                                   background = Image.createImage("/st.png");              
                     }
                	break;
                case STATE_SPLASH:
                	runSplash();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Key -7 flips sound on the last row and toggles rebinding on other rows; -6 and -5 leave
     * settings; any other key is either stored as a binding or, for -1 and -2, moves the cursor
     * with wrap-around over the five rows.
     */
    protected void handleSettingsKey(int keyCode) {
        switch (keyCode) {
            case -7: // 右软键
            	if (cursor == directionLabels.length) {
                PipeCanvas.soundEnabled = !PipeCanvas.soundEnabled;
                this.repaint();
                    return;
                }
                rebindingKey = !rebindingKey;
                this.repaint();
                return;
            case -6: // 左软键
            case -5: // 确定键
            	//退出设置
                state = previousState;
                this.repaint();
                return;
          
                default:
                //视为方向键
                if (rebindingKey) {
                    // Rebinding can only be switched on from a direction row, and the cursor
                    // cannot move while it is on, so the index stays between 0 and 3. Soft keys
                    // and -5 are caught above and can never be bound.
                    keyCodes[cursor] = keyCode;
                } else {
                    if (keyCode == -1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = (short)keyCodes.length;
                        }
                    } else if (keyCode == -2) {
                        cursor++;
                        if (cursor > keyCodes.length) {
                            cursor = 0;
                        }
                    }
                }
                /**
                 * 执行滚动
                 */
                if (scrollOffset > cursor) {
                    scrollOffset = cursor;
                } else {
                    // Keeps the cursor inside the visible rows. With a font height of 15 the row
                    // size is 16, so (208 - 32)/16 - 1 = 10 rows fit before the list scrolls.
                    int size = font.getHeight()+1;
                    int fit = ((this.getHeight()-(size<<1))/size)-1;
                    if ((scrollOffset+fit) < cursor) {
                        scrollOffset = (short)(cursor-fit);
                    }
                }
                this.repaint();
                return;
        }
    }

    /**
     * Cuts a key name at its first space; a name without spaces is returned whole.
     */
    private String firstWord(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                return str.substring(0, i);
            }
        }
        return str;
    }
    /**
     * The left button label never changes; the right one shows the finish label while rebinding
     * and the modify label otherwise. Rows are drawn from scrollOffset through the sound row, and
     * the cursor row gets a dark band and a 9x9 crop of the icon sheet as a marker.
     */
    private void drawSettings(Graphics g) {
        int width = screenWidth, height = screenHeight;
        int labelBoundsh = font.getHeight() + 2;
        // 背景
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // 按钮
        int xPos = 4, y;
        y = height-1-labelBoundsh-3;
        drawButton(xPos, y, font.stringWidth(settingsButtons[0])+6, labelBoundsh+2, g, settingsButtons[0], 0x000000, false);
        String rightLabel = (rebindingKey) ? settingsButtons[2] : settingsButtons[1];
        xPos = screenWidth - (font.stringWidth(rightLabel)+6+4);
        drawButton(xPos, y, font.stringWidth(rightLabel)+6, labelBoundsh+2, g, rightLabel, 0x000000, false);
        // 标签
        y = 2; 
        g.setColor(0xFFFFAF);
        g.drawString(keyConfigTitle, 4, y, Graphics.LEFT | Graphics.TOP);
        y += labelBoundsh;
        g.drawLine(0, y, width, y);
        y += 1;
        for (int i = scrollOffset; i <= directionLabels.length; i++) {
            // 前景
            if (i == cursor) {
                g.setColor(0x4F4F5F);
                g.fillRect(0, y, width, labelBoundsh);
                g.setClip(2, y+(labelBoundsh>>1)-5, 9, 9);
                g.drawImage(this.iconSheet, -34, y+(labelBoundsh>>1)-5, Graphics.TOP | Graphics.LEFT);
                g.setClip(0,0, screenWidth, screenHeight);
                g.setColor(0xFFBFBF);
            } else {
                g.setColor(0xFFFFFF);
            }
            xPos = 12;
            if (i < directionLabels.length) {
                // 方向标签
                g.drawString(directionLabels[i]+"["+firstWord(this.getKeyName(keyCodes[i]))+"]", xPos, y+1, Graphics.LEFT | Graphics.TOP);
            } else {
                // 声音
                g.drawString("音效["+((soundEnabled)? "开" : "关")+"]", xPos, y+1, Graphics.LEFT | Graphics.TOP);
            }
            y += labelBoundsh;
        }
    }
    /**
     * Picks the drawing routine by state; the font is set first because several routines measure
     * text with it.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        switch  (state) {
            case STATE_LEVEL_SELECT:
                board.drawBackground(g, 0, 0, screenWidth, screenHeight );
      				drawLevelSelect(g);
                break;
            case STATE_SETTINGS:
                drawSettings(g);
                break;
                
            case STATE_HELP: {
                int y=0,  h = font.getHeight()+1;
                // draw black (not transparent)
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // head
                g.setColor(0x7F);
                g.fillRect(0,0, screenWidth, h);
                g.setColor(0xFFFFA0);
                g.drawString("帮助", 2, y, Graphics.LEFT | Graphics.TOP);
                y += h;
                // 内容
                g.setColor(0xFFFFFF);
                // Draws from helpScroll onward until the next line would start below the screen.
                for( int x=helpScroll; x < helpLines.length; x++ ){
                    g.drawString(helpLines[x], 0, y, Graphics.LEFT | Graphics.TOP);
                    y += h;
                    if( y >= screenHeight ){
                        break;
                    }
                }
                int iconY = screenHeight-iconSize-1;
                g.setClip(1, iconY, iconSize, iconSize);
                // Icon 2 at the bottom left.
                g.drawImage(iconSheet, 1-(2*iconSize), iconY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case STATE_RANKING: // 排名
                drawRanking(g);
                break;
            case STATE_CREDITS:
            	drawCredits(g);
            	break;
            case STATE_MENU:
            		// 清除整个屏幕
      				g.setColor(179, 168, 202);
      				g.fillRect(0, 0, screenWidth, screenHeight);
          		g.drawImage(background, screenWidth/2, screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
      				// The main menu always draws as PHASE_IDLE, so its right soft icon is 0 while
      				// the menu is closed and hidden while it is open.
      				drawSoftKeysAndMenu(g, PHASE_IDLE);
            	break;
            case STATE_PLAYING:
               board.render(g);
                // The pause overlay goes above the board but below the soft keys and the menu.
                if (phase ==  PHASE_PAUSED) {
                    board.drawPauseScreen(g);
                }
            	drawSoftKeysAndMenu(g, this.phase);
            	break;
            case STATE_SPLASH:
                drawSplash(g);
                break;
        }
    }
    /**
     * OK stores the name and submits the score, which opens the ranking; any command, cancel
     * included, returns to the canvas, where showNotify lets the loop run again.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            GameScreen.lastPlayerName = nameField.getString();
          	okCommand = null;
          	nameField = null;
            submitScore( GameScreen.lastPlayerName , this.finalScore );
       }
       showScreen(this);
    }
    /**
     * Sets paused so that no frames run while help is shown; leaving help clears it.
     */
    private void openHelp(){
        previousState = state;
        state = STATE_HELP;
        this.suspendRendering();
        helpScroll=0;
        this.flushScreen();
    }
    /**
     * Synchronized with the menu block in updateState.
     */
    protected synchronized void keyPressed(int keyCode) {
        switch (state) {
            case STATE_LEVEL_SELECT: // 选关
                handleLevelSelectKey(keyCode);
                break;
            case STATE_SETTINGS: // 控制
                handleSettingsKey(keyCode);
                break;
            case STATE_HELP: { // 帮助
                // Visible lines minus 3. Example: height 208 and line height 16 give 10, so with
                // 40 lines helpScroll stops at 29.
                int lineHeight = font.getHeight() + 1;
                int linesCount = screenHeight / lineHeight;
               linesCount-=3;
                switch(keyCode){
                    case -7:
                    case -6:
                    case -5:
                        state = previousState;  
                       paused = false;   
                    break;
                    case -2:
                        if( helpScroll+linesCount+1 < helpLines.length ){
                            helpScroll++;
                        }
                    break;
                    case -1:
                        if( helpScroll > 0 ){
                            helpScroll--;
                        }
                    break;
                }
                this.flushScreen();
                break;
            }
            case STATE_RANKING: // 排名
                handleRankingKey(keyCode);
                break;
            case STATE_CREDITS: // 制作组
                state = previousState;
                this.repaint();
                break; 
            // Except for -7, main-menu keys fall through to the same handling as play.
            case STATE_MENU:
                if (keyCode == -7) return; // 主菜单中右软键无动作
            default: {
                int cmdCode = dispatchKey(keyCode);
                switch (cmdCode) {
                    // On the main menu action 1 opens level select; in a game it replays the
                    // level, spending one life. Both paths end in resumeGame, which returns a
                    // paused game to PHASE_ACTIVE.
                    case 1:
                        if (state == STATE_MENU) {
                            this.state = STATE_LEVEL_SELECT;
                            this.levelSelectMode = 0;
                        } else {
                            // 重玩本关，消耗一次机会
                            background = null;
                            // The life is spent first, and the level restarts only if lives
                            // remain; the state becomes STATE_PLAYING either way.
                            board.lives--;
                            if (board.lives > 0) {
                                board.startLevel(board.level, false);
                            }
                            state = STATE_PLAYING;
                        }
                        resumeGame();
                        break;
                    case 2:
                        if (state == STATE_MENU) {
                            openSettings();
                            break;
                        }
                        state = STATE_LEVEL_SELECT;
                        this.levelSelectMode = 0;
                        break;
                    case 3:
                        if (state == STATE_MENU) {
                            openHelp();
                            break;
                        }
                        openSettings();
                        break;
                    case 4:
                        if (state == STATE_MENU) {
                            // A null name shows the ranking without inserting anything.
                            submitScore(null, 0);
                            break;
                        }
                        openHelp();
                        break;
                    case 5:
                        if (state == STATE_MENU) {
                            previousState = state;
                            state = STATE_CREDITS;
                            break;
                        }
                        submitScore(null, 0);
                        break;
                    case 6:
                        // Settings are saved before quitting, so bindings and the ranking persist.
                        saveSettings();
                        exitGame();
                        CatMID.quit();
                        break;
                    default:
                        break;
                }
                // Any non-zero result, including -1 from menu handling, consumes the key.
                if (cmdCode != 0) {
                    return;
                }
                // Key -7 cycles the phase: idle starts, active pauses and paused resumes.
                switch (keyCode) {
                    case -7:
                        switch (phase) {
                            case PHASE_IDLE:
                                startGame();
                                break;
                            case PHASE_ACTIVE:
                                suspendGame();
                                break;
                            case PHASE_PAUSED:
                                resumeGame();
                                break;
                            default:
                                break;
                        }
                        this.repaint();
                        break;
                    default:
                        // A matched binding sends its index, from 0 to 3. Key -5 reaches this
                        // point only while paused or before the menu is laid out, because
                        // otherwise handleGameKey turns it into a menu toggle; here it also sends
                        // index 4.
                        for (int k = 0; k < keyCodes.length; k++) {
                            if (keyCodes[k] == keyCode) {
                                board.handleKey(k);
                                break;
                            }
                        }
                        if (keyCode == -5) {
                            board.handleKey(keyCodes.length);
                        }
                        break;
                }
                break;
            }
            case STATE_SPLASH:
                // 任意键跳过倒计时
                if( splashTimer > 1){
                    splashTimer = 1;
                }
                break;
        }
    }

    /**
     * Any key release during play notifies the board.
     */
    protected void keyReleased(int keyCode) {
        if (state == STATE_PLAYING) {
            board.idle();
        }
    }

    /**
     * Resets the cursor, scroll and rebinding on every entry, and closes the menu if it is still
     * open, discarding the action code.
     */
    private void openSettings() {
        previousState = state;
        state = STATE_SETTINGS;
        rebindingKey = false;
        cursor = 0;
        scrollOffset = 0;
        if (menuOpen) {
            toggleMenu();
        }
        this.repaint();
    }

    // 绘制带白色阴影的文字
    static void drawShadowText(String text, int x, int y, Graphics g, int color) {
        // The shadow is drawn one pixel down and right, and the text on top of it, leaving the
        // colour set to color.
        g.setColor(0xFFFFFF);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 在矩形内居中绘制文字，超宽时自动换行
    static void drawWrappedText(Graphics g, String text, int x, int y, int w, int h, int color) {
        // A null label draws nothing, which drawRanking uses to get an empty bevelled header bar.
        if (text == null) {
            return;
        }
        Font f = g.getFont();
        if (text.length() > 0) {
            // Estimates the line count from total width to centre the block vertically; a shift
            // binds looser than a minus. Example: 150 px of text with w=94 gives 150/90 + 1 = 2
            // lines; with h=22 and a font height of 15, ty comes out at y-5 and is clamped to y+2.
            int lines = f.stringWidth(text) / (w - 4) + 1;
            int ty = y + (h - (f.getHeight() + 1) * lines >> 1);
            if (ty < y + 2) {
                ty = y + 2;
            }
            for (; lines > 0 && text.length() > 0; lines--) {
                int lineWidth = f.stringWidth(text);
                String line;
                // Text too wide takes characters while they fit with 4 px of margin and keeps the
                // rest for the next pass; text that fits is drawn as the last line and ends the
                // loop.
                if (lineWidth + 4 > w) {
                    lineWidth = 0;
                    line = "";
                    int k = 0;
                    int charWidth;
                    // The break happens before the width is added, so lineWidth ends as the width
                    // of the characters taken and is used to centre the line.
                    for (; lineWidth < w && k < text.length(); lineWidth += charWidth, k++) {
                        char ch = text.charAt(k);
                        charWidth = f.charWidth(ch);
                        if (lineWidth + charWidth + 4 > w) {
                            break;
                        }
                        line = line + ch;
                    }
                    text = text.substring(k);
                } else {
                    line = text;
                    lines = 0;
                }
                drawShadowText(line, x + (w - lineWidth >> 1), ty, g, color);
                ty += f.getHeight() + 1;
            }
        }
    }

    /**
     * On the ranking screen the cell is filled first. The clip is then reset for the text, and
     * unless flat is set a bevel follows: light lines on the top and left, dark lines on the
     * bottom and right.
     */
    void drawButton(int x, int y, int w, int h, Graphics g, String label, int color, boolean flat) {
        if (state == STATE_RANKING) {
            g.setColor(218, 172, 154);
            g.fillRect(x, y, w, h);
            g.setClip(x, y, w, h);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        drawWrappedText(g, label, x, y, w, h, color);
        if (!flat) {
            // 立体边框
            g.setColor(255, 230, 230);
            g.drawLine(x, y + 1, x, y + h - 2);
            g.drawLine(x + 1, y, x + w - 2, y);
            g.setColor(120, 90, 90);
            g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        }
    }

    /**
     * Centres the lines as a block on a black screen.
     */
    private void drawCredits(Graphics g) {
        int rowHeight = font.getHeight() + 2;
        int totalHeight = rowHeight * creditLines.length + 2;
        int y = (screenHeight - totalHeight) / 2;
        int centerX = screenWidth / 2;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFE0);
        for (int k = 0; k < creditLines.length; k++) {
            g.drawString(creditLines[k], centerX, y, Graphics.HCENTER | Graphics.TOP);
            y += rowHeight;
        }
    }

    /**
     * Creates the store if it is missing and reads only the first non-empty record. Field order
     * must match saveSettings: four key ints, the sound boolean, maxLevel, the last name, then ten
     * name and score pairs. If reading fails partway, values read so far are kept and the rest
     * keep their defaults.
     */
    void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            for (int id = 1; id < store.getNextRecordID(); id++) {
                if (store.getRecordSize(id) > 0) {
                    byte[] record = store.getRecord(id);
                    if (record != null) {
                        ByteArrayInputStream bytesIn = new ByteArrayInputStream(record, 0, record.length);
                        DataInputStream in = new DataInputStream(bytesIn);
                        try {
                            for (int k = 0; k < keyCodes.length; k++) {
                                keyCodes[k] = in.readInt();
                            }
                            soundEnabled = in.readBoolean();
                            maxLevel = in.readInt();
                            GameScreen.lastPlayerName = in.readUTF();
                            for (int k = 0; k < 10; k++) {
                                playerNames[k] = in.readUTF();
                                scores[k] = in.readInt();
                            }
                        } catch (Exception ex) {}
                        in.close();
                        break;
                    }
                }
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {}
    }

    /**
     * Serialises in the order loadSettings reads, deletes the whole store and recreates it with
     * one record. A failed delete, as when the store does not exist yet, is caught by the inner
     * try, so the record is still written.
     */
    void saveSettings() {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesOut);
        try {
            try {
                for (int k = 0; k < keyCodes.length; k++) {
                    out.writeInt(keyCodes[k]);
                }
                out.writeBoolean(soundEnabled);
                out.writeInt(maxLevel);
                out.writeUTF(GameScreen.lastPlayerName);
                for (int k = 0; k < 10; k++) {
                    out.writeUTF(playerNames[k]);
                    out.writeInt(scores[k]);
                }
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception ex) {}
            out.close();
            byte[] data = bytesOut.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Mode 0 shows a three-row window starting at firstVisibleLevel; levels up to maxLevel are red
     * and later ones grey, and rows past level 10 are skipped. Mode 1 shows an entering message.
     * Both modes end with the left soft icon and a hint at the bottom.
     */
    private void drawLevelSelect(Graphics g) {
        if (maxLevel < 1) {
            maxLevel = 1;
        }
        int size = this.iconSize;
        int rightX = screenWidth - size;
        int bottomY = screenHeight - size;
        String hint = "按左软键继续";
        switch (levelSelectMode) {
            case 0: {
                int rowHeight = font.getHeight() + 4;
                // The box is sized to the widest label, level 10, plus the panel margin on each
                // side.
                int boxW = font.stringWidth("第10关") + 4 + spriteRects[4][2] * 2;
                int boxX = (screenWidth - boxW) / 2;
                int boxY = (screenHeight - (rowHeight * 3 + spriteRects[4][3] * 2)) / 2;
                board.drawPanel(g, boxX, boxY, boxW, rowHeight * 3 + spriteRects[4][3] * 2);
                // 选中行背景
                g.setColor(0xFFFFEF);
                // The highlight fills only the selected row inside the panel margins.
                g.setClip(boxX + spriteRects[4][2], boxY + spriteRects[4][3] + levelRow * rowHeight, boxW - spriteRects[4][2] * 2, rowHeight);
                g.fillRect(boxX + spriteRects[4][2], boxY + spriteRects[4][3] + levelRow * rowHeight, boxW - spriteRects[4][2] * 2, rowHeight);
                // 已解锁为红色，未解锁为灰色
                if (firstVisibleLevel <= maxLevel) {
                    g.setColor(247, 4, 27);
                } else {
                    g.setColor(136, 135, 135);
                }
                int y = boxY + (spriteRects[4][3] + 2);
                int width0 = font.stringWidth("第" + firstVisibleLevel + "关");
                int x0 = (screenWidth - width0) / 2;
                g.setClip(x0, y, width0, font.getHeight());
                g.drawString("第" + firstVisibleLevel + "关", x0, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight() + 4;
                int width1 = font.stringWidth("第" + (firstVisibleLevel + 1) + "关");
                int x1 = (screenWidth - width1) / 2;
                if (firstVisibleLevel < 10) {
                    if (firstVisibleLevel + 1 <= maxLevel) {
                        g.setColor(247, 4, 27);
                    } else {
                        g.setColor(136, 135, 135);
                    }
                    g.setClip(x1, y, width1, font.getHeight());
                    g.drawString("第" + (firstVisibleLevel + 1) + "关", x1, y, Graphics.TOP | Graphics.LEFT);
                }
                y += font.getHeight() + 4;
                int width2 = font.stringWidth("第" + (firstVisibleLevel + 2) + "关");
                int x2 = (screenWidth - width2) / 2;
                if (firstVisibleLevel < 9) {
                    if (firstVisibleLevel + 2 <= maxLevel) {
                        g.setColor(247, 4, 27);
                    } else {
                        g.setColor(136, 135, 135);
                    }
                    g.setClip(x2, y, width2, font.getHeight());
                    g.drawString("第" + (firstVisibleLevel + 2) + "关", x2, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 1:
                board.drawMessageBox("进入第" + (firstVisibleLevel + levelRow) + "关...", g);
                break;
            default:
                break;
        }
        g.setClip(1, bottomY, size, size);
        g.drawImage(iconSheet, 1 - 0 * size, bottomY, Graphics.TOP | Graphics.LEFT);
        int hintWidth = font.stringWidth(hint);
        int hintX = (screenWidth - hintWidth) / 2;
        int hintY = screenHeight - font.getHeight();
        g.setColor(0);
        g.setClip(hintX, hintY, hintWidth, font.getHeight());
        g.drawString(hint, hintX, hintY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The chosen level is firstVisibleLevel + levelRow. Moving down from the first row 1, row 2
     * scrolls to first row 2, row 2 (level 4); from the first row 8, row 2 the move would reach
     * level 11 and is undone. Moving up from row 0 scrolls back and stops at level 1. Confirm
     * starts only unlocked levels.
     */
    private void handleLevelSelectKey(int keyCode) {
        switch (levelSelectMode) {
            case 0:
                switch (keyCode) {
                    case -6:
                    case -5:
                        if (firstVisibleLevel + levelRow <= maxLevel) {
                            background = null;
                            board.startLevel(firstVisibleLevel + levelRow, true);
                            this.repaint();
                            state = STATE_PLAYING;
                        }
                        this.repaint();
                        break;
                    case -2:
                        levelRow++;
                        if (firstVisibleLevel + levelRow > 10) {
                            levelRow--;
                            break;
                        }
                        // 超出可见行时滚动列表
                        if (levelRow == 3) {
                            levelRow = 2;
                            firstVisibleLevel++;
                        }
                        break;
                    case -1:
                        levelRow--;
                        if (levelRow == -1) {
                            levelRow = 0;
                            firstVisibleLevel--;
                            if (firstVisibleLevel == 0) {
                                firstVisibleLevel = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (keyCode != -6 && keyCode != -5) {
                    break;
                }
                background = null;
                board.startLevel(firstVisibleLevel + levelRow, true);
                this.repaint();
                state = STATE_PLAYING;
                break;
            default:
                break;
        }
    }

    /**
     * Draws a bevelled header, then rows from scrollOffset in alternating colours, each with name,
     * score and rank r+1, and finally clears the space below the last row to white.
     */
    protected void drawRanking(Graphics g) {
        int width = screenWidth;
        int height = screenHeight;
        int scoreX = width * 2 / 5;
        int rankX = scoreX + (width - scoreX) / 2 + 10;
        int y = 0;
        int rowHeight = font.getHeight() + 1;
        int[] rowColors = {0xEFEFFF, 0xFFFFEF};
        // 表头
        drawButton(0, 0, width, rowHeight + 3, g, null, 0, false);
        drawShadowText(rankingHeaders[0], 2, y + 1, g, 0);
        drawShadowText(rankingHeaders[1], scoreX, y + 1, g, 0);
        drawShadowText(rankingHeaders[2], rankX, y + 1, g, 0);
        y += rowHeight + 3;
        for (int r = this.scrollOffset; r < rankingCount; r++) {
            g.setColor(rowColors[r % 2]);
            g.fillRect(0, y, width, rowHeight);
            g.setColor(0);
            g.drawString(playerNames[r], 4, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(rowColors[r % 2]);
            // Refilling the row from scoreX-2 hides any part of a long name that runs into the
            // score column.
            g.fillRect(scoreX - 2, y, width - scoreX + 2, rowHeight);
            g.setColor(0);
            g.drawString("" + scores[r], scoreX, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + (r + 1), rankX, y + 1, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;
            if (y >= height) {
                break;
            }
        }
        if (y < height) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, y, width, height);
        }
    }

    /**
     * The scroll limit is the entry count minus the rows that fit. Example: row height 16 on a 208
     * px screen fits (208 - 19)/16 = 11 rows, so ten entries give -1 and down never scrolls. Any
     * key other than up or down returns to the previous state.
     */
    protected void handleRankingKey(int keyCode) {
        switch (keyCode) {
            case -2: {
                int rowHeight = font.getHeight() + 1;
                int maxScroll = rankingCount - (screenHeight - rowHeight - 3) / rowHeight;
                if (scrollOffset < maxScroll) {
                    scrollOffset++;
                    this.repaint();
                }
                break;
            }
            case -1:
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                this.repaint();
                break;
            default:
                state = previousState;
                this.repaint();
                break;
        }
    }

    /**
     * Blank names get a default, and a non-null name is inserted before saving. The list is then
     * recounted up to the first empty slot, the ranking opens at the top and any open menu is
     * closed.
     */
    public void submitScore(String name, int score) {
        if (name != null) {
            if (name.length() == 0) {
                name = "玩家";
            }
            insertScore(score, name);
        }
        saveSettings();
        rankingCount = 0;
        while (rankingCount < playerNames.length && playerNames[rankingCount].length() > 0) {
            rankingCount++;
        }
        previousState = state;
        state = STATE_RANKING;
        scrollOffset = 0;
        if (menuOpen) {
            toggleMenu();
        }
    }

    // 按分数从高到低插入排行榜，返回插入位置，未上榜返回 -1
    private byte insertScore(int score, String name) {
        // Example: with scores 500, 300 and 200 filled, inserting 300 passes index 0 and stops at
        // index 1, because ties go above the existing entry; slots 2 to 9 shift down, dropping the
        // tenth entry. An empty slot is filled directly, and a full list where the new score is
        // below every entry returns -1.
        byte index = 0;
        while (index < 10) {
            if (playerNames[index].length() != 0) {
                if (score < scores[index]) {
                    index++;
                    continue;
                }
                for (int k = 9; k > index; k--) {
                    scores[k] = scores[k - 1];
                    playerNames[k] = playerNames[k - 1];
                }
            }
            scores[index] = score;
            playerNames[index] = name;
            return index;
        }
        return -1;
    }

    /**
     * Pauses the loop, captures the board's score and shows a form whose name field is pre-filled
     * with the last name and limited to 8 characters; both commands are handled in commandAction.
     */
    private void showScoreEntry() {
        suspendRendering();
        Form form = new Form("积分");
        finalScore = board.getScore();
        nameField = new TextField("你的得分为" + finalScore + ",请输入昵称(可显示三个汉字或八个字符):",
                GameScreen.lastPlayerName, 8, TextField.ANY);
        form.append(nameField);
        form.setCommandListener(this);
        okCommand = new Command("确定", Command.STOP, 1);
        form.addCommand(okCommand);
        form.addCommand(new Command("取消", Command.CANCEL, 1));
        showScreen(form);
    }
}
