/**
 * Shared numeric codes, implicitly public static final as interface fields, that GameMap uses
 * unqualified because it implements this interface. They fall into game states, character action
 * and frame codes, screen, tile and collision-block sizes, object statuses and purposes, and
 * assorted interface, sound and layout values. Many groups reuse the same numbers, so a value
 * alone does not say which group it belongs to. The purpose numbers GameMap acts on are 0, 1 to
 * 12, 52 to 55, PURPOSE_GROUND 90, 91 to 94 and 101 to 113, and W_OBJECT_EMPTY marks its spare
 * object rows.
 */
public interface GameConstants {

    //game states
    public static final byte GAME_STATE_1 = 0;
    public static final byte GAME_STATE_2 = 1;
    public static final byte GAME_STATE_3 = 2;
    public static final byte GAME_STATE_4 = 3;
    public static final byte GAME_STATE_5 = 4;
    public static final byte GAME_STATE_6 = 5;
    public static final byte GAME_STATE_7 = 6;
    public static final byte GAME_STATE_8 = 7;
    public static final byte GAME_STATE_9 = 8;
    public static final byte GAME_STATE_10 = 9;
    public static final byte GAME_STATE_11 = 10;
    public static final byte GAME_STATE_12 = 11;
    /**
     * The values run 0 to 11 and then continue at 13, so from here on the number after GAME_STATE_
     * no longer matches the value; 12 and 18 to 23 are the values of the DEFEND_PLAYER codes
     * below.
     */
    public static final byte GAME_STATE_13 = 13;
    public static final byte GAME_STATE_14 = 14;
    public static final byte GAME_STATE_15 = 15;
    public static final byte GAME_STATE_16 = 16;
    public static final byte GAME_STATE_17 = 17;
    public static final byte GAME_STATE_18 = 24; 
    public static final byte GAME_STATE_19 = 25;  
    public static final byte GAME_STATE_20 = 26;  
    public static final byte GAME_STATE_21 = 27;  
    public static final byte GAME_STATE_22 = 28; 
    public static final byte GAME_STATE_23 = 52;
    public static final byte GAME_STATE_24 = 53;
    /**
     * At 80 this is the highest game-state code, and every one of them fits the byte range, which
     * ends at 127.
     */
    public static final byte GAME_STATE_25 = 80;
    
    //Characters
    public static final byte DEFEND_PLAYER_ACTION = 12;
    public static final byte DEFEND_PLAYER_HIT_ACTION = 18;
    public static final byte DEFEND_PLAYER_DIE_ACTION = 19;
    public static final byte DEFEND_PLAYER_ACTION_MOVE_RIGHT = 20;
    /**
     * Declared int unlike its neighbours, so assigning it to a byte variable needs an explicit
     * cast.
     */
    public static final int DEFEND_PLAYER_ACTION_ATTACK1 = 21;
    public static final byte DEFEND_PLAYER_ACTION_ATTACK = 22;
    public static final byte DEFEND_PLAYER_ACTION_ABIL = 23;
    
    /**
     * These codes run 1 to 8 with 6 left out, so the BALL_ directions are one apart except for the
     * step from BALL_BOTTOM to BALL_RIGHT.
     */
    public static final byte BIG_BABY = 1;
    public static final byte YOUNG_MAN = 2;
    public static final byte BALL = 3;
    public static final byte BALL_TOP = 4;      
    public static final byte BALL_BOTTOM = 5;
    public static final byte BALL_RIGHT = 7;
    public static final byte BALL_LEFT = 8;

    public static final byte SOUND_OFF = 0;
    public static final byte SOUND_ON = 1;

    //soft keys
    public static final int LEFT_SOFT_KEY = -6;
    public static final int RIGHT_SOFT_KEY = -7;
    /**
     * Y_OBJECT_ROLL and Y_OBJECT_SINK hold the same values as LEFT_SOFT_KEY and RIGHT_SOFT_KEY, so
     * comparing a raw key code against them cannot tell the two pairs apart.
     */
    public static final int Y_OBJECT_ROLL = -6;
    public static final int Y_OBJECT_SINK = -7;
    
