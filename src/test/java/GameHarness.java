/*
 * Starts the MIDlet once in a headless MicroEmulator on a daemon thread and waits until the first
 * load has opened the main menu. It then stalls the game loop so tests drive frames themselves.
 * Static fields share the canvas, the scene and an offscreen 240x320 Graphics across all test
 * classes, so start must run before any other helper. Key helpers pass the device key code for a
 * game action straight to keyPressed and keyReleased. newGame, place and the stage helpers rebuild
 * known states.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 测试用：在无头 MicroEmulator 中启动一次 MIDlet（所有测试共用），加载完成后停住游戏循环，
 * 由测试逐帧驱动：一帧是一次 updateFrame 加一次 paint，和游戏循环相同。
 */
class GameHarness {

    static GameCanvas canvas;
    static GameScene scene;
    static Graphics g;

    static synchronized void start() throws Exception {
        // A later call returns at once, and synchronized keeps two test classes from starting a
        // second emulator.
        if (canvas != null) return;
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Midlet" });
            }
        };
        // As a daemon, the emulator thread does not keep the JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        // The wait polls every 50 ms for up to 60 seconds. menuOpen only becomes true once a load
        // has finished, so it marks the game as ready.
        long end = System.currentTimeMillis() + 60000;
        while (Midlet.instance == null || Midlet.instance.canvas == null || !Midlet.instance.canvas.menuOpen) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the game did not load");
            Thread.sleep(50);
        }
        // 游戏循环从此不再出帧
        Midlet.instance.frameDelay = Long.MAX_VALUE / 4;
        Thread.sleep(300);
        canvas = Midlet.instance.canvas;
        scene = canvas.scene;
        // The Graphics is offscreen, so test frames draw into an image instead of the emulator's
        // display.
        g = Image.createImage(240, 320).getGraphics();
    }

    static void frame() throws Exception {
        // The mode is read before updateFrame, because the update can end loading and change it.
        boolean loading = scene.mode == 4;
        canvas.updateFrame();
        canvas.paint(g);
        // 加载时 refreshScreen 请求的重绘由模拟器线程完成，等它们结束
        if (loading) Thread.sleep(200);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) frame();
    }

    static void press(int gameAction) {
        // getKeyCode maps the game action back to a key code, so getGameAction inside keyPressed
        // sees the same action again.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    /** 按下并松开，然后走一帧 */
    static void key(int gameAction) throws Exception {
        press(gameAction);
        release(gameAction);
        frame();
    }

    /** 按住方向键走 n 帧 */
    static void walk(int gameAction, int n) throws Exception {
        press(gameAction);
        frames(n);
        release(gameAction);
    }

    /**
     * 开始新游戏（与死亡后没有金币时的路径相同），关闭主菜单。intro 为 false 时不播放 gamestart 脚本。
     */
    static void newGame(boolean intro) throws Exception {
        start();
        // These steps repeat the no-coin death path of keyPressed and also clear the dialog,
        // script progress, movement and cooldowns left by an earlier test.
        canvas.menuOpen = false;
        canvas.bagOpen = false;
        canvas.needReload = true;
        scene.startPending = true;
        scene.titleText = null;
        scene.message = null;
        scene.bubbleText = null;
        scene.clearDialog();
        scene.scriptIndex = 0;
        scene.moveStarted = false;
        scene.skillCooldowns = new int[4];
        scene.clearStage();
        scene.portalState = 0;
        scene.setMode(4);
        frame();
        // One frame is expected to finish the whole load, leaving main mode with the menu open.
        if (scene.mode != 1 || !canvas.menuOpen) throw new IllegalStateException("load failed");
        // startPending is set after loading because it decides whether closing the menu, done by
        // the FIRE press below, runs gamestart.
        scene.startPending = intro;
        key(Canvas.FIRE);
    }

    /** 站到指定位置（先放开旧位置的碰撞格） */
    static void place(int x, int y, int facing) {
        Character p = scene.player;
        scene.map.setCollisionAt(p, true);
        p.x = x;
        p.y = y;
        p.facing = facing;
        // The camera is recentered so drawing and any position checks follow the new spot.
        scene.centerCamera();
    }

    /** 用 NPC 1 任务对白里的 road_block 打开出口 94，走进去到关卡 2 */
    static void gotoStage2() throws Exception {
        scene.applyScriptCommands(new String[] { "road_block", "01?0?0?0?0" }, scene.npcs[1]);
        place(372, 212, 3);
        press(Canvas.RIGHT);
        // The loop gives the player at most 10 frames walking right into the exit to reach stage
        // 2.
        for (int i = 0; i < 10 && scene.stage != 2; i++) frame();
        release(Canvas.RIGHT);
        frame();
        // Loading stage 2 reopens the main menu, so it is closed before the test continues.
        closeMenu();
    }

    /** 每次加载后主菜单打开，按确定键（开始游戏）继续 */
    static void closeMenu() throws Exception {
        if (canvas.menuOpen) key(Canvas.FIRE);
    }

    /** 走帧直到 mode 等于 m */
    static void untilMode(int m, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && scene.mode != m; i++) frame();
    }

    /** 对话中按确定键直到回到 mode 1 或脚本结束 */
    static void playUntilMode1(int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && scene.mode != 1; i++) {
            // In mode 3, each FIRE pages the dialog; in other modes, frames just run until the
            // script brings back mode 1.
            if (scene.mode == 3) key(Canvas.FIRE);
            else frame();
        }
    }

    /** 调用私有方法 */
    static Object call(Object target, String name, Object... args) throws Exception {
        // The first declared method with the same name and number of arguments is used.
        // getDeclaredMethods lists only the class's own methods, so inherited ones are not found.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
