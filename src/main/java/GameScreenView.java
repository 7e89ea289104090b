/*
 * Draws every screen of the game onto a MIDP canvas. paint saves the Graphics in currentGraphics,
 * repaints the bottom status bar when asked, then hands off to paintState, which switches on
 * GameScreen.screenState to choose a screen routine. Static fields such as menuItems,
 * selectedItem, scrollTop, itemStyles, itemTexts, menuY, menuChanged, redrawBar, redrawIcons and
 * needsHudRedraw carry layout and redraw requests from one frame to the next. Framed screens go
 * through drawMenu, which wraps and spaces texts, and drawMenuItems, which draws a scrolling
 * window of items. The in-game HUD draws numbers by clipping one glyph cell out of a digit strip
 * image, so layoutHud must run before any HUD or time drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Отрисовка игровых экранов, меню и HUD
 */
public abstract class GameScreenView extends BaseCanvas {

    //----------------------------------------------vars
    static public int screenWidth, screenHeight, spritesPerLevel = 41;
    static public final int[] palette = {0x73A65D, 0xCBBB57, 0x8CACCD};
    /** Score tables: the race tracks, then the crash-mode tracks, then survival; rows per table. */
    static public final int TARGET_COUNT = 9, ARENA_COUNT = 3, MAX_SCORE_COUNT = 5;
    /** Bottom of the game logo on the menus. */
    static public int logoY;
    /**
     * Every screen reads its strings from this array by fixed index, so it must be filled before
     * the first paint; an index past its end throws instead of drawing nothing.
     */
    static public String[] texts = null; // массив текстов
    /**
     * paint sets this at the start of each frame. The private helpers that take no Graphics
     * parameter (drawDigit, drawTextField, drawMenuItems, menuHeight, drawMainMenu and the
     * settings screens) draw through it, so they only work during a paint call.
     */
    static public Graphics currentGraphics = null;
    /**
     * game, board and vehicle are read without null checks by the intro, in-game, pause and result
     * states, so they must be assigned before any of those states is painted.
     */
    public GameScreen game;
    public ScrollingLevel board;
    public Vehicle vehicle;
    /**
     * Of these emitters, drawGameFrame renders terrainSprites, wheelSprites and trailSprites at
     * the board scroll offset, and foregroundSprites unshifted.
     */
    public ParticleEmitter terrainSprites;
    public ParticleEmitter sideSprites;
    public ParticleEmitter topSprites;
    public ParticleEmitter bottomSprites;
    public ParticleEmitter wheelSprites;
    public ParticleEmitter frameSprites;
    public ParticleEmitter markerSprites;
    public ParticleEmitter gridSprites;
    public ParticleEmitter pointerSprites;
    public ParticleEmitter iconSprites;
    public ParticleEmitter trailSprites;
    public ParticleEmitter foregroundSprites;
    /**
     * drawProgressBar fills progress / progressMax of its width, so progressMax must be set
     * through setProgressMax before the loading screen draws the bar.
     */
    public int progress, progressMax;
    /**
     * Evaluated once, when the class initialises, from labelFontSize at that moment; with a 12
     * pixel font the progress bar is 4 pixels tall.
     */
    static public int barHeight = labelFontSize / 3;
    /**
     * Horizontal inset of the progress bar on each side of the screen; the outline is drawn 2
     * pixels further out.
     */
    private static int barMargin = 8;

    // визуальное меню
    static public int[] menuItems;
    /**
     * Index into menuItems that drawMenuItems highlights; drawSettingsMenu also compares it with
     * GameScreen.unlockedLevels to tell whether the chosen level is open.
     */
    static public int selectedItem = 0;
    /**
     * drawMenuItems shows items from scrollTop up to, but not including, scrollTop + visibleItems:
     * with 5 items, scrollTop 1 and visibleItems 3 it draws items 1 to 3 and shows both arrows.
     */
    static public int visibleItems = 3, scrollTop = 0;
    /**
     * Holds pairs of ints from splitText, one pair per wrapped line, passed to drawOffsetText.
     * drawMenu overwrites it, and state 200 draws texts[30] with whatever pairs are left in it, so
     * they must have been split from that text first.
     */
    static public int[] wrappedLines;
    /**
     * Drawn by drawStatusBar: topText aligned to the left of the bottom bar and bottomText aligned
     * to the right.
     */
    static public String topText, bottomText;
    /**
     * Offset added to texts indices 139 and 143 for the loading screen's two lines in state 900.
     */
    public int variant;
    /**
     * When true, drawMenu narrows the wrap width by half a font size and draws font-0 items
     * left-aligned, with image 13 beside them if it is loaded; state 530 sets it and this class
     * never resets it.
     */
    public boolean indented;
    /**
     * itemStyles and itemTexts run in parallel: itemStyles[k] is the font index for itemTexts[k].
     * Each screen builds both arrays again before calling drawMenu, and entries left at 0 use font
     * 0.
     */
    static public int[] itemStyles = null;
    static public String[] itemTexts = null;
    public boolean fullClear;
    //hints 
    public long lastTime;
    /**
     * hintText is the hint drawHints draws; pendingText keeps a non-forced hint that arrived while
     * a forced one was showing.
     */
    public String hintText, pendingText;
    /**
     * True while the shown hint was set with flag true; setHint will not let a non-forced hint
     * replace it until a null hint clears everything.
     */
    public boolean hintPending;
    /**
     * splitText pairs for hintText, computed in setHint against the screen width less one font
     * size.
     */
    private int[] hintLines;
    //bottomBar
    static public int topBarY, bottomBarHeight, cellSize, barInnerHeight, hudX;
    /**
     * Shown on the result and stats screens: firstName as the second text line and secondName
     * after the time.
     */
    public String secondName, firstName;
    /**
     * choice is formatted into texts[185] on one stats layout, savedY caches the loading screen's
     * menu bottom between frames, and slideOffset is the per-frame step passed to
     * board.scrollVertical while the board slides off screen.
     */
    public int choice, savedY, slideOffset = labelFontSize / 2;
    /**
     * drawStatusBar repaints the bottom bar only while this is true or the game is paused, and
     * clears it afterwards.
     */
    static public boolean needsHudRedraw;
    /**
     * Set by setHeaderFooter, drawn in the framed block of drawHeaderFooter.
     */
    private String headerText, footerText;
    /**
     * drawHud repaints the shot indicators only when redrawBar is set and the power-up icons only
     * when redrawIcons is set, clearing each afterwards; the top strip image is repainted only
     * when both are set.
     */
    static public boolean redrawBar = true, redrawIcons = true;
    /**
     * Every value except the two anchors comes from layoutHud. digitAnchor is the x where the
     * top-left time digits start, and leftAnchor, 2 pixels to its left, is where the clock icon is
     * right-aligned.
     */
    public int gapTop, barX, barWidth, iconX, iconY, barY, digitAnchor = 24, 
    leftAnchor = digitAnchor - 2, iconRowHeight;
    //things
    private Image[] digitImages;
    /**
     * digits is a 7-entry buffer that drawNumber fills with decimal digits, most significant
     * first; digitWidth and digitHeight hold the cell size of each strip.
     */
    private byte[] digitHeight, digitWidth, digits;
    /**
     * stripImage is the HUD background strip, also repainted behind icons to erase them; iconImage
     * is the slot icon column, drawn only in modes 3 and 4.
     */
    private Image stripImage, iconImage;
    //menu
    static public int menuY;
    /**
     * While true, drawMenu wraps and draws its texts and the screens repaint their background.
     * Most menu states clear it after one frame, so later frames only redraw the parts that
     * change.
     */
    static public boolean menuChanged;
    /**
     * List scroll state for drawList: scrollIndex is the first wrapped line shown, totalLines
     * counts every wrapped line, and visibleLines is recounted on each draw.
     */
    public int scrollIndex, totalLines, visibleLines;
    /**
     * lineRanges[k] holds the splitText pairs for lines[k], drawn with font styles[k].
     */
    private int[][] lineRanges;
    private int[] styles;
    private String[] lines;
    /**
     * Frame rectangle of the scrolling list, stored by setList.
     */
    private int listX, listY, listWidth, listHeight;

    //-------------------------------------//-----------------------------     