    //Scene: action
    public static final byte SCENE_ACTION_WAIT = 1;
    public static final byte SCENE_ACTION_WALK = 2;
    public static final byte SCENE_ACTION_TALK = 3;

    public static final byte NPC_STAY = 0;
    public static final byte NPC_MOVE = 1;
    public static final byte NPC_TALK = 2;
    public static final byte NPC_FOLLOW = 3;

    //button constants
    public static final byte BUTTON_NONE = 0;
    public static final byte BUTTON_ATTACK = 1;
    public static final byte BUTTON_UP = 2;
    public static final byte BUTTON_DOWN = 3;
    public static final byte BUTTON_LEFT = 4;

    //animation frames
    public static final byte FRAME_MOVE_DOWN = 8;
    /**
     * Move groups start 4 frames apart: 8, 12, 16 and 20, then hit at 24; attack takes the free
     * group at 4.
     */
    public static final byte FRAME_MOVE_UP = 12;
    public static final byte FRAME_MOVE_LEFT = 16;
    public static final byte FRAME_MOVE_RIGHT = 20;
    public static final byte FRAME_ATTACK = 4;
    public static final byte FRAME_HIT = 24;
    /**
     * FRAME_DIE keeps the 4-frame spacing at 28, the same number FRAME_COUNT holds.
     */
    public static final byte FRAME_DIE = 28;
    public static final byte FRAME_FIRST = 0;
    public static final byte FRAME_COUNT = 28;

    /**
     * X_OBJECT_NORMAL and Y_OBJECT_NORMAL are both 0, and the X and Y codes together form one run
     * from 0 to 3.
     */
    public static final int X_OBJECT_NORMAL = 0;
    public static final int Y_OBJECT_NORMAL = 0;
    public static final int X_OBJECT_RIGHT = 1;
    public static final int X_OBJECT_LEFT = 2;
    public static final int Y_OBJECT_DOWN = 3;
    
    /**
     * W_OBJECT_EMPTY is the status GameMap.loadObjects gives its spare rows, so findObject(-1,
     * W_OBJECT_EMPTY) finds a free row; GUN_IMPACT holds the same 400, and GameMap.isId400 tests
     * for it.
     */
    public static final int W_OBJECT_EMPTY = 400;
    public static final int O_PREPARING = 401;
    public static final int H_BUILT = 402;
    
    public static final int BEES = 7;
    
    public static final int GRASS = 300;
    public static final int WATER = 301;
    public static final int RIVER_OVER_GRASS = 302;
    public static final int SOLID_WOOD = 303;
    public static final int EMPTY_WOOD = 304;
    public static final int H_BUILT_STONE = 305;
    public static final int DOOR = 306;
    
    //square blocks
    public static final int SQUARE_BLOCK = 500;

    public static final byte LEVEL_EASY = 1;
    public static final byte LEVEL_NORMAL = 2;
    public static final byte LEVEL_HARD = 3;

    public static final int NORMAL_SPEED = 4;
    public static final int EXTENDED_SPEED = 7;
    public static final int RUN_SPEED = 8;
    public static final int JUMP_SPEED = 10;
    public static final int CLIMB_SPEED = 4;

    //scene constants
    public static final byte SCENE_NONE = 0;
    /**
     * SCENE_NONE is 0, the default value of a byte field, so a scene state that was never assigned
     * reads as SCENE_NONE.
     */
    public static final byte SCENE_INITED = 1;
    public static final byte SCENE_RUNNING = 2;
    public static final byte SCENE_READY_END = 3;
    public static final byte SCENE_END = 4;

    //key states
    public static final byte KEY_NONE = 0;
    /**
     * KEY_NONE is 0, the default of a fresh byte array element, so key slots never written read as
     * no key.
     */
    public static final byte KEY_DOWN = 1;
    public static final byte KEY_UP = 2;
    
    /**
     * GameMap.paint clears exactly this 240 by 320 area before drawing; SCREEN_WIDTH_HALF and
     * CAMERA_MARGIN both equal half the width, 120.
     */
    public static final short SCREEN_WIDTH = 240;
    public static final short SCREEN_HEIGHT = 320;
    
