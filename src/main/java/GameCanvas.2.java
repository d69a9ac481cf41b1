import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The game's main canvas. It switches between screens, runs the current
 * screen's loader one step at a time and reads image and table data from the
 * {@code /img/} resources into {@link GameScreen} and {@link GameData}.
 */
public class GameCanvas extends Canvas implements Runnable
{
    Image screenImage;
    Image spareImage;

    boolean paused;

    boolean levelEnded;
    byte keyState;

    int tick;

    byte menuPage;
    int[] menuValues;
    int[] extraValues;
    int loadingPhase;

    boolean restarting;

    Image[] screenImages;

    int screenWidth;
    int screenHeight;

    int screenState = -1;

    static boolean loaded;

    MidiPlayer screen;
    GameMenu assets;
    GameScreen gameState;
    GameData itemTable;

    static int frameCounter;

    int loaderStep = -1;
    int delay;

    boolean firstRun = true;

    boolean overlayVisible = true;

    int completion;
    int startPos;

    byte[] spriteX;
    byte[] spriteY;
    byte[] spriteFrame;
    byte[] spriteId;

    byte difficulty;
    boolean busy;

    public static int checkA = 29812;
    public static int checkB = 32022;
    public static int checkC = 51607;





    /**
     * Leaves the current screen, dropping what it held, records the new
     * {@code screenState}, requests garbage collection and restarts the
     * loader at step 0.
     *
     * @param newState the screen to enter
     */
    public void setState(int newState)
    {
        if (checkA != GuardTable.values[8]) { return; }
        screen.stop();

        switch (this.screenState)
        {
        case 2:
        case 4:
            screenImages = null;
            break;
        case 5:
        case 6:
            menuValues = null;
            assets.release();
            assets = null;

            // 0x54 is 84. Step 50 and step 80 of screen 9 compare completion against 90.
            if (levelEnded){
                completion = 95;
            } else {
                completion = 0x54;
            }
            break;
        case 9:

            gameState.clearImages();
            gameState = null;
            itemTable.clear();
        }

        this.screenState = newState;
        // The old screen's references are dropped above, so collection can free them before the
        // loader allocates the new screen's data.
        System.gc();

        // Step 0 is the first case of every loader.
        startStep(0);
    }





    /**
     * Sets {@code loadingPhase} to a random multiple of 3, resets
     * {@code frameCounter}, records the loader step to run next and
     * requests a repaint of the whole screen.
     *
     * @param step the loader step to run next
     */
    public void startStep(int step)
    {
        if (checkA != GuardTable.values[8]) { return; }
        this.loadingPhase = (random(0, 13) * 3);

        frameCounter = 1;

        this.loaderStep = step;

        repaint(0, 0, this.screenWidth, this.screenHeight);
    }









