/*
 * Runs the game's single full-screen canvas. A 50 ms loop in run calls updateLogic for the latest
 * key, then updateScreen for timed steps, then repaints. Each screen is a number in screenId;
 * setScreen switches it and zeroes the elapsedTicks frame counter, and paint, updateLogic and
 * updateScreen each branch on that number, so a new screen needs a case in each plus any setup in
 * setScreen. Images and other data come from one packed resource file through loadResource, panels
 * are built from tiles of the shared tileImage, and one static MIDI player is swapped whenever
 * midiResource changes. Battles are handed to a BattleScreen, and its getCommand result drives the
 * move back to menus, help, story or game over.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * keyPressed, keyReleased and updateLogic are synchronized on this object, so a key event waits
 * for the current frame's logic. Painting happens on the system thread while run blocks in
 * serviceRepaints.
 */
public final class HanDynastyCanvas extends FullCanvas implements Runnable
{
    /**
     * Only its class is used, as the Class whose getResourceAsStream opens the packed data and
     * MIDI files; the leading slash in those paths makes them absolute.
     */
    private static String spacer = "   ";
    /**
     * Current screen number. 0 is the splash with staged loading, 1 the sound prompt, 2 the main
     * menu over the map image, 3 help, 4 the battle loading bar, 5 battle, 6 and 9 scrolling story
     * text, 7 credits, 8 the music switch, 10 the saved progress slots and 12 game over.
     */
    private short screenId;
    /**
     * The screen active before the last setScreen; setScreen(2) reads it to decide whether to
     * reopen the menu music.
     */
    private short previousScreenId;

    /** Images **/
    private Image titleImage;
    private Image mapImage;
    private Image arrowImage;
    /**
     * Frame picture for the story and game over screens. Cancel on those screens sets it to null,
     * and updateScreen takes null as the signal to leave.
     */
    private Image frameImage;
    /**
     * Shared tile sheet, loaded during the splash at tick 44. drawFramedPanel and drawImageRegion
     * take their tiles from it, so no panel can be drawn before then.
     */
    private static Image tileImage;

    /**
     * Tells screen 4 how to start the BattleScreen: 0 is a new battle from the main menu, 1 a
     * saved slot from screen 10, and 2 a duel after battle command 1.
     */
    private int menuMode;
    /**
     * Two saved slots with two ints each. Index slot*2 is the stored level, -1 when the slot is
     * empty, and slot*2+1 is the stored turn, where 0 is shown as Prelude. Filled with -1 at
     * splash tick 11, then by loadProgress.
     */
    private int[] campaignSlots;
    
    private static byte modeFlag;
    /**
     * Matched by index with paletteTo. decodeImage replaces a palette entry equal to
     * paletteFrom[i] with paletteTo[i], reading each value as 0xRRGGBB.
     */
    private static final int[] paletteFrom = {4182, 10095, 21658, 815793, 4041949, 10083839};
    private static final int[] paletteTo = {5636096, 7274496, 10092544, 11602956, 14499133, 10083839};
    
    /**
     * The credits screen reads these as x,y pairs, each scaled by 3, with y measured upward from
     * the screen middle. The last x value also sets the width of the graph.
     */
    private static final byte[] graphPoints ={
            7,0,8,1,9,0,11,0,12,-1,13,10,14,-3,15,0,17,0,19,2,21,0,28,0
    };
    
    /**
     * Number of credits lines in each step of the credits screen. Step n shows stepLengths[n]
     * lines, starting after all lines of earlier steps, so the wrapped credits must have at least
     * as many lines as these add up to.
     */
    private static final byte[] stepLengths ={
    	1,1,3,1,3,1,1,1
    };
    
    /**
     * The code indexes these directly. 0 is the help title, 1 and 3 are the two choices on help
     * page 0, and 2 is the body for choice 1. The even indexes 4 to 12 are the section headings of
     * page 3, each followed by its body. 14 is the credits, and 15 and 16 are the music states.
     * The $, &, * and similar marks are passed unchanged to TextRenderer.
     */
    private String[] helpTexts = {
            "HELP",
            "BASIC OPERATION",
            "$Left Soft Key: &Menu / Confirm $Right Soft Key: &Cancel $Number Key 0: &Information &$^CURSOR OPERATION $*Upper Navigation Key / Number Key 2: &Up $Lower Navigation Key / Number Key 8: &Down $Left Navigation Key / Number Key 4: &Left $Right Navigation Key / Number Key 6: &Right $Center Key / Number Key 5: &Select / confirm &$^COMBAT OPERATIONS MENU $*Upper Navigation Key / Number Key 2: &Attack $Left Navigation Key / Number Key 4: &Skill $Right Navigation Key / Number Key 6: &Property $Lower Navigation Key / Number Key 8: &Rest ",
            "BATTLEFIELD HANDBOOK",
            "BATTLE EFFECTIVENESS",
            "$^SOLDIERS' EFFECTIVENESS $*Reflect the offensive and defensive ability of your army. &$#FORCE: $*The number of soldiers in the army. The higher the number, the stronger it is. &$#COMMAND: $*The military officer's ability to control the army. The higher the command ability, the stronger Battle effectiveness. &$#MORALE: $*Morale increases with the destruction of the enemy, however Morale will decrease when a retreat occurs or your army is defeated. &$#BATTLEFIELD EXPERIENCE: $*Battlefield experience for new soldiers is zero. Veteran soldiers experience is based on battle experience per battalion. &$^MILITARY OFFICER SKILL $*Each military officer has a certain amount of skill which limits the type of military force they can use. Each military officer has a set number of physical force points. Every time an officer uses physical force then points are required to start the battle. If the officer's physical force points falls below the minimum required to start a battle, the battle will not commence. ", // 4 / 5
            "EXPERIENCE UPGRADE",
            "$For every 100 experience points gained a unit will increase a level. ", // 6 / 7
            "INTRODUCTION OF $MILITARY UNITS ",
            "$^INFANTRY: $*Has the advantage over Archers. &$^HALBERDIER: $*Has the advantage over cavalry units. &$^ARCHERS: $*Adapt at moving in mountain areas and forest lands, have the advantage over halberdier and cavalry. &$^SPEAR CAVALRY: $*Affected by mountain areas, has the advantage over infantry. &$^ARCHER CAVALRY: $*Affected by mountain areas, has the advantage over halberdier. &$^GIANTS: $*Have strong adaptability against a variety of enemy units and terrain. ", // 8 / 9
            "PROVISIONS $AND GRANARIES ",
            "$^PROVISIONS: $*Dictates the amount of rounds an army can operate, when the provisions are exhausted the army will lose the ability to move for the rest of the campaign. There are two types of provisions Rolling provisions and Granary provisions. &$^GRANARIES: $*A storage facility for a large amount of provisions. This facility can be used to replenish an army. After the granary is exhausted, rolling provisions can be used. ", // 10 / 11
            "PK",
            "$You can invite an opponent's military officer to a duel. The loser will have to leave the battlefield immediately. &$^MILITARY FORCE: $*Chance of inflicting damage to opponent. &$^PHYSICAL FORCE: $*Chance of probability of hit. ", // 12 / 13
            "$#PLANNING: *Ada Moss $#PROGRAMMER: *Ben Carter $#ART: *Cleo Hart $#ART: *Dan Reyes $#ART: *Eva Lund $#MUSIC: *Finn Doyle $#TESTING: *Gia Marsh $#TESTING: *Hal Pryce $#TESTING: *Ivy Stone $#PRODUCER: *Jon Keller $#NORTHWIND STUDIO PRESENTS $*www.northwind.example ",
            "ON",
            "OFF"
    };
    /**
     * 0 is the help menu, 1 the basic operation text, 3 the list of handbook sections, and 4, 6,
     * 8, 10 or 12 a single section. drawPage draws helpTexts[helpPage] as the title.
     */
    private int helpPage;
    
