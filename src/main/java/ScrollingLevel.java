/*
 * Builds a side-scrolling track out of map segments of equal pixel width and draws it through an
 * off-screen buffer. loadLevel reads a binary map into the "back" arrays, and swapBuffers
 * exchanges them with the current ones, so the current segment and the next one are always held in
 * memory. Near a segment's right edge, scrollBy draws the next segment beside the current one;
 * once the edge is crossed, advanceLevel shifts every coordinate back by one segment width.
 * handlePointer runs once per step: it moves the camera after the vehicle, collects hit boxes,
 * records or replays a ghost path and ends the segment. setTileSheet must run before setViewSize,
 * which divides by tileSize, and attachHost must run before handlePointer or render, which use the
 * vehicle.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
* Side-scrolling tile level.
*/
public final class ScrollingLevel
{
    /**
     * Map slot most recently chosen by onCrash in random mode, as a 0-based mapData index.
     */
    public static int randomSlot;
	public static int viewWidth, viewHeight;
    /**
     * marginTop and marginBottom bound the vertical dead zone used by handlePointer; tileCols and
     * visibleRows count the tiles needed to cover the view, including partial ones.
     */
    private int marginTop, marginBottom, tileCols, visibleRows;
    public static int skyColor = 0xB5DFFA;
	
	//-----
	
    private int mapWidth, mapHeight, maxScrollY;
    /**
     * variants holds the per-level map numbers copied from the constructor's data; map resource 25
     * + variant is loaded for each.
     */
    private byte[] tileMap, tileMapBack, variants;
    private byte[][] mapData;
    private boolean useRandomLayout;
    private Random random;
    /**
     * levelCount is the number of segments in the run; currentIndex is the segment being shown and
     * lastIndex the segment where the current attempt began.
     */
    public int levelCount = 2, currentIndex = 0;
	public boolean secondaryActive;
	public long startTime;
	/**
	 * splitX is two thirds of the view width and serves as the start and finish line within a
	 * segment.
	 */
	public int splitX, lastIndex;
    private Image backBuffer;
    private Graphics backGraphics;
    
    /**
     * Side length in pixels of a hit box, used both for drawing its icon frame and for the overlap
     * test.
     */
    private int hitMargin;
    /**
     * Four ints per hit box: type, flag (0 shown, 1 collected or hidden), x, and bottom y.
     */
    private int[] hitBoxes, hitBoxesBack;
    public Image pickupIcons;
    /**
     * Five ints per object: sprite index, x, bottom y, width and height.
     */
    private int[] midObjects, nearObjects, farObjects, midObjectsBack, nearObjectsBack, farObjectsBack;
    private Image[] sprites;
	
	//-----
	
    private int tileStartX, tileStartY;
    private Image tileSheet;
    /**
     * tileSize is the square tile side, halfTile the spacing of height samples, sheetCols the
     * tiles per sheet row, and subOffsetX/Y the pixel offset of the first visible tile.
     */
    private int tileSize, halfTile, sheetCols, subOffsetX, subOffsetY; 
    public int scrollX,scrollY;
    public static int scrollLimitMin = 0, scrollLimitMax = 0;
	public static int finishX;
    /**
     * One height sample every halfTile pixels, so each segment has mapWidth * 2 + 1 entries;
     * columnFlags holds one byte per sample.
     */
    private short[] columnHeights, columnHeightsBack;
    private byte[] columnFlags, columnFlagsBack;
    private Vehicle host;
	private int bestTime;
	/**
	 * Ghost samples of four ints each: time since the attempt began, camera x, camera y and 0;
	 * recordingBack holds the best attempt for replay.
	 */
	private int[] recording, recordingBack;
	private int recordedCount, writeIndex, replayIndex, lastRecordX, ghostX, ghostY;
	public static boolean replaying, recordingActive;
	public int explosionFrame;
	public boolean exploding;
	private Image explosionImage;
	public long nextStepTime;
	private boolean[] usedSlots;
    private int halfViewWidth;
    public Image cacheImage;
    public Graphics cacheGraphics;
    public Image cacheBuffer;
    public Graphics cacheBufferGraphics;
    public int[] cachePixels;
    public Image shadowImage;
    public int[] cacheRgb, shadowRgb;
    /**
     * cellWidth and cellHeight are the size of the shadow strip; cellHalf, one fifth of its width,
     * is the width of a single frame.
     */
    public int cellWidth, cellHeight, cellHalf;
    public boolean cacheDirty;
    public int cacheX,cacheY;
    public boolean finishReached;
    public Image coinSheet;
    /**
     * Coins are parallel arrays indexed together; coinWidth is the width of one animation frame in
     * coinSheet.
     */
    public int coinFrames = 9, coinWidth, coinX[], coinY[], coinFrame[];
    public int hitX,hitY,probeX,probeY;
	
    //=========
	
	
	public final static int absolute(int val) 
    {
        // Integer.MIN_VALUE comes back unchanged, because its negation overflows.
        return val > 0 ? val : -val;
    }
    
    
    /**
     * Scatters coins over the segment in 4 to 8 groups of 1 to 7 coins. It runs from both
     * loadLevel and setViewSize, and does nothing until setTileSheet has set scrollLimitMax.
     */
    private void initCoins() 
    {
        // Don't generate coins if not yet init'd
        if (scrollLimitMax == 0) return;
        
        // Generate new coins
        if (random == null) random = new Random();
        
        int i, j, k;
        // Math on a negative remainder: absolute keeps the count in 4..8, while the group sizes
        // below fall in 1..7.
        final int splits = absolute(random.nextInt()) % 5 + 4;
        int[] sizes = new int[splits];
        int total = 0;
        for (i = 0; i < sizes.length; ++i) 
        {
            sizes[i] = absolute(random.nextInt()) % 7 + 1;
            total += sizes[i];
        }
        int[] splitPos = new int[splits];
        // Groups are spaced one splitWidth apart, starting one splitWidth in. For example, a limit
        // of 3200 with 5 groups gives 640, 1280, ... each shifted by up to about ±320.
        final int splitWidth = scrollLimitMax / splits;
        for (i = 0; i < splitPos.length; ++i) 
        {
            splitPos[i] = splitWidth + i * splitWidth + random.nextInt() % splitWidth / 2;
        }
        
        // Build coin data
        Image coinImage = ResourcePack.getImage(59);
        coinSheet = coinImage;
        coinWidth = coinImage.getWidth() / coinFrames;
        coinX = new int[total];
        coinY = new int[total];
        coinFrame = new int[total];
        k = 0;
        for (i = 0; i < splitPos.length; ++i) 
        {
            for (j = 0; j < sizes[i]; ++j,k++) 
            {
                // The step between neighbouring coins is rand % (3 * coinWidth) + coinWidth. With
                // a coin 10 wide this falls between -19 and 39, so a group can run either way.
                coinX[k] = splitPos[i] + j * ((random.nextInt()) % (coinWidth * 3) + coinWidth);
                // The remainder keeps its sign. With tileSize 16, rand % 33 lies in -32..32, so
                // coinY lies in -48..16.
                coinY[k] = (random.nextInt()) % (tileSize * 2 + 1) - tileSize;
                coinFrame[k] = absolute(random.nextInt()) % coinFrames;
            }
        }
    }
    
	
	/**
	 * Returns the x of the last height sample whose flag matches, at halfTile spacing. For
	 * example, a match at index 10 with halfTile 8 gives 80; with no match the result is 0.
	 */
	public final int flagToX(int flag) 
	{
		int x = 0;
		for (int i = 0; i < columnFlags.length; ++i) 
		{
			if (columnFlags[i] == flag) x = i * halfTile;
		}
		return x;
	}
	
	
    public final void setTileSheet(final Image sheet) 
    {
        tileSheet = sheet;
        // The sheet is treated as eight tile rows, so its height fixes the tile size.
        tileSize = sheet.getHeight() / 8;
        halfTile = tileSize / 2;
        sheetCols = sheet.getWidth() / tileSize;
        // scrollLimitMax is the segment width in pixels; scrollLimitMin stops one tile short of
        // it.
        scrollLimitMin = (mapWidth - 1) * tileSize;
        scrollLimitMax = mapWidth * tileSize;
		finishX = scrollLimitMin - viewWidth/2;
    }
	
	
	/**
	 * Picks a map slot from a 1-based window of six, e.g. avoid 2 gives slots 1 to 6. When that
	 * window would pass count - 5, the top third of the slots is used instead. usedSlots is
	 * created on first use and kept across calls. The slot is returned as a 0-based mapData index.
	 */
	private int pickSlot(int avoid) 
    {
        // For example, with 12 maps and avoid 9, low would be 10, which is past 7, so slots 8..12
        // are used.
        final int count = BaseCanvas.mapCount;
        if (usedSlots == null) 
		{
            usedSlots = new boolean[count];
        }
        final int third = count / 3;
        int low = avoid / 3 * 3 + 1;
        int high = low + 5;
        if (low > count - 5) 
		{
            low = count - third;
            high = count;
        }
        return pickUniqueSlot(low, high) - 1;
    }
	