    /**
     * Runs one step of the current screen's loader. Each {@code case} does
     * one chunk of work and advances {@code loaderStep}; the last step sets
     * it to 100.
     */
    public void runLoader()
    {
        // Returns without doing anything unless checkC matches GuardTable.values[13]; every public
        // method here starts with a guard like this.
        if (checkC != GuardTable.values[13]) { return; }
        int loadStep = 0;

        switch (this.screenState)
        {
            case 5:
            case 6:
            {
                switch (this.loaderStep)
                {
                case 0:
                    assets = new GameMenu(this);

                    attach(assets);

                    menuValues = new int[24];

                    // Only the step values that have a case do work. A value with no case, such as
                    // 100, makes later calls do nothing until startStep sets a new step.
                    this.loaderStep = 20;
                    break;

                case 20:
                    // Steps 20 and 60 do no work, but each still uses up one call of runLoader
                    // before the next heavy step runs.
                    this.loaderStep = 40;
                    break;

                case 40:
                    loadImages(11, "title.ida", 0, 0);
                    this.loaderStep = 60;
                    break;

                case 60:
                    this.loaderStep = 80;
                    break;

                case 80:
                    screen.play(-1);

                    // Only screen 6 initialises the menu, and it preselects item 1 when a saved
                    // game exists.
                    if (screenState == 6){
                        assets.init();
                        if (hasSavedGame()) {
                            assets.selectedItem = 1;
                        }
                    }

                    this.delay = 0;
                    // Step 100 has no case, so this screen's loading is finished.
                    this.loaderStep = 100;
                }
                break;
            }
            case 9:
            {
                switch (this.loaderStep)
                {
                case 0:
                    gameState = new GameScreen(this);

                    attach(gameState);

                    // There are 20 tile slots. Tiles fill slots 2 onward and objects follow them,
                    // so tileCount plus objectCount must not exceed 18. For example, 5 tiles and
                    // 13 objects fill slots 2 to 19.
                    gameState.tileImages = new Image[20][];

                    // Each slot has clip tables for frames 0, 1 and 2, matching the p argument of
                    // loadClipData. The base tables have 8 entries.
                    itemTable.clipX0 = new byte[20][];
                    itemTable.clipY0 = new byte[20][];
                    itemTable.clipFrame0 = new byte[20][];
                    itemTable.clipId0 = new byte[20][];
                    itemTable.clipX1 = new byte[20][];
                    itemTable.clipY1 = new byte[20][];
                    itemTable.clipFrame1 = new byte[20][];
                    itemTable.clipId1 = new byte[20][];
                    itemTable.clipX2 = new byte[20][];
                    itemTable.clipY2 = new byte[20][];
                    itemTable.clipFrame2 = new byte[20][];
                    itemTable.clipId2 = new byte[20][];
                    itemTable.baseX = new byte[8][];
                    itemTable.baseY = new byte[8][];
                    itemTable.baseFrame = new byte[8][];
                    itemTable.baseId = new byte[8][];
                    this.loaderStep = 10;
                    break;

                case 10:

                    System.gc();
                    gameState.initGame();

                    this.loaderStep = 25;

                    System.gc();

                    gameState.loadImages();


                    // The values 25, 30 and 35 are overwritten before this call returns; the next
                    // call only sees 40.
                    this.loaderStep = 30;

                    System.gc();
                    // Entries 0 and 1 come from ce_0.idb as the base image and frame 1. Entries 2
                    // and 3 are the two PNGs. Entries 4 and 5 come from ce_2.idb as the base image
                    // and frame 1.
                    gameState.miscImages = new Image[6];


                    for (int i = 0; i < 2; i++) {
                        this.loadImage(99, "e/ce_0.idb", i, i);
                    }

                    // If either PNG fails to load, its entry stays null and loading carries on.
                    try{
                        gameState.miscImages[2] = Image.createImage("/img/ce_1.png");
                        gameState.miscImages[3] = Image.createImage("/img/ce_1_0.png");
                    }
                    catch (Exception ex){
                    }

                    for (int i = 4; i < 6; i++) {
                        this.loadImage(99, "e/ce_2.idb", i, i-4);
                    }

                    this.loaderStep = 35;

                    loadImages(7, "u/mi.ida", 0, 0);
                    loadImages(8, "u/pi.ida", 0, 0);

                    this.loaderStep = 40;
                    break;

                case 40:

                    System.gc();
                    gameState.resetLevel(completion);

                    this.loaderStep = 50;
                    break;

                case 50:
                    // allocate and load the cell images
                    System.gc();
                    // The array must exist before the loop, because loadImage with arr 101 stores
                    // into cellImages[r].
                    gameState.cellImages = new Image[gameState.cellImageCount];

                    for (int i = 0; i < gameState.cellImageCount; i++)
                    {
                        if (gameState.cellFrames[i] > 0)
                        {
                            // A cellFrames value of 1 gives z 0, which is the base image only; a
                            // value of 3 gives frame 2. Cells whose count is 0 or less are taken
                            // from tile.ida instead.
                            this.loadImage(101, gameState.cellIds[i]  + ".idb", i, gameState.cellFrames[i] - 1);
                        }
                        else
                        {
                            this.loadImages(3, "tile.ida", i, gameState.cellIds[i]);
                        }
                    }

                    this.loaderStep = 60;
                    break;

                case 60:
                    System.gc();
                    gameState.buildCellFlags(completion);

                    this.loaderStep = 70;
                    break;

                case 70:
                    System.gc();
                    gameState.collectHotspots();

                    this.loaderStep = 75;

                    System.gc();

                    if (firstRun)
                    {
                        // On the first run the player is placed at (3, 3) in state 2, and the
                        // overlay is hidden, before wanderMover runs.
                        this.overlayVisible = false;
                        gameState.player.state = 2;
                        gameState.player.x = 3;
                        gameState.player.y = 3;
                    }

                    gameState.wanderMover(startPos);

                    this.loaderStep = 80;
                    break;

                    // load the images of the placed tiles and objects
                case 80:
                    System.gc();

                    for (int i = 0; i < itemTable.tileCount; i++){
                        loadTileImages(i+2, itemTable.tiles[i][0], itemTable.tiles[i][4]);
                    }

                    for (int i = 0; i < itemTable.objectCount; i++){
                        byte imageFile = itemTable.objects[i][0];
                        byte tileImage = itemTable.objects[i][4];

                        // Type 40 uses tile 49 when imageFile is 49. Otherwise it uses entry
                        // imageFile - 56 of the c/56 archive, so imageFile 58 gives entry 2.
                        if (tileImage == 40){
                            if (imageFile == 49){
                                loadTileImages(i+2+itemTable.tileCount, 49, 0);
                            } else {
                                loadClipData(i+2+itemTable.tileCount, "c/56.idc", 0);
                                loadImages(18, "c/56.ida", i+2+itemTable.tileCount, imageFile - 56);
                            }
                        } else if (tileImage == 41){
                            // completion is 95 after setState left a menu with levelEnded set, and
                            // 84 otherwise, so only the first case picks tile 49 here. Otherwise
                            // the entry is imageFile - 80.
                            if (completion > 90){
                                loadTileImages(i+2+itemTable.tileCount, 49, 0);
                            } else {
                                loadClipData(i+2+itemTable.tileCount, "c/80.idc", 0);
                                loadImages(18, "c/80.ida", i+2+itemTable.tileCount, imageFile - 80);
                            }
                        } else {
                            loadTileImages(i+2+itemTable.tileCount, imageFile, tileImage);
                        }
                    }

                    this.loaderStep = 90;
                    break;

                case 90:
                    System.gc();

                    // There are four ways to start play. A later run with levelIndex -1 starts
                    // level 0. Any other later run resumes the saved level. A first run with
                    // levelEnded starts level 32 in hard mode. Any other first run starts level 1.
                    if (!firstRun)
                    {
                        gameState.centerCamera(gameState.player.x, gameState.player.y);

                        if (gameState.levelIndex == -1){
                            gameState.levelIndex = 0;
                            this.keyState = 0;

                            gameState.updateAffordable();
                            loadData(16, gameState.levelIndex, 0, 0);
                            gameState.setupLevel();

                            loadData(19, 0, 0, 0);
                            gameState.combat.key = 0;

                            this.screen.play(-1);

                            gameState.setMode((byte) 3);
                            gameState.queueAction(0, 0, false, 0);
                            gameState.queueAction(2, -1, false, 0);
                            gameState.queueAction(3, -1, false, 0);
                        }
                        else {
                            gameState.setPendingScene(0);
                            gameState.setupLevel();

                            if (gameState.mode == 3){
                                gameState.combat.restore();
                            } else {
                                this.delay = 5;
                                gameState.setMode((byte) 1);
                            }

                            // Combat key 42 rebuilds the menu on page 1 after resuming.
                            if (gameState.combat.key == 42)
                            {
                                this.menuPage = 1;
                                boolean showMainMenu = false;
                                gameState.buildMenu(showMainMenu);
                                if (gameState.busy) {
                                    gameState.busy = false;
                                }
                            }
                        }
                    }
                    else
                    {
                        if (this.levelEnded)
                        {
                            gameState.centerCamera(gameState.player.x, gameState.player.y);

                            firstRun = false;
                            this.keyState = 0;
                            this.restarting = false;
                            gameState.hardMode = true;
                            gameState.levelIndex = 32;
                            gameState.dirFlag = 1;

                            this.screen.play(-1);

                            /*----loading-----*/
                            this.delay = 5;
                            loadData(16, gameState.levelIndex, 0, 0);

                            gameState.setupLevel();
                            // levelEnded is cleared only when difficulty is above 0. Otherwise it
                            // stays set, and the next menu exit sets completion to 95 again.
                            if (difficulty > 0){
                                this.levelEnded = false;
                            }
                            gameState.setMode((byte) 1);
                        }
                        else
                        {
                            gameState.centerCamera(gameState.player.x, gameState.player.y);

                            firstRun = false;
                            this.keyState = 0;
                            // restarting stays true only while the menu is built, then is cleared.
                            this.restarting = true;
                            gameState.levelIndex = 1;
                            /*----loading-----*/
                            loadData(16, gameState.levelIndex, 0, 0);

                            gameState.setupLevel();
                            loadData(19, 3, 0, 0);
                            gameState.combat.key = 3;

                            gameState.canvas.menuPage = 0;
                            boolean showMainMenu = false;
                            gameState.buildMenu(showMainMenu);
                            gameState.canvas.keyState = 0;
                            this.restarting = false;

                            gameState.updateAffordable();

                            this.screen.play(-1);
                            this.delay = 5;
                            gameState.setMode((byte) 3);
                        }
                    }

                    System.gc();

                    this.loaderStep = 100;
                    break;
                }
                break;
            }
        }
    }