    /** Story Texts **/
    private String[] storyTexts = {
    		"$A military wizard of his generation - Han Xin, joined Liu Bang after fleeing from Xiang Yu. Wanting more recognition he expected he could have great accomplishment, however, he couldn't achieve it. Han Xin left with much apathy and hatred but Xiao He - the most important officer of Liu Bang, discovered his betrayal and pursed him himself. This became the famous historical event:\"The moonlight chase of Han Xin\". " +
    		"&$Under the strong suggestion of the Xiao He, Liu Bang appointed Han Xin as commander-in-chief of his armed forces, in order to prepare for the war of central plains. The four years of Chu-Han contention was about to being. ",
    		
    		"$After got the message of the fall of Peng city to the enemy, Xiang Yu was so angry, he left Long Qie to settle the situation of Qi. Taking 3 million soldiers with him and met with Fan Zeng to attack Peng city, since Liu Bang had been turn his brain by victory he had no chance to defense, the situation turned against him immediately, the Han army fled. ",
    		
    		"$Under the suggestion of Zhang Liang, Liu Bang sent Sui He on a diplomatic mission to Jiujiang City, to meet Ying Bu and to oppose Xiang Yu, in order to shift his national strength. &$Sui He caught Ying Bu's animosity and was able to persuade him, the success turned the balance into Liu Bang's favor. ",
    		
    		"$Han Xin started the war in the east in Qi, the king of Qi asked for help from Xiang Yu, Long Qie took 20 million men to help Qi. The Han army could not continue against Long Qie for long since they are only 5 million men, the only way to win the war is to use a better strategy. Han Xin set a trap at Wei River, the rest of the military force of Long Qie was surrounded and trapped. ",
    		
    		"$Liu Bang was proclaimed emperor on February of 202 BC and called \"Han Gaozu\", the empire was called \"Han\" which the capital was set up in Luoyang. ",
    };
    
    /**
     * Shared small proportional font; paint sets it at the start of each call.
     */
    public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Wrapped lines from TextRenderer.wrapText, shared by help pages, story scrolls and credits.
     * Whichever screen set it last owns it, and screens set it to null when they finish.
     */
    private byte[][] textLines;
    /**
     * Cleared by stopGame, after which run leaves its loop.
     */
    private static boolean running = true;
    private boolean paused = false;

    /**
     * Has two uses. On a help text page it is the index of the first visible line, moved in steps
     * of pageSize. On the progress screen, and when a saved game is loaded, it is the chosen slot,
     * 0 or 1.
     */
    private int selectedIndex;
    /**
     * Also has two uses: the main menu entry from 0 to 5, and the highlighted choice on help pages
     * 0 and 3.
     */
    private int cursor = 5;
    /**
     * Lines per help page. 11 is the number drawLines fits into its 150-pixel area at 13 pixels
     * per line.
     */
    private short pageSize;
    private static boolean musicOn;

    /**
     * Created the first time a battle loads and reused for later battles.
     */
    private BattleScreen battleScreen;
    /**
     * Set when battle command 5 opens help, so Cancel on help page 0 returns to screen 5 and not
     * to the menu.
     */
    private boolean helpFromBattle;

    /**
     * Frames since the last setScreen. run adds one per frame, about 20 per second, and the timed
     * steps compare it to exact values such as 11 or 80.
     */
    private long elapsedTicks;
    /**
     * Mapped key from the last keyPressed, or -1 for none; updateLogic consumes it.
     */
    private int keyAction = -1;
    /**
     * The 49 unpacked resources, filled on the first loadResource call. Entries that are handed
     * out and not kept are set to null.
     */
    public static byte[][] resourceData;

    /** MUSIC **/
    public static Player midiPlayer;
    /**
     * Path of the MIDI file that loadMusic opens next. A change takes effect only after
     * releaseMusic, because loadMusic does nothing while a player exists.
     */
    public static String midiResource;
    
    /**
     * @return the mode flag
     */
    public static byte getModeFlag() {
        return HanDynastyCanvas.modeFlag;
    }
    

    /**
     * Draws wrapped lines from startIndex until maxHeight is filled.
     */
    private static void drawLines(Graphics g, byte[][] lines, int xPos, int yPos, int maxHeight,
            int lineSpacing, int startIndex, int anchor)
    {
        // Each drawBytes call returns a value that is passed into the next call, so it carries
        // over from one line to the next.
        int offset = 0;
        int drawnHeight = 0;

        // A line is 9 pixels tall plus lineSpacing. With maxHeight 150 and spacing 4, lines go at
        // 0, 13 and so on up to 130; the next one, at 143, would end at 152, so 11 lines fit.
        for (; drawnHeight + 9 < maxHeight && startIndex < lines.length; drawnHeight += lineSpacing + 9)
        {
            offset = TextRenderer.drawBytes(g, offset, lines[startIndex++], xPos, yPos + drawnHeight, anchor);
        }
    }

    /**
     * Reads the record store "ki", creating it if it is missing. Six records hold one saved slot
     * and twelve hold two. A slot's level is the first byte of its first record and its turn is
     * the last byte of its sixth record. Any other record count leaves campaignSlots as they were.
     */
    private void loadProgress()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("ki", true);
            int records = recordStore.getNumRecords();

