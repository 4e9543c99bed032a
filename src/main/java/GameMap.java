import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Holds one map's terrain, walkability grid and object table, and answers movement checks against
 * them. loadMap must run first: it builds a TiledLayer from a tile file, a fixed 52 by 52
 * collision grid, and the object table, whose rows hold an id in column 0, x and y in 1 and 2, a
 * purpose or status in 4, a number in 5 and an id remainder in 6. Each refresh copies player, NPC
 * and monster positions into their rows by purpose and re-sorts the rows by y, an order paint
 * relies on when it draws ground objects over the tile layer. Screen refreshes and object drawing
 * go through the scene of the canvas reached via Midlet.instance.
 */
public class GameMap implements GameConstants {

    private Image tileImage;
    /**
     * Indexed [column][row] in BLOCK_WIDTH by BLOCK_HEIGHT cells; true marks a passable cell,
     * since canMove refuses any box that touches a false one.
     */
    private boolean collision[][];
    private TiledLayer tileLayer;
    
    public int cameraX = 0;
    public int cameraY = 0;

    /**
     * Size in tiles, read from the tile file as signed bytes, so a dimension above 127 reads as
     * negative.
     */
    public int mapWidth;
    public int mapHeight;

    private int collisionCols;
    private int collisionRows;
    
    /**
     * Columns per object row: the count stored in the file plus four kept only in memory;
     * indexObjects writes column 6, so the file must store at least three columns.
     */
    public int columnCount;
    /**
     * After loadObjects this is the file's object count plus one background row plus
     * EXTRA_OBJECT_SLOTS spare rows, e.g. 3 stored objects give 14.
     */
    public int objectCount;
    /**
     * sortObjects swaps rows on every refresh, so a row index stays valid only until the next
     * refresh.
     */
    public int objects[][];
    /**
     * Distinct normalized ids in first-seen order; objectImages and objectActions share its index,
     * so entry k of each belongs to objectIds[k].
     */
    public int objectIds[];
    public int objectTypeCount;

    public Image objectImages[];
    public SpriteAnimation objectActions[];
    
    public int portalSlots[][];
    public int signSlots[][];

    SpriteAnimation objectAction;