    /**
     * Loads the images of tile slot {@code index} for tile {@code id}.
     * Types below 30 get one frame, types 30-39 get two frames loaded from
     * the {@code _0} and {@code _1} files, and negative types load the whole
     * image from an {@code .ida} archive.
     */
    public void loadTileImages(int index, int id, int type)
    {
        if (checkB != GuardTable.values[12]) { return; }
        if (type > -1) {
            // One-frame tiles always load the base image, with z 0.
            if (type < 30)   // one frame
            {
                // The slot's image array must exist before loadImage, which stores into
                // tileImages[index]. Each call replaces any earlier array.
                gameState.tileImages[index] = new Image[1];

                this.loadClipData(index, "c/" + id + ".idc", 0 );

                if (id < 15) {
                    int frame = 1;
                }

                this.loadImage(index, "c/" + id + ".idb", 0, 0);
            }
            else if (type < 40) // two frames
            {
                gameState.tileImages[index] = new Image[2];

                // 0 = first frame
                this.loadClipData(index, "c/" + id + "_0.idc", 0);
                // The frame number is type - 30, so type 32 copies frame 2 of each file over its
                // base image.
                this.loadImage(index, "c/" + id + "_0.idb", 0, type - 30);

                // 1 = second frame
                this.loadClipData(index, "c/" + id + "_1.idc", 1);
                this.loadImage(index, "c/" + id + "_1.idb", 1, type - 30);
            }
        } else {
            // Negative types do not allocate tileImages[index] here.
            this.loadImages(0, "c/" + id + ".ida", index, 0);
        }
    }