            if (records == 6)
            {
                campaignSlots[0] = recordStore.getRecord(1)[0];
                byte[] lastRecord = recordStore.getRecord(6);
                campaignSlots[1] = lastRecord[lastRecord.length - 1];
            }
            else if (records == 12)
            {
                campaignSlots[0] = recordStore.getRecord(1)[0];
                byte[] firstSlotEnd = recordStore.getRecord(6);
                campaignSlots[1] = firstSlotEnd[firstSlotEnd.length - 1];
                campaignSlots[2] = recordStore.getRecord(7)[0];
                byte[] secondSlotEnd = recordStore.getRecord(12);
                campaignSlots[3] = secondSlotEnd[secondSlotEnd.length - 1];
            }

            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // Record store errors are only printed, and the menu carries on with whatever
            // campaignSlots hold.
            e.printStackTrace();
        }

    }

    /**
     * Draws wrapped lines downwards from yPos, skipping lines scrolled above the screen.
     */
    private static void drawScrollLines(Graphics g, byte[][] lines, int xPos, int yPos, int lineSpacing,
            int startIndex, int anchor)
    {
        // Text drawn here is white, whatever color the caller set.
        g.setColor(16777215);
        int drawnHeight = 0;

        // Skips whole lines above the top of the screen. With yPos -30 and spacing 3 a line takes
        // 12 pixels: -30 / 12 is -2, so startIndex grows by 2, and -30 % 12 leaves yPos at -6, the
        // part of that line still hidden.
        if (yPos < 0)
        {
            startIndex -= yPos / (9 + lineSpacing);
            yPos %= 9 + lineSpacing;
        }

        // Stops once the next line would start at or below the 208-pixel screen bottom, or when
        // the lines run out.
        for (; yPos + drawnHeight < 208 && startIndex < lines.length; drawnHeight += lineSpacing + 9)
        {
            TextRenderer.drawBytes(g, 0, lines[startIndex++], xPos, yPos + drawnHeight, anchor);
        }

    }

    /**
     * Draws the text three times shifted by -1, 0 and +1 in x and three times in y in
     * outlineColor, then once unshifted in textColor. The result is a one-pixel outline on the
     * four sides.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y,
            int textColor, int outlineColor, int anchor)
    {
        g.setColor(outlineColor);

        for (int i = -1; i < 2; i++)
        {
            g.drawString(text, x + i, y, anchor);
        }

        for (int i = -1; i < 2; i++)
        {
            g.drawString(text, x, y + i, anchor);
        }

        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Only the title image is loaded here; updateScreen loads the rest over the splash frames.
     */
    public HanDynastyCanvas()
    {
        titleImage = loadImage(12);
        setScreen((short) 0);
    }

    /**
     * Draws the current screen, which is 176 by 208 pixels. run calls it through repaint and
     * serviceRepaints, so it sees the state left by that frame's updateLogic and updateScreen.
     */
    public final void paint(Graphics g)
    {
        g.setFont(textFont);

        switch (screenId)
        {
            case 0:
                // From tick 55 until updateScreen switches to screen 1 at tick 63, nothing is
                // drawn on this screen.
                if (elapsedTicks >= 55L) break;

                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(titleImage, 24, 40, Graphics.LEFT | Graphics.TOP);
                return;

            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                TextRenderer.drawStyledText(g, 1, "ENABLE SOUND?", 88, 104,
                		Graphics.TOP | Graphics.HCENTER);
                TextRenderer.drawStyledText(g, 0, "YES", 4, 204,
                		Graphics.BOTTOM | Graphics.LEFT);
                TextRenderer.drawStyledText(g, 0, "NO", 172, 204,
                		Graphics.BOTTOM | Graphics.RIGHT);
                return;

            case 2:
                g.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                // The clip is a single 15-pixel row at y 159. The arrow image is moved up by (5 -
                // cursor) * 15, so cursor 5 shows its top band and cursor 0 shows the band 75
                // pixels down.
                g.setClip(0, 159, 176, 15);
                g.drawImage(arrowImage, 88, 159 - (5 - cursor) * 15,
                		Graphics.TOP | Graphics.HCENTER);
                return;

            case 3:
                drawPage(g);
                return;

            case 4:
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(7585317);
                // The bar grows one pixel per frame. At tick 79 it is 80 wide and fills the
                // outline, and at tick 80 updateScreen leaves this screen.
                g.fillRect(48, 199, (int) elapsedTicks + 1, 4);
                g.setColor(16777215);
                g.drawRect(48, 199, 80, 4);
                TextRenderer.drawStyledText(g, 1, "HAN DYNASTY II", 88, 104,
                		Graphics.TOP | Graphics.HCENTER);
                return;

            case 5:
            	battleScreen.drawBattle(g);
                return;

            case 6:
            case 9:
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                if (textLines != null)
                {
                	// Each line takes 12 pixels, 9 plus spacing 3. The text starts at the bottom
                	// and rises one pixel every two frames. The modulo would restart it after it
                	// rose len*12 + 208 pixels, but updateScreen ends the screen before that.
                	drawScrollLines(g, textLines, 8,
                            208 - (int) (elapsedTicks / 2L) % (textLines.length
                                    * 12 + 208), 3, 0, Graphics.TOP | Graphics.LEFT);
                }
                
                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                // Blacks out the top 115 pixels over the text, so the scroll is visible only below
                // them; the frame image is drawn on top.
                g.fillRect(0, 0, 176, 115);
                if (frameImage != null)
                {
                    g.drawImage(frameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }

                return;

            case 7:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
				// The graph width is the last x value times 3. period is the number of frames per
				// step: graphWidth / 5 frames to draw the graph at 5 pixels per frame, then 75
				// frames of text. With a last x of 28, the width is 84 and period is 16 + 75 = 91.
				int graphWidth = 3 * graphPoints[graphPoints.length - 2];
				int period = graphWidth / 5 + 75;
				// Position inside the current credits step: first the line graph, then the fading text
				int phase = (int) (elapsedTicks % (period * stepLengths.length) % period);

                // Graph part of the step. It starts at the screen middle, y 104, is centered
                // horizontally, and is clipped to phase*5 pixels so it grows 5 pixels per frame.
                if (phase <= graphWidth / 5)
                {
                    g.setColor(37119);
                    int startX = (176 - graphWidth) / 2;
                    int startLine = 0;
                    int prevX = startX;
                    int prevY = 104;

                    g.setClip(startX, 0, phase * 5, 208);
                    for (int index = 0; index < graphPoints.length / 2; index++)
                    {
                        int nextX = startX + graphPoints[index * 2] * 3;
                        int nextY = 104 - graphPoints[index * 2 + 1] * 3;
                        g.drawLine(prevX, prevY, nextX, nextY);
                        g.drawLine(prevX, prevY + 1, nextX, nextY + 1);

                        // Points past the clip edge would not show, so the loop stops at the first
                        // point beyond it.
                        if (nextX >= phase * 5 + startX)
                        {
                            return;
                        }

                        prevX = nextX;
                        prevY = nextY;
                    }

                    return;
                }

                // Text part of the step, with t = phase - graphWidth/5. For t under 16 the gray
                // rises by 0x111111 per frame, from black to white at t 15. It stays white until t
                // 59 and then falls by the same step. It reaches black at t 74, the last frame of
                // the step, because phase stops at period - 1.
                if (phase - graphWidth / 5 < 16)
                {
                	g.setColor((phase - graphWidth / 5) * 1118481);
                }
                else if (phase - graphWidth / 5 < 60)
                {
                	g.setColor(16777215);
                }
                else
                {
                	g.setColor(16777215
                            - ((phase - graphWidth / 5) - 59)
                            * 1118481);
                }

                int firstLine = 0;
				
				// Adds up the line counts of earlier steps to find the first line of this step.
				// The step is the frame count modulo the length of all eight steps, divided by
				// period.
				for (int index = 0; index < elapsedTicks % (period * stepLengths.length) / period; index++)
                {
                	firstLine += stepLengths[index];
                }
				
				int lineCount = stepLengths[(int) (elapsedTicks % (period * stepLengths.length) / period)];
				
				int drawY = (208 - ((lineCount - 1) * 13 + 9)) / 2;

				for (int index = 0; index < lineCount; index++)
                {
                	TextRenderer.drawBytes(g, 0, textLines[index + firstLine], 88, drawY + index * 13,
                			Graphics.TOP | Graphics.HCENTER);
                }
				
                return;

            case 8:
                fillPanel(g, 0, 0, 176, 208, true, 0);
                // MUSIC is right-aligned at x 88 and the state is left-aligned at x 98, leaving a
                // 10-pixel gap.
                TextRenderer.drawStyledText(g, 1, "MUSIC", 88, 104,
                		Graphics.TOP | Graphics.RIGHT);
                
                if (musicOn)
                {
                	TextRenderer.drawStyledText(g, 1, helpTexts[15], 98, 104,
                			Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                	TextRenderer.drawStyledText(g, 1, helpTexts[16], 98, 104,
                			Graphics.TOP | Graphics.LEFT);
                }
                
                return;

            case 10:
                // Each slot takes half the screen, 104 pixels, starting at slot * 104. The while
                // loop draws slots 0 and 1 and then returns, so this case never falls into case
                // 12.
                int slot = 0;
                fillPanel(g, 0, 0, 176, 208, true, 0);

                while (true)
                {
                    if (slot >= 2)
                    {
                        return;
                    }

                    g.setColor(16777215);
                    if (campaignSlots[slot * 2] == -1)
                    {
                    	TextRenderer
                                .drawStyledText(g,
                                		0,
                                        "Empty",
                                        88,
                                        slot * 208
                                                / 2
                                                + 20
                                                + 9
                                                + 4,
                                        Graphics.TOP | Graphics.HCENTER);
                    }
                    else
                    {
                    	// The stored level is shown as a campaign number. Values above 18 lose 3
                    	// and others gain 1, so 5 shows as 6 and 20 shows as 17.
                    	TextRenderer
                                .drawStyledText(
                                		g,
                                		0,
                                        "   " + (campaignSlots[slot * 2] > 18 ? campaignSlots[slot * 2] - 3
                                                : campaignSlots[slot * 2] + 1),
                                        88,
                                        slot * 208
                                                / 2
                                                + 20
                                                + 9
                                                + 4 + 1, Graphics.TOP | Graphics.LEFT);
                        // A turn of 0 prints no number, and the label beside it then reads
                        // Prelude, centered, instead of Turn, right-aligned.
                        if (campaignSlots[slot * 2 + 1] != 0)
                        {
                        	TextRenderer
                                    .drawStyledText(
                                    		g,
                                    		0,
                                            "   " + campaignSlots[slot * 2 + 1],
                                            88,
                                            slot * 208
                                                    / 2
                                                    + 20
                                                    + 26
                                                    + 1, Graphics.TOP | Graphics.LEFT);
                        }
                        	TextRenderer.drawStyledText(g, 0, "Campaign", 88, slot * 208 / 2
                                            + 20 + 9
                                            + 4, Graphics.TOP | Graphics.RIGHT);
                        	TextRenderer.drawStyledText(g, 0,
                                    							campaignSlots[slot * 2 + 1] == 0 ? "Prelude" : "Turn",
                                            88,
                                            slot * 208
                                                    / 2
                                                    + 20
                                                    + 26,
                                            Graphics.TOP | (campaignSlots[slot * 2 + 1] == 0
                                                    ? Graphics.HCENTER : Graphics.RIGHT));
                    }

                    if (slot == selectedIndex)
                    {
                        // The frame of the selected slot blinks, changing color every 5 frames.
                        if (elapsedTicks % 10L < 5L)
                        {
                        	g.setColor(16711680);
                        }
                        else
                        {
                        	g.setColor(16699249);
                        }
                    }
                    else
                    {
                    	g.setColor(8947848);
                    }

                    g.setClip(0, 0, 176, 208);
                    // Four bars and a small square draw the slot frame at offset slot * 104. They
                    // leave a gap along the top, from x 20 to 124, where the PROGRESS label is
                    // drawn.
                    g.fillRect(124, 24 + slot * 208 / 2, 32, 2);
                    g.fillRect(156, 24 + slot * 208 / 2, 2, 35);
                    g.fillRect(16, 59 + slot * 208 / 2, 142, 2);
                    g.fillRect(16, 24 + slot * 208 / 2, 2, 35);
                    g.fillRect(18, 24 + slot * 208 / 2, 2, 2);
                    if (slot == selectedIndex)
                    {
                    	TextRenderer.drawStyledText(g, 2,
                                "PROGRESS" + (slot == 0 ? " ONE" : " TWO"),
                                24, slot * 208
                                        / 2 + 20,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                    	TextRenderer.drawStyledText(g, 1,
                                "PROGRESS" + (slot == 0 ? " ONE" : " TWO"),
                                24, slot * 208
                                        / 2 + 20,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    ++slot;
                }
                
            case 12:
            	g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                if (frameImage != null)
                {
                	g.drawImage(frameImage, 0, 51, Graphics.LEFT | Graphics.TOP);
                	// The text color is 0x111111 times tick/4, capped at white. It brightens every
                	// 4 frames and is white from tick 60, the point where updateScreen leaves.
                	drawOutlinedText(g, "GAME OVER", 88, 104, Math
                                .min(16777215, 1118481 * ((int) elapsedTicks / 4)),
                                0, Graphics.TOP | Graphics.HCENTER);
                }

                return;
            default:
                return;
        }
    }

    /**
     * Draws the help screen for helpPage on a plain black panel.
     */
    private void drawPage(Graphics g)
    {
        fillPanel(g, 0, 0, 176, 208, false, 0);
        TextRenderer.drawTextLine(g, 1, helpTexts[helpPage], 8, 8,
        		Graphics.LEFT | Graphics.TOP);
        if (helpPage == 0)
        {
        	// Page 0 offers two choices; the chosen one is drawn with style 2 and the other with
        	// style 1.
        	TextRenderer.drawStyledText(g, cursor == 0 ? 2 : 1,
                    helpTexts[1], 88, 74, Graphics.TOP | Graphics.HCENTER);
        	TextRenderer.drawTextLine(
        			g,
        			cursor == 0 ? 1 : 2,
                    helpTexts[3],
                    88,
                    134,
                    Graphics.BOTTOM | Graphics.HCENTER);
            
        }
        else if (helpPage == 3)
        {
            // Page 3 lists the five section headings, the even helpTexts from 4 to 12, 29 pixels
            // apart. Heading k is highlighted when cursor is k.
            for (int index = 4; index < 14; index += 2)
            {
            	TextRenderer.drawTextLine(g, (index - 4) / 2 == cursor ? 2 : 1,
                        helpTexts[index], 88, 44 + (index - 4) / 2 * 29,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        else
        {
            g.setClip(0, 0, 176, 208);
            // Other pages show textLines starting at selectedIndex. The counter shows page
            // selectedIndex / pageSize + 1 out of the line count divided by pageSize, rounded up.
            // For example, 25 lines at 11 per page give 3 pages, and selectedIndex 11 is page 2.
            drawLines(g, textLines, 8, 38, 150, 4, selectedIndex,
            		Graphics.LEFT | Graphics.TOP);

            TextRenderer
                    .drawStyledText(g,
                    		0,
                            (selectedIndex / pageSize + 1)
                                    + " / "
                                    + (textLines.length / pageSize
                                            + (textLines.length % pageSize == 0 ? 0 : 1)),
                                    88, 204, Graphics.BOTTOM
                                    | Graphics.HCENTER);
        }
    }

    /**
     * Panels drawn this way use a 16-pixel border, the same as the tile size.
     */
    public static void fillPanel(Graphics g, int x, int y, int width,
            int height, boolean textured, int fillColor)
    {
        drawFramedPanel(g, x, y, width, height, 16, textured, fillColor);
    }

    /**
     * First fills the area, either with 16-pixel tiles taken from source x 198 of tileImage or
     * with a solid color. Then it draws edge tiles and the four corners over it, and finally
     * resets the clip to the full screen. Edges are drawn only on sides longer than twice
     * borderSize.
     */
    public static void drawFramedPanel(Graphics g, int x, int y, int width,
            int height, int borderSize, boolean textured, int fillColor)
    {
        // Draw panel background
    	int tileX;
		int tileY;
    	
    	if (textured)
        {
            tileX = x;
            do
            {
                if (tileX - x >= width)
                {
                    break;
                }

                tileY = y;

                do
                {
                    if (tileY - y >= height)
                    {
                        break;
                    }

                    // Each tile is clipped to the panel, so the last row and column are cut off at
                    // the panel edge. Drawing the sheet at tileX - 198 places its source column
                    // 198 at tileX.
                    g.setClip(tileX, tileY, Math.min(width - tileX + x, 16),
                            Math.min(height - tileY + y, 16));
                    g.drawImage(tileImage, tileX - 198, tileY, Graphics.LEFT | Graphics.TOP);
                    tileY += 16;
                }
                while (true);

                tileX += 16;
            }
            while (true);
        }
        else
        {
            g.setClip(x, y, width, height);
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }

        int columns;
		int remainder;
		if (width > borderSize * 2)
        {
            // Full edge tiles between the corners. Width 176 gives (176 - 32) / 16 = 9 tiles, at x
            // 16 to 144. A leftover of under 16 pixels is covered by one more tile placed against
            // the far corner, overlapping the last full one.
            columns = (width - borderSize * 2) / 16;
            remainder = (width - borderSize * 2) % 16;

            for (int i = 0; i < columns; ++i)
            {
                // The bottom edge uses the same tile as the top, flipped vertically with 16384.
                drawImageRegionFlipped(g, tileImage, 252, 0, 16, 16, 0,
                		x + borderSize + 16 * i, y);
                drawImageRegionFlipped(g, tileImage, 252, 0, 16, 16, 16384,
                		x + borderSize + 16 * i, y + height - 16);
            }

            if (remainder != 0)
            {
                drawImageRegionFlipped(g, tileImage, 252, 0, 16, 16, 0, x
                        + width - 16 - borderSize, y);
                drawImageRegionFlipped(g, tileImage, 252, 0, 16, 16, 16384, x
                        + width - 16 - borderSize, y + height - 16);
            }
        }

        int rows;
		if (height > borderSize * 2)
        {
            rows = (height - borderSize * 2) / 16;
            remainder = (height - borderSize * 2) % 16;

            for (int i = 0; i < rows; ++i)
            {
            	// Side edges use the tile at source x 234; the right side is flipped horizontally
            	// with 8192.
            	drawImageRegionFlipped(g, tileImage, 234, 0, 16, 16, 0, x,
                        y + borderSize + 16 * i);
            	drawImageRegionFlipped(g, tileImage, 234, 0, 16, 16, 8192,
                        x + width - 16, y + borderSize + 16 * i);
            }

            if (remainder != 0)
            {
                drawImageRegionFlipped(g, tileImage, 234, 0, 16, 16, 0, x, y
                        + height - 16 - borderSize);
                drawImageRegionFlipped(g, tileImage, 234, 0, 16, 16, 8192, x
                        + width - 16, y + height - 16 - borderSize);
            }
        }

        // Corners come from source x 180, using the four flip combinations. On a panel shorter
        // than borderSize they shrink to the panel height so they stay inside it.
        int cornerSize = Math.min(height, borderSize);
        drawImageRegionFlipped(g, tileImage, 180, 0, cornerSize, cornerSize, 0, x, y);
        drawImageRegionFlipped(g, tileImage, 180, 0, cornerSize, cornerSize, 8192, x
                + width - cornerSize, y);
        drawImageRegionFlipped(g, tileImage, 180, 0, cornerSize, cornerSize, 16384, x, y
                + height - cornerSize);
        drawImageRegionFlipped(g, tileImage, 180, 0, cornerSize, cornerSize, 24576, x
                + width - cornerSize, y + height - cornerSize);
        // drawImageRegionFlipped leaves the clip on the last tile, so it is reset here for later
        // drawing.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Same as drawImageRegionFlipped, using the shared tileImage.
     */
    public static void drawImageRegion(Graphics g, int srcX, int srcY,
            int width, int height, int transform, int destX,
            int destY)
    {
        drawImageRegionFlipped(g, tileImage, srcX, srcY, width, height,
                transform, destX, destY);
    }

    /**
     * Draws a region of the image at the destination, mirrored according to the
     * Nokia DirectGraphics flip flags in transform.
     */
    public static void drawImageRegionFlipped(Graphics g, Image image, int srcX, int srcY, int width,
            int height, int transform, int destX, int destY)
    {
        // Draws the whole image, offset so the source region lands at the destination, and relies
        // on this clip to cut away the rest. The clip is left set for the caller.
        g.setClip(destX, destY, width, height);

        if (transform == 0)
        {
            g.drawImage(image, destX - srcX, destY - srcY,
            		Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            if ((transform & 8192) != 0)
            {
                // DirectGraphics mirrors the whole image, so the source coordinates of the region
                // are mirrored too. In an image 100 pixels wide, a 16-pixel region at x 10 sits at
                // 100 - 10 - 16 = 74 after a horizontal flip.
                srcX = image.getWidth() - srcX - width;
            }

            if ((transform & 16384) != 0)
            {
                srcY = image.getHeight() - srcY - height;
            }

            DirectUtils.getDirectGraphics(g).drawImage(image, destX - srcX, destY - srcY, 0, transform);
        }
    }

    public static void drawTitleBar(Graphics g, String text, int y)
    {
        // The 19-pixel panel starts 9 pixels above y. Its height is below 32, so it is drawn as
        // corners and edge tiles only. The text goes at y-4, centred.
        fillPanel(g, 0, y - 4 - 5, 176, 19, true, 0);
        TextRenderer.drawStyledText(g, 0, text, 88, y - 4, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Remembers the old screen id, restarts elapsedTicks at 0 and does the one-time setup for the
     * new screen. Callers that also set cursor do so after this call.
     */
    private void setScreen(short screen)
    {
        previousScreenId = screenId;
        screenId = screen;
        elapsedTicks = 0L;
        switch (screenId)
        {
            case 2:
                // The two menu images are loaded only when the arrow image is missing; normally
                // the splash has already loaded both.
                if (arrowImage == null)
                {
                    arrowImage = loadImage(13);
                    mapImage = loadImage(0);
                }

                midiResource = "/0.mid";
                // The player is closed and reopened with /0.mid only when coming from screen 5 or
                // 1; from any other screen the current player is kept.
                if (previousScreenId == 5 || previousScreenId == 1)
                {
                	pauseMusic();
                	releaseMusic();
                	loadMusic();
                }

                if (musicOn)
                {
                	playMusic();
                }
                break;

            case 3:
                // Help opens on page 0 with its first choice selected.
                helpPage = cursor = 0;
                pageSize = 11;
                break;

            case 6:
                // Resources 9 and 48 are among those loadResource keeps, so these screens can be
                // shown more than once.
                frameImage = loadImage(9);
                textLines = TextRenderer.wrapText(0, storyTexts[4], 166);
                break;

            case 7:
                // Credits are wrapped at full screen width, and stepLengths counts these wrapped
                // lines.
                textLines = TextRenderer.wrapText(0, helpTexts[14], 176);
                break;

            case 10:
                selectedIndex = 0;
                // The record store is read each time this screen opens.
                loadProgress();
                break;
                
            case 12:
                frameImage = loadImage(48);
                break;
        }
    }

    /**
     * Main loop, running at most one frame every 50 ms, about 20 per second. updateLogic runs
     * before updateScreen, so a screen chosen by a key gets its first timed update in the same
     * frame. serviceRepaints waits until paint is done before elapsedTicks advances.
     */
    public final void run()
    {
        long lastTime = System.currentTimeMillis();
        while (running)
        {
            if (paused)
            {
                Thread.yield();
            }
            else
            {
                updateLogic();
                updateScreen();
                repaint();
                serviceRepaints();
                elapsedTicks++;

                // Waits out the rest of the 50 ms; if a frame already took longer, the next one
                // starts at once.
                while (System.currentTimeMillis() - lastTime < 50L)
                {
                    Thread.yield();
                }

                lastTime = System.currentTimeMillis();
            }
        }

        // Reached only after stopGame clears running; the app is then ended through Kiel.instance.
        Kiel.instance.destroyApp(true);
    }

    /**
     * Does the timed work for the current screen: staged loading, screen changes after a fixed
     * time, and polling the battle for its next command. run calls it every frame, after
     * updateLogic.
     */
    private void updateScreen()
    {
        switch (screenId)
        {
            case 0:
                // Loading is spread over ticks 11, 22, 33 and 44 so the title stays on screen
                // while each step runs. At tick 63 the title image is dropped and the sound prompt
                // opens.
                if (elapsedTicks == 11L)
                {
                    campaignSlots = new int[]{-1, -1, -1, -1};
                    return;
                }

                if (elapsedTicks == 22L)
                {
                    mapImage = loadImage(0);
                    return;
                }

                if (elapsedTicks == 33L)
                {
                    arrowImage = loadImage(13);
                    return;
                }

                if (elapsedTicks == 44L)
                {
                    tileImage = loadImage(40);
                    return;
                }

                if (elapsedTicks == 63L)
                {
                    titleImage = null;
                    setScreen((short) 1);
                    return;
                }

                return;

            case 1:
            default:
                return;

            case 2:
                return;

            case 3:
                return;

            case 4:
                if (elapsedTicks == 11L)
                {
                    if (battleScreen == null)
                    {
                        battleScreen = new BattleScreen();
                    }

                    // menuMode 2 keeps whatever level the battle already has.
                    if (menuMode == 0)
                    {
                    	battleScreen.setLevel(0);
                    }
                    else if (menuMode == 1)
                    {
                        battleScreen.setLevel(campaignSlots[selectedIndex * 2]);
                    }

                    battleScreen.prepare();
                    return;
                }

                if (elapsedTicks == 22L)
                {
                	battleScreen.begin();
                    if (menuMode == 0)
                    {
                    	battleScreen.startBattle();
                        return;
                    }

                    if (menuMode == 1)
                    {
                    	// The second argument is true when the slot's turn is not 0, the case the
                    	// progress screen labels Turn rather than Prelude.
                    	battleScreen.startCampaign(selectedIndex, campaignSlots[selectedIndex * 2 + 1] != 0);
                        return;
                    }

                    if (menuMode == 2)
                    {
                    	battleScreen.startDuel();
                        return;
                    }

                    return;
                }

                if (elapsedTicks == 33L)
                {
                	battleScreen.step();
                    return;
                }

                if (elapsedTicks == 44L)
                {
                    BattleScreen.loadAssets();
                    return;
                }

                if (elapsedTicks == 55L)
                {
                    BattleScreen.releaseAssets();
                    return;
                }

                // Picks the story shown before battle according to terrain; a loaded saved game,
                // and any other terrain, get no story. The four frame images used here are among
                // the resources loadResource keeps.
                if (elapsedTicks == 66L)
                {
                    if (menuMode == 1)
                    {
                        textLines = null;
                        return;
                    }

                    if (battleScreen.getTerrain() == 0)
                    {
                        frameImage = loadImage(10);
                        textLines = TextRenderer.wrapText(0, storyTexts[0], 160);
                        return;
                    }

                    if (battleScreen.getTerrain() == 6)
                    {
                        frameImage = loadImage(8);
                        textLines = TextRenderer.wrapText(0, storyTexts[1], 160);
                        return;
                    }

                    if (battleScreen.getTerrain() == 11)
                    {
                        frameImage = loadImage(7);
                        textLines = TextRenderer.wrapText(0, storyTexts[2], 160);
                        return;
                    }

                    if (battleScreen.getTerrain() == 13)
                    {
                        frameImage = loadImage(6);
                        textLines = TextRenderer.wrapText(0, storyTexts[3], 160);
                        return;
                    }

                    // If frameImage is also null, screen 9 moves on to battle at its first update.
                    textLines = null;
                    return;
                }

                if (elapsedTicks != 80L)
                {
                    return;
                }

                // At tick 80 the bar is full. The story screen opens, and the battle tune for this
                // terrain replaces the menu tune; the old player is closed first because loadMusic
                // loads only when no player exists.
                setScreen((short) 9);
                midiResource = "/" + getMusicIndex(battleScreen.getTerrain()) + ".mid";
                pauseMusic();
                releaseMusic();
                loadMusic();
                if (musicOn)
                {
                	playMusic();
                    return;
                }

                return;

            case 5:
				// Polled every frame. Command 2 leads to game over, 6 returns to the menu with the
				// cursor on entry 4, which opens the progress screen, 3 shows the final story, 1
				// loads a duel, and 5 opens help.
				int command = battleScreen.getCommand();
				if (command == 2)
                {
                    setScreen((short) 12);
                    return;
                }

                if (command == 6)
                {
                    setScreen((short) 2);
                    cursor = 4;
                    return;
                }

                if (command == 3)
                {
                	setScreen((short) 6);
                    return;
                }

                if (command == 1)
                {
                    menuMode = 2;
                    setScreen((short) 4);
                    return;
                }

                if (command == 5)
                {
                    // The first command 5 opens help with helpFromBattle set, so Cancel on help
                    // page 0 returns to battle. The next command 5 after that calls confirm(HELP)
                    // and clears the flag.
                    if (!helpFromBattle)
                    {
                        setScreen((short) 3);
                        helpFromBattle = true;
                        return;
                    }

                    battleScreen.confirm(BattleScreen.HELP);
                    helpFromBattle = false;
                    return;
                }

                // Any other command value reaches endTurn, in every frame it is returned.
                battleScreen.endTurn();
                return;

            case 6:
                // Ends when Cancel has cleared the frame image or when the scroll is done. At
                // tick/2 = 104 + 12 * lines the text top is at 104 - 12 * lines, so its last line
                // ends above y 104, hidden under the black top 115 pixels.
                if (frameImage == null
                        || elapsedTicks / 2L > 103 + textLines.length * 12
                )
                {
                    frameImage = null;
                    setScreen((short) 2);
                    // Back on the menu with cursor 5, the entry that starts a new battle.
                    cursor = 5;
                    textLines = null;
                    return;
                }

                return;

            case 7:
                return;

            case 8:
                return;

            case 9:
                if (frameImage == null
                        || elapsedTicks / 2L > 103 + textLines.length * 12
                )
                {
                    frameImage = null;
                    setScreen((short) 5);
                    textLines = null;
                    return;
                }

                return;

            case 10:
                return;
                
            case 12:
                // Game over lasts 60 frames, about 3 seconds, unless Cancel clears frameImage
                // first.
                if (frameImage == null || elapsedTicks > 60)
                {
                	frameImage = null;
                	setScreen((short) 2);
                	cursor = 4;
                	textLines = null;
                	return;
                }
            	return;
                
        }
    }

    /**
     * Maps a terrain number to one of the MIDI files /1.mid to /4.mid played in battle. Terrains
     * not listed, including negative values, get 4.
     */
    private static int getMusicIndex(int terrain)
    {
        switch (terrain)
        {
            case 0:
            case 5:
            case 8:
            case 14:
            case 20:
                return 1;

            case 1:
            case 2:
            case 4:
            case 9:
            case 11:
            case 13:
                return 2;

            case 6:
            case 7:
            case 12:
            case 15:
            case 17:
                return 3;

            default:
                return 4;
        }
    }

    /**
     * Only the resources that loadResource keeps can be loaded twice; for any other index,
     * loadResource returns null on a second call.
     */
    public static Image loadImage(int imageIndex)
    {
        byte[] data = loadResource(imageIndex);
        return Image.createImage(data, 0, data.length);
    }

    public static Image createImage(byte[] data)
    {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Replaces the colours listed in paletteFrom with those in paletteTo inside
     * the PLTE chunk of an indexed PNG and creates the image.
     */
    public static Image decodeImage(byte[] data)
    {
    	// Changes the palette bytes of data in place, so the caller's array holds the new colors
    	// afterwards. Returns null for anything that is not an indexed-color PNG or that fails to
    	// parse.
    	try
        {
            // In a PNG, byte 25 is the IHDR color type, which follows the 8-byte signature, the
            // chunk length and tag, and the width, height and bit depth. A value of 3 means
            // indexed color.
            if (data[25] != 3)
            {
                return null;
            }

            int paletteStart = 0;
			
			// Looks for the ASCII tag PLTE. If it is not found, paletteStart stays 0, the length
			// read below uses a negative index, and the resulting exception makes the method
			// return null.
			for (int index = 25; index < data.length; ++index)
            {
                if (data[index] == 80 && data[index + 1] == 76 && data[index + 2] == 84 && data[index + 3] == 69)
                {
                    paletteStart = index;
                    break;
                }
            }

            // This is the 4-byte big-endian chunk length just before the tag: the palette size in
            // bytes, three per entry.
            int paletteLen = data[paletteStart - 4 + 1] << 16 & 0xFF0000 | data[paletteStart - 4 + 2] << 8 & 0xFF00
            		| data[paletteStart - 4 + 3] & 0xFF | data[paletteStart - 4] << 24 & 0xFF000000;

            // The first entry begins 4 bytes after paletteStart, past the tag. After that each RGB
            // entry is 3 bytes, and the last one starts 3 bytes before paletteStart + 4 + paletteLen.
            int step = 4;
            int pos;

            // Walks the entries. pos is paletteStart + 4 for the first one, then grows by 3 each
            // time, as long as it stays below paletteStart + 4 + paletteLen.
            for (int entry = paletteStart; (pos = entry + step) < paletteStart + 4 + paletteLen; entry = pos, step = 3)
            {
                for (int color = 0; color < paletteFrom.length; ++color)
                {
                    if (data[pos] == extractColorChannel(paletteFrom[color], 0) && data[pos + 1] == extractColorChannel(paletteFrom[color], 1) && data[pos + 2] == extractColorChannel(paletteFrom[color], 2))
                    {
                    	data[pos] = extractColorChannel(paletteTo[color], 0);
                        data[pos + 1] = extractColorChannel(paletteTo[color], 1);
                        data[pos + 2] = extractColorChannel(paletteTo[color], 2);
                        // Ends the search for this entry after a match, so a replaced color is
                        // never compared with later paletteFrom entries.
                        color = paletteFrom.length + 1;
                    }
                }
            }

            // The chunk's CRC covers its tag and palette, so it is written anew for the new
            // colours: a decoder that checks it would refuse the image.
            CRC32 crc = new CRC32();
            crc.update(data, paletteStart, 4 + paletteLen);
            for (int index = 0; index < 4; index++)
            {
                // The CRC follows the palette bytes, most significant byte first: index 0 takes
                // bits 24 to 31.
                data[paletteStart + 4 + paletteLen + index] = (byte) (crc.getValue() >> 24 - 8 * index);
            }

            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Loads all packed resources from /p.dat on first use and returns the requested one.
     * Resources other than the kept images are released after being handed out.
     */
    public static byte[] loadResource(int resourceIndex)
    {
        // Holds the five ASCII digits of each resource length.
        byte[] lengthBytes = new byte[5];

        if (resourceData == null)
        {
            // Built only once. If reading fails, the array stays allocated but partly empty, and
            // later calls do not read the file again.
            resourceData = new byte[49][];
			
			try
            {
                // /p.dat holds the resources back to back. Each one is a five-character decimal
                // length followed by that many bytes.
                // readFully, because a jar's stream may hand out fewer bytes than a read asks for.
                DataInputStream dataStream = new DataInputStream(spacer.getClass().getResourceAsStream("/p.dat"));

                for (int index = 0; index < resourceData.length; ++index)
                {
                    dataStream.readFully(lengthBytes);
                    int length = Integer.parseInt(new String(lengthBytes));
                    resourceData[index] = new byte[length];
                    dataStream.readFully(resourceData[index]);
                    // Each resource is reordered by permuteBytes right after it is read, before
                    // anything uses it.
                    permuteBytes(resourceData[index], length);
                }

                dataStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        byte[] resourceDataBytes = resourceData[resourceIndex];
        // Indexes 6 to 10 and 48, the frame images loaded on the story and game over screens, stay
        // cached. Any other entry is dropped after this call so its memory can be freed, and
        // asking for it again returns null.
        if ((resourceIndex != 6)
        		&& (resourceIndex != 7)
				&& (resourceIndex != 8)
				&& (resourceIndex != 9)
				&& (resourceIndex != 10)
				&& (resourceIndex != 48))
        {
            resourceData[resourceIndex] = null;
        }

        return resourceDataBytes;
    }

    /**
     * Restores the original order of the scrambled leading and trailing bytes of a resource.
     */
    private static void permuteBytes(byte[] data, int length)
    {
        // Needs a length of at least 8. The first 8 bytes come out in the order 4, 0, 5, 1, 6, 2,
        // 7, 3 of the input. For the four bytes starting at length - 8, the three swaps turn a, b,
        // c, d into c, a, d, b.
        byte[] backup = new byte[8];
        System.arraycopy(data, 0, backup, 0, 8);
        data[0] = backup[4];
        data[1] = backup[0];
        data[2] = backup[5];
        data[3] = backup[1];
        data[4] = backup[6];
        data[5] = backup[2];
        data[6] = backup[7];
        data[7] = backup[3];
        byte temp = data[length - 8];
        data[length - 8] = data[length - 8 + 1];
        data[length - 8 + 1] = temp;
        temp = data[length - 8 + 2];
        data[length - 8 + 2] = data[length - 8 + 3];
        data[length - 8 + 3] = temp;
        temp = data[length - 8];
        data[length - 8] = data[length - 8 + 3];
        data[length - 8 + 3] = temp;
    }

    private static int mapKeyCode(int keyCode)
    {
        // Nokia key codes: -6 and -7 are the soft keys, -5 is centre, and -1..-4 are up, down,
        // left and right, with number keys 5, 2, 8, 4 and 6 doing the same. Results are 0 up, 1
        // down, 2 left, 3 right, 4 left soft, 5 right soft, 6 zero, 7 select, 8 star and 9 pound.
        switch (keyCode)
        {
            case -6:
            	return 4;
            case -7:
            	return 5;
            case -5:
            case KEY_NUM5:
            	return 7;
            case -2:
            case KEY_NUM8:
                return 1;
            case -3:
            case KEY_NUM4:
            	return 2;
            case -4:
            case KEY_NUM6:
            return 3;
            case -1:
            case KEY_NUM2:
            	return 0;
            default:
                // -1 is also the value keyAction uses for no key.
                return -1;
            case KEY_POUND:
                return 9;
            case KEY_STAR:
                return 8;
            case KEY_NUM0:
                return 6;
        }
    }

    /**
     * Acts on keyAction for the current screen, mostly by moving cursors or calling setScreen,
     * then replaces keyAction with nextAction.
     */
    private synchronized void updateLogic()
    {
        // Each key press is handled once; only the battle screen may pass a key on to the next frame
        // The key handlers wait for this frame's logic, so a press that comes meanwhile is set after
        // nextAction and is not lost.
        int nextAction = -1;

        switch (screenId)
        {
            case 1:
                // Either answer goes to the menu. setScreen(2) then loads the menu tune, because
                // the previous screen is 1, and plays it only when music was chosen.
                if (keyAction == 4)
                {
                    musicOn = true;
                    setScreen((short) 2);
                }
                else if (keyAction == 5)
                {
                    musicOn = false;
                    setScreen((short) 2);
                }
                break;

            case 2:
                if (keyAction == 2)
                {
                    // Left moves to the next entry and right to the previous one, wrapping among
                    // six; from 0, right gives (0 + 5) % 6 = 5.
                    cursor = (cursor + 1) % 6;
                }
                else if (keyAction == 3)
                {
                    cursor = (cursor + 5) % 6;
                }
                else if (keyAction == 7)
                {
                	switch (cursor)
                    {
                        case 0:
                            stopGame();
                            break;

                        case 1:
                            setScreen((short) 7);
                            break;

                        case 2:
                        	setScreen((short) 3);
                        	break;

                        case 3:
                            setScreen((short) 8);
                            break;

                        case 4:
                            setScreen((short) 10);
                            break;

                        case 5:
                            menuMode = 0;
                            setScreen((short) 4);
                    }
                }
                
                break;

            case 3:
                if (keyAction == 0)
                {
                    // On text pages, up and down move a whole page, but only while the new first
                    // line stays between 0 and the last line. On page 0 both keys switch between
                    // the two choices, and on page 3 they cycle through the five headings.
                    if ((helpPage == 1 || helpPage > 3) && selectedIndex - pageSize >= 0)
                    {
                        selectedIndex -= pageSize;
                    }
                    else if (helpPage == 0)
                    {
                        cursor = (cursor + 1) % 2;
                    }
                    else if (helpPage == 3)
                    {
                        cursor = (cursor + 4) % 5;
                    }
                }
                else if (keyAction == 1)
                {
                    if ((helpPage == 1 || helpPage > 3) && selectedIndex + pageSize <= textLines.length - 1)
                    {
                        selectedIndex += pageSize;
                    }
                    else if (helpPage == 0)
                    {
                        cursor = (cursor + 1) % 2;
                    }
                    else if (helpPage == 3)
                    {
                        cursor = (cursor + 1) % 5;
                    }
                }
                else if (keyAction == 5)
                {
                    // Cancel goes up one level. A section goes back to the list, and pages 1 and 3
                    // go back to page 0 with the cursor on the choice that led there (1 / 2 is 0,
                    // 3 / 2 is 1). Page 0 leaves help.
                    if (helpPage == 0)
                    {
                        if (helpFromBattle)
                        {
                            setScreen((short) 5);
                        }
                        else
                        {
                            setScreen((short) 2);
                            cursor = 2;
                        }
                    }
                    else if (helpPage > 3)
                    {
                        helpPage = 3;
                    }
                    else
                    {
                        cursor = helpPage / 2;
                        helpPage = 0;
                    }
                }
                else if (keyAction == 7)
                {
                    if (helpPage == 0)
                    {
                        // Select on page 0 gives page 1 or 3. Page 3 is a list and needs no text,
                        // so only page 1 goes on to wrap its body, helpTexts[2]. On page 3, Select
                        // opens the section at 4 + 2 * cursor, with its body taken from the next
                        // index.
                        helpPage = 1 + cursor * 2;
                        cursor = 0;

                        if (helpPage != 1)
                        {
                            break;
                        }
                    }
                    else if (helpPage == 3)
                    {
                    	helpPage = 4 + cursor * 2;
                    }
                    else
                    {
                    	break;
                    }

                    textLines = TextRenderer.wrapText(0, helpTexts[helpPage + 1], 160);
                    selectedIndex = 0;
                }

                break;

            case 7:
                if (keyAction != 5)
                {
                    break;
                }

                setScreen((short) 2);
                break;
                
            case 5:
            	// This is the only place nextAction is set, from the battle's own key handling.
            	nextAction = battleScreen.handleKey(keyAction);
            	break;

            case 6:
            case 9:
            case 12:
                // Cancel skips story and game over. With frameImage null, updateScreen leaves the
                // screen in the same frame.
                if (keyAction == 5)
                {
                    frameImage = null;
                    textLines = null;
                }
                break;

            case 8:
                if (keyAction == 7)
                {
                	toggleMusic();
                }
                else
                {
                    if (keyAction == 5)
                    {
                        setScreen((short) 2);
                    }

                }
                break;

            case 10:
                if (keyAction == 0 || keyAction == 1)
                {
                    // Up and down switch between slot 0 and slot 1.
                    selectedIndex ^= 1;
                    break;
                }

                if (keyAction == 5)
                {
                    setScreen((short) 2);
                    break;
                }

                // Select loads only a slot that has a stored level; empty slots hold -1.
                if (keyAction != 7 || campaignSlots[selectedIndex * 2] == -1)
                {
                    break;
                }

                menuMode = 1;
                setScreen((short) 4);
                break;

            default:
                break;
        }

        keyAction = nextAction;
    }

    /**
     * Closes the music first if it is on. Clearing running ends run's loop at its next check, and
     * run then ends the app.
     */
    private static void stopGame()
    {
        if (musicOn)
        {
        	pauseMusic();
        	releaseMusic();
        }

        running = false;
    }

    /**
     * Stores the mapped key for the next updateLogic. It is synchronized with updateLogic so the
     * value cannot change while a frame reads it.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        keyAction = mapKeyCode(keyCode);
    }

    public final synchronized void keyReleased(int keyCode)
    {
        // A release clears the pending key, so a press counts only if the key is still held when
        // the next frame's logic runs.
        keyAction = -1;
    }

    /**
     * @return the Nokia DirectGraphics flip flags for the given mirroring
     */
    public static int flipFlags(boolean horizontal, boolean vertical)
    {
        if (horizontal)
        {
            return vertical ? 24576 : 8192;
        }
        else
        {
            return vertical ? 16384 : 0;
        }
    }

    /**
     * Reads a value stored in one byte, or in two bytes when the high bit of the first is set.
     */
    public static short readCompactShort(DataInputStream in) throws Exception
    {
        // Values 0 to 127 take one byte. Larger values set the top bit of the first byte and keep
        // 15 bits, high part first; bytes 0x81 0x02 give (1 << 8) + 2 = 258.
        int firstByte = in.readUnsignedByte();
		return (firstByte & 128) == 0 ? (short) (firstByte & 127) : (short) (((firstByte & 127) << 8) + readUByte(in));
    }

    public static int readUShort(DataInputStream in) throws Exception
    {
        return in.readUnsignedShort();
    }

    public static int readUByte(DataInputStream in) throws Exception
    {
        return in.readUnsignedByte();
    }

    /**
     * Component 0 is red, 1 green and 2 blue of a 0xRRGGBB value, cast to a signed byte to match
     * the bytes of the PNG data. Any other component gives 0.
     */
    private static byte extractColorChannel(int rgb, int component)
    {
		switch (component)
        {
            case 0:
                return (byte) ((rgb & 0xFF0000) >> 16);
            
            case 1:
                return (byte) ((rgb & 0xFF00) >> 8);
            
            case 2:
                return (byte) (rgb & 0xFF);
        }
        return 0;
    }
    
	/**
	 * Opens midiResource only when no player exists. realize and prefetch are done here so a later
	 * start can begin at once, and a loop count of -1 repeats the tune without end. Failures are
	 * ignored.
	 */
	private static void loadMusic()
    {
		if (midiPlayer == null)
        {
            try
            {
            	InputStream stream = spacer.getClass().getResourceAsStream(midiResource);
                midiPlayer = Manager.createPlayer(stream, "audio/midi");
                midiPlayer.realize();
                midiPlayer.prefetch();
                midiPlayer.setLoopCount(-1);
                stream.close();
                System.gc();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static void playMusic()
    {
        if (midiPlayer == null)
        {
            loadMusic();
        }

        // If loading failed, the null player throws inside this try and nothing plays.
        try
        {
            // A started player is left alone, and stop returns a player to PREFETCHED so it can
            // start again.
            if (midiPlayer.getState() == Player.PREFETCHED)
            {
                midiPlayer.start();
            }
        }
        catch (Exception e)
        {
        }
    }

    private static void pauseMusic()
    {
        if (midiPlayer != null)
        {
            try
            {
                // stop keeps the player open; releaseMusic is needed to free it or to change the
                // tune.
                midiPlayer.stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static void releaseMusic()
    {
        if (midiPlayer != null)
        {
            // Setting the field to null lets the next loadMusic open midiResource again.
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    /**
     * Toggle music state
     */
    public static void toggleMusic()
    {
        // Turning music off closes the player, so turning it back on reopens the tune named by
        // midiResource.
        musicOn = !musicOn;

        if (musicOn)
        {
        	playMusic();
        }
        else
        {
            pauseMusic();
            releaseMusic();
        }
    }

    /**
     * @return True if music is enabled
     */
    public static boolean isMusicOn()
    {
        return musicOn;
    }

    /**
     * When the canvas is hidden the player is closed, not just stopped; showNotify reopens it
     * through playMusic.
     */
    protected final void hideNotify()
    {
        if (musicOn)
        {
            pauseMusic();
            releaseMusic();
        }
    }

    protected final void showNotify()
    {
        if (musicOn)
        {
        	playMusic();
        }
    }
}