	/**
	 * Takes a 1-based slot in low..high that has not been used yet, marks it used and returns it.
	 * First a random slot is tried, then the range is scanned upward. If every slot in the range
	 * is taken, the range is cleared and a random one is marked.
	 */
	private int pickUniqueSlot(int low, int high) 
	{
		final int range = high - low + 1;
		// usedSlots is indexed 0-based, which is why each access below subtracts one.
		int idx = low + Math.abs(random.nextInt()) % range;
		if (!(usedSlots[idx - 1])) 
		{
			usedSlots[idx - 1] = true;
			return idx;
		}
		int i, j;
		for (j = low; j < low + range; j++) 
		{
			if (!(usedSlots[j - 1])) 
			{
				usedSlots[j - 1] = true;
				return j;
			}
		}
		for (i = low + range - 1; i >= low; i--) 
		{
			usedSlots[i - 1] = false;
		}
		// A second random value is combined with the first pick to choose again within the range.
		// For example, low 1, range 6, idx 4 and a draw of 5 give 1 + (5 + 2) % 6 = 2.
		idx = low + (Math.abs(random.nextInt()) % range + idx - low - 1) % range;
		usedSlots[idx - 1] = true;
		return idx;
	}
	
	
    public ScrollingLevel(byte[] levelData) 
    {
        replaying = false;
        recordingActive = false;
        if (levelData != null) 
		{
            useRandomLayout = false;
            // levelData[1] is the number of segments, and that many variant bytes follow from
            // offset 2.
            levelCount = levelData[1];
            variants = new byte[levelCount];
            System.arraycopy(levelData, 2, variants, 0, levelCount);
            mapData = new byte[levelCount][];
            for (int i = 0; i < mapData.length; i++) 
            {
                mapData[i] = ResourcePack.getResource(25 + variants[i]);
            }
        }
        else 
        {
            useRandomLayout = true;
            random = new Random();
            // Random mode never reaches a last segment, so the finish checks that compare
            // currentIndex with levelCount - 1 stay false.
            levelCount = Integer.MAX_VALUE;
            mapData = new byte[BaseCanvas.mapCount][];
            for (int i = 0; i < mapData.length; i++) 
            {
                mapData[i] = ResourcePack.getResource(25 + i);
            }
        }
        sprites = new Image[GameScreenView.spritesPerLevel];
        // Each level index owns a run of spritesPerLevel consecutive images starting at resource
        // 102.
        final int firstSprite = 102 + GameScreenView.spritesPerLevel * GameScreen.levelIndex;
        for (int i = 0; i < sprites.length; ++i) 
        {
            sprites[i] = ResourcePack.getImage(firstSprite + i);
        }
        // Requires spritesPerLevel to exceed 37.
        sprites[37] = ResourcePack.getImage(4);
        final Image share = ResourcePack.getImage(61);
        cellWidth = share.getWidth();
        // The shadow strip holds five frames side by side; updateCache picks one of them through
        // blendPixels.
        cellHalf = cellWidth / 5;
        cellHeight = share.getHeight();
        shadowRgb = new int[cellWidth * cellHeight];
        BaseCanvas.getImageRgb(share, shadowRgb, 0, cellWidth, 0, 0, cellWidth, cellHeight);
        shadowImage = ResourcePack.getImage(60);
        // Fills both segment buffers; the backBuffer and host come later, from setViewSize and
        // attachHost.
        resetLevel();
    }
    
	
    /**
     * Reads one map into the back arrays: after a 32-byte header come the width and height as
     * ints, the tile bytes in row-major order, the height shorts, the flag bytes, the hit boxes
     * and three object layers. Arrays sized on the first load are reused, so later maps are read
     * with those sizes. A read error is printed, and the coins are still regenerated.
     */
    private void loadLevel(byte[] levelData) 
    {
        System.gc();
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(levelData));
        try 
        {
            dataInputStream.skipBytes(32);
            int i, k;
            mapWidth = dataInputStream.readInt();
            mapHeight = dataInputStream.readInt();
            if (tileMapBack == null) {
                tileMapBack = new byte[mapWidth * mapHeight];
            }
            dataInputStream.readFully(tileMapBack);
            if (columnHeightsBack == null) {
                // Two samples per tile plus one closing sample at the right edge.
                columnHeightsBack = new short[mapWidth * 2 + 1];
            }
            for (i = 0; i < columnHeightsBack.length; i++) 
            {
                columnHeightsBack[i] = dataInputStream.readShort();
            }
            if (columnFlagsBack == null) {
                columnFlagsBack = new byte[columnHeightsBack.length];
            }
            dataInputStream.readFully(columnFlagsBack);
            final byte nudges = dataInputStream.readByte();
            // Each hit box is three shorts in the file (type, x, y) but four ints in memory, with
            // the shown/hidden flag inserted at k + 1.
            hitBoxesBack = new int[nudges * 4];
            for (k = 0; k < nudges * 4; k += 4) 
            {
                hitBoxesBack[k] = dataInputStream.readShort();
                // Game mode 2 starts every entry as active
                if (GameScreen.gameMode == 2) {
                    hitBoxesBack[k + 1] = 0;
                }
                else if (hitBoxesBack[k] <= 5) 
                {
                    hitBoxesBack[k + 1] = 0;
                }
                else {
                    hitBoxesBack[k + 1] = 1;
                }
                hitBoxesBack[k + 2] = dataInputStream.readShort();
                hitBoxesBack[k + 3] = dataInputStream.readShort();
            }
            // The file order is mid, far, near, and each layer is preceded by a byte count.
            byte objects = dataInputStream.readByte();
            midObjectsBack = new int[objects * 5];
            readLayer(dataInputStream, objects, midObjectsBack);
            objects = dataInputStream.readByte();
            farObjectsBack = new int[objects * 5];
            readLayer(dataInputStream, objects, farObjectsBack);
            objects = dataInputStream.readByte();
            nearObjectsBack = new int[objects * 5];
            readLayer(dataInputStream, objects, nearObjectsBack);
            dataInputStream.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        initCoins();
    }
	
	
	// ---- Helper.
	