    /**
     * Reads four parallel byte tables, each as long as the resource's first
     * byte, from an {@code /img/} resource. {@code obj} 0 fills the base
     * tables at {@code p}, other values below 100 fill the clip tables of
     * slot {@code obj} for frame {@code p}, 100 fills the single tables at
     * {@code p} and 101 fills this canvas's sprite tables.
     */
    public void loadClipData(int obj, String res, int p)
    {
        if (checkC != GuardTable.values[13]) { return; }
        InputStream resource = null;
        try
        {
            resource = this.getClass().getResourceAsStream("/img/" + res);

            byte[] r = new byte[4];

            // The entry count is one signed byte, so each table holds at most 127 entries.
            resource.read(r, 0, 1);

            if (obj == 0)
            {
                itemTable.prepareBase(p);

                itemTable.baseX[p] = new byte[r[0]];
                // The four tables are read in the order X, Y, frame, id, and the resource must
                // store them in that order.
                resource.read(itemTable.baseX[p], 0, r[0]);

                itemTable.baseY[p] = new byte[r[0]];
                resource.read(itemTable.baseY[p], 0, r[0]);

                itemTable.baseFrame[p] = new byte[r[0]];
                resource.read(itemTable.baseFrame[p], 0, r[0]);

                itemTable.baseId[p] = new byte[r[0]];
                resource.read(itemTable.baseId[p], 0, r[0]);
            }
            else if (obj < 100)
            {
                switch (p)
                {
                case 0:
                    itemTable.clipX0[obj] = new byte[r[0]];
                    resource.read(itemTable.clipX0[obj], 0, r[0]);

                    itemTable.clipY0[obj] = new byte[r[0]];
                    resource.read(itemTable.clipY0[obj], 0, r[0]);

                    itemTable.clipFrame0[obj] = new byte[r[0]];
                    resource.read(itemTable.clipFrame0[obj], 0, r[0]);

                    itemTable.clipId0[obj] = new byte[r[0]];
                    resource.read(itemTable.clipId0[obj], 0, r[0]);
                    break;
                case 1:
                    itemTable.clipX1[obj] = new byte[r[0]];
                    resource.read(itemTable.clipX1[obj], 0, r[0]);

                    itemTable.clipY1[obj] = new byte[r[0]];
                    resource.read(itemTable.clipY1[obj], 0, r[0]);

                    itemTable.clipFrame1[obj] = new byte[r[0]];
                    resource.read(itemTable.clipFrame1[obj], 0, r[0]);

                    itemTable.clipId1[obj] = new byte[r[0]];
                    resource.read(itemTable.clipId1[obj], 0, r[0]);
                    break;
                case 2:
                    itemTable.clipX2[obj] = new byte[r[0]];
                    resource.read(itemTable.clipX2[obj], 0, r[0]);

                    itemTable.clipY2[obj] = new byte[r[0]];
                    resource.read(itemTable.clipY2[obj], 0, r[0]);

                    itemTable.clipFrame2[obj] = new byte[r[0]];
                    resource.read(itemTable.clipFrame2[obj], 0, r[0]);

                    itemTable.clipId2[obj] = new byte[r[0]];
                    resource.read(itemTable.clipId2[obj], 0, r[0]);
                }
            }
            else
            {
                switch (obj)
                {
                // Values of obj above 101 read the count but fill no table.
                case 100:
                    itemTable.singleX[p] = new byte[r[0]];
                    resource.read(itemTable.singleX[p], 0, r[0]);

                    itemTable.singleY[p] = new byte[r[0]];
                    resource.read(itemTable.singleY[p], 0, r[0]);

                    itemTable.singleFrame[p] = new byte[r[0]];
                    resource.read(itemTable.singleFrame[p], 0, r[0]);

                    itemTable.singleId[p] = new byte[r[0]];
                    resource.read(itemTable.singleId[p], 0, r[0]);
                    break;
                case 101:
                    spriteX = new byte[r[0]];
                    resource.read(spriteX, 0, r[0]);

                    spriteY = new byte[r[0]];
                    resource.read(spriteY, 0, r[0]);

                    spriteFrame = new byte[r[0]];
                    resource.read(spriteFrame, 0, r[0]);

                    spriteId = new byte[r[0]];
                    resource.read(spriteId, 0, r[0]);
                }
            }

            resource.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {if (resource != null){resource.close();}}catch (Exception e){}
        }
    }