    /**
     * Loads tiles, then collision, then objects, calling the scene's refreshScreen after collision
     * and again after objects; any failure is only printed, so the steps before it stay in effect
     * and the ones after it are skipped.
     */
    public void loadMap(int mapId) {

        try {
            // The tile data and tile image always come from set 1 whatever mapId is; only the
            // collision and object files depend on mapId.
            DataInputStream tileStream = new DataInputStream(this.getClass().getResourceAsStream("/map_data/1_t_changed.map"));
            loadTileImage(1);
            loadTiles(tileStream);
            tileStream.close();

            // Only maps 1, 3 and 5 have a collision file; for any other id loadCollision(null)
            // makes every cell passable.
            if (mapId == 1 || mapId == 3 || mapId == 5) {
                DataInputStream collisionStream = new DataInputStream(this.getClass().getResourceAsStream("/map_data/" + mapId + "_col_changed.map"));
                loadCollision(collisionStream);
                collisionStream.close();
            } else {
                loadCollision(null);
            }

            //refresh the screen
            getCanvas().scene.refreshScreen();

            //read the object data
            DataInputStream objectStream = new DataInputStream(this.getClass().getResourceAsStream("/map_data/" + mapId + "_obj_changed.dat"));
            loadObjects(objectStream, mapId);
            objectStream.close();

            //refresh once more after the map has changed
            getCanvas().scene.refreshScreen();

        } catch (Exception e) {
            System.out.println("Error while loading map = " + e.toString());
        }
    }
    
    
    public void paint(Graphics g) {

        // Fills with whatever colour g already holds; the tile layer or the grass green is then
        // drawn over it.
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if(tileLayer != null){
            //draw the terrain layer
            tileLayer.setPosition(-cameraX, -cameraY);
            tileLayer.paint(g);
        }else{
            //plain grass
            g.setColor(46, 101, 37);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        
        //draw all objects lying on the ground layer
        for(int i = 0; i < objectCount;i++){
            // Only rows with purpose PURPOSE_GROUND are drawn here, in row order, which
            // sortObjects keeps ascending by y.
            if(objects[i][4] == PURPOSE_GROUND){
                getCanvas().scene.drawObject(i, g);
            }
        }
    }

    public void paintDebug(Graphics g) {
        //walk over the obstacles
        for (int x = 0; x < collisionCols; x++) {
            for (int y = 0; y < collisionRows; y++) {
                boolean passable = collision[x][y];
            }
        }

        g.setColor(0xff0000);
        g.setColor(0x000000);
    }

    private void loadTiles(DataInputStream stream) throws IOException {
        // The header is width then height, one byte each, followed by width times height tile
        // bytes, row after row.
        mapWidth = stream.readByte();
        mapHeight = stream.readByte();
        
        tileLayer = null;
        tileLayer = new TiledLayer(mapWidth, mapHeight, tileImage, TILE_WIDTH, TILE_HEIGHT);
        
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // In a TiledLayer index 0 leaves the cell empty; a positive index must not exceed
                // the number of tiles cut from tileImage.
                byte tileIndex = stream.readByte();
                tileLayer.setCell(x, y, tileIndex);
            }
        }
    }

    /**
     * The grid is always 52 by 52, read row by row into a [column][row] array, so a file must
     * supply 2704 bytes or readByte fails at end of stream.
     */
    private void loadCollision(DataInputStream collisionStream) throws IOException {
        collisionCols = 52;
        collisionRows = 52;
        collision = new boolean[collisionCols][collisionRows];

        for (int y = 0; y < collisionRows; y++) {
            for (int x = 0; x < collisionCols; x++) {

                if (collisionStream != null) {
                    int collisionData = collisionStream.readByte();
                    // A 0 byte means passable; every other value blocks the cell.
                    if (collisionData == 0) {
                        collision[x][y] = true;
                    } else {
                        collision[x][y] = false;
                    }
                } else {
                    collision[x][y] = true;
                }
            }
        }
    }

    /*
     * Marks every collision cell as blocked.
     */
    public void clearCollision() {
        // Before loadCollision the row and column counts are still 0, so the loops do nothing
        // instead of touching a null array.
        for (int y = 0; y < collisionRows; y++) {
            for (int x = 0; x < collisionCols; x++) {
                collision[x][y] = false;
            }
        }
    }

    private void loadObjects(DataInputStream objectStream, int mapId) throws IOException {
        byte[] tmpBytes = new byte[2];

        //column and object counts
        objectStream.read(tmpBytes);
        // Both counts are big-endian 16-bit values decoded by readShort.
        columnCount = readShort(tmpBytes);

        objectStream.read(tmpBytes);
        objectCount = readShort(tmpBytes);

        columnCount +=1;
        objectCount +=1;

        // With the +1 above, rows get four columns beyond those stored, e.g. a stored 5 gives 9
        // columns, of which 5 are read per row.
        columnCount += 3;

        //10 spare rows for objects added at runtime
        objects = new int[objectCount+EXTRA_OBJECT_SLOTS][columnCount];

        //the last 4 columns are not stored in the file
        for(int i = 0; i < objectCount-1; i++){
            // Reads columnCount-4 shorts per row, the stored column count, for every row except
            // the background one.
            for(int j = 0; j < columnCount-4; j++){
                objectStream.read(tmpBytes);
                objects[i][j] = readShort(tmpBytes);
            }
        }
        
        //the last row is the background object
        setObject(objectCount-1, 0, 0, 0, 0, 0);

        // Types and slots are built while objectCount still leaves out the spare rows, so those
        // rows add no type; the background row counts, adding id 0, and as its status is 0 refresh
        // moves it to the player's position.
        buildObjectTypes();
        
        loadObjectImages();
        
        // Both arrays are created anew on each load, so a slot whose purpose is absent from the
        // map reads as all zeros.
        portalSlots = new int [4][6];
        signSlots = new int[4][6];

        indexObjects();
        
        for(int k = 0; k < EXTRA_OBJECT_SLOTS; k ++){
            // Spare rows get id -1, number -1 and status W_OBJECT_EMPTY, so findObject(-1,
            // W_OBJECT_EMPTY) returns the first free one; status 400 matches no purpose range, so
            // refresh leaves their positions alone.
            setObject(objectCount+k, -1, 0, 0, -1, W_OBJECT_EMPTY);
        }
        objectCount += EXTRA_OBJECT_SLOTS;
    }

    public void setObject(int objectIndex, int objectId, int x, int y, int number, int status){

        // An index of -1, which findObject returns when nothing matches, is ignored, so its result
        // can be passed straight in; columns 3 and 6 keep their previous values.
        if(objectIndex == -1) return;
        
        objects[objectIndex][0] = objectId;
        objects[objectIndex][1] = x;
        objects[objectIndex][2] = y;
        objects[objectIndex][4] = status;
        
        //number of this object
        objects[objectIndex][5] = number;
    }


    public int findObject(int number, int status){

         int returnIndex = -1;
         
         // Returns the lowest row index whose status and number both match, scanning every row
         // including the spares.
         for(int i = 0; i < objectCount; i++){
             if(objects[i][4] == status && objects[i][5] == number){
                 return i;
             }
         }

        return returnIndex;
    }
    
    private void loadObjectImages(){

        try {
            objectImages = new Image[objectTypeCount];
            objectActions = new SpriteAnimation[objectTypeCount];
            
            for(int i = 0; i < objectTypeCount; i++){
                int imageId = objectIds[i];
                // Ids 61 to 299 load a png only when listed in isImageObject; 0 loads nothing; ids
                // from 500 load an action folder only when listed in isActionObject; every other
                // id, including 1 to 60 and 300 to 499, gets a SpriteAnimation built from the id.
                if(imageId > 60 && imageId < 300){
                    if(isImageObject(imageId)) objectImages[i] = Image.createImage("/obj/" + imageId + ".png");
                } else if(imageId != 0) {

                    //NPC and monster ids
                    if(imageId >=500){
                        if(isActionObject(imageId)){
                            objectActions[i] = new SpriteAnimation(imageId, "/obj_action/" + imageId, 0);
                        }
                    } else {
                        int actionId = imageId;
                        
                        // Ids 10 to 12 reuse the animation for 9, 14 the one for 31 and 16 the one
                        // for 33; objectIds keeps the original id, so a lookup by 10 finds the
                        // shared animation.
                        if(actionId == 10 || actionId == 11 || actionId == 12) actionId = 9;
                        if(actionId == 14) actionId = 31;
                        if(actionId == 16) actionId = 33;
                        objectActions[i] = new SpriteAnimation(actionId);
                    }
                }
            }
        } catch (IOException ex) {
            // An IOException ends the loop early, so the types after the failing one keep null
            // image and action entries.
            System.out.println("load obj img and action error!!");
            ex.printStackTrace();
        }
    }

    private boolean isActionObject(int id){

        if(id == 860 || id == 1010 || id == 1040 || id == 740 || id == 830) return true;
        return false;
    }

    private boolean isImageObject(int id){

        if(id ==93 || id==99 || id==118 || id == 88) return true;
        return false;
    }

    
    public Image getObjectImage(int id) {
        Image image = null;
        
        for(int i = 0; i < objectTypeCount; i++){
            // Compares the raw id; normalizeId changes only ids from 500 up, so for the png ids 61
            // to 299 this matches getObjectAction's lookup; null comes back for an unknown id or a
            // type with no loaded image.
            if(id == objectIds[i])   return objectImages[i];
        }
        
        return image;
    }
    
    
    public SpriteAnimation getObjectAction(int id){
        SpriteAnimation action = null;
        
        // Normalizing first lets a variant id reach its base type, e.g. 865 finds the entry for
        // 860.
        id = normalizeId(id);
        
        for(int i = 0; i < objectTypeCount; i++){
            if(id == objectIds[i])   return objectActions[i];
        }        
        
        return action;
    }
    
	private void loadTileImage(int tileSetId) {
        Image image = null;

        try {
            image = Image.createImage("/map_data/" + tileSetId + "_t.png");
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("load tile img error");
        }

        // On failure tileImage is null, and loadTiles then hands null to the TiledLayer
        // constructor, whose exception reaches loadMap's catch.
        tileImage = image;
    }
    
    //checks a 12x9 box, offset by 6, against the 8 pixel collision grid
    public boolean canMove(int x, int y) {
        
        int offset = 6;
        int rightX = x + 12;
        int downY = y + 9;

        // Worked case x = 50, y = 30: columns (50-6)/8 = 5 to (62-6)/8 = 7 and rows (30-6)/8 = 3
        // to (39-6)/8 = 4, so all six cells must be true.
        int colStart = (x - offset) / BLOCK_WIDTH;
        int colEnd = (rightX - offset) / BLOCK_WIDTH;
        
        for (int r = colStart; r <= colEnd; r++) {
            int rowStart = (y - offset) / BLOCK_HEIGHT;
            int rowEnd = (downY - offset) / BLOCK_HEIGHT;
            
            for (int c = rowStart; c <= rowEnd; c++) {
                // Only cells 1 to 50 count as inside, so the outer ring of the 52 by 52 grid
                // always blocks; negative indices from small or negative coordinates fail the same
                // test, so no array access goes out of range.
                if (r < collisionCols -1 && c < collisionRows -1 && c > 0 && r > 0) {
                    if (collision[r][c] == false) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }
    
    //collects the distinct normalized object ids
    private void buildObjectTypes(){

        // Sized for the case where every id is distinct, including the background row's id 0.
        int tmpIds[] = new int[objectCount];

        int j = 0;
        int duplicates = 0;
        
        // duplicates counts repeated ids, so i - duplicates ids have been collected so far.
        // Example: ids 5, 865, 5, 860 normalize to 5, 860, 5, 860 and give the types 5 and 860.
        for(int i = 0; i < tmpIds.length; ){
            
            boolean seen = false;
            int id = normalizeId(objects[i][0]);
            
            //already collected?
            for(j = 0; j < i - duplicates;j++){

                if(tmpIds[j]==id){
                    seen = true;
                    duplicates++;
                    i++;
                    break;
                }
            }
            
            //new id
            if(!seen){
                tmpIds[i-duplicates]  = normalizeId(objects[i][0]);
                i++;
            }
        }

        // Example: 6 rows containing 2 repeats give 4 types.
        objectTypeCount = tmpIds.length - duplicates;
        objectIds = new int[objectTypeCount];

        System.arraycopy(tmpIds, 0, objectIds, 0, objectTypeCount);

    }
    
    //ids from 500 on are rounded down to a multiple of 30
    private int normalizeId(int id){
        if(id < 500) return id;
        
        // True when id - 500 is an exact multiple of 30, so such ids come back unchanged.
        if(!(((id -500) % 30)!=0)){
            return id;
        } else {
            // Example: 865 gives 365 / 30 = 12, so 500 + 360 = 860; the dropped 5 is what
            // indexObjects stores in column 6.
            return (500 + ((id -500) / 30) * 30);
        }
    
    }
    
    public void setCollisionArea(int x, int y, boolean value) {
        // No bounds check: with x = 40, y = 16 it sets columns 5 to 6 and rows 2 to 3, and any
        // column or row outside 0 to 51 throws ArrayIndexOutOfBoundsException.
        int startCol = x / BLOCK_WIDTH;
        int endCol = (x + 12) / BLOCK_WIDTH;
        
        for (int r = startCol; r <= endCol; r++) {
            int startRow = y / BLOCK_HEIGHT;
            int endRow = (y + 9) / BLOCK_HEIGHT;
            
            for (int c = startRow; c <= endRow; c++) {
               collision[r][c] = value;
            }
        }
    }
    
    public void setCollisionAt(Character actor, boolean value) {
        // Subtracting 6 mirrors canMove's offset, so an actor at (50, 30) marks columns 5 to 7 and
        // rows 3 to 4, the same cells canMove(50, 30) tests.
        int x = actor.x - 6;
        int y = actor.y - 6;
        
        setCollisionArea(x, y, value);
    }
    
    
    private int[][] indexObjects() {

      for (int i = 0; i < objectCount; i++) {
        
            int purpose = objects[i][4];
            int objectId = objects[i][0];

        // Purposes 91 to 94 fill portalSlots 0 to 3, and 52 to 55 fill signSlots 0 to 3. A later
        // row with the same purpose overwrites an earlier one, and only columns 0 to 2 of a slot
        // are set.
        if (isIdBetween91And94(purpose)) {
          portalSlots[purpose - 91][0] = purpose;
          portalSlots[purpose - 91][1] = objects[i][1];
          portalSlots[purpose - 91][2] = objects[i][2];
        }

        if (isIdBetween52And55(purpose)) {
          signSlots[purpose - 52][0] = purpose;
          signSlots[purpose - 52][1] = objects[i][1];
          signSlots[purpose - 52][2] = objects[i][2];
        }
        
          // Keeps the remainder that normalizeId drops, e.g. id 865 stores 5; rows with ids below
          // 500 leave column 6 untouched.
          if (objectId >= 500) objects[i][6] = (objectId-500) % 30;
          
      }

      // Returns the same array it changed; loadObjects ignores the result.
      return objects;
    }

    
    private int[][] updateObjectPositions(Character playerChar, Character[] npcChars, Character [] monsterChars){

      for (int i = 0; i < objectCount; i++) {
          
        int purpose = objects[i][4];

        // Purpose 0 follows the player, 1 to 12 follow npcChars and 101 to 113 follow
        // monsterChars; the ranges do not overlap, so a row takes at most one branch.
        if(isIdZero(purpose)){
            objects[i][1] = playerChar.x;
            objects[i][2] = playerChar.y;
        }
        
        if(isIdBetween1And12(purpose)){
          // Column 5 must be a valid index into npcChars; likewise into monsterChars below.
          int number = objects[i][5]; 
          objects[i][1] = npcChars[number].x;
          objects[i][2] = npcChars[number].y;
        }

        //monsters
        if(isIdBetween101And113(purpose)){
            int number = objects[i][5];
            objects[i][1] = monsterChars[number].x;
            objects[i][2] = monsterChars[number].y;
        }
            
      }
      return objects;
    }

    public void refresh(Character playerChar, Character[] npcChars, Character [] monsterChars) {

      // Positions are updated before sorting so that the order reflects this frame's y values;
      // both helpers return the same array they were given.
      objects = updateObjectPositions(playerChar, npcChars, monsterChars);
      objects = sortObjects(objects, objectCount);
    }

    //orders the rows by y
    private int[][] sortObjects(int[][] objects, int count) {

      // Exchange sort on column 2 that swaps whole row arrays in O(n²) steps; it is not stable, so
      // rows with equal y may change relative order between refreshes.
      for (int i = 0; i < count; i++) {
        for (int j = i + 1; j < count; j++) {
          if (objects[j][2] < objects[i][2]) {
                
            int[] t = objects[j];
            objects[j] = objects[i];
            objects[i] = t;
          }
        }
      }

      return objects;
    }

    public boolean isIdBetween1And12(int id){
        if(id >12 || id <1) return false;
        
        return true;
    }

    
    public boolean isIdBetween101And113(int id){
        if(id >113 || id <101) return false;
        
        return true;
    }    

    public boolean isIdZero(int id){
        if(id != 0) return false;
        
        return true;
    }
    
    public boolean isIdBetween91And94(int id){
        if(id >94 || id <91) return false;
        
        return true;
    }    
    
    /**
     * True only for 400, the value of both W_OBJECT_EMPTY and GUN_IMPACT.
     */
    public boolean isId400(int id){
        if(id >400 || id <400) return false;
        
        return true;
    }
    
    public boolean isIdBetween52And55(int id){
        if(id >55 || id <52) return false;
        
        return true;
    }    
    

    private int readShort(byte[] data) {
        // Big-endian and signed: the high byte keeps its sign through the shift, so bytes 0x01
        // 0x2C give 300 and 0xFF 0xFE give -2.
        int value = ((data[0] << 8)) | (data[1] & 0xff);
        return value;
    }

    private GameCanvas getCanvas(){
        // Depends on Midlet's constructor having set instance and on startApp having created
        // canvas; before that, canvas is null.
        return Midlet.instance.canvas;
    }

}