    private void readLayer(final DataInputStream dataInputStream, int objects, final int[] array) throws IOException 
    {
        // Widths and heights are cached from the sprite images so drawImages can cull without
        // touching the images; a missing sprite gets a zero size.
        for (int l = 0; l < objects * 5; l += 5) 
        {
            array[l] = dataInputStream.readShort();
            array[l + 1] = dataInputStream.readShort();
            array[l + 2] = dataInputStream.readShort();
            if (sprites[array[l]] != null) 
            {
                array[l + 3] = sprites[array[l]].getWidth();
                array[l + 4] = sprites[array[l]].getHeight();
            }
            else 
            {
                array[l + 3] = 0;
                array[l + 4] = 0;
            }
        }
    }
	
    //-------------------------------------------
	
    public final void setViewSize(final int n, final int m) {
        viewWidth = n;
        viewHeight = m;
        // For example, m = 320 gives marginTop 80 and marginBottom 120, so the vehicle may move
        // between y 120 and 200 on screen without vertical scrolling.
        marginTop = m / 4;
        marginBottom = m / 8 * 3;
        halfViewWidth = n / 2;
        // One extra column covers the partial tile at the scroll offset, and a second is added
        // when the width is not a whole number of tiles. For example, 240 / 32 gives 7 + 1 + 1 =
        // 9.
        tileCols = n / tileSize + 1;
        if (n % tileSize != 0) ++tileCols;
        visibleRows = m / tileSize + 1;
        if (m % tileSize != 0) ++visibleRows;
        // Depends on mapHeight, so a map must already be loaded.
        maxScrollY = mapHeight * tileSize;
        splitX = (n / 3) * 2;
        // The backdrop, far objects and tiles are composed here first; updateCache later samples
        // this image under the vehicle.
        backBuffer = Image.createImage(n, m);
        backGraphics = backBuffer.getGraphics();
        initCoins();
    }
	
    public final void attachHost(final Vehicle host) 
    {
        this.host = host;
		pickupIcons = ResourcePack.getImage(83);
		explosionImage = ResourcePack.getImage(81);
		GameScreen.gameTime = 0;
		hitMargin = GameScreenView.cellSize;
		restart();
    }
	
	//-------------------------------------------
	
	public final void startExplosion(final long nextStepTime) 
	{
		exploding = true;
		cacheDirty = false;
		explosionFrame = 0;
		this.nextStepTime = nextStepTime;
	}
	
	/**
	 * Moves the explosion forward by at most one frame per call, every 70 ms; a longer gap is
	 * worked off over later calls.
	 */
	public final void advanceTime(final long nextStepTime) 
	{
		if (nextStepTime > this.nextStepTime + 70L) 
		{
			explosionFrame++;
			this.nextStepTime += 70L;
		}
	}
    
	/**
	 * Loads the first segment, swaps it into the current arrays, and then loads the second into
	 * the back arrays. With a single segment, the same map is loaded again so that height lookups
	 * past the right edge still find data.
	 */
	public final void resetLevel() 
    {
        currentIndex = 0;
		secondaryActive = false;
		lastIndex = 0;
		replaying = false;
        int index1 = 0, index2 = 1;
        if (useRandomLayout) 
        {
            // Both picks use the window 1..6, since 0 and 2 both round down to 0.
            index1 = pickSlot(0);
            index2 = pickSlot(2);
        }
        loadLevel(mapData[index1]);
        swapBuffers();
        if (levelCount > 1) 
        {
            loadLevel(mapData[index2]);
        }
        else 
        {
            loadLevel(mapData[index1]);
        }
		// Clearing the recording makes restart allocate fresh ghost buffers in modes 3 and 4.
		recording = null;
    }
    
	public final void restart() 
	{
		startTime = GameScreen.gameTime;
		explosionFrame = 0;
		exploding = false;
		tileStartX = 0;
		if (recording == null && (GameScreen.gameMode == 3 || GameScreen.gameMode == 4)) 
		{
			// 0x1800 ints hold 1536 four-int samples.
			recording = new int[0x1800];
			recordingBack = new int[0x1800];
			recordingActive = true;
			bestTime = Integer.MAX_VALUE;
		}
        host.resetLayout(splitX);
        // If the vehicle had already moved into the next segment during this attempt, step back
        // one segment so the attempt restarts where it began.
        if (lastIndex != currentIndex) 
        {
            currentIndex--;
            swapBuffers();
        }
		secondaryActive = false;
		finishReached = false;
        // The hit box flags are reset by the same rule loadLevel applies: all shown in mode 2,
        // otherwise only types below 6.
        for (int j = 0; j < hitBoxes.length; j += 4) 
        {
            if (GameScreen.gameMode == 2) 
            {
                hitBoxes[j + 1] = 0;
            }
            else if (hitBoxes[j] < 6) 
            {
                hitBoxes[j + 1] = 0;
            }
            else 
            {
                hitBoxes[j + 1] = 1;
            }
        }
        tileStartX = 0; tileStartY = 0;
        scrollX = 0; scrollY = 0;
		for (int j = 0; j < GameScreen.instance.powerUps.length; ++j) 
		{
			GameScreen.instance.powerUps[j] = false;
		}
		GameScreenView.redrawIcons = true;
		GameScreenView.redrawBar = true;
        // One simulation step followed by a camera update places the vehicle and the view before
        // the first frame.
        host.simulateStep(this, BaseCanvas.animDelay);
        handlePointer(host.rearWheel.position);
	}
    