    /**
     * Builds one image from an {@code /img/} resource and stores it in the
     * image array chosen by {@code arr}. When {@code z} is above 0 the bytes
     * of frame {@code z} are copied over the base image data first.
     */
    public void loadImage(int arr, String res, int r, int z)
    {
        if (checkA != GuardTable.values[8]) { return; }



        Image[] images = null;

        InputStream resource = null;

        try
        {
            resource = this.getClass().getResourceAsStream("/img/" + res);

            byte[] tmp = new byte[4];

            int animOffset = 0;
            int animFrames = 0;

            // <dataLength><data>
            resource.read(tmp, 0, 4);
            int dataLength = ByteUtil.readInt(tmp, 0);
            byte[] data = new byte[dataLength];

            resource.read(data, 0, dataLength);

            if (arr < 99)
            {
                // For arr below 99, the slot's array must already be allocated by loadTileImages.
                images = gameState.tileImages[arr];
            }
            else
            {
                switch (arr)
                {
                case 99:
                    images = gameState.miscImages;
                    break;
                case 100:
                    // Each call gives singleImages[r] a fresh one-entry array, and the image goes
                    // into index 0.
                    gameState.singleImages[r] = new Image[1];
                    images = gameState.singleImages[r];
                    break;
                case 101:
                    images = gameState.cellImages;
                    break;
                }
            }

            if (z > 0)
            {
                // where the frame bytes go in the image data
                resource.read(tmp, 0, 4);
                animOffset = ByteUtil.readInt(tmp, 0);

                // size of each frame
                resource.read(tmp, 0, 4);
                animFrames = ByteUtil.readInt(tmp, 0);

                // Frames are numbered from 1, so with a frame size of 200 and z of 3, 400 bytes
                // are skipped and the third frame is read.
                resource.skip(animFrames * (z-1));

                byte[] frame = new byte[animFrames];

                resource.read(frame, 0, animFrames);

                // The frame bytes replace the data at animOffset, and animOffset plus the frame
                // size must not exceed dataLength. Otherwise arraycopy throws, and that exception
                // is not caught here.
                System.arraycopy(frame, 0, data, animOffset, frame.length);
            }

            if (arr < 100)
            {
                // Both arr below 99 and arr 99 store at index r. Values of arr above 101 leave
                // images null.
                images[r] = Image.createImage(data, 0, data.length);
            }
            else if (arr == 100)
            {
                images[0] = Image.createImage(data, 0, data.length);
            }
            else
            {
                images[r] = Image.createImage(data, 0, data.length);
            }

            resource.close();
            tmp = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {if (resource != null){resource.close();}}catch (Exception e){}
        }
    }

}
