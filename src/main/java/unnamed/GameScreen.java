/*
 * Runs the game's screens as a state machine: keyPressed, update and paint each switch on state,
 * and anything inside a hand is passed to a Table. Changes are deferred, since setState only
 * records nextState and changeState later applies it, zeroes animationTime and stateTime, and does
 * the entry work for the new state, such as loading the background, playing a sound or resetting
 * the menu cursor. Menus, help pages, the about text, round results and the leader board are drawn
 * here from packed strings cut at fixed offsets. update advances the logo sequence and the intro
 * blink, and ticks the table during play. paint caches a DirectGraphics from the first Graphics it
 * receives, and fillAlpha and drawCaption later draw through it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	// ===========================================================================
	// Constants
	// ===========================================================================

	// States
    public static final int STATE_INTRO = 0;
    public static final int STATE_MAIN_MENU = 1;
    public static final int STATE_ABOUT = 3;
    public static final int STATE_HELP = 4;
    public static final int STATE_LEADER_BOARD = 5;
    public static final int STATE_ROUND_RESULT = 6;
    public static final int STATE_DRAW_ROUND = 7;
    public static final int STATE_IN_GAME = 16;
    public static final int STATE_GAME_OVER = 18;
    public static final int STATE_OPTIONS = 20;
    public static final int STATE_BUSINESS_LOGO_IN = 60;
    public static final int STATE_BUSINESS_LOGO_SLIDE = 61;
    public static final int STATE_BUSINESS_LOGO_OUT = 62;

    // Key codes
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    /**
     * Sentinel that keyPressed treats as no key: the intro and draw-round states react to every
     * code except this one.
     */
    static final int KEY_NONE = 0x0FFFFFFF;
    
    public Font smallSizeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	// ===========================================================================
	// Vars
	// ===========================================================================

	public int state = -1;
	/**
	 * -1 means no change is pending; setState writes here and changeState consumes the value, then
	 * resets it to -1.
	 */
	public int nextState = -1;
	/**
	 * Per-state counter that changeState zeroes on every transition; the round-result state uses
	 * it only as a 0/1 flag for whether its animation has finished.
	 */
	public int animationTime;
	/**
	 * Also zeroed on each transition; the logo slide uses it as a two-phase flag and the logo
	 * fade-out uses it as a tick counter.
	 */
	public int stateTime;
	/**
	 * Shared by the main menu (0..3) and the options menu (0..2); entering either state resets it
	 * to 0.
	 */
	private int menuIndex;
	public int scrollOffset;
	private  GameCanvas parent;
	public StringTable helpTable;
	public StringTable captionTable;
	private int page;
	private int pageCount;
	/**
	 * Number of help lines per page, each drawn 13 pixels below the last.
	 */
	private int itemsPerPage = 8;
	private int nItemTotal;
	
	private static Random rnd;

	/**
	 * Returns a value in the inclusive range nFrom..nTo, so randomInt(1, 6) gives one of six values.
	 * All instances share one static generator.
	 */
	public static int randomInt( int nFrom, int nTo ) {
		if (nFrom == nTo) return nFrom;
		return (Math.abs(rnd.nextInt()) % (nTo-nFrom+1)) + nFrom;
	}
	
	public static DataInputStream is;
	public DirectGraphics g;
	public int[] px = new int[4];
	public int[] py = new int[4];
	/**
	 * Lengths of the eight lines that drawAbout cuts from stAbout in order; each line starts where
	 * the previous one ended, so these must match the text.
	 */
	private byte[] stringLen = new byte[] {
									6,
									6,
									7,
									7,
									10,
									1,
									15,
									16
								};
	private String stAbout = "3D声色麻将之美女三缺一版本：V1.0中国大陆地区由示例游戏公司独家发行 (C) ACMECO 2004Power by ACMEDEV";
	/**
	 * Four-character slots read at slot*4 by drawOptions; slot 3 replaces slot 1 while the sound
	 * is muted.
	 */
	private String stOptions = "继续游戏音效 开退出游戏音效 关";
	/**
	 * Eight-character slots, one per main-menu item, read at index*8 by drawMainMenu.
	 */
	private String stMainMenu = "  开始游戏    游戏说明  关      于  退出游戏  ";
	
	public SoundEffect sndintro;
    public SoundEffect sndclick;
    public SoundEffect sndalarm;
    
    private Table table;
    
    private Image imgBg;
    
    public Image spriteImg;
    
    public byte[] bg;
    
    /**
     * Indexed by seat number in drawLeaderBoard, one character per seat.
     */
    public String windStr = "南西北东";    

    // ===========================================================================
    // Constructors
    // ===========================================================================

    public GameScreen(GameCanvas parent )
    {
        this.parent = parent;
        GameCanvas.startBlink();
        state = -1;
        // rnd is static, so each new GameScreen reseeds the generator that randomInt uses
        // everywhere, and randomInt cannot run before the first GameScreen is built.
        rnd = new Random(System.currentTimeMillis());
        rnd.setSeed(System.currentTimeMillis());
    }

    // ===========================================================================
    // Methods
    // ===========================================================================
    
    // INIT
    public void initBoard()
    {
        // Most states read table, so this must run before the first transition is applied;
        // helpTable must already be set here.
        table = new Table(this);
        
        nItemTotal = helpTable.entryCount;
        // Rounds up, so 17 help entries give 17/8 = 2 pages plus one page for the remaining entry,
        // 3 in all.
        pageCount = nItemTotal / itemsPerPage;
        if( nItemTotal % itemsPerPage != 0 )
            pageCount++;
        
        // Starts the logo sequence; it takes effect on the next changeState, not at once.
        this.setState( STATE_BUSINESS_LOGO_IN );		
        scrollOffset = -100;
    }
    
    /**
     * Closes a stream and ignores both null and any failure from close.
     */
    public static void closeStream( final DataInputStream s ) {
        if(s!=null) {
            try {    	
            	s.close();
            } catch( final Exception e ) {}
        }
    }
    
    public static void drawRegion(final Graphics g, final Image img, final int x, final int y, final int px, final int py, final int width, final int height, int anchor) {
		// The clip limits drawing to the target width×height, so only the chosen part of img
		// appears.
		g.setClip(x, y, width, height);
		
		 // The image is shifted by (px, py) so that this source point lands at (x, y); for
		 // example, a tile frame at column 2 of 20-pixel frames gives px 40. The last argument
		 // goes to DirectGraphics as the manipulation value.
		 DirectUtils.getDirectGraphics( g )
      		  .drawImage(img, x- px, y- py, Graphics.LEFT | Graphics.TOP, anchor);

		// Restores a full-screen clip, which discards any clip the caller had set.
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}

    // INPUT
    public void keyHeld(int keyCode, int ticks) {
		// No state reacts to held keys; every call returns without doing anything.
		switch (state) {
		default:
			return;
		}
    }
    
    // options menu shown during the game
    private void processOptionsInput(int keyDown) {
    	// Right soft key resumes play; left soft or 5 acts on the highlighted row; up and down
    	// move the cursor within 0..2.
    	switch (keyDown) {
    	case KEY_SOFT_RIGHT:
    		this.setState(STATE_IN_GAME);
    		break;
    	case KEY_SOFT_LEFT:
		case Canvas.KEY_NUM5:
			switch (menuIndex) {
			case 0:
				this.setState(STATE_IN_GAME);
				break;
			case 1:
				// Row 1 toggles the sound between muted (gain 0) and maxGain.
				if (SoundEffect.gain != 0) {
					SoundEffect.gain = 0;
				} else {
					SoundEffect.gain = SoundEffect.maxGain;
				}

				// Muting stops whatever is playing; unmuting plays a click as feedback at the new
				// gain.
				if (SoundEffect.gain == 0) {
					SoundEffect.stopActive();
				} else {
					sndclick.playSound();
				}

				break;
			case 2:
				setState(STATE_MAIN_MENU);
				break;
			}

			break;
		case KEY_UP:
		case Canvas.KEY_NUM2:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
			break;
		case KEY_DOWN:
		case Canvas.KEY_NUM8:
			menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 2;
            }
            break;
    	}
    }
    
    
    private void processMainMenuInput(int keyDown) {
		switch (keyDown) {
		case KEY_SOFT_LEFT:
		case Canvas.KEY_NUM5:
			switch (menuIndex) {
			case 0:
				// start
				table.resetRound();
				break;
			case 1:
				// help
				this.setState(STATE_HELP);
				break;
			case 2:
				// about
				this.setState(STATE_ABOUT);
				break;
			case 3:
				// exit
				parent.stop();
				break;
			}

			break;
		case KEY_UP:
		case Canvas.KEY_NUM2:
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
			break;
		case KEY_DOWN:
		case Canvas.KEY_NUM8:
			menuIndex++;
            if (menuIndex > 3) {
                menuIndex = 3;
            }
            break;
    	}
    }
    
    public void keyReleased(int keyDown) {
        switch (state) {
        default:
            return;
        }
        
    }
    /**
     * Keys are routed by the current state, not by a pending one, so a key that arrives before
     * changeState runs still goes to the old screen.
     */
    public void keyPressed(int keyDown) {
        switch (state) {
            case STATE_INTRO:
                // Any key except KEY_NONE leaves the intro.
                if(keyDown != KEY_NONE)
                	setState(STATE_MAIN_MENU);
            break;
            case STATE_MAIN_MENU:
            	processMainMenuInput(keyDown);
            break;
            case STATE_ABOUT:
            	switch (keyDown) {
            	case KEY_SOFT_RIGHT:
            		setState(STATE_MAIN_MENU);
            		break;
        		default:
        			break;
            	}
            break;
        	case STATE_HELP:
        		processHelpInput(keyDown);
        	break;
            case STATE_LEADER_BOARD:
            	switch (keyDown) {
            	case KEY_SOFT_LEFT:
            		// If any of the four players has no balance left the game ends, and return
            		// skips starting another round.
            		for (int i = 0; i < 4; i++) {
            			if (table.seats[i].balance <= 0) {
            				setState(STATE_GAME_OVER);
            				return;
            			}
            		}
            		table.nextRound( );
            		break;
            	default:
            		break;
            	}
            break;
            case STATE_ROUND_RESULT:
            	processRoundResultInput(keyDown);
            break;
            case STATE_DRAW_ROUND:
            	// Any key deals the next round after a round with no winner.
            	if(keyDown != KEY_NONE)
            		table.nextRound();
            break;
            case STATE_IN_GAME:
            	table.handleKey(keyDown);
            break;
            case STATE_GAME_OVER:
            	switch (keyDown) {
            	case KEY_SOFT_RIGHT:
            		setState(STATE_MAIN_MENU);
            		break;
        		default:
        			break;
            	}
            break;
            case STATE_OPTIONS:
            	processOptionsInput(keyDown);
            break;
        }
    }
    
    public void update() {
        switch (state) {

            case STATE_INTRO:
            	animationTime++;
            	// Keeps the intro counter cycling from 0 to 7; paint shows the prompt while it is
            	// below 4, so the prompt blinks every four ticks.
            	animationTime &= 7;
            break;
            case STATE_IN_GAME:
            	table.tick();
            break;

            case STATE_BUSINESS_LOGO_IN:
                animationTime++;
                // The counter reaches 21 on the 21st update, and only then does the slide begin.
                if( animationTime > 20 )
                    setState( STATE_BUSINESS_LOGO_SLIDE );
            break;

            case STATE_BUSINESS_LOGO_SLIDE:
                // Phase 0 slides the footer in over ticks 0..5 and then switches to phase 1,
                // restarting the counter for the slide-out.
                if( stateTime == 0 )
                {
                    // ANIM SLIDE IN
                    animationTime++;
                    if( animationTime > 5 )
                    {
                        stateTime = 1;					
                        animationTime = 0;
                    }
                }
                else
                {
                    // ANIM SLIDE OUT
                    animationTime++;
                    if( animationTime > 5 )
                        setState( STATE_BUSINESS_LOGO_OUT );
                }				
            break;
            
            case STATE_BUSINESS_LOGO_OUT:
            	stateTime++;
            	// changeState zeroed stateTime on entry, so the final logo frame stays up for 20
            	// updates before the intro.
            	if( stateTime == 20 )
                    setState( STATE_INTRO );
            break;		            
        }
    }
    
    public void changeState() {
        // With no pending change, this returns and state, timers and resources stay as they are.
        if(nextState < 0)
            return;
        
        state = nextState;
        nextState = -1;
        
        animationTime = 0;
        stateTime = 0;
        
        switch( state )
        {	
            case STATE_INTRO:	   
            	// The logos are not needed after the intro, so their images are released; the logo
            	// states would fail to paint without them.
            	imgLogo = null;
                imgLogoFooter = null;
                
                if( imgBg == null )
                {
                	table.backgroundImage = null;
                    // The menu background is decoded from the raw bg bytes only when it is
                    // missing, so bg must be filled before the intro or menu is entered.
                    imgBg = Image.createImage( bg, 0, bg.length );
                }				
                
                sndintro.playSound();					
                GameCanvas.pulse( 50L );
            break;
            case STATE_MAIN_MENU:
	            menuIndex = 0;
	            
	            // Stops any sound still playing, such as the intro tune or a looped alarm, on the
	            // way back to the menu.
	            SoundEffect.stopActive();
	            
	            if( imgBg == null )
	            {
	            	table.backgroundImage = null;
	                imgBg = Image.createImage( bg, 0, bg.length );
	            }				
	            GameCanvas.startBlink();
            break;
            case STATE_HELP:
            	page = 0;
            	break;	        	
            case STATE_ROUND_RESULT:
            	// The result list starts at the scorer's lowest fan, with the scroll bar at
            	// the top.
            	firstFan = table.tileSet.minFan;
            	fanScrollPos = 0;
            	// The alarm loops when the winner is seat 0; the break skips the vibration, which
            	// every other player gets.
            	if( table.winner == 0 ) {
            		sndalarm.playLooped();
            		break;
            	}
            	GameCanvas.vibrate( 50, 150 );
            	break;
            case STATE_IN_GAME:
            	// Dropping the menu background during play means the next intro or menu decodes it
            	// again from bg.
            	imgBg = null;
            	table.drawState = 0;
            	sndclick.playSound();
            	break;
            case STATE_OPTIONS:
            	menuIndex = 0;
            	break;
        }
    }

    public void setState( int nextState )
    {
        this.nextState = nextState;
    }
    
    /**
     * Builds a four-corner polygon from x..x+w-1 and y..y+h and fills it through the cached
     * DirectGraphics, whose colour carries alpha, so 0x80FFFFFF gives a half-transparent white.
     */
    public void fillAlpha(int x, int y, int w, int h, int color) {
    	this.px[0] = x;
    	this.px[1] = x+w-1;
    	this.px[2] = x+w-1;
    	this.px[3] = x;
    	
    	this.py[0] = y;
    	this.py[1] = y;
    	this.py[2] = y+h;
    	this.py[3] = y+h;

    	g.fillPolygon( px, 0, py, 0, 4, color );
    }

    public Image imgLogo;
    public Image imgLogoFooter;
    private void drawAbout(Graphics g2) {
		g2.setColor(0x0A6E8F);
		g2.fillRect(0, 0, GameCanvas.width, GameCanvas.height);		
		g2.setColor(0x000000);
		g2.drawRect(1, 1, GameCanvas.width-3, GameCanvas.height-3);
		g2.setColor(0xFFFFFF);
		
		int y = 10;
		int pos = 0;
		// Each pass draws the next slice of stAbout; pos adds up the lengths, so the third line
		// starts at 6+6 = 12.
		for (int i = 0; i < 8; i++) {
			g2.drawSubstring(stAbout, pos, stringLen[i], 5, y,
					Graphics.LEFT | Graphics.TOP);
			y += 13;
			pos += stringLen[i];
		}

		drawSoftKeyRight(g2, "返回", 0xFFFFFF);
    }
    
    public void clearScreen( final Graphics g, int color ) {
		g.setColor( color );
		g.fillRect( 0, 0, GameCanvas.width, GameCanvas.height );
        
    }
    
    public void paint(Graphics g) {
        // The DirectGraphics is taken from the first Graphics passed in and reused afterwards.
        // fillAlpha and drawCaption draw through it.
        if(this.g==null)
           this.g = DirectUtils.getDirectGraphics( g );
        g.setFont(smallSizeFont);
        switch (state) {
        
        case STATE_INTRO:
        {
        	clearScreen( g, 0 );
        	g.drawImage( imgBg, 0, 0, Graphics.LEFT | Graphics.TOP );
        	int y = 80;
        	// The counter runs 0..7, so the prompt shows during ticks 0..3 and hides during 4..7.
        	if( animationTime < 4 )
        	{
        		g.setColor( 0x000000 );
        		// The four black copies, one pixel to each side, outline the white text drawn on
        		// top.
        		g.drawString( "按任意键开始", (GameCanvas.width>>1)-1, y, Graphics.TOP | Graphics.HCENTER );
        		g.drawString( "按任意键开始", (GameCanvas.width>>1)+1, y, Graphics.TOP | Graphics.HCENTER );
        		g.drawString( "按任意键开始", GameCanvas.width>>1, y+1, Graphics.TOP | Graphics.HCENTER );
        		g.drawString( "按任意键开始", GameCanvas.width>>1, y-1, Graphics.TOP | Graphics.HCENTER );
        		
    			g.setColor( 0xFFFFFF );
        		g.drawString( "按任意键开始", GameCanvas.width>>1, y, Graphics.TOP | Graphics.HCENTER );
        	}
        	
        	g.setColor( 0x000000 );
    		// Black copies one pixel down and right give the white footer lines a shadow.
    		g.drawString( "示例网", (GameCanvas.width>>1)+1, GameCanvas.height-13, Graphics.BOTTOM | Graphics.HCENTER );
    		g.drawString( "www.mobile.example", (GameCanvas.width>>1)+1, GameCanvas.height, Graphics.BOTTOM | Graphics.HCENTER );
    		g.setColor( 0xFFFFFF );
    		g.drawString( "示例网", GameCanvas.width>>1, GameCanvas.height-14, Graphics.BOTTOM | Graphics.HCENTER );
    		g.drawString( "www.mobile.example", GameCanvas.width>>1, GameCanvas.height-1, Graphics.BOTTOM | Graphics.HCENTER );
        break;		
        }
        
        case STATE_MAIN_MENU:
       		clearScreen( g, 0x000000 );
    		// Only the top 59 rows of the background are shown; the menu is drawn below them.
    		drawRegion(g, imgBg, 0, 0, 0, 0, GameCanvas.width, 59, 0);           
            drawMainMenu(g);
        	break;
        case STATE_ABOUT:
        	drawAbout(g);
        break;
        case STATE_HELP:
        	drawHelp(g);
        	break;
        case STATE_LEADER_BOARD:
        	clearScreen(g, 0x11FF11);
        	// The leader board header shows the round winner's info.
        	drawLeaderBoard(g, table.seats[table.winner]);
        	break;
        case STATE_ROUND_RESULT:
        	// While animationTime is 0 the table's round animation runs. Once drawScene returns
        	// false it becomes 1, which switches to the result list and unlocks input in
        	// processRoundResultInput.
        	if (animationTime == 0) {
        		if (!table.drawScene(g)) {
        			animationTime = 1;
        		}
        		break;
        	}
        	clearScreen(g, 0x11FF11);
        	drawRoundResult( 
        			g,
        			table.seats[table.winner]
        			);
        	break;
        case STATE_DRAW_ROUND:
        	drawBanner(g, "===    流    局    ===", 50);
        	break;
        
        case STATE_IN_GAME:
            table.drawPhase(g);           	
        	break;
        
        case STATE_GAME_OVER:
            // A human player with no balance left has lost.
            if(table.mySeat.balance <= 0) {
            		drawBanner(g, "你手气太差输光啦!", 60);
            	} else {
            	
            		drawBanner(g, "恭喜你胜利了!", 60);
            	}
            g.setColor(0x11FF11);
            // Paints a green patch over the bottom-left corner, where a left soft-key label would
            // be.
            g.fillRect(0, GameCanvas.height-14, 60, 14);
            drawSoftKeyRight( g, "主菜单", 0 );					
            break;
        case STATE_OPTIONS:
            drawOptions( g );
        break;
        
        case STATE_BUSINESS_LOGO_IN:
    		clearScreen( g, 0xFFFFFF );
    		g.drawImage( imgLogo, 5, 5, Graphics.LEFT | Graphics.TOP );
        break;
        case STATE_BUSINESS_LOGO_SLIDE:
        	clearScreen( g, 0xFFFFFF );

            g.drawImage( imgLogo, 5, 5, Graphics.LEFT | Graphics.TOP );

            if( stateTime == 0 )
            {
                // The footer enters from the left by 26 pixels a tick: at tick 0 it is just off
                // screen, and at tick 5 its left edge is at 130 minus its width.
                g.drawImage( imgLogoFooter, animationTime*26-imgLogoFooter.getWidth(), GameCanvas.height, Graphics.LEFT | Graphics.BOTTOM );
            }
            else
            {
                // In phase 1 it drifts left one pixel per tick, ending 5 pixels left, where the
                // fade-out state draws it.
                g.drawImage( imgLogoFooter, 130-imgLogoFooter.getWidth()-animationTime, GameCanvas.height, Graphics.LEFT | Graphics.BOTTOM );
            }
            break;
        case STATE_BUSINESS_LOGO_OUT:
    		clearScreen( g, 0xFFFFFF );
    		g.drawImage( imgLogo, 5, 5, Graphics.LEFT | Graphics.TOP );
    		g.drawImage( imgLogoFooter, 130-imgLogoFooter.getWidth()-5, GameCanvas.height, Graphics.LEFT | Graphics.BOTTOM );
        	break;
        }
    }
    
    public void drawBanner(Graphics g, String text, int y) {
    	g.setColor(0x1372ED);
    	// A 15-pixel strip across the whole screen with the text centred one pixel below its top.
    	g.fillRect(0, y, GameCanvas.width, 15);    	
    	g.setColor(0xFFFFFF);
    	g.drawString(text, GameCanvas.width>>1, y+1, Graphics.TOP | Graphics.HCENTER );
    }
    
    public void drawSoftKey( final Graphics g, final String text, final int color ) {
		g.setColor( color );
		g.drawString( text, 6, GameCanvas.height-14, Graphics.LEFT | Graphics.TOP );
	}
    
    public void drawSoftKeyRight( final Graphics g, final String text, final int color ) {
		g.setColor( color );
		g.drawString( text, GameCanvas.width-6, GameCanvas.height-14, Graphics.RIGHT | Graphics.TOP );
	}

    private void drawHelp( final Graphics g ) {
    	clearScreen( g, 0x0A6E8F );
    	g.setColor( 0 );
		g.drawRect( 1, 1, GameCanvas.width-3, GameCanvas.height-3 );
		
		g.setColor( 0xFFFFFF );
		// Each arrow is drawn twice, two pixels apart, as a double chevron; arrows appear only
		// when an earlier or later page exists.
		if( page>0 ) {
			g.drawString( "<", 2, GameCanvas.height>>1, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString( "<" , 4, GameCanvas.height>>1, Graphics.LEFT | Graphics.BOTTOM );
		}
		if( page<pageCount-1 ) {
			g.drawString( ">", GameCanvas.width-3, GameCanvas.height>>1, Graphics.BOTTOM | Graphics.RIGHT );
			g.drawString( ">", GameCanvas.width-5, GameCanvas.height>>1, Graphics.BOTTOM | Graphics.RIGHT );
		}

		
		int y = 7;
		// Page 1 starts at entry 8; the loop also stops at the last entry, so a final page may
		// hold fewer lines.
		int n = page * itemsPerPage;
        for( int i = 0; i < itemsPerPage && n < nItemTotal; i++, n++ ) {
        	g.drawString( helpTable.stringAt( n ), 10, y, Graphics.LEFT | Graphics.TOP ); 
        	y += 13;
        }
        
        // Pages are shown counted from 1, for example (2/3).
        g.drawString( "("+(page+1)+"/"+pageCount+")", GameCanvas.width>>1, GameCanvas.height-14, Graphics.TOP | Graphics.HCENTER );
		drawSoftKeyRight( g, "返回", 0xFFFFFF );
	}
    
	private void drawMainMenu(final Graphics g) {
		int y = 62;
		g.setColor( 0x0A6E8F );
		g.drawRect(-1, y - 4, GameCanvas.width + 1, 62);	
		for (int l = 0; l < 4; l++) {
			if (menuIndex == l) {
				
				g.setColor(0x00FF00);
				// fill rounded rect
				g.fillRoundRect(10, y - 1, GameCanvas.width - 20, 14, 5, 5);
			}
			g.setColor(0xFFFFFF);
			// Item l uses the eight characters from l*8, so item 2 starts at 16.
			g.drawSubstring(stMainMenu, l << 3, 8,
					GameCanvas.width >> 1, y, Graphics.TOP | Graphics.HCENTER);

			y += 14;
		}
	}
	
    private void processHelpInput(int keyDown) {
    	switch (keyDown) {
    	case KEY_SOFT_RIGHT:
			setState( STATE_MAIN_MENU );
    	break;
    	case KEY_LEFT: 
		case Canvas.KEY_NUM4:
    		page--;
    		if (page < 0) {
    			page = 0;
    		}
    		break;
		case KEY_RIGHT:
		case Canvas.KEY_NUM6:
			page++;
			// page is kept within 0..pageCount-1.
			if( page >= pageCount ) {
				page = pageCount-1;
            }
            
            break;
    	}
    }
	
	private void drawOptions(Graphics g) {
		int y = 35;
		g.setColor(0);
		g.fillRect(-1, y - 4, GameCanvas.width + 1, 48);
		g.setColor(0x0A6E8F);
		g.drawRect(-1, y - 4, GameCanvas.width + 1, 48);
		for (int l = 0; l < 3; l++) {
			if (menuIndex == l) {
				g.setColor( 0x00FF00 );
				g.fillRoundRect(10, y - 1, GameCanvas.width - 20, 14, 5, 5);
			}
			g.setColor( 0xFFFFFF );
			
			// Rows 0 and 2 use slots 0 and 2; row 1 uses slot 1 unless the gain is 0, in which
			// case it uses slot 3 at offset 12.
			int strNumber = l<<2;
			switch (l) {
			case 1:
				/* 音量 */
				if (SoundEffect.gain == 0) {
					strNumber = 12;
				}
				break;
			}
			g.drawSubstring(stOptions, strNumber, 4,
					GameCanvas.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += 14;
		}
	}

	// first fan entry shown in the scrolling result list
	private int firstFan = 0;
	private int fanScrollPos;

	public void drawRoundResult(
			final Graphics g,
			final Board pPlayer) {
		g.setColor(0);
		
		table.drawPlayerInfo(g, pPlayer);
		int y = 36; 

		// The scroll bar appears only when there are more fan entries than the five visible rows.
		if (table.tileSet.fanCount > 5) {
			// scroll bar
			g.setColor(0xFF);
			g.fillRect(123, 
					y, 
					3, 
					65);

			// The thumb's offset in the 65-pixel track is proportional to the scroll steps taken;
			// with 10 fans each step moves it 65*1/10 = 6 pixels.
			int adjust = 65 * fanScrollPos / table.tileSet.fanCount;
			// 325 is 65*5, so the thumb covers the share of five rows out of all fans; 10 fans
			// give 32 pixels.
			int barHeight = 325 / table.tileSet.fanCount;
			g.setColor(0xFFFF);
			g.drawLine(124, y+adjust, 
					124, y+adjust+barHeight);
		}
		// Walks forward from firstFan, skipping indices with no fan count, until five rows are
		// drawn or maxFan is passed.
		int fan = firstFan;
		int drawn = 0;
		while(drawn<5 && fan<=table.tileSet.maxFan) {
			if (table.tileSet.fanFlags[fan] > 0) {
				// Fan names are fixed 5-character slots counted from 1, so fan starts at (fan-1)*5.
				// fanScores is offset the same way.
				g.drawSubstring(FanScorer.fanNames, 
						(fan*5)-5, 5, 
						0, y, 
						Graphics.LEFT | Graphics.TOP);					
				g.drawString(""+table.tileSet.fanScores[fan-1]+"番", 
						120, y,
						Graphics.TOP | Graphics.RIGHT);
				y += 13;
				++drawn;
				
			}
			++fan;
		}
				
		// Separator under the list, then the number of fans and the total score aligned to the
		// right.
		g.drawLine(0, 102, GameCanvas.width, 102);
		g.drawString( "总计："+table.tileSet.fanCount+"项"+table.tileSet.totalScore+"番", 120, 103+12, Graphics.RIGHT | Graphics.BOTTOM );
		
		drawSoftKey( g, "继续", 0 );
	}
	
	public void drawLeaderBoard(final Graphics g, final Board pPlayer) {		
		g.setColor(0);
		table.drawPlayerInfo(g, pPlayer);
		int y = 36;
 		// Four rows, 14 pixels apart, each showing a seat's wind, balance and score.
 		for (int i = 0; i < 4; ++i) {
 			// Rows are ordered 3, 0, 1, 2, and seat picks both the wind character and the player.
 			int seat = (i+3)&3;
 			/* Draw player's name  */
 			g.drawString(windStr.charAt(seat)+"家:", 
 					0, 
 					y, 
 					Graphics.LEFT | Graphics.TOP);
 			/* Draw balance */
 			g.drawString(table.seats[seat].balance+"", 
 					75, 
 					y, 
 					Graphics.RIGHT | Graphics.TOP);
 			
 			/* Draw leader score */
 			g.drawString(table.seats[seat].score+"", 
 					125, 
 					y, 
 					Graphics.RIGHT | Graphics.TOP);
 			y += 14;
 		}
		
		drawSoftKey( g, "继续", 0 );
 
	}
	
	private void processRoundResultInput(int keyDown) {
		// Input is ignored until paint sees that the round animation has ended and sets
		// animationTime to 1.
		if (animationTime == 0) {
			return;
		}
		switch (keyDown) {
		case KEY_SOFT_LEFT:
			setState(STATE_LEADER_BOARD);
			break;
		case KEY_DOWN:
		case Canvas.KEY_NUM8:
		{
			// next scored fan entry
			int i = firstFan + 1;
			// Moves to the next index with a positive fan count, up to lastPageFan. If there is
			// none, the position stays. fanScrollPos counts steps from the top for the scroll bar.
			while (i <= table.tileSet.lastPageFan && table.tileSet.fanFlags[i] <= 0) {
				i++;
			}
			if (i > table.tileSet.lastPageFan) {
				return;
			}
			firstFan = i;
			fanScrollPos++;
			break;
		}
		case KEY_UP:
		case Canvas.KEY_NUM2:
		{
			// previous scored fan entry
			int i = firstFan - 1;
			// Same search backwards, stopping at minFan.
			while (i >= table.tileSet.minFan && table.tileSet.fanFlags[i] <= 0) {
				i--;
			}
			if (i < table.tileSet.minFan) {
				return;
			}
			firstFan = i;
			fanScrollPos--;
			break;
		}
		}
	}
	
	private int[] captionPositions = { 30078, 18001, 30033, 42001 };
	private int[] captionSprites = { 0x546A, 0x10E0C14, 0xB43D1B, 0x405A6D15 };
	/**
	 * Draws a two-line caption box at one of four fixed positions, then a sprite using the
	 * position and manipulation packed in captionSprites.
	 */
	public void drawCaption(final Graphics g,
			int caption, int seat) {
		// A negative caption draws nothing.
		if( caption < 0 )
			return;
		// captionTable holds four entries per caption, one for each seat 0..3.
		String str = captionTable.stringAt( (caption<<2)+seat );
		// Each position is packed as x*1000 + y, so 30078 gives x 30 and y 78.
		int x = captionPositions[seat] / 1000;
		int y = captionPositions[seat] % 1000;
		
		// fillAlpha and the sprite below draw through the DirectGraphics cached by paint, so paint
		// must have run first.
		fillAlpha(x+1, y+1, 66, 27, 0x80FFFFFF);
		
		g.setColor( 0x000000 );
		g.drawRoundRect( x, y, 67, 28, 3, 3 );
        // The text is split into two lines at half its length; an odd length such as 7 gives 3
        // characters on top and 4 below.
        g.drawSubstring( str, 0, str.length() >> 1, x+4, y+2, Graphics.TOP | Graphics.LEFT );
        g.drawSubstring( str, str.length() >> 1, str.length() - (str.length()>>1), x+4, y+2+13, Graphics.TOP | Graphics.LEFT );
		
		// packed as manipulation << 16 | x << 8 | y
		this.g.drawImage( spriteImg, captionSprites[seat]>>8 & 0xFF, captionSprites[seat] & 0xFF, Graphics.TOP | Graphics.LEFT, captionSprites[seat]>>16 );
	}
}