    // Инициализация размеров экрана
    public GameScreenView() {
        // The size is read once per instance into static fields, so every static helper uses the
        // size of the most recently built canvas.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void paintState(Graphics graphics) {
        // Each case is a screen state value set in GameScreen; any value not listed draws nothing.
        switch (GameScreen.screenState) {
            case 200:
            case 551:
                // States 200 and 551 keep the bottom bar out of the clip, so the full-canvas fill
                // below only blackens the area above it.
                graphics.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                setFontIndex(graphics, 2);
                // paint has already drawn the bottom bar before this point, so setting the flag
                // makes the next frame repaint the bar over this black screen.
                needsHudRedraw = true;
                if (GameScreen.screenState == 200) {
                    int textY = getHeight() / 4;
                    // wrappedLines holds one pair per line, so the index steps by 2 and each pair
                    // is passed whole to drawOffsetText.
                    for (int line = 0; line < wrappedLines.length; line += 2) {
                        drawOffsetText(graphics, texts[30], wrappedLines[line], wrappedLines[line + 1],
                                getWidth() / 2, textY, Graphics.BASELINE | Graphics.HCENTER);
                        // Line pitch is 1.25 font heights; with a 16 pixel font each line sits 20
                        // pixels below the previous one.
                        textY += currentFontHeight() + currentFontHeight() / 4;
                    }
                    // State 200 starts its items halfway down to leave room for the wrapped
                    // message; state 551 has no message and starts a quarter of the way down.
                    drawMenuItems(screenHeight / 2);
                    return;
                }
                drawMenuItems(screenHeight / 4);
                return;

            case 250:
                // States 250 and 300 fill the whole screen white and centre a single image; their
                // clip includes the bottom bar, so the bar drawn earlier is painted over.
                fullClear = true;
                graphics.setColor(0xFFFFFF);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(ResourcePack.getImage(0), screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                return;

            case 300:
                fullClear = true;
                // Clearing the flag makes the next frame skip the bottom bar unless the game is
                // paused, so the full-screen image stays intact.
                needsHudRedraw = false;
                graphics.setColor(0xFFFFFF);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(ResourcePack.getImage(1), screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                return;

            case 400:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Intro state: images 3 and 4 shift with game.introOffset, and the logo appears
                // from introStep 2 onward with its bottom at introProgress.
                graphics.setColor(0xB6DFFB);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (ResourcePack.getImage(3) != null) {
                    graphics.drawImage(ResourcePack.getImage(3), 0, screenHeight + game.introOffset, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    graphics.fillRect(0, 0, screenWidth, screenHeight - bottomBarHeight);
                }
                if (ResourcePack.getImage(4) != null) {
                    graphics.drawImage(ResourcePack.getImage(4), game.marqueeX, game.marqueeY + game.introOffset, Graphics.TOP | Graphics.LEFT);
                }
                if (game.introStep >= 2) {
                    graphics.drawImage(ResourcePack.getImage(2), screenWidth / 2, game.introProgress, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // The vehicle is drawn on top only once loading reports success; otherwise the
                // case breaks out with the same result as returning.
                if (game.loadOk) {
                    vehicle.draw(graphics, 0, 0);
                    return;
                }
                break;

            case 500:
            case 520:
            case 521:
            case 522:
            case 550:
            case 560:
            case 565:
            case 570:
            case 1233:
                // These states have two layouts: unpaused they draw the menu background with logo
                // and centre the title; paused they render the frozen game view under an overlay
                // and put the title a quarter of the way down.
                if (!GameScreen.paused) {
                    drawBackground(graphics, true);
                    // Only state 500 draws the vehicle. While loading has not succeeded, the
                    // bottom bar is kept flagged for repaint on every frame.
                    if (game.loadOk && GameScreen.screenState == 500) {
                        vehicle.draw(graphics, 0, 0);
                        needsHudRedraw = false;
                    } else if (!game.loadOk) {
                        needsHudRedraw = true;
                    }
                    // Начальная точка y для текста хинта
                    menuY = (screenHeight - bottomBarHeight) / 2;
                    if (GameScreen.screenState == 560) {
                        setFontIndex(graphics, 2);
                        drawCenteredText(graphics, texts[1], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                        menuY += (borderWidth << 1) + currentFontHeight();
                    } else if (GameScreen.screenState == 565) {
                        setFontIndex(graphics, 2);
                        drawCenteredText(graphics, texts[7], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                        menuY += (borderWidth << 1) + currentFontHeight();
                    } else if (GameScreen.screenState == 520) {
                        setFontIndex(graphics, 2);
                        drawCenteredText(graphics, texts[13], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                        menuY += (borderWidth << 1) + currentFontHeight();
                    } else if (GameScreen.screenState == 1233) {
                        setFontIndex(graphics, 2);
                        drawCenteredText(graphics, texts[147], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                        menuY += (borderWidth << 1) + currentFontHeight();
                    } else if (GameScreen.screenState == 521) {
                        setFontIndex(graphics, 2);
                        drawCenteredText(graphics, texts[17], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                        menuY += (borderWidth << 1) + currentFontHeight();
                    } else if (GameScreen.screenState == 522) {
                        setFontIndex(graphics, 2);
                        drawCenteredText(graphics, texts[18], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                        menuY += (borderWidth << 1) + currentFontHeight();
                    } else if (GameScreen.screenState == 550) {
                        setFontIndex(graphics, 2);
                        drawCenteredText(graphics, texts[36], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                        menuY += (borderWidth << 1) + currentFontHeight();
                    }
                    drawMenuItems(menuY);
                    return;
                }

                // вырезается экранное поле под плашку снизу
                graphics.setClip(0, 0, screenWidth, ScrollingLevel.viewHeight);
                // The paused view is rebuilt from scratch: sky fill, board render, then drawHud
                // with both redraw flags set, so the strip, shots and power-ups all reappear
                // before the overlay covers them.
                graphics.setColor(ScrollingLevel.skyColor);
                graphics.fillRect(0, 0, screenWidth, ScrollingLevel.viewHeight);
                board.render(graphics, 0, 0);
                redrawIcons = true;
                redrawBar = true;
                drawHud(graphics);
                // The overlay is clipped above the bottom bar so the status bar text stays
                // uncovered.
                graphics.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
                drawTiledBar(graphics, 0, 0, screenWidth, screenHeight - bottomBarHeight, 0xAA000000);

                // Paused titles start at a quarter of the screen height. State 570 has a title
                // only in this layout, and states 560 and 565 only in the unpaused one.
                menuY = screenHeight >> 2;

                if (GameScreen.screenState == 520) {
                    setFontIndex(graphics, 2);
                    drawCenteredText(graphics, texts[13], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                    menuY += (borderWidth << 1) + currentFontHeight();
                } else if (GameScreen.screenState == 570) {
                    setFontIndex(graphics, 2);
                    drawCenteredText(graphics, texts[73], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                    menuY += (borderWidth << 1) + currentFontHeight();
                } else if (GameScreen.screenState == 1233) {
                    setFontIndex(graphics, 2);
                    drawCenteredText(graphics, texts[147], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                    menuY += (borderWidth << 1) + currentFontHeight();
                } else if (GameScreen.screenState == 521) {
                    setFontIndex(graphics, 2);
                    drawCenteredText(graphics, texts[17], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                    menuY += (borderWidth << 1) + currentFontHeight();
                } else if (GameScreen.screenState == 522) {
                    setFontIndex(graphics, 2);
                    drawCenteredText(graphics, texts[18], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                    menuY += (borderWidth << 1) + currentFontHeight();
                } else if (GameScreen.screenState == 550) {
                    setFontIndex(graphics, 2);
                    drawCenteredText(graphics, texts[36], getWidth() / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                    menuY += (borderWidth << 1) + currentFontHeight();
                }
                drawMenuItems(menuY);
                return;

            case 510:
                // GameScreen.menuCursor picks the score table; drawScoreTable maps the index to
                // its kind and its five slots.
                drawScoreTable(graphics, GameScreen.menuCursor);
                return;

            case 530:
                drawBackground(graphics, false);
                // drawMainMenu sees menuChanged as left by the previous state; setting it
                // afterwards makes every later frame of state 530 lay the menu out again.
                drawMainMenu(labelFontSize / 2);
                menuChanged = true;
                indented = true;
                return;

            case 540:
                drawBackground(graphics, false);
                // itemStyles[1] stays 0, so the second text is drawn in font 0 under a font-2
                // heading.
                itemStyles = new int[2];
                itemStyles[0] = 2;

                itemTexts = new String[]{texts[20], texts[63]};

                drawMenu(graphics, true, false, true,
                        labelFontSize * 3, labelFontSize / 2, itemStyles, itemTexts, 2, 0x4E1807);
                menuChanged = true;
                return;

            case 575:
            case 576:
                drawBackground(graphics, false);
                // drawList depends on setList having stored the texts and geometry first.
                drawList(graphics);
                return;

            case 580:
                // The background is cleared only on a layout frame, because the drawing routine
                // clears menuChanged and later frames paint only over the cached layout.
                if (menuChanged) {
                    drawBackground(graphics, false);
                }
                drawSettingsMenu();
                menuChanged = false;
                return;

            case 590:
                if (menuChanged) {
                    drawBackground(graphics, false);
                }
                drawHelpMenu();
                menuChanged = false;
                return;

            case 595:
                if (menuChanged) {
                    drawBackground(graphics, false);
                }
                drawCountMenu();
                menuChanged = false;
                return;

            case 600:
                // Paused: the frozen game view, a full HUD redraw, the overlay, then texts[25]
                // centred on the game view. Unpaused: the menu background with texts[25] centred
                // on the screen.
                if (GameScreen.paused) {
                    graphics.setClip(0, 0, screenWidth, ScrollingLevel.viewHeight);
                    board.render(graphics, 0, 0);
                    redrawIcons = true;
                    redrawBar = true;
                    drawHud(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
                    drawTiledBar(graphics, 0, 0, screenWidth, screenHeight - bottomBarHeight, 0xAA000000);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    setFontIndex(graphics, 2);
                    drawCenteredText(graphics, texts[25], screenWidth / 2, ScrollingLevel.viewHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
                    return;
                }
                drawBackground(graphics, true);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // если нет фонового изображения
                if (ResourcePack.getImage(3) == null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight - bottomBarHeight);
                }
                setFontIndex(graphics, 2);
                drawCenteredText(graphics, texts[25], screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
                return;

            case 605:
            case 607: {
                // currentText is picked from the state: 607 gives texts[27] and 605 gives
                // texts[26].
                String currentText = null;
                if (GameScreen.screenState == 607) {
                    currentText = texts[27];
                } else if (GameScreen.screenState == 605) {
                    currentText = texts[26];
                } else if (GameScreen.screenState == 600) {
                    currentText = texts[25];
                }
                // The paused layout matches state 600 except that the sky is filled first and the
                // text is centred on the whole screen.
                if (GameScreen.paused) {
                    graphics.setClip(0, 0, screenWidth, ScrollingLevel.viewHeight);
                    graphics.setColor(ScrollingLevel.skyColor);
                    graphics.fillRect(0, 0, screenWidth, ScrollingLevel.viewHeight);
                    board.render(graphics, 0, 0);
                    redrawIcons = true;
                    redrawBar = true;
                    drawHud(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
                    drawTiledBar(graphics, 0, 0, screenWidth, screenHeight - bottomBarHeight, 0xAA000000);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    setFontIndex(graphics, 2);
                    drawCenteredText(graphics, currentText, screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
                    return;
                }
                // Unpaused, the text becomes a one-item framed dialog placed a quarter font size
                // from the top.
                itemStyles = new int[1];
                itemStyles[0] = 2;

                itemTexts = new String[1];
                itemTexts[0] = currentText;

                drawMenu(graphics, true, false, true, 0, labelFontSize / 4, itemStyles, itemTexts, 2, 0x4E1807);
                return;
            }

            case 610:
                if (menuChanged) {
                    drawBackground(graphics, false);
                }
                drawCounter();
                menuChanged = false;
                return;

            case 900: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(ScrollingLevel.skyColor);
                // The sky fill runs only on a layout frame; drawMainMenu and drawMenu change the
                // clip, so the clip is saved first and restored before the label and bar are
                // drawn.
                if (menuChanged) {
                    graphics.fillRect(0, 0, getWidth(), getHeight());
                }
                // clip для меню
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();

                int progr;
                // Once initialised, the main menu is drawn and menuChanged is cleared only after
                // image 13 has loaded, so the layout repeats until then. Before that, the first
                // frame lays out two texts and stores their bottom in savedY for later frames.
                if (GameScreen.initialized) {
                    progr = drawMainMenu(labelFontSize / 2);
                    if (ResourcePack.getImage(13) != null) {
                        menuChanged = false;
                    }
                } else if (menuChanged) {
                    savedY = progr = drawMenu(graphics, true, false, false, 2, labelFontSize * 2,
                            new int[]{2, 0}, new String[]{texts[139 + variant], texts[143 + variant]}, 2, 0x813A0C)
                            + labelFontSize;
                } else {
                    progr = savedY;
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                setFontIndex(graphics, 2);
                // The label drops 1.5 font sizes below textY with a 12 pixel font and 1.25
                // otherwise: at 16 pixels that is 20 pixels.
                int textY = progr + labelFontSize / 4;
                if (labelFontSize == 12) {
                    drawCenteredText(graphics, texts[55], getWidth() / 2, 3 * labelFontSize / 2 + textY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawCenteredText(graphics, texts[55], getWidth() / 2, 5 * labelFontSize / 4 + textY, Graphics.TOP | Graphics.HCENTER);
                }
                // рисуем прогресс-бар
                drawProgressBar(graphics, textY + 5 * labelFontSize / 2);
                return;
            }

            case 1000:
                drawGameFrame();
                return;

            case 1100:
                // States 1100 and 1200 paint the sky and the strip, then force menuChanged so
                // their screen routine lays its text out again on every frame.
                graphics.setColor(ScrollingLevel.skyColor);
                graphics.fillRect(0, 0, ScrollingLevel.viewWidth, ScrollingLevel.viewHeight);
                graphics.drawImage(stripImage, 0, topBarY, Graphics.TOP | Graphics.LEFT);
                menuChanged = true;
                drawStatsScreen(graphics);
                return;

            case 1200:
                graphics.setColor(ScrollingLevel.skyColor);
                graphics.fillRect(0, 0, ScrollingLevel.viewWidth, ScrollingLevel.viewHeight);
                graphics.drawImage(stripImage, 0, topBarY, Graphics.TOP | Graphics.LEFT);
                menuChanged = true;
                drawResultScreen(graphics);
                break;

            default:
                break;
        }

    }

    public final void paint(Graphics graphics) {
        // Saved first, because helpers called below draw through currentGraphics instead of a
        // parameter.
        currentGraphics = graphics;
        JTCMIDlet.logDebug("Текущий статус:" + GameScreen.screenState);

        // 0 means the bar has not been measured yet; its height is fixed at the font-2 line height
        // on the first paint.
        if (bottomBarHeight == 0) {
            setFontIndex(currentGraphics, 2);
            bottomBarHeight = currentFontHeight();
        }
        // The status bar is drawn before the state, so states that fill the whole screen cover it
        // on that frame.
        drawStatusBar(currentGraphics);

        JTCMIDlet.logInfo("Controller.gameState"
                + "Оценка состояния:"
                + GameScreen.screenState);
        paintState(currentGraphics);
    }// <-- основной отрисовщик

    //------------------------------------ таблица рекордов
    private void drawScoreTable(Graphics graphics, int i) {
        // Index i below 9 picks a race table with texts[78 + i], 9 to 11 picks texts[87 + i - 9],
        // and anything higher uses texts[57]. For example, i = 10 picks texts[88] with header
        // texts[6] and column texts[52].
        String nameHeader = texts[50];
        String rankStr;
        String scoreStr;
        String countStr;
        if (i < TARGET_COUNT) {
            rankStr = texts[78 + i];
            scoreStr = texts[4];
            countStr = texts[51];
        } else if (i < TARGET_COUNT + ARENA_COUNT) {
            rankStr = texts[87 + i - TARGET_COUNT];
            scoreStr = texts[6];
            countStr = texts[52];
        } else {
            rankStr = texts[57];
            scoreStr = texts[5];
            countStr = texts[52];
        }

        int barPadding = labelFontSize / 2;
        drawFrame(graphics, labelFontSize / 4, labelFontSize / 2,
                screenWidth - labelFontSize / 2, screenHeight - bottomBarHeight - labelFontSize / 2, 2, 0x4E1807);
        // barPadding serves as the running y cursor from here on, starting three quarters of a
        // font size below the top.
        barPadding += labelFontSize / 4;

        setFontIndex(graphics, 2);
        drawCenteredText(graphics, texts[15], screenWidth / 2, barPadding, Graphics.TOP | Graphics.HCENTER);
        barPadding += labelFontSize;

        setFontIndex(graphics, 1);
        int labelHeight = currentFontHeight();
        drawCenteredText(graphics, scoreStr, screenWidth / 2, barPadding, Graphics.TOP | Graphics.HCENTER);
        barPadding += labelHeight + borderWidth;
        drawCenteredText(graphics, rankStr, screenWidth / 2, barPadding, Graphics.TOP | Graphics.HCENTER);

        // 2 маленькие стрелочки влево и вправо
        int arrowImg = ResourcePack.getImage(5).getHeight();
        // The right arrow is hidden from index 12 on and the left arrow at index 0, so the cursor
        // can move over tables 0 to 12. Each arrow sits 25 pixels beyond half the rank text's
        // width.
        if (i < TARGET_COUNT + ARENA_COUNT) {
            graphics.drawImage(ResourcePack.getImage(5), (screenWidth >> 1) + measureText(rankStr) / 2 + 25,
                    barPadding + (labelHeight - arrowImg) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (i > 0) {
            graphics.drawImage(ResourcePack.getImage(6), (screenWidth >> 1) - measureText(rankStr) / 2 - 25,
                    barPadding + (labelHeight - arrowImg) / 2, Graphics.TOP | Graphics.RIGHT);
        }

        // A zero time in a table's first slot counts as an empty table: only texts[49] is drawn,
        // in the middle of the screen, with no rows.
        if (GameScreen.hiScoreTimes[i * MAX_SCORE_COUNT] == 0L) {
            setFontIndex(graphics, 1);
            drawCenteredText(graphics, texts[49], screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        barPadding += labelFontSize * 3 / 2;
        // x of the score column: with a 240 pixel screen and 16 pixel font it is 120 + 24 = 144;
        // with a 12 pixel font it is 120 + 18 - 6 = 132.
        int ptrTimeX = (screenWidth >> 1) + labelFontSize * 3 / 2;
        if (labelFontSize == 12) {
            ptrTimeX -= labelFontSize >> 1;
        }
        setFontIndex(graphics, 0);
        drawCenteredText(graphics, nameHeader, labelFontSize << 1, barPadding, Graphics.TOP | Graphics.LEFT);
        drawCenteredText(graphics, countStr, ptrTimeX + labelFontSize / 2, barPadding, Graphics.TOP | Graphics.LEFT);
        barPadding += currentFontHeight();
        graphics.setColor(0xFFB800);
        graphics.drawLine(labelFontSize, barPadding, screenWidth - labelFontSize, barPadding);
        barPadding += labelFontSize >> 2;
        graphics.setColor(0x813A0C);
        // Background block for the five rows, each row a font height plus one border tall; a thin
        // dark bar 30 pixels left of the score column separates names from scores.
        graphics.fillRect(labelFontSize, barPadding, screenWidth - (labelFontSize << 1),
                MAX_SCORE_COUNT * (currentFontHeight() + borderWidth));
        graphics.setColor(0x4E1807);
        graphics.fillRect(ptrTimeX - 30, barPadding, borderWidth,
                MAX_SCORE_COUNT * (currentFontHeight() + borderWidth));
        setFontIndex(graphics, 0);
        int nameX = screenWidth >> 3;
        int firstEntry = i * MAX_SCORE_COUNT;
        // Draws the five rows of table i, numbered from 1 and separated by border-thick dark
        // lines.
        for (int entry = firstEntry; entry < firstEntry + MAX_SCORE_COUNT; entry++) {
            drawCenteredText(graphics, (entry - firstEntry + 1) + ".",
                    nameX, barPadding, Graphics.TOP | Graphics.LEFT);
            drawCenteredText(graphics, " " + GameScreen.hiScoreNames[entry],
                    nameX + labelFontSize / 2, barPadding, Graphics.TOP | Graphics.LEFT);
            // Tables from index 9 on store plain numbers, so they show the raw value; race tables
            // store times and go through formatTime.
            if (i >= TARGET_COUNT) {
                drawCenteredText(graphics, Long.toString(GameScreen.hiScoreTimes[entry]),
                        screenWidth - nameX, barPadding, Graphics.TOP | Graphics.RIGHT);
            } else {
                drawCenteredText(graphics, GameScreen.formatTime(GameScreen.hiScoreTimes[entry], true, true),
                        screenWidth - nameX, barPadding, Graphics.TOP | Graphics.RIGHT);
            }
            barPadding += currentFontHeight();
            graphics.setColor(0x4E1807);
            graphics.fillRect(labelFontSize, barPadding, screenWidth - (labelFontSize << 1), borderWidth);
            barPadding += borderWidth;
        }
    }

    private void drawTextField(int x, int y) {
        // The dark box spans the screen less x on each side and extends 2 pixels above y and 1
        // below the text line.
        int txtFldWidth;
        currentGraphics.setColor(0x202020);
        txtFldWidth = screenWidth - 2 * x;        
        currentGraphics.fillRect(x, y - 2, txtFldWidth, currentFontHeight() + 3);

        setFontIndex(currentGraphics, 0);
        // Text before GameScreen.nameScroll is dropped, so a long name shows only its tail.
        String visibleText = GameScreen.nameInput.toString().substring(GameScreen.nameScroll);
        drawCenteredText(currentGraphics, visibleText, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
       
        // The caret shows only while gameTime is strictly between 500 and 1000. Once gameTime
        // passes 1000 this method resets the shared GameScreen.gameTime to 0, which makes the
        // caret blink about once a second on this screen.
        if (GameScreen.gameTime <= 500L || GameScreen.gameTime >= 1000L) {
            if (GameScreen.gameTime > 1000L) {
                GameScreen.gameTime = 0L;
            }
        } else {
            // txtFldWidth is reused here as the caret x: one pixel past the right edge of the
            // centred text. The caret is 2 pixels wide.
            txtFldWidth = screenWidth / 2 + measureText(visibleText) / 2 + 1;
            currentGraphics.setColor(0xFFFFFF);
            currentGraphics.drawLine(txtFldWidth, y, txtFldWidth, y + currentFontHeight());
            currentGraphics.drawLine(txtFldWidth + 1, y, txtFldWidth + 1, y + currentFontHeight());
        }
    }

    private void drawResultScreen(Graphics graphics) {
        // The board slides off screen until scrollY reaches -viewHeight. Coming back from state
        // 1200 skips the slide and shows the form at once.
        if (board.scrollY <= -ScrollingLevel.viewHeight || GameScreen.lastScreen == 1200) {
            String playerName = firstName;
            String score;
            // Mode 3 shows the time of the slot at position sortedIndex in sortedSlots, modes 2
            // and 5 show the plain score, and every other mode shows shotTime as a time.
            if (GameScreen.gameMode == 3) {
                score = GameScreen.formatTime(game.slotTimes[GameScreen.sortedSlots[GameScreen.sortedIndex]],
                        true, true);
            } else if (GameScreen.gameMode != 2 && GameScreen.gameMode != 5) {
                score = GameScreen.formatTime(GameScreen.shotTime, true, true);
            } else {
                score = Integer.toString(GameScreen.score);
            }
            String rankText = secondName;

            // Items 0 and 2, the heading and the score, use font 2; the rest use font 0.
            itemStyles = new int[5];
            itemStyles[0] = 2;
            itemStyles[2] = 2;

            itemTexts = new String[5];
            itemTexts[0] = texts[170];
            itemTexts[1] = playerName;
            itemTexts[2] = score;
            itemTexts[3] = rankText;
            itemTexts[4] = texts[48];

            int textY;
            // paintState forces menuChanged before calling, so the menu is normally laid out again
            // here and its bottom stored in menuY for the name field below.
            if (menuChanged) {
                textY = drawMenu(graphics, true, false, true, labelFontSize, labelFontSize / 4, itemStyles, itemTexts, 2, 0x4E1807);
            } else {
                textY = menuY;
            }
            menuY = textY;
            drawTextField(labelFontSize, textY + (labelFontSize >> 1));
            menuChanged = false;
        } else {
            graphics.setColor(ScrollingLevel.skyColor);
            graphics.fillRect(0, 0, ScrollingLevel.viewWidth, ScrollingLevel.viewHeight);
            // The board is moved by -slideOffset each frame, with -viewHeight passed as the bound.
            board.scrollVertical(-(slideOffset), -ScrollingLevel.viewHeight);
            board.render(graphics, 0, 0);
        }
    }

    // на финальный экран с таблицей времени
    private void drawStatsScreen(Graphics graphics) {
        // The board slides off screen first, unless the screen was reached from state 1200 or 607,
        // which show the table at once.
        if (board.scrollY > -ScrollingLevel.viewHeight && GameScreen.lastScreen != 1200 && GameScreen.lastScreen != 607) {
            graphics.setColor(ScrollingLevel.skyColor);
            graphics.fillRect(0, 0, ScrollingLevel.viewWidth, ScrollingLevel.viewHeight);
            board.scrollVertical(-(slideOffset), -ScrollingLevel.viewHeight);
            board.render(graphics, 0, 0);
            return;
        }
        if (GameScreen.gameMode == 5) {
            // Mode 5 scores 10 points per unit of jump length and 100 per unit of jump height: a
            // length of 12 shows 120 points and a height of 3 shows 300. The total line reads
            // GameScreen.score.
            String lengthStr = new StringBuffer().append(texts[109]).append(game.jumpLength)
                    .append(texts[127]).toString();
            String lengthPointsStr = new StringBuffer().append(texts[114]).append(game.jumpLength * 10).toString();
            String heightStr = new StringBuffer().append(texts[110]).append(game.jumpHeight)
                    .append(texts[127]).toString();
            String heightPointsStr = new StringBuffer().append(texts[114]).append(game.jumpHeight * 100).toString();
            String accuracyStr = new StringBuffer().append(texts[111]).append(game.accuracy).append("%").toString();
            String totalPointsStr = new StringBuffer().append(texts[114]).append(GameScreen.score).toString();
            itemStyles = new int[7];
            itemStyles[0] = 2;
            itemTexts = new String[7];
            itemTexts[0] = texts[115];
            itemTexts[1] = lengthStr;
            itemTexts[2] = lengthPointsStr;
            itemTexts[3] = heightStr;
            itemTexts[4] = heightPointsStr;
            itemTexts[5] = accuracyStr;
            itemTexts[6] = totalPointsStr;
        } else if (GameScreen.lastResult == 0) {
            if (GameScreen.gameMode == 0) {
                itemStyles = new int[2];
                itemStyles[0] = 2;

                itemTexts = new String[2];
                itemTexts[0] = texts[42];
                itemTexts[1] = texts[175];
            } else if (GameScreen.gameMode == 2) {
                itemStyles = new int[3];
                itemStyles[0] = 2;
                itemStyles[2] = 2;

                itemTexts = new String[3];
                itemTexts[0] = texts[42];
                itemTexts[1] = ResourcePack.formatString(texts[180], new String[]{texts[5]});
                itemTexts[2] = Integer.toString(GameScreen.score);
            } else {
                itemStyles = new int[1];
                itemStyles[0] = 2;

                itemTexts = new String[1];
                itemTexts[0] = texts[42];
            }
        } else if (GameScreen.gameMode == 0) {
            // Mode 0 before the final level: when a level was unlocked, the name of the next level
            // is shown while unlockedLevels is below 9, otherwise texts[173]. When formatTimeIndex
            // gives -1, texts[176] is added. Otherwise only the time is shown.
            if (!GameScreen.finalLevel) {
                String playerName = firstName;
                String shotTimeStr = GameScreen.formatTime(GameScreen.shotTime, true, true);
                if (GameScreen.levelUnlocked) {
                    if (GameScreen.unlockedLevels < TARGET_COUNT) {
                        itemStyles = new int[5];
                        itemStyles[0] = 2;
                        itemStyles[2] = 2;

                        itemTexts = new String[5];
                        itemTexts[0] = texts[170];
                        itemTexts[1] = playerName;
                        itemTexts[2] = shotTimeStr;
                        itemTexts[3] = texts[171];
                        itemTexts[4] = texts[78 + GameScreen.unlockedLevels];
                    } else {
                        itemStyles = new int[4];
                        itemStyles[0] = 2;
                        itemStyles[2] = 2;

                        itemTexts = new String[4];
                        itemTexts[0] = texts[170];
                        itemTexts[1] = playerName;
                        itemTexts[2] = shotTimeStr;
                        itemTexts[3] = texts[173];
                    }
                } else if (GameScreen.formatTimeIndex(GameScreen.shotTime, GameScreen.levelChoice) == -1) {
                    itemStyles = new int[4];
                    itemStyles[0] = 2;
                    itemStyles[2] = 2;

                    itemTexts = new String[4];
                    itemTexts[0] = texts[170];
                    itemTexts[1] = playerName;
                    itemTexts[2] = shotTimeStr;
                    itemTexts[3] = texts[176];
                } else {
                    itemStyles = new int[3];
                    itemStyles[0] = 2;
                    itemStyles[2] = 2;

                    itemTexts = new String[3];
                    itemTexts[0] = texts[170];
                    itemTexts[1] = playerName;
                    itemTexts[2] = shotTimeStr;
                }
            } else {
                itemStyles = new int[2];
                itemStyles[0] = 2;
                itemStyles[1] = 2;

                itemTexts = new String[2];
                itemTexts[0] = texts[170];
                itemTexts[1] = texts[178];
            }
        } else if (GameScreen.gameMode == 3) {
            itemStyles = new int[4];
            itemStyles[0] = 2;
            itemStyles[2] = 2;

            itemTexts = new String[4];
            itemTexts[0] = texts[170];
            itemTexts[1] = firstName;
            // game.choice counts from 1, so slot times are read at choice - 1.
            itemTexts[2] = GameScreen.formatTime(game.slotTimes[game.choice - 1], true, true);
            itemTexts[3] = secondName;
        } else {
            itemStyles = new int[3];
            itemStyles[0] = 2;
            itemStyles[1] = 2;

            itemTexts = new String[3];
            itemTexts[0] = texts[170];
            itemTexts[1] = GameScreen.formatTime(game.slotTimes[game.choice - 1], true, true);
            itemTexts[2] = ResourcePack.formatString(texts[185], new String[]{Integer.toString(choice)});
        }
        // On the final level no menu items are drawn under the text; otherwise drawMenu reserves
        // space for them at the bottom and draws them there.
        if (GameScreen.finalLevel) {
            drawMenu(graphics, true, false, true, 0, labelFontSize / 4, itemStyles, itemTexts, 2, 0x4E1807);
        } else {
            drawMenu(graphics, true, true, true, 0, labelFontSize / 4, itemStyles, itemTexts, 2, 0x4E1807);
        }
        menuChanged = false;
    }

    // отрисовка игрового кадра
    private void drawGameFrame() {
        // The board is drawn first and everything else on top of it. The moving sprite layers are
        // skipped while the game is frozen, exploding, counting down or crashing.
        board.render(currentGraphics, 0, 0);
        if (!game.frozen && !board.exploding && !game.countdownActive && !GameScreen.crashing) {
            terrainSprites.render(currentGraphics, board.scrollX, board.scrollY);
            wheelSprites.render(currentGraphics, board.scrollX, board.scrollY);
            trailSprites.render(currentGraphics, board.scrollX, board.scrollY);
        }
        // The HUD goes over the board, the foreground sprites go over the HUD, and the tutorial
        // block is drawn last.
        drawHud(currentGraphics);
        foregroundSprites.render(currentGraphics, 0, 0);
        if (game.tutorialShown) {
            drawHeaderFooter(currentGraphics);
        }
    }

    public final void setHeaderFooter(int headerIndex, int footerIndex) {
        // Both texts wrap to the screen width less two font sizes. drawHeaderFooter wraps them
        // again when it lays them out through drawMenu.
        headerText = texts[headerIndex];
        splitText(0, headerText, '|', screenWidth - labelFontSize * 2);
        footerText = texts[footerIndex];
        splitText(1, footerText, '|', screenWidth - labelFontSize * 2);
    }

    public final void drawHeaderFooter(Graphics g) {
        // The header uses font 0 and the footer font 2, in one framed block starting two font
        // sizes from the top.
        int[] fonts = new int[]{
            0,
            2
        };
        String[] parts = new String[]{
            headerText,
            footerText
        };
        drawMenu(g, true, false, true, 0, labelFontSize * 2, fonts, parts, 2, 0x4E1807);
    }

    private void drawHud(Graphics g) {
        // The clip is reset because the previous drawing may have left a narrow clip, such as one
        // digit cell.
        g.setClip(0, 0, screenWidth, screenHeight);

        // The top-left shows a time column per slot in modes 3 and 4, one clock with the running
        // time in modes 0, 2 and 6, and nothing in any other mode.
        if (GameScreen.gameMode != 0 && GameScreen.gameMode != 6) {
            if (GameScreen.gameMode == 3 || GameScreen.gameMode == 4) {
                g.setClip(leftAnchor - iconImage.getWidth(), 2, iconImage.getWidth(), iconRowHeight * GameScreen.slotCount);
                g.drawImage(iconImage, 22, 2, Graphics.TOP | Graphics.RIGHT);
                // The current slot shows the live gameTime; other slots show their stored time
                // unless their shotsLeft entry is -1.
                for (int i = 0; i < GameScreen.slotCount; ++i) {
                    if (i == GameScreen.currentSlot) {
                        drawTime(1, GameScreen.gameTime, digitAnchor, 2 + iconRowHeight * i);
                    } else if (game.shotsLeft[i] != -1) {
                        drawTime(1, game.slotTimes[i], digitAnchor, 2 + iconRowHeight * i);
                    }
                }
            } else if (GameScreen.gameMode == 2) {
                g.drawImage(ResourcePack.getImage(89), 22, 2, Graphics.TOP | Graphics.RIGHT);
                drawTime(0, GameScreen.gameTime, 24, 1);
            }
        } else {
            g.drawImage(ResourcePack.getImage(89), leftAnchor, 2, Graphics.TOP | Graphics.RIGHT);
            drawTime(0, GameScreen.gameTime, digitAnchor, 1);
        }

        if (redrawBar && redrawIcons) {
            g.setClip(0, topBarY, screenWidth, stripImage.getHeight());
            g.drawImage(stripImage, 0, topBarY, Graphics.TOP | Graphics.LEFT);
        }

        // Every mode except 2 and 5 shows a level counter starting four digit widths from the
        // right edge. It draws lastIndex + 1, then glyph cell 11, then levelCount as one glyph
        // cell: lastIndex 2 with levelCount 5 draws 3, the cell-11 glyph, then 5.
        if (GameScreen.gameMode != 2 && GameScreen.gameMode != 5) {
            setFontIndex(g, 1);
            int levelX = screenWidth - (digitWidth[0] << 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(ResourcePack.getImage(90), levelX - 2, 3, Graphics.TOP | Graphics.RIGHT);
            int firstDigitX;
            // Up to index 8 the level number fits one glyph; from index 9 (number 10) on,
            // drawNumber draws the lowest two digits.
            if (board.lastIndex >= 9) {
                firstDigitX = drawNumber(board.lastIndex + 1, 0, levelX, 2, 2);
            } else {
                firstDigitX = levelX + drawDigit(0, (byte) (board.lastIndex + 1), levelX, 2, digitWidth[0], digitHeight[0]);
            }
            int separatorX = firstDigitX;
            firstDigitX += drawDigit(0, (byte) 11, separatorX, 2, digitWidth[0], digitHeight[0]);
            drawDigit(0, (byte) board.levelCount, firstDigitX, 2, digitWidth[0], digitHeight[0]);
        }

        if (GameScreen.gameMode == 2) {
            // Mode 2 shows the score as a fixed six digits, starting seven digit widths from the
            // right edge: a score of 42 is drawn as 000042.
            drawNumber(GameScreen.score, 0, hudX, 2, 6);
        }

        if (redrawBar) {
            g.setColor(0);

            // With a 12 pixel font, each remaining shot is a yellow block of labelFontSize - 2
            // pixels. Otherwise, the strip is repainted behind three icon cells and frame 5 of
            // pickupIcons is drawn once per shot. A negative count draws nothing.
            if (labelFontSize == 12) {
                for (int i = 0; i < game.shotsLeft[GameScreen.currentSlot]; ++i) {
                    g.setColor(0xFFFF00);
                    g.setClip(iconX + i * labelFontSize, iconY, labelFontSize - 2, cellSize / 3);
                    g.fillRect(iconX + i * labelFontSize, iconY, labelFontSize - 2, cellSize / 3);
                }
            } else {
                g.setClip(iconX, iconY, 3 * cellSize, cellSize);
                g.drawImage(stripImage, 0, screenHeight - bottomBarHeight, Graphics.BOTTOM | Graphics.LEFT);
                for (int i = 0; i < game.shotsLeft[GameScreen.currentSlot]; ++i) {
                    board.drawAnchored(g, iconX + i * cellSize, iconY, Graphics.TOP | Graphics.LEFT, board.pickupIcons, cellSize, 5);
                }
            }

            redrawBar = false;
        }

        if (redrawIcons) {
            // The icon row starts 5.25 cells from the right edge, and the clip covers 6 cells so
            // old icons are erased by the repainted strip.
            int iconsX = screenWidth - cellSize * 5 - cellSize / 4;
            g.setColor(0xAAAAAA);
            g.setClip(iconsX, barY, cellSize * 6, cellSize);
            g.drawImage(stripImage, 0, screenHeight - bottomBarHeight, Graphics.BOTTOM | Graphics.LEFT);
            // The last power-up entry never gets an icon here.
            for (int i = 0; i < game.powerUps.length - 1; ++i) {
                if (game.powerUps[i]) {
                    long elapsedTime = GameScreen.gameTime - game.powerUpTimes[i];
                    // An icon is shown for its first 25 seconds, then blinks in 300 ms steps up to
                    // 28 seconds, then is hidden. At 25450 ms, 25450 / 300 = 84 is even and the
                    // icon shows; at 25700 ms, 85 is odd and it is hidden. Power-up 0 always
                    // shows. Icons are only repainted when redrawIcons is set.
                    boolean blink = elapsedTime <= 28000L && (elapsedTime / 300L) % 2L == 0L;
                    if (i == 0) {
                        blink = true;
                    }
                    if (elapsedTime <= 25000L || blink) {
                        board.drawAnchored(g, iconsX + i * cellSize, barY, Graphics.TOP | Graphics.LEFT, board.pickupIcons, cellSize, i);
                    }
                }
            }

            redrawIcons = false;
        }

        int spriteSize;
        // spriteSize is the height of the time column: twice the digit height with one slot,
        // otherwise digit height times slot count. With 10 pixel digits and 3 slots it is 30, and
        // the countdown and hints are placed below it.
        if (GameScreen.slotCount == 1) {
            spriteSize = digitHeight[0] * 2;
        } else {
            spriteSize = digitHeight[0] * GameScreen.slotCount;
        }

        // Image 84 is centred below the time column, with the current countdown digit over it, or
        // image 87 once countdownSeconds is no longer positive.
        if (game.countdownActive && !game.frozen) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(ResourcePack.getImage(84), screenWidth >> 1, labelFontSize + spriteSize, Graphics.VCENTER | Graphics.HCENTER);
            if (game.countdownSeconds > 0) {
                // The clip is one digit cell centred on screen. The strip is shifted left by
                // countdownSeconds cells so that glyph lands in the cell.
                g.setClip((screenWidth - digitWidth[0]) / 2, labelFontSize + spriteSize - digitHeight[0] / 2, digitWidth[0], digitHeight[0]);
                g.drawImage(digitImages[0], (screenWidth - digitWidth[0]) / 2 - digitWidth[0] * game.countdownSeconds, labelFontSize + spriteSize, Graphics.VCENTER | Graphics.LEFT);
            } else {
                g.drawImage(ResourcePack.getImage(87), screenWidth >> 1, labelFontSize + spriteSize, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // The speed bar is rebuilt every frame: a black fill, a coloured fill, then a rounded
        // outline.
        g.setClip(barX, barY, barWidth + 1, barInnerHeight + 1);
        g.setColor(0);
        g.fillRect(barX, barY, barWidth, barInnerHeight);
        g.setColor(0x33DD55);

        // Speed is scaled against 262144. Forward, 131072 with barWidth 40 fills 131072 * 38 /
        // 262144 = 19 pixels in green; reverse speed is drawn in red and scaled by barWidth - 1.
        if (vehicle.getSpeed() < 0) {
            g.setColor(0xFF0000);
            g.fillRect(barX + 1, barY + 1, (int) (abs(vehicle.getSpeed()) * (barWidth - 1) / 262144L), barInnerHeight - 1);
        } else {
            g.fillRect(barX + 1, barY + 1, (int) (vehicle.getSpeed() * (barWidth - 2) / 262144L), barInnerHeight - 1);
        }

        g.setColor(0x33DD55);
        g.drawRoundRect(barX, barY, barWidth, barInnerHeight, barInnerHeight, barInnerHeight);
        // Hints are drawn only in the in-game state, below the time column.
        if (hintText != null && GameScreen.screenState == 1000) {
            drawHints(g, spriteSize);
        }
    }

    private void drawHints(Graphics g, int startY) {
        setFontIndex(g, 2);
        g.setClip(0, 0, screenWidth, screenHeight);

        // Each hint line sits 1.25 font heights below the previous one, starting a quarter font
        // size below startY.
        int i = (labelFontSize >> 2) + startY;
        int lineSpacing = currentFontHeight() + currentFontHeight() / 4;

        for (int cnt = 0; cnt < hintLines.length; cnt += 2) {
            drawOffsetText(g, hintText, hintLines[cnt], hintLines[cnt + 1], screenWidth >> 1, i, Graphics.TOP | Graphics.HCENTER);
            i += lineSpacing;
        }
    }

    public final void setHint(String s, boolean flag) {
        // A null text clears the shown hint, the pending hint and the forced flag together.
        if (s == null) {
            pendingText = null;
            hintText = null;
            hintPending = false;
            return;
        }
        // While a forced hint is showing, a non-forced one is only stored in pendingText. A forced
        // hint always replaces the current one.
        if (hintPending && !flag) {
            pendingText = s;
            return;
        }
        hintText = s;
        hintPending = flag;
        // Wrapped with font 2, the same font drawHints uses, to the screen width less one font
        // size.
        hintLines = splitText(2, hintText, '|', screenWidth - labelFontSize);
        lastTime = GameScreen.gameTime;
    }

    public final void layoutHud() {
        // Needs labelFontSize, cellSize and topBarY set first, and must run before drawHud or
        // drawTime. With cellSize 16 and a 16 pixel font: bar height 4, iconX 8, barX 12, barWidth
        // 40, barY topBarY + 4, iconY topBarY + 8.
        barInnerHeight = labelFontSize / 4;
        gapTop = cellSize / 4;
        iconX = cellSize / 2;
        barX = cellSize / 2 + cellSize / 4;
        barWidth = cellSize * 3 - cellSize / 2;
        barY = topBarY + gapTop;
        iconY = barY + barInnerHeight;
        // With a 12 pixel font the shot row moves down a quarter cell, and the bar starts at iconX
        // and is 33 pixels wide.
        if (labelFontSize == 12) {
            iconY += cellSize / 4;
            barX = iconX;
            barWidth = 3 * labelFontSize - 3;
        }
        digits = new byte[7];
        digitImages = new Image[2];
        digitWidth = new byte[2];
        digitHeight = new byte[2];
        digitImages[1] = ResourcePack.getImage(85);
        // Each strip holds 12 glyph cells side by side, so one cell is a twelfth of the image
        // width. Widths and heights are stored as bytes.
        digitWidth[1] = (byte) (digitImages[1].getWidth() / 12);
        digitHeight[1] = (byte) digitImages[1].getHeight();
        if (labelFontSize != 12) {
            digitImages[0] = ResourcePack.getImage(86);
            digitWidth[0] = (byte) (digitImages[0].getWidth() / 12);
            digitHeight[0] = (byte) digitImages[0].getHeight();
        } else {
            digitImages[0] = digitImages[1];
            digitWidth[0] = digitWidth[1];
            digitHeight[0] = digitHeight[1];
        }
        stripImage = ResourcePack.getImage(88);
        iconImage = ResourcePack.getImage(92);
        if (iconImage != null) {
            // The icon column is cut into four rows of equal height, one per slot time.
            iconRowHeight = iconImage.getHeight() / 4;
        }
        // hudX leaves room for seven digit widths at the right edge; the score uses six of them.
        hudX = screenWidth - digitWidth[0] * 7;
    }

    // время в формате мм:сс:сотые
    private void drawTime(int i, long time, int startX, int startY) {
        byte digitWidth = this.digitWidth[i];
        byte digitHeight = this.digitHeight[i];

        // Draws minutes, seconds and hundredths as two digits each, with glyph cell 10 between
        // fields. Each separator and each following field starts 1 pixel back to tighten spacing.
        // For 83450 ms this gives 01, 23, 45; 100 minutes or more shows only the last two digits.
        int endX = drawNumber((int) (time / 60000L), i, startX, startY, 2);
        startX = endX + drawDigit(i, (byte) 10, endX - 1, startY, digitWidth, digitHeight);
        endX = drawNumber((int) (time / 1000L % 60L), i, startX - 1, startY, 2);
        startX = endX + drawDigit(i, (byte) 10, endX - 1, startY, digitWidth, digitHeight);
        drawNumber((int) (time / 10L % 100L), i, startX - 1, startY, 2);
    }

    // возвращает x после последней цифры
    private int drawNumber(int number, int digitTypeIdx, int startX, int startY, int digitsToDraw) {
        // Sign is dropped before splitting. The number fills all 7 buffer slots, least significant
        // digit last, so values of 10,000,000 or more lose their high digits.
        number = abs(number);
        int pow, idx;
        for (pow = 1, idx = digits.length - 1; idx >= 0; --idx, pow *= 10) {
            digits[idx] = (byte) ((number / pow) % 10);
        }

        int i, startIdx = 0;
        // A nonzero digitsToDraw draws exactly that many low digits, zeros included. 0 skips
        // leading zeros but keeps the last digit: 305 draws 305 and 0 draws 0.
        if (digitsToDraw != 0) {
            startIdx = digits.length - digitsToDraw;
        } else {
            for (; startIdx < digits.length - 1 && digits[startIdx] == 0; ++startIdx);
        }
        int digitWidth = this.digitWidth[digitTypeIdx];
        int digitHeight = this.digitHeight[digitTypeIdx];
        for (i = startIdx; i < digits.length; ++i) {
            startX += drawDigit(digitTypeIdx, digits[i], startX, startY, digitWidth, digitHeight);
        }
        // Returns the x just past the last digit, so callers can place a separator or another
        // number after it.
        return startX;
    }

    private int drawDigit(int digitTypeIdx, byte digitValue, int baseX, int baseY, int digitWidth, int digitHeight) {
        // The clip is one glyph cell, and the strip is shifted left by digitValue cells so that
        // glyph lands in the cell. The clip stays set afterwards, so callers reset it before
        // drawing anything wider.
        GameScreenView.currentGraphics.setClip(baseX, baseY, digitWidth, digitHeight);
        GameScreenView.currentGraphics.drawImage(digitImages[digitTypeIdx], baseX - digitValue * digitWidth, baseY, Graphics.TOP | Graphics.LEFT);
        return digitWidth;
    }

    public final void setProgressMax(int i) {
        // Also restarts progress at 0, so a new loading run always begins with an empty bar.
        progressMax = i;
        progress = 0;        
    }

    public final void resetProgress() {
        progressMax = 0;
        progress = 0;
    }

    private void drawProgressBar(Graphics g, int y) {
        // Example: a 240 pixel screen gives a 224 pixel bar, and progress 3 of 10 fills 67 pixels
        // of it.
        int barWidth = screenWidth - barMargin * 2;
        g.setColor(0);
        g.drawRect(barMargin - 2, y - 2, barWidth + 4, barHeight + 3);
        g.setColor(0xFF0000);
        g.fillRect(barMargin, y, progress * barWidth / progressMax, barHeight);
    }

    /**
     * Draws the menu and a frame below it with the key configuration images. Caches the menu bottom in
     * menuY and returns the bottom of that frame, 3 * labelFontSize lower.
     */
    private int drawMainMenu(int startY) {
        int menuBottom;
        // The menu and the frame under it are drawn only on a layout frame; other frames reuse the
        // bottom cached in menuY. The second item follows GameScreen.keyConfig.
        if (menuChanged) {
            itemStyles = new int[4];
            itemStyles[0] = 2;

            itemTexts = new String[4];
            itemTexts[0] = texts[64];
            itemTexts[1] = texts[65 + GameScreen.keyConfig];
            itemTexts[2] = texts[68];
            itemTexts[3] = texts[69];

            menuBottom = drawMenu(currentGraphics, true, false, true, labelFontSize * 3, startY, itemStyles, itemTexts, 2, 0x4E1807);
            drawFrame(currentGraphics, labelFontSize, menuBottom + labelFontSize / 2,
                    screenWidth - labelFontSize * 2, labelFontSize * 3, 0, 0x813A0C);
        } else {
            menuBottom = menuY;
        }

        // The key images are drawn on every call, and only when both image 9 and the image for the
        // current keyConfig are loaded.
        if (ResourcePack.getImage(9) != null && ResourcePack.getImage(10 + GameScreen.keyConfig) != null) {
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.drawImage(ResourcePack.getImage(9), labelFontSize * 2, menuBottom + labelFontSize * 5 / 4, Graphics.TOP | Graphics.LEFT);
            currentGraphics.drawImage(ResourcePack.getImage(10 + GameScreen.keyConfig),
                    labelFontSize * 11 / 2, menuBottom + labelFontSize * 3 / 4, Graphics.TOP | Graphics.LEFT);
        }

        menuY = menuBottom;
        return menuBottom + labelFontSize * 3;
    }

    private void drawCounter() {
        itemStyles = new int[1];
        itemStyles[0] = 2;

        itemTexts = new String[1];
        itemTexts[0] = texts[9];

        // drawMenu leaves its start y unchanged when menuChanged is false, so the cached menuY
        // then takes its place.
        int startY = drawMenu(currentGraphics, true, false, true, labelFontSize * 2, labelFontSize, itemStyles, itemTexts, 2, 0x4E1807);
        int boxHeight = 5 * labelFontSize >> 2;

        if (!menuChanged) {
            startY = menuY;
        }
        // A 4-font-wide dark box holds a 2-font-wide inner box with the slot count centred in it.
        drawFrame(currentGraphics, (screenWidth >> 1) - labelFontSize * 2, startY,
                labelFontSize << 2, boxHeight, 0, 0x4E1807);
        drawFrame(currentGraphics, (screenWidth >> 1) - labelFontSize, startY,
                labelFontSize << 1, boxHeight, 0, 0x813A0C);
        setFontIndex(currentGraphics, 2);
        drawCenteredText(currentGraphics, Integer.toString(GameScreen.slotCount), screenWidth >> 1,
                startY + (labelFontSize >> 3), Graphics.TOP | Graphics.HCENTER);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);

        // The right arrow hides at 4 slots and the left arrow at 2, so the arrows mark a range of
        // 2 to 4. With 2 slots, only the right arrow shows.
        if (GameScreen.slotCount < 4) {
            currentGraphics.drawImage(ResourcePack.getImage(5),
                    (screenWidth >> 1) + labelFontSize, startY + (boxHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
        if (GameScreen.slotCount > 2) {
            currentGraphics.drawImage(ResourcePack.getImage(6),
                    (screenWidth >> 1) - labelFontSize, startY + (boxHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
        menuY = startY;
    }
    
    private void drawSettingsMenu() {
        // Modes 0 and 3 end with two blank items, which keep space in the layout for the level box
        // drawn below. For modes not listed, itemStyles and itemTexts keep whatever the previous
        // screen built.
        switch (GameScreen.gameMode) {
            case 0:
            case 3:
                itemStyles = new int[4];
                itemStyles[0] = 2;
                itemStyles[2] = 2;
                itemStyles[3] = 2;

                if (GameScreen.gameMode == 0) {
                    itemTexts = new String[]{texts[2], texts[58], " ", " "};
                    break;
                }
                itemTexts = new String[]{texts[2], texts[61], " ", " "};
                break;
            case 5:
                itemStyles = new int[3];
                itemStyles[0] = 2;
                itemStyles[2] = 2;

                itemTexts = new String[]{texts[6], texts[60], texts[53]};
                break;
            default:
                break;
        }
        // drawMenu here is called with instructionText true, so the menu items are drawn at the
        // bottom of the frame.
        menuY = drawMenu(currentGraphics, false, true, true, 0, labelFontSize / 2, itemStyles, itemTexts, 2, 0x4E1807);
        
        if (GameScreen.gameMode == 0 || GameScreen.gameMode == 3) {
            // The level box is centred around mid-screen, two font sizes up, or three with a 12
            // pixel font.
            int startY = (screenHeight >> 1) - (labelFontSize << 1);
            if (labelFontSize == 12) {
                startY -= labelFontSize;
            }            
            int fontIdx;
            String targetText;
            // надпись и шрифт зависят от того, доступен ли выбранный пункт
            if (GameScreen.unlockedLevels >= GameScreenView.selectedItem) {
                fontIdx = 2;
                targetText = texts[53];
            } else {
                fontIdx = 1;
                targetText = texts[56];
            }

            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            currentGraphics.setColor(0x4E1807);
            currentGraphics.fillRect(labelFontSize, startY + labelFontSize, screenWidth - (labelFontSize << 1), labelFontSize * 2);

            setFontIndex(currentGraphics, fontIdx);
            drawCenteredText(currentGraphics, targetText, screenWidth >> 1, startY + labelFontSize, Graphics.TOP | Graphics.HCENTER);
            setFontIndex(currentGraphics, 0);
            // The level description is texts[97 + levelIndex] with texts[100 + levelIndex]
            // substituted into it.
            String str = ResourcePack.formatString(texts[97 + GameScreen.levelIndex], new String[]{texts[100 + GameScreen.levelIndex]});
            drawCenteredText(currentGraphics, str, screenWidth >> 1, startY + labelFontSize + labelFontSize, Graphics.TOP | Graphics.HCENTER);
        }

    }

    private void drawHelpMenu() {
        itemStyles = new int[3];
        itemStyles[0] = 2;
        itemStyles[2] = 2;

        itemTexts = new String[3];
        itemTexts[0] = texts[5];
        itemTexts[1] = texts[59];
        itemTexts[2] = texts[54];

        // Three texts, heading and last line in font 2, with the menu items drawn at the bottom of
        // the frame.
        menuY = drawMenu(currentGraphics, false, true, true, 0, labelFontSize / 2, itemStyles, itemTexts, 2, 0x4E1807);
    }

    private void drawCountMenu() {
        itemStyles = new int[2];
        itemStyles[0] = 2;

        itemTexts = new String[2];
        itemTexts[0] = texts[8];
        itemTexts[1] = texts[62];

        int startY = drawMenu(currentGraphics, false, true, true, 5 * labelFontSize / 2, labelFontSize / 2, itemStyles, itemTexts, 2, 0x4E1807);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        // On a layout frame the label sits below the menu box; on later frames menuY holds boxY,
        // which is helpY plus one font height, so subtracting the font height recovers the same
        // helpY.
        int helpY = startY + (menuHeight() + labelFontSize / 2);

        setFontIndex(currentGraphics, 2);
        if (!menuChanged) {
            helpY = menuY - currentFontHeight();
        }
        drawCenteredText(currentGraphics, texts[11], screenWidth / 2, helpY + 5, Graphics.TOP | Graphics.HCENTER);
        int boxY = helpY + currentFontHeight();

        int optionY = 5 * labelFontSize >> 2;
        currentGraphics.setColor(0x4E1807);
        currentGraphics.fillRect((screenWidth >> 1) - labelFontSize * 2, boxY + (labelFontSize >> 1),
                labelFontSize << 2, optionY);
        drawFrame(currentGraphics, (screenWidth >> 1) - labelFontSize, boxY + (labelFontSize >> 1),
                labelFontSize << 1, optionY, 0, 0x813A0C);

        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        setFontIndex(currentGraphics, 2);
        drawCenteredText(currentGraphics, Integer.toString(GameScreen.countSetting), screenWidth >> 1,
                boxY + (labelFontSize >> 3) + (labelFontSize >> 1), Graphics.TOP | Graphics.HCENTER);
        // The right arrow hides at 6 and the left arrow at 3, marking a range of 3 to 6.
        if (GameScreen.countSetting < 6) {
            currentGraphics.drawImage(ResourcePack.getImage(5), (screenWidth >> 1) + labelFontSize, boxY + (optionY >> 1) + (labelFontSize >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
        if (GameScreen.countSetting > 3) {
            currentGraphics.drawImage(ResourcePack.getImage(6), (screenWidth >> 1) - labelFontSize, boxY + (optionY >> 1) + (labelFontSize >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
        menuY = boxY;
    }

    private void drawBackground(Graphics graphics, boolean withLogo) {
        // The clip keeps every background fill and image above the bottom bar.
        graphics.setClip(0, 0, screenWidth, screenHeight - bottomBarHeight);
        graphics.setColor(0xB6DFFB);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (ResourcePack.getImage(3) != null) {
            // Image 3 is anchored at the bottom of the screen, so only its part above the bar
            // shows; without it the area keeps the plain fill colour.
            graphics.drawImage(ResourcePack.getImage(3), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.fillRect(0, 0, screenWidth, screenHeight - bottomBarHeight);
        }
        if (ResourcePack.getImage(4) != null) {
            // Each background draw also advances the marquee, so any state that draws the
            // background animates it.
            game.updateMarquee();
            graphics.drawImage(ResourcePack.getImage(4), game.marqueeX, game.marqueeY, Graphics.TOP | Graphics.LEFT);
        }
        // The logo's bottom edge sits at logoY, and it is drawn only when the caller asks for it.
        if (withLogo && ResourcePack.getImage(2) != null) {
            graphics.drawImage(ResourcePack.getImage(2), screenWidth / 2, logoY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // рамка с текстом; возвращает y под последней строкой
    private int drawMenu(Graphics graphics, boolean titleFrame, boolean instructionText, boolean instructionFrame, int startY, int menuY, int[] fonts, String[] text, int frameWidth, int frameColor) {

        // The frame runs a quarter font size from each side edge and starts at menuY. startY takes
        // that much extra height off the text area. When menuChanged is false, only the bottom
        // items are drawn and menuY comes back unchanged.
        int frameY = labelFontSize / 4;
        int frameWidthScreen = screenWidth - labelFontSize / 2;
        int frameHeight;

        // Example: screen 320, menuY 8, bar 20 gives a frame 292 tall. With a title frame and a 30
        // pixel strip it shrinks by 8 / 2 + 30 to 258.
        if (instructionFrame) {
            frameHeight = screenHeight - menuY - bottomBarHeight;
        } else {
            frameHeight = screenHeight - menuY - labelFontSize / 4;
        }

        if (titleFrame) {
            if (stripImage != null) {
                frameHeight -= menuY / 2 + stripImage.getHeight();
            } else {
                frameHeight -= menuY / 2 + labelFontSize;
            }
        }
        // textBottom is the lowest y text may use, after reserving either the menu items box
        // (menuHeight) or half a font size.
        int textBottom = menuY + frameHeight - frameWidth - labelFontSize / 2;
        if (instructionText) {
            textBottom -= menuHeight();
        } else {
            textBottom -= labelFontSize >> 1;
        }
        if (titleFrame) {
            textBottom -= labelFontSize >> 4;
        }

        textBottom -= startY;
        if (menuChanged) {
            int textLines = 0;
            int lineCount = 0;
            int textLineWidth = screenWidth - labelFontSize * 2;
            if (indented) {
                textLineWidth -= labelFontSize >> 1;
            }
            // First pass measures the block height: each wrapped line counts as a font height less
            // 2, and a one-line text counts as a full font height.
            for (int i = 0; i < text.length; ++i) {
                setFontIndex(graphics, fonts[i]);
                wrappedLines = splitText(fonts[i], text[i], '|', textLineWidth);
                if (wrappedLines.length > 1) {
                    for (int line = 0; line < wrappedLines.length; line += 2) {
                        textLines += currentFontHeight() - 2;
                        lineCount++;
                    }
                } else {
                    textLines += currentFontHeight();
                }
            }
            drawFrame(graphics, frameY, menuY, frameWidthScreen, frameHeight, frameWidth, 0x4E1807);

            // When the measured text is taller than the space, only the frame is drawn and menuY
            // comes back unchanged.
            if (textLines <= textBottom - menuY - frameWidth) {
                // Free height is split into text.length + 3 equal gaps. With 120 spare pixels and
                // 3 texts each gap is 20: one before the first text, one before each text, and one
                // added after each single-line text.
                int textItemHeight = (textBottom - menuY - frameWidth - textLines) / (text.length + 3);
                int lineGap = textItemHeight / lineCount - 1;
                menuY += textItemHeight;
                for (int i = 0; i < text.length; ++i) {
                    setFontIndex(graphics, fonts[i]);
                    menuY += textItemHeight;

                    if (indented && fonts[i] == 0 && ResourcePack.getImage(13) != null) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(ResourcePack.getImage(13), labelFontSize, menuY + labelFontSize / 2, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    // Wrapped again with the same font and width as the measuring pass, so the
                    // drawn lines match what was measured.
                    wrappedLines = splitText(fonts[i], text[i], '|', textLineWidth);
                    if (wrappedLines.length > 1) {
                        for (int line = 0; line < wrappedLines.length; line += 2) {
                            if (indented && fonts[i] == 0) {
                                drawOffsetText(graphics, text[i], wrappedLines[line], wrappedLines[line + 1],
                                        labelFontSize * 3 / 2, menuY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                drawOffsetText(graphics, text[i], wrappedLines[line], wrappedLines[line + 1],
                                        screenWidth / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                            }
                            menuY += currentFontHeight() + lineGap;
                        }
                    } else {
                        if (indented && fonts[i] == 0) {
                            drawCenteredText(graphics, text[i], labelFontSize * 3 / 2, menuY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawCenteredText(graphics, text[i], screenWidth / 2, menuY, Graphics.TOP | Graphics.HCENTER);
                        }
                        menuY += currentFontHeight() + textItemHeight - 2;
                    }
                }
            }
        }

        // The items box and its items are drawn on every call, so the selection can change without
        // a new layout.
        if (instructionText) {
            drawFrame(graphics, labelFontSize, textBottom, screenWidth - labelFontSize * 2, menuHeight(), 0, 0x813A0C);
            drawMenuItems(textBottom);
        }
        // Returns the y just under the last text line, which callers use to place content below
        // the frame.
        return menuY;

    }

    public final void setList(int lineX, int lineY, int lineWidth, int lineHeight, int[] fonts, String[] text) {
        listX = lineX;
        listY = lineY;
        listWidth = lineWidth;
        this.listHeight = lineHeight;
        // Every text is wrapped to the list width less 1.5 font sizes, and totalLines counts one
        // line per pair. Scrolling restarts at the top each time a new list is set.
        lineRanges = new int[text.length][];
        styles = fonts;
        lines = text;
        visibleLines = 0;
        scrollIndex = 0;
        totalLines = 0;
        for (int i = 0; i < text.length; ++i) {
            lineRanges[i] = splitText(fonts[i], text[i], '|', lineWidth - labelFontSize - labelFontSize / 2);
            totalLines += lineRanges[i].length / 2;
        }
    }

    private void drawList(Graphics graphics) {
        drawFrame(graphics, listX, listY, listWidth, listHeight, 2, 0x4E1807);
        int y = listY + labelFontSize / 4;
        setFontIndex(graphics, 2);

        String text = null;
        // The list title is texts[16] in state 575 and texts[19] in state 576.
        if (GameScreen.screenState == 575) {
            text = texts[16];
        } else if (GameScreen.screenState == 576) {
            text = texts[19];
        }

        drawCenteredText(graphics, text, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += currentFontHeight() + borderWidth;

        int i = 0;

        int upArrowImgHeight = ResourcePack.getImage(7).getHeight();
        // hh is the height left between the up and down arrows. Lines are drawn only while their
        // bottom stays inside it.
        int hh = listHeight - upArrowImgHeight * 2 - labelFontSize / 2; // область между двумя стрелочками
        y = y + upArrowImgHeight + labelFontSize / 2;
        visibleLines = 0;

        int k = 0;
        while (k < lines.length) {
            setFontIndex(graphics, styles[k]);

            for (int j = 0; j < lineRanges[k].length; j += 2) {
                // Lines before scrollIndex are skipped, and lines past the space are counted but
                // not drawn, so visibleLines ends as the count actually shown.
                if (i >= scrollIndex) {
                    if (y + currentFontHeight() < listY + upArrowImgHeight + labelFontSize / 4 + hh) {
                        ++visibleLines;
                        drawShadowText(graphics, lines[k], lineRanges[k][j], lineRanges[k][j + 1],
                                screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += currentFontHeight() + currentFontHeight() / 4;
                    }
                }
                ++i;
            }
            ++k;
        }

        graphics.setClip(listX, listY, listWidth, listHeight);

        // две стрелочки сверху и снизу таблицы, если есть еще текст, который можно прокрутить вверх или вниз
        if (scrollIndex > 0) {
            graphics.drawImage(ResourcePack.getImage(7),
                    listX + listWidth / 2, listY + labelFontSize * 5 / 4, Graphics.TOP | Graphics.HCENTER);
        }
        // With 12 lines, 5 visible and scrollIndex 7 there is nothing further down, so the down
        // arrow is not drawn.
        if (scrollIndex < totalLines - visibleLines) {
            graphics.drawImage(ResourcePack.getImage(8),
                    listX + listWidth / 2, listY + listHeight - labelFontSize / 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void drawFrame(Graphics graphics, int x, int y, int width, int height, int borderWidth, int color) {
        // The clip is left set to the frame rectangle. Top and right edges use the light colour,
        // left and bottom the dark one. The parameter borderWidth hides the inherited field of the
        // same name inside this method.
        graphics.setClip(x, y, width, height);
        graphics.setColor(0xFDB500);
        graphics.fillRect(x + borderWidth, y, width - borderWidth, borderWidth);
        graphics.fillRect(x + width - borderWidth, y, borderWidth, height);
        graphics.setColor(0xBD7C03);
        graphics.fillRect(x, y, borderWidth, height);
        graphics.fillRect(x, y + height - borderWidth, width - borderWidth, borderWidth);
        // A zero border skips the red inner outline. The fill is inset by border + 1: a 100 pixel
        // frame with border 2 fills 94 pixels starting at x + 3.
        if (borderWidth != 0) {
            graphics.setColor(0xFF0000);
            graphics.drawRect(x + borderWidth, y + borderWidth, width - borderWidth * 2 - 1, height - borderWidth * 2 - 1);
        }
        graphics.setColor(color);
        graphics.fillRect(x + borderWidth + 1, y + borderWidth + 1, width - borderWidth * 2 - 2, height - borderWidth * 2 - 2);
    }

    private void drawStatusBar(Graphics graphics) {
        // While paused, the bar is repainted on every frame; otherwise only when a state asks
        // through needsHudRedraw.
        if (!needsHudRedraw && !GameScreen.paused) {
            return;
        }
        graphics.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        // The bar background is the bottom of image 3 when it is loaded, otherwise a fill: dark
        // grey when the HUD strip is loaded, black when not.
        if (ResourcePack.getImage(3) != null) {
            graphics.drawImage(ResourcePack.getImage(3), 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            if (stripImage != null) {
                graphics.setColor(0x303030);
            } else {	
                graphics.setColor(0);
            }
            graphics.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
            graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        }
        setFontIndex(graphics, 2);
        int statusY = screenHeight - bottomBarHeight;
        if (topText != null) {
            setFontIndex(graphics, 2);
            drawCenteredText(graphics, topText, labelFontSize / 2, statusY, Graphics.TOP | Graphics.LEFT);
        }

        if (bottomText != null) {
            setFontIndex(graphics, 2);
            drawCenteredText(graphics, bottomText, screenWidth - labelFontSize / 2, statusY, Graphics.TOP | Graphics.RIGHT);
        }
        needsHudRedraw = false;
    }

    private void drawMenuItems(int i) // Отрисовка списка пунктов меню
    {
        // Item height comes from font 1, which also sizes the items that are not selected.
        setFontIndex(currentGraphics, 1);
        int fontHeight = currentFontHeight();
        int startY = i;
        startY += (labelFontSize >> 2);
        int itemHeight = fontHeight + borderWidth;

        // When items overflow the window, space for the up arrow is always reserved, so items do
        // not shift when the arrow appears. Image 7 must be loaded in that case.
        if (menuItems.length > visibleItems) {
            if (scrollTop > 0) {
                currentGraphics.drawImage(ResourcePack.getImage(7),
                        screenWidth / 2, startY, Graphics.TOP | Graphics.HCENTER);
            }
            startY += ResourcePack.getImage(7).getHeight();
        }
        startY += borderWidth;

        int itemCount;

        // The last index drawn is the smaller of the item count and scrollTop + visibleItems.
        if (menuItems.length < scrollTop + visibleItems) {
            itemCount = menuItems.length;
        } else {
            itemCount = scrollTop + visibleItems;
        }

        for (int k = scrollTop; k < itemCount; ++k) {
            // The selected item uses font 2 drawn with an outline; the others use font 1 in black.
            if (k == selectedItem) {
                setFontIndex(currentGraphics, 2);
                TextResources.drawOutlinedText(currentGraphics, getWidth() / 2, startY, texts[menuItems[k]], 0x0623FD, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
            } else {
                setFontIndex(currentGraphics, 1);
                currentGraphics.setColor(0);
                drawCenteredText(currentGraphics, texts[menuItems[k]], getWidth() / 2, startY, Graphics.TOP | Graphics.HCENTER);
            }
            startY += itemHeight;
        }

        if (scrollTop + visibleItems < menuItems.length) {
            currentGraphics.drawImage(ResourcePack.getImage(8),
                    screenWidth / 2, startY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private int menuHeight() {
        // Computes the same height drawMenuItems uses. With more than 3 items it sizes for two
        // arrows and three rows, so the two agree only while visibleItems is 3. Example: 2 items,
        // 14 pixel rows, border 2, 16 pixel label font give 28 + 6 + 4 = 38.
        setFontIndex(currentGraphics, 1);
        int menuHeight = 0;
        if (menuItems.length > 3) {
            if (ResourcePack.getImage(7) != null) {
                menuHeight += (ResourcePack.getImage(7).getHeight() * 2);
            }
            menuHeight = (menuHeight + currentFontHeight() * 3);
            menuHeight = (menuHeight + 5 * borderWidth);
        } else {
            menuHeight = (menuHeight + currentFontHeight() * menuItems.length);
            menuHeight = (menuHeight + borderWidth * (menuItems.length + 1));
        }
        return menuHeight + labelFontSize / 4;
    }

    public final int getHeight() {
        return super.getHeight();
    }

    public final int getWidth() {
        return super.getWidth();
    }

    public static final int abs(int i) {
        // Returns -i for zero and negative values; used on numbers before digit splitting and on
        // reverse speed.
        return i > 0 ? i : -i;
    }

}