	public final void drawBackdrop(final Graphics graphics) 
    {
        final int srcY = ResourcePack.getImage(99 + GameScreen.levelIndex).getHeight();
        final int srcWidth = ResourcePack.getImage(99 + GameScreen.levelIndex).getWidth();
        // Parallax in 16.16 fixed point: the landscape moves by the fraction of the segment
        // scrolled. For example, scrollX at half of scrollLimitMax gives baseX = srcWidth / 2.
        final int baseX = (scrollX << 16) / scrollLimitMax * srcWidth >> 16;
        // x at which a second copy of the landscape starts; it is drawn only when that x falls
        // within the view, so the strip repeats.
        final int baseY = srcWidth - baseX;
        // The horizon rises a third as fast as the view scrolls down.
        final int baseHeight = (GameScreenView.screenHeight >> 2) - scrollY / 3;
        graphics.setColor(skyColor);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // Color sky
        graphics.fillRect(0, 0, viewWidth, baseHeight);
        // Color landscape
        graphics.setColor(GameScreenView.palette[GameScreen.levelIndex]);
        graphics.fillRect(0, baseHeight + srcY, viewWidth, viewHeight);
        // Image landscape
        graphics.drawImage(ResourcePack.getImage(99 + GameScreen.levelIndex), -baseX, baseHeight, Graphics.TOP | Graphics.LEFT);
        if (baseY < viewWidth) 
        {
            graphics.drawImage(ResourcePack.getImage(99 + GameScreen.levelIndex), baseY, baseHeight, Graphics.LEFT | Graphics.TOP);
        }
    }
    