    /**
     * 416 pixels is 13 tiles of TILE_WIDTH 32 and also 52 blocks of BLOCK_WIDTH 8, the side of
     * GameMap's fixed collision grid.
     */
    public static final int BG_WIDTH = 416;
    public static final int BG_HEIGHT = 416;
    
    /**
     * Passed to the TiledLayer constructor in GameMap.loadTiles, so the tile image's width and
     * height must be multiples of 32.
     */
    public static final byte TILE_WIDTH = 32;
    public static final byte TILE_HEIGHT = 32;
    
    /**
     * GameMap.loadCollision keeps a fixed 52 by 52 grid, so changing this alone does not resize
     * the grid.
     */
    public static final byte BLOCK_WIDTH = 8;
    /**
     * canMove and setCollisionArea divide pixel coordinates by these, so a pixel y of 33 lands in
     * block row 4.
     */
    public static final byte BLOCK_HEIGHT = 8;
    
    public static final byte CAMERA_MARGIN = 120;

    public static final byte PLAYER_STAY = 0;
    public static final byte PLAYER_MOVE_UP = 1;
    public static final byte PLAYER_MOVE_DOWN = 2;
    public static final byte PLAYER_MOVE_LEFT = 3;
    public static final byte PLAYER_MOVE_RIGHT = 4;
    public static final byte PLAYER_JUMP_UP = 5;
    public static final byte PLAYER_JUMP_DOWN = 6;
    public static final byte PLAYER_DROP_STONE = 7;
    public static final byte PLAYER_GIVE_STONE = 8;
    /**
     * The only negative player code, outside the 0 to 8 run above.
     */
    public static final byte PLAYER_NONE = -1;
    
    public static final byte ACTION_OPEN_BOX = 0;  
    public static final byte ACTION_CLEAR_FLOOR = 1;  
    public static final byte ACTION_RETURN = 2;  
    public static final byte ACTION_PUR_STRENGTH = 3;
    public static final byte ACTION_PUR_ABIL = 4;

    public static final byte NEW_DOOR_X = 30;
    public static final byte NEW_DOOR_Y = 26;
    
    public static final byte OLD_DOOR_X = 70;
    public static final byte OLD_DOOR_Y = 30;
    
    public static final byte TALK_OBJECT_X = 70;
    
    public static final byte Y_PLUS = 6;
    public static final byte X_PLUS = 9;
    
    public static final byte FINE_PLUS = 20;
    public static final byte FINE_TALK_PLUS = 25;
    
    public static final byte REFLECT_X = 40;
    
    public static final boolean FOR_BUY = false;
    
    public static final boolean ANI_VIEW = false;
    
    public static final int Y_TIME = 100;
    public static final int Y_STATS = 50;
    
    public static final int Y_GPU_BAR = 32;
    public static final byte X_GPU_FLASH = 8;
    public static final byte Y_GPU_FLASH = 30;
    public static final byte Y_ARROW = 4;
    
    public static final short SCREEN_WIDTH_HALF = 120;
    public static final int X_TALK_OBJECT_NORMAL = 11;
    public static final int Y_TALK_OBJECT_NORMAL = 12;  
    
    /**
     * 13 to 15 are also the values of GAME_STATE_13 to GAME_STATE_15 and ANI_UTIL_OFFICE to
     * ANI_UTIL_BOTTOM, so a placement code is only meaningful in a field known to hold one.
     */
    public static final int NOT_PLACED = 13;
    public static final int JUST_PLACED = 14;
    public static final int PLACED = 15;  
     
    public static final int Y_GPU_BAR2 = 16;
     
    public static final byte Y_SHOPPING = 1;
    public static final byte Y_MATRIAL = 2;
    public static final byte Y_ENCHANT = 3; 
    
    public static final byte Y_TOOL = 5;   
    
    public static final byte MAX_GPU_TIME = 12; 
    
    public static final byte PUR_NORMAL = 0;
    public static final byte PUR_SITTING = 1;
    
    public static final byte ANI_UTIL_CAMERA = 9;
    public static final byte ANI_UTIL_DRAG = 10;
    public static final byte ANI_UTIL_LEFT = 11;
    public static final byte ANI_UTIL_DOOR = 12;
    public static final byte ANI_UTIL_OFFICE = 13;
    public static final byte ANI_UTIL_RIGHT = 14;
    public static final byte ANI_UTIL_BOTTOM = 15;
    public static final byte ANI_UTIL_PICK = 16;
    public static final byte ANI_UTIL_PROCESS = 17;
    