	/**
	 * Painting order fixes what covers what: backdrop, far objects and tiles go into the back
	 * buffer and are blitted, then come the shadow patch, mid objects, hit boxes, ghost and rear
	 * finish image, the vehicle or explosion, the front finish image, the start marker, near
	 * objects, coins and the mode 5 markers. Objects of the next segment are offset by
	 * scrollLimitMax.
	 */
	public final void render(Graphics graphics, final int paddingX, final int paddingY) 
    {
        drawBackdrop(backGraphics);
        drawImages(graphics, farObjects, 0);
        if (secondaryActive) 
        {
            drawImages(graphics, farObjectsBack, scrollLimitMax);
        }
        drawImages(backGraphics, farObjects, 0);
        if (secondaryActive) 
        {
            drawImages(backGraphics, farObjectsBack, scrollLimitMax);
        }
        drawTiles(graphics);
        // cacheDirty is set by an earlier updateCache call; the patch is built and drawn once, and
        // then the flag is cleared.
        if (cacheDirty) 
        {
            updateCache(0);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            BaseCanvas.drawRgbData(graphics, cacheRgb, 0, cacheImage.getWidth(), cacheX, cacheY, cacheImage.getWidth(), cacheImage.getHeight(), false);
            cacheDirty = false;
        }
        drawImages(graphics, midObjects, 0);
        drawSprites(graphics, hitBoxes, 0);
        if (secondaryActive) 
        {
            drawSprites(graphics, hitBoxesBack, scrollLimitMax);
        }
		if (replaying) 
		{
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.setColor(0xFFFFFF);
			// ghostX is 0 whenever handlePointer has no sample pair to place the ghost between.
			if (ghostX != 0) 
			{
				graphics.drawImage(ResourcePack.getImage(80), ghostX - scrollX, ghostY - scrollY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// The finish images appear only on the last segment once the view reaches finishX; they
		// are placed on the terrain height there.
		if (currentIndex == levelCount - 1 && scrollX + viewWidth > finishX) 
		{
			graphics.setClip(0, 0, viewWidth, viewHeight);
			int finishY = toScreenY(finishX << 16);
			finishY += halfTile;
			graphics.drawImage(ResourcePack.getImage(95), finishX - scrollX, finishY - scrollY, Graphics.BOTTOM | Graphics.LEFT);
		}
		
        if (host.braking && !exploding && !GameScreen.instance.frozen && !GameScreen.crashing) 
        {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            GameScreen.instance.topSprites.render(graphics, scrollX, scrollY);
            GameScreen.instance.bottomSprites.render(graphics, scrollX, scrollY);
            GameScreen.instance.sideSprites.render(graphics, scrollX, scrollY);
        }
        if (!exploding)
        {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            if (GameScreen.spinning) 
            {
                host.drawSpin(graphics, scrollX, scrollY, GameScreen.spinFrame);
            }
            else 
            {
                host.draw(graphics, scrollX, scrollY);
            }
        }
        else 
        {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            GameScreen.instance.frameSprites.render(graphics, scrollX, scrollY);
            GameScreen.instance.markerSprites.render(graphics, scrollX, scrollY);
            GameScreen.instance.gridSprites.render(graphics, scrollX, scrollY);
            GameScreen.instance.pointerSprites.render(graphics, scrollX, scrollY);
            GameScreen.instance.iconSprites.render(graphics, scrollX, scrollY);
			if (explosionImage != null) 
			{
				graphics.setClip(0, 0, viewWidth, viewHeight);
				drawAnchored(graphics, host.camera.getX() - scrollX, host.rearWheel.position.getY() - scrollY + host.spriteHeight + host.spriteHeight / 2, Graphics.BOTTOM | Graphics.LEFT, explosionImage, explosionImage.getWidth() / BaseCanvas.explosionFrameCount, explosionFrame);
			}
        }
		if (currentIndex == levelCount - 1 && scrollX + viewWidth > finishX) 
		{
			graphics.setClip(0, 0, viewWidth, viewHeight);
			int finishY = toScreenY(finishX << 16);
			finishY += halfTile;
			graphics.drawImage(ResourcePack.getImage(94), finishX - scrollX, finishY - scrollY, Graphics.BOTTOM | Graphics.RIGHT);
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
		if (secondaryActive) 
		{
			// The marker at splitX is drawn in whichever segment holds the view, using that
			// segment's local x.
			if (scrollX - scrollLimitMax < splitX && (scrollX - scrollLimitMax) + viewWidth > splitX) 
			{
				graphics.drawImage(ResourcePack.getImage(93), splitX - (scrollX - scrollLimitMax), toScreenY(splitX + scrollLimitMax << 16) - scrollY + 10, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		else if (scrollX < splitX && scrollX + viewWidth > splitX) 
		{
			graphics.drawImage(ResourcePack.getImage(93), splitX - scrollX, toScreenY(splitX << 16) - scrollY + 10, Graphics.BOTTOM | Graphics.RIGHT);
		}
		drawImages(graphics, nearObjects, 0);
		if (secondaryActive) 
		{
			drawImages(graphics, nearObjectsBack, scrollLimitMax);
		}
		drawCoins(graphics);
		if (GameScreen.gameMode == 5) 
		{
			graphics.setClip(0, 0, viewWidth, viewHeight);
			final int startPos = GameScreen.instance.startPos;
			if (scrollX < startPos && scrollX + viewWidth > startPos) 
			{
				graphics.drawImage(ResourcePack.getImage(96), startPos - scrollX, GameScreen.instance.startY - scrollY + halfTile, Graphics.HCENTER | Graphics.BOTTOM);
			}
			final int endPos = GameScreen.instance.endPos;
			if (scrollX < endPos && scrollX + viewWidth > endPos) 
			{
				graphics.drawImage(ResourcePack.getImage(97), endPos - scrollX, GameScreen.instance.endY - scrollY + halfTile, Graphics.HCENTER | Graphics.BOTTOM);
			}
			// Two more markers stand ten tiles either side of endPos, each placed on the terrain
			// height at its x.
			int clusterPos = GameScreen.instance.endPos - tileSize * 10;
			int clusterY = toScreenY(clusterPos << 16);
			if (scrollX < clusterPos && scrollX + viewWidth > clusterPos) 
			{
				graphics.drawImage(ResourcePack.getImage(98), clusterPos - scrollX, clusterY - scrollY + halfTile, Graphics.HCENTER | Graphics.BOTTOM);
			}
			clusterPos = GameScreen.instance.endPos + tileSize * 10;
			clusterY = toScreenY(clusterPos << 16);
			if (scrollX < clusterPos && scrollX + viewWidth > clusterPos) 
			{
				graphics.drawImage(ResourcePack.getImage(98), clusterPos - scrollX, clusterY - scrollY + halfTile, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
    }
	
    //----------------- Internal.
    
    public final void updateCache(final int padding) 
    {
        // A call while the flag is clear only sets it. The work runs on the next call, which
        // render makes while the flag is set.
        if (!cacheDirty) 
        {
            cacheDirty = true;
            return;
        }
        if (cacheImage == null) 
        {
            cacheImage = Image.createImage(cellHalf, cellHeight);
            cacheGraphics = cacheImage.getGraphics();
            cacheRgb = new int[cellHalf * cellHeight];
            cacheBuffer = Image.createImage(cellHalf, cellHeight);
            cacheBufferGraphics = cacheBuffer.getGraphics();
            cachePixels = new int[cellHalf * cellHeight];
        }
        // The patch sits just right of the vehicle sprite, in screen coordinates; the frameIndex
        // band below moves it vertically and picks one of the five shadow frames: above 14 frame
        // 0, 12 to 14 frame 1, 8 to 11 frame 2, 6 to 7 frame 3, below 6 frame 4.
        cacheX = host.camera.getX() + host.spriteWidth - scrollX;
        cacheY = host.camera.getY() - scrollY;
        int startOfs = 0;
        if (host.frameIndex > 14) 
        {
            cacheY += 33 - cellHeight / 2;
            startOfs = 0;
        }
        else if (host.frameIndex > 11 && host.frameIndex < 15) 
        {
            cacheY += 20 - cellHeight / 2;
            startOfs = 1;
        }
        else if (host.frameIndex > 7 && host.frameIndex < 12) 
        {
            cacheY += 10 - cellHeight / 2;
            startOfs = 2;
        }
        else if (host.frameIndex > 5 && host.frameIndex < 8) 
        {
            cacheY += 2 - cellHeight / 2;
            startOfs = 3;
        }
        else if (host.frameIndex < 6) 
        {
            cacheY -= cellHeight / 2 + 3;
			cacheX -= 3;
            startOfs = 4;
        }
        // Copies the part of the back buffer under the patch, so the blend works on the already
        // drawn scene.
        cacheGraphics.drawImage(backBuffer, -cacheX, -cacheY, Graphics.TOP | Graphics.LEFT);
        BaseCanvas.getImageRgb(cacheImage, cacheRgb, 0, cacheImage.getWidth(), 0, 0, cacheImage.getWidth(), cacheImage.getHeight());
        final Image oldTiles = tileSheet;
        // drawTile reads tileSheet, so it is pointed at the shadow sheet while the mask is drawn
        // and restored after.
        tileSheet = shadowImage;
        cacheBufferGraphics.setClip(0, 0, cacheBuffer.getWidth(), cacheBuffer.getHeight());
        cacheBufferGraphics.setColor(0);
        // Black marks pixels with no tile; blendPixels leaves those pixels unchanged.
        cacheBufferGraphics.fillRect(0, 0, cacheBuffer.getWidth(), cacheBuffer.getHeight());
        int tileX = (scrollX + cacheX) / tileSize;
        int tileY = (scrollY + cacheY) / tileSize;
        if (tileY < 0) tileY = 0;
        int tileEndX = (scrollX + cacheX + cellHalf) / tileSize;
        int tileEndY = (scrollY + cacheY + cellHeight) / tileSize;
        int ox = (scrollX + cacheX) % tileSize;
        int oy = (scrollY + cacheY) % tileSize;
        for (int i = tileX; i <= tileEndX; i++) 
        {
            for (int j = tileY; j <= tileEndY; ++j) 
            {
                if (j >= mapHeight) 
                {
                    break;
                }
                drawTile(cacheBufferGraphics, tileMap[i + j * mapWidth], (i - tileX) * tileSize - ox, (j - tileY) * tileSize - oy);
            }
        }
        BaseCanvas.getImageRgb(cacheBuffer, cachePixels, 0, cacheBuffer.getWidth(), 0, 0, cacheBuffer.getWidth(), cacheBuffer.getHeight());
        tileSheet = oldTiles;
        blendPixels(cacheRgb, cacheImage.getWidth(), cacheImage.getHeight(), cachePixels, shadowRgb, cellHalf * startOfs, cellWidth - cellHalf);
    }
    
    /**
     * Adds the shadow frame pixel by pixel onto the scene wherever the tile mask is not opaque
     * black. Any colour channel whose sum came out below the added value is set to full. For
     * example, red 0xC0 plus 0x60 leaves 0x20, which is below 0x60, so red becomes 0xFF.
     */
    private void blendPixels(final int[] array, final int matrixWidth, final int matrixHeight, final int[] array2, final int[] array3, int startOfs, final int n) 
    {
		int i = 0;
        int j = startOfs;
        int removeWhite = 0;
        int combineMatte = 0;
        int mix = 0;
        for (int k = 0; k < matrixHeight; k++) 
        {
            for (int l = 0; l < matrixWidth; l++) 
            {
                if (array2[i] != 0xFF000000) 
                {
                    combineMatte = array[i];
                    removeWhite = array3[j];
                    mix = combineMatte + removeWhite;
                    if ((mix & 0xFF0000) < (removeWhite & 0xFF0000)) 
                    {
                        mix |= 0xFF0000;
                    }
                    if ((mix & 0xFF00) < (removeWhite & 0xFF00)) 
                    {
                        mix |= 0xFF00;
                    }
                    if ((mix & 0xFF) < (removeWhite & 0xFF)) 
                    {
                        mix |= 0xFF;
                    }
                    array[i] = mix;
                }
                i++;
                j++;
            }
            // j moves through one frame of the strip: after each row of matrixWidth pixels it
            // skips the other frames. For example, with cellWidth 100, cellHalf 20 and frame 2,
            // row 0 starts at 40 and row 1 at 140.
            j += n;
        }
    }
	
    private final void drawTiles(final Graphics graphics) 
    {
        int n = 0, n2 = -subOffsetX, j = 0;
        // Columns are clamped to the segment width; any remainder of the view is filled from the
        // next segment below.
        final int n3 = (tileStartX + tileCols < mapWidth) ? (tileStartX + tileCols) : mapWidth;
        final int n4 = (tileStartY + visibleRows < mapHeight) ? (tileStartY + visibleRows) : mapHeight;
        for (int i = tileStartX; i < n3; i++) 
        {
            j = tileStartY * mapWidth;
            int n5 = -subOffsetY;
            for (int k = tileStartY; k < n4; k++) 
            {
                drawTile(backGraphics, tileMap[i + j], n2, n5);
                j += mapWidth;
                n5 += tileSize;
            }
            n2 += tileSize;
        }
        if (secondaryActive) {
            // Pixels of the view past the segment edge. For example, a limit of 3200, scrollX 3100
            // and width 240 give 140, so 140 / 32 + 1 = 5 columns of the next segment are drawn
            // from its column 0.
            n = -((scrollLimitMax - scrollX) - viewWidth);
            final int n6 = n / tileSize + 1;
            for (int l = 0; l < n6; l++) 
            {
                j = tileStartY * mapWidth;
                int n7 = -subOffsetY;
                for (int n8 = tileStartY; n8 < n4; n8++) 
                {
                    drawTile(backGraphics, tileMapBack[l + j], n2, n7);
                    j += mapWidth;
                    n7 += tileSize;
                }
                n2 += tileSize;
            }
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Makes the next segment current and shifts the scroll, the wheels, the camera and both axle
     * cursors back by one segment width, so all positions stay local. For example, scrollX 3210
     * with a limit of 3200 becomes 10.
     */
    private void advanceLevel() 
    {
        currentIndex++;
        swapBuffers();
        scrollX -= scrollLimitMax;
        tileStartX = scrollX / tileSize;
        host.rearWheel.position.translate(-scrollLimitMax, 0);
        host.frontWheel.position.translate(-scrollLimitMax, 0);
        host.camera.translate(-scrollLimitMax, 0);
        host.rearAxle.cursor.translate(-scrollLimitMax, 0);
        host.frontAxle.cursor.translate(-scrollLimitMax, 0);
		finishReached = true;
    }
    
    /**
     * Exchanges every current/next pair: tiles, the three object layers, hit boxes, heights and
     * flags. loadLevel fills the second array of each pair, so a new per-segment array must be
     * added in both places. Two swaps restore the starting state.
     */
    public final void swapBuffers() 
    {
       
        byte[] tileMapTemp = tileMap;
        tileMap = tileMapBack;
        tileMapBack = tileMapTemp;
        short[] columnTemp = columnHeights;
        columnHeights = columnHeightsBack;
        columnHeightsBack = columnTemp;
        int[] midObjectsTemp = midObjects;
        midObjects = midObjectsBack;
        midObjectsBack = midObjectsTemp;
        int[] farObjectsTemp = farObjects;
        farObjects = farObjectsBack;
        farObjectsBack = farObjectsTemp;
        int[] nearObjectsTemp = nearObjects;
        nearObjects = nearObjectsBack;
        nearObjectsBack = nearObjectsTemp;
        int[] hitTemp = hitBoxes;
        hitBoxes = hitBoxesBack;
        hitBoxesBack = hitTemp;
        byte[] flagTemp = columnFlags;
        columnFlags = columnFlagsBack;
        columnFlagsBack = flagTemp;
    }
	
	/**
	 * Ends the current segment. In modes 0 and 2 the following map is loaded into the back arrays.
	 * In other modes the attempt is scored for the ghost, and the game either moves on when
	 * nextSlot reports no more attempts or replays the same segment.
	 */
	public final void onCrash() 
	{
		if (GameScreen.gameMode == 0 || GameScreen.gameMode == 2) 
		{
			lastIndex++;
			if (!useRandomLayout) 
			{
				if (currentIndex < levelCount - 1) 
				{
					loadLevel(mapData[currentIndex + 1]);
				}
			}
			else 
			{
                randomSlot = absolute(random.nextInt()) % BaseCanvas.mapCount;
				// The window rises with progress; for example, currentIndex 4 gives avoid 6 and
				// slots 7..12.
				randomSlot = pickSlot(currentIndex + 2);
				loadLevel(mapData[randomSlot]);
			}
		}
		else 
		{
			final int attemptIndex = GameScreen.currentSlot;
			final int attemptTime = (int) (GameScreen.gameTime - GameScreen.instance.slotTimes[attemptIndex]);
			// An attempt at least as fast as the best one becomes the replayed ghost; its
			// writeIndex samples are copied four ints each.
			if (recording != null && attemptTime <= bestTime) 
			{
				recordedCount = writeIndex;
				System.arraycopy(recording, 0, recordingBack, 0, recordedCount * 4);
				replaying = true;
				replayIndex = 0;
				writeIndex = 0;
				bestTime = attemptTime;
			}
			else
            {
				writeIndex = 0;
				replayIndex = 0;
				replaying = true;
			}
			if (!GameScreen.instance.nextSlot()) 
			{
				replaying = false;
				bestTime = Integer.MAX_VALUE;
				lastIndex++;
				// The back arrays are preloaded only when the segment the vehicle stands in
				// differs from the next one to play.
				if (currentIndex != lastIndex) swapBuffers();
                currentIndex = lastIndex;
				if (currentIndex < levelCount - 1) 
				{
					loadLevel(mapData[currentIndex + 1]);
				}
			}
            else
            {
                // Return to the segment where this attempt began
                if (currentIndex != lastIndex) {
                    currentIndex = lastIndex;
                    swapBuffers();
                }
            }
			restart();
            GameScreen.instance.setHint(ResourcePack.formatString(GameScreenView.texts[137], new String[] { Integer.toString(GameScreen.currentSlot + 1) }), true);
			GameScreen.instance.frozen = true;
			// A single 1 ms step places the vehicle for the frozen restart screen.
			host.simulateStep(this, 1L);
			handlePointer(host.rearWheel.position);
		}
		if (GameScreen.gameMode != 3 && GameScreen.gameMode != 4) 
		{
			GameScreen.instance.setHint(GameScreenView.texts[130] + GameScreen.formatTime(GameScreen.gameTime - this.startTime, true, true), true);
		}
		startTime = GameScreen.gameTime;
	}
	
	//-------------------------------------------
    
    private void drawSprites(final Graphics graphics, final int[] array, final int n) 
    {
        // Only shown boxes (flag 0) are drawn, each as frame number type of the pickupIcons strip.
        for (int i = 0; i < array.length; i += 4) 
        {
            // n shifts boxes of the next segment by one segment width; only boxes overlapping the
            // view horizontally are drawn.
            final int realX = array[i + 2] + n;
            if (array[i + 1] == 0 && realX + tileSize > scrollX && realX < scrollX + viewWidth) 
            {
                final int x = realX - scrollX;
                final int y = array[i + 3] - scrollY;
                final int type = array[i];
                graphics.setClip(0, 0, viewWidth, viewHeight);
                drawAnchored(graphics, x, y, Graphics.BOTTOM | Graphics.LEFT, pickupIcons, hitMargin, type);
            }
        }
    }
    
    private void drawCoins(final Graphics graphics) 
    {
        for (int i = 0; i < coinX.length; ++i) 
        {
            if (coinX[i] + coinWidth > scrollX && coinX[i] < scrollX + viewWidth) 
            {
                drawAnchored(graphics, coinX[i] - scrollX, coinY[i] - scrollY, Graphics.TOP | Graphics.LEFT, coinSheet, coinWidth, coinFrame[i]);
            }
        }
    }
    
    /**
     * Draws frame index of a horizontal strip whose frames are width pixels wide, at an anchor
     * position. The clip is narrowed to one frame and the strip is drawn shifted left by width *
     * index; for example, width 16 and index 3 draws the strip at x - 48. The caller's clip is
     * restored afterwards.
     */
    public final void drawAnchored(final Graphics graphics, int x, int y, final int n, final Image image, final int width, final int index) 
    {
        if ((n & Graphics.HCENTER) != 0) 
        {
            x -= width >> 1;
        }
        if ((n & Graphics.VCENTER) != 0) 
        {
            y -= image.getHeight() >> 1;
        }
        if ((n & Graphics.BOTTOM) != 0) 
        {
            y -= image.getHeight();
        }
        if ((n & Graphics.RIGHT) != 0) 
        {
            x -= width;
        }
        final int clipX = graphics.getClipX();
        final int clipWidth = graphics.getClipWidth();
        final int clipY = graphics.getClipY();
        final int clipHeight = graphics.getClipHeight();
        int height = image.getHeight();
        int y2 = y;
        // Vertical culling against the caller's clip; the frame is skipped when it lies wholly
        // above or below.
        if (y > clipY + clipHeight) 
        {
            return;
        }
        if (y + image.getHeight() > clipY + clipHeight) 
        {
            height = clipHeight - y;
        }
        if (y + image.getHeight() < clipY) 
        {
            return;
        }
        if (y < clipY) 
        {
            y2 = clipY;
        }
        graphics.setClip(x, y2, width, height);
        graphics.drawImage(image, x - width * index, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    private void drawImages(final Graphics graphics, final int[] array, final int n)
    {
        for (int i = 0; i < array.length; i += 5) 
        {
            // The scan stops at the first object past the right edge of the view, so layers are
            // expected in ascending x.
            final int realX = array[i + 1] + n;
            if (realX + array[i + 3] > scrollX && realX < scrollX + viewWidth) 
            {
                final int x = realX - scrollX;
                final int y = array[i + 2] - scrollY;
                final int sprite = array[i];
                if (sprites[sprite] != null) 
                {
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.drawImage(sprites[sprite], x, y, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            else if (realX > scrollX + viewWidth) 
            {
                return;
            }
        }
    }
    
    public final void drawTile(final Graphics graphics, final byte tile, final int x, final int y)
    {
        // Tile 0 is empty; other values are 1-based indexes into the sheet read row by row.
        if (tile == 0) 
        {
            return;
        }
        final byte index = (byte) (tile - 1);
        int width = tileSize, height = tileSize;
        if (x + tileSize >= viewWidth) 
        {
            width = viewWidth - x;
        }
        if (y + tileSize >= viewHeight) 
        {
            height = viewHeight - y;
        }
        graphics.setClip(x, y, width, height);
        // For example, with sheetCols 10, tile 23 becomes index 22, which is column 2 and row 2 of
        // the sheet.
        graphics.drawImage(tileSheet, x - index % sheetCols * tileSize, y - index / sheetCols * tileSize, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * When the view crosses the segment's right edge, the next segment is drawn beside it. Once
     * scrollX itself passes the edge, the next segment becomes current. On the last segment
     * (currentIndex levelCount - 1), the view is clamped to end at the edge instead. In random mode
     * levelCount is Integer.MAX_VALUE, so that clamp never happens.
     */
    public final void scrollBy(final int n)
    {
        scrollX += n;
        if (scrollX + viewWidth > scrollLimitMax) 
        {
            if (currentIndex < levelCount - 1) 
            {
                if (scrollX > scrollLimitMax) 
                {
                    if (secondaryActive) 
                    {
                        advanceLevel();
                    }
                    // Only a second pass over the edge advances: the first one just starts drawing
                    // the next segment.
                    secondaryActive = false;
                }
                else 
                {
                    secondaryActive = true;
                }
            }
            else 
            {
                scrollX = scrollLimitMax - viewWidth;
            }
        }
        if (scrollX < 0) 
        {
            scrollX = 0;
        }
        tileStartX = scrollX / tileSize;
        updateOffsets();
    }
    
    /**
     * d is the lowest scrollY allowed; handlePointer passes -viewHeight so the view can rise one
     * screen above the map.
     */
    public final void scrollVertical(int n, final int d) 
    {
        scrollY += n;
        if (scrollY + viewHeight > maxScrollY) 
        {
            scrollY = maxScrollY - viewHeight;
        }
        // Computed before the lower clamp; a negative scrollY then forces row 0, and updateOffsets
        // moves the tiles down instead.
        tileStartY = scrollY / tileSize;
        if (scrollY < d) 
        {
            scrollY = d;
        }
        if (scrollY < 0) 
        {
            tileStartY = 0;
        }
        updateOffsets();
    }
    
    private void updateOffsets() 
    {
        subOffsetX = scrollX % tileSize;
        if (scrollY < 0) 
        {
            // A negative offset makes drawTiles start row 0 below the top of the view by -scrollY
            // pixels.
            subOffsetY = scrollY;
            return;
        }
        subOffsetY = scrollY % tileSize;
    }
    
    /**
     * Called once per handlePointer step: coins drift left 2 pixels and cycle their animation
     * frame.
     */
    private void moveCoins()
    {
        for (int i = 0; i < coinX.length; ++i) 
        {
            coinX[i] -= 2;
            coinFrame[i] = (coinFrame[i] + 1) % coinFrames;
        }
    }
	
	//-------------------------------------------
	
	public final boolean handlePointer(final Vector2 vector2) 
    {
        // Check for level finish
        int var = vector2.getX();
        // Past the finish on the last segment the camera stops and false is returned.
        if (var > finishX && currentIndex == levelCount - 1) return false;
        // Horizontal scrolling
        moveCoins();
		// The vehicle is held at mid-screen minus a speed lead of speed >> 13 pixels. For example,
		// a speed of 131072 puts it 16 pixels left of centre.
		scrollBy(var - scrollX - (halfViewWidth - ((host.getSpeed() << 3) >> 16)));
        // Vertical scrolling
        var = vector2.getY() - scrollY;
        final int var2 = marginBottom + marginTop;
        if (var > var2) 
		{
            scrollVertical(var - var2, -viewHeight);
        }
        else if (var < marginBottom) 
		{
            scrollVertical(-(marginBottom - var), -viewHeight);
        }
        // collectHitBox returns -1 when nothing was touched.
        GameScreen.instance.applyMenuChoice(collectHitBox());
		if (recordingActive) {
			if (writeIndex == 0) 
			{
				recording[0] = 0;
                recording[1] = host.camera.getX();
                recording[2] = host.camera.getY();
                recording[3] = 0;
                lastRecordX = recording[1];
				writeIndex++;
			}
			else 
			{
				int xx;
				// A new sample is stored only after the camera has moved one tile horizontally
				// since the last one.
				if (absolute((xx = host.camera.getX()) - lastRecordX) >= tileSize) 
				{
					int i = writeIndex * 4;
					recording[i] = (int)(GameScreen.gameTime - GameScreen.instance.slotTimes[GameScreen.currentSlot]);
                    recording[i + 1] = host.camera.getX();
                    recording[i + 2] = host.camera.getY();
                    recording[i + 3] = 0;
                    lastRecordX = recording[i + 1];
					writeIndex++;
				}
			}
		}
		if (replaying) 
        {
			int time = (int)(GameScreen.gameTime - GameScreen.instance.slotTimes[GameScreen.currentSlot]);
			// Finds the first sample later than the elapsed time, starting from the last position,
			// since time only grows during an attempt.
			for (int i = replayIndex; i * 4 < recordingBack.length; ++i) 
			{
				if (recordingBack[i * 4] > time) 
                {
					replayIndex = i;
					break;
                }
            }
			long progress = 0;
			if (replayIndex > 0 && replayIndex < recordedCount - 1) 
			{
				int b = replayIndex * 4;
				// Linear interpolation in 16.16 between the two samples around the current time.
				// For example, samples at 1000 and 1200 ms with time 1100 give a progress of 0.5.
				progress = ((time - recordingBack[b - 4]) << 16) / (recordingBack[b] - recordingBack[b - 4]);
				ghostX = (int)(recordingBack[b - 4 + 1] + ((recordingBack[b + 1] - recordingBack[b - 4 + 1]) * progress >> 16));
				ghostY = (int)(recordingBack[b - 4 + 2] + ((recordingBack[b + 2] - recordingBack[b - 4 + 2]) * progress >> 16));
				// A jump back of more than two tiles means a segment wrap between samples, so the
				// ghost is hidden there.
				if (recordingBack[b + 1] - recordingBack[b - 4 + 1] < -(tileSize << 1)) 
				{
					ghostX = 0;
				}
			}
			else 
			{
				ghostX = 0;
				ghostY = 0;
			}
        }
		// finishReached is set by advanceLevel, so passing splitX in the new segment completes the
		// previous one.
		if ((var = vector2.getX()) > splitX && finishReached) 
		{
			finishReached = false;
			if (GameScreen.gameMode == 3 || GameScreen.gameMode == 4) 
			{
				GameScreen.crashing = true;
				GameScreen.crashStart = GameScreen.nowTime;
				GameScreen.instance.setHint(ResourcePack.formatString(GameScreenView.texts[138], new String[] { Integer.toString(GameScreen.currentSlot + 1), Integer.toString(currentIndex), Integer.toString(levelCount) }), true);
			}
			else 
			{
				onCrash();
			}
		}
        return true;
    }
    
    /**
     * Finds the first shown box overlapping the vehicle rectangle. Boxes hang up and right from
     * (hx, hy) by hitMargin. The box is marked collected and its type returned, and hitX/hitY
     * record its centre.
     */
    private int collectHitBox()
    {
        int result = -1;
        final int px1 = host.camera.getX();
        final int px2 = px1 + host.spriteWidth;
        final int py1 = host.camera.getY();
        final int py2 = py1 + host.spriteHeight;
        for (int i = 0; i < hitBoxes.length && result == -1; i += 4) 
        {
            final int hx = hitBoxes[i + 2];
            final int hy = hitBoxes[i + 3];
            if (hitBoxes[i + 1] == 0 && py1 <= hy && py2 >= hy - hitMargin && px1 <= hx + hitMargin && px2 >= hx) 
            {
                result = hitBoxes[i];
                hitBoxes[i + 1] = 1;
                hitX = hx + hitMargin / 2;
                hitY = hy - hitMargin / 2;
            }
        }
        return result;
    }
    
    /**
     * Scans rows from the camera's tile row down to row n2, in the camera's column and the next,
     * for a tile other than 0 and the four listed values. A camera above the map counts as solid.
     */
    public final boolean hasSolidBelow(int n2) 
    {
		boolean collide = false;
        probeX = host.camera.getX();
        probeY = host.camera.getY();
        int minX = probeX / tileSize;
        int minY = probeY / tileSize;
        if (minY < 0) 
        {
            return true;
        }
        for (int i = minY; i < n2 + 1; i++) 
        {
            for (int j = minX; j < minX + 2; ++j) 
            {
                byte b;
                if ((b = tileMap[j + i * mapWidth]) != 0 && b != 44 && b != 51 && b != 60 && b != 70) 
                {
                    j = minX + 2;
                    // Setting i to n2 ends both loops after the following increments.
                    i = n2;
					collide = true;
                }
            }
        }
        return collide;
    }
	
    public final int toScreenY(long n) 
    {
        return (int)(this.mapHeightAt(n) >> 16);
    }
    
    /**
     * Takes x in 16.16 fixed point and returns the terrain height there in 16.16, interpolated
     * between samples halfTile apart and raised by a quarter tile. Past the last sample, the next
     * segment's heights are used. For example, with halfTile 16, x 40 and heights 100 and 120 at
     * samples 2 and 3, the result is 100 + 10 - 8 = 102.
     */
    public final long mapHeightAt(long n) 
    {
        if (n < 0L) 
        {
            n = 0L;
        }
        // After dividing, the integer part is the sample index and the low 16 bits are the
        // fraction between it and the next sample.
        n /= this.halfTile;
        int n2 = (int)(n >> 16);
        long n3 = 0L;
        int i = this.mapWidth * 2;
        if (n2 < i) 
        {
            n3 = (this.columnHeights[n2 + 1] - this.columnHeights[n2] << 16);
        }
        else if (n2 == i) 
        {
            // The last sample of this segment is joined to the first sample of the next one.
            n3 = (this.columnHeightsBack[0] - this.columnHeights[n2] << 16);
        }
        else 
        {
            n3 = (this.columnHeightsBack[n2 + 1 - i] - this.columnHeightsBack[n2 - i] << 16);
        }
        // Multiplying and dividing by tileSize cancel, leaving fraction * slope; halfTile >> 1 is
        // a quarter tile.
        n3 = ((((int)(n & 65535L)) * this.tileSize * n3 / this.tileSize >> 16) - (this.halfTile >> 1 << 16));
        if (n2 < i + 1) 
        {
            return (this.columnHeights[n2] << 16) + n3;
        }
        return (this.columnHeightsBack[n2 - i] << 16) + n3;
    }
    
    /**
     * Returns the flag of the half-tile span under x only when both of its end samples share it;
     * otherwise, or past index mapWidth * 2 - 2, it returns 0.
     */
    public final int flagAt(int n) 
    {
        byte b = 0;
        if (n < 0) 
        {
            n = 0;
        }
        n /= this.halfTile;
        if (n < this.mapWidth * 2 - 1 && this.columnFlags[n] == this.columnFlags[n + 1]) 
        {
            b = this.columnFlags[n];
        }
        return b;
    }
}