    //objects with this purpose are drawn together with the ground layer
    public static final byte PURPOSE_GROUND = 90;
    
    //spare object rows that GameMap.loadObjects adds for objects placed at runtime
    public static final byte EXTRA_OBJECT_SLOTS = 10;
    
    //NPC purposes
    public static final byte BIG_DEMONG = 101;
    /**
     * BIG_DEMONG to SCOUT, 101 to 113, is exactly the range GameMap.updateObjectPositions moves
     * with monsterChars. A purpose past 113 would not follow its character.
     */
    public static final byte SPEEDER = 102;
    /**
     * Column 5 of a row with one of these purposes is its index into monsterChars; as bytes, the
     * run cannot go past 127 without changing the type.
     */
    public static final byte DENSITY = 103;
    public static final byte TERMINATOR = 104;
    public static final byte CONTINENT = 105;
    public static final byte EXPLORER = 106;
    public static final byte INVISIBLE = 107;
    public static final byte WANDERER = 108;
    public static final byte WARRIOR = 109;
    public static final byte YOUNG_DEMON = 110;
    public static final byte KETAO = 111;
    public static final byte SUMMONSTER = 112;
    public static final byte SCOUT = 113;
    
    public static final byte EXIST = 60;
    /**
     * APPEAR and HAZY, 50 and 51, sit just below the sign range 52 to 55 that LIVE opens.
     */
    public static final byte APPEAR = 50;
    public static final byte HAZY = 51;
    public static final byte LIVE = 52;

    /**
     * 91 to 94 fill GameMap.portalSlots at purpose - 91; ENEMY_ONLY_DEFEND, 95, falls outside that
     * range.
     */
    public static final byte GUN_INSTALLED = 91;
    public static final byte ONLY_FIRE = 92;
    public static final byte ONLY_DUCK = 93;
    public static final byte ENEMY_ONLY_ATTACK = 94;
    public static final byte ENEMY_ONLY_DEFEND = 95;
    
    /**
     * 52 to 55 is the range GameMap puts into signSlots at purpose - 52. LIVE, GAME_STATE_23,
     * GAME_STATE_24 and the MINIMAP values share numbers in it.
     */
    public static final byte AL_AFTER_DEAD = 52;
    
    public static final byte MINIMAP_X = 53;
    public static final byte MINIMAP_Y = 54;
    public static final byte MINIMAP_WIDTH = 55; 
    
    public static final int GUN_IMPACT = 400;
    
    /**
     * The four sides take 0 to 3, and the diagonal codes continue the same sequence at 4 to 6.
     */
    public static final byte TOP = 0;
    public static final byte BOTTOM = 1;
    public static final byte LEFT = 2;
    public static final byte RIGHT = 3;
    
    public static final byte UP_LEFT = 4;
    public static final byte UP_RIGHT = 5;
    public static final byte BOTTOM_RIGHT = 6;
    
    public static final byte IN_SWIM = 0;
    public static final byte IN_LAND = 1;
    public static final byte IN_WOOD = 2;
    public static final byte STILL = 3;
    
    public static final byte MINIMAP_ALPHA = 20;
    public static final int MINIMAP_FRAME = 20;
    
    public static final byte BONUS_EGG = 0;
    public static final byte BONUS_DIAMOND = 1;
    public static final byte BONUS_ABOX = 2;
    public static final byte BONUS_BOX = 3;
    public static final byte BONUS_ZHUO = 4;
 
    public static final int BONUS_ALPHA = -34;
    
    public static final byte MUSIC_START = 0;
    public static final byte MUSIC_SCENE1 = 1;
    public static final byte MUSIC_SCENE2 = 2;
    
    /**
     * A MIME type string for WAV audio, in the form the Mobile Media API's Manager.createPlayer
     * takes alongside an input stream.
     */
    public static final String SOUND_WAV_TYPE = "audio/x-wav";
    public static final boolean SOUND_AUTO_PLAY = false;
    public static final boolean SOUND_LOAD_UPON_USE = false;
}
