/**
 * 游戏处理线程
 * 处理游戏事件
 * 控制游戏屏幕绘制
 */
class GameLoop extends Thread implements GameConstants {

    private final Midlet game; // 主要游戏对象

    // 构造方法
    GameLoop (final Midlet game) {
        this.game = game;
    }

    /*
     * 线程运行入口
     * 绘制游戏界面
     * 每一次绘制都有一定的间隔时间 frameDelay
     */
    public void run() {
        while (true) {
            game.lastFrameTime = System.currentTimeMillis();

            // A frame runs only after more than frameDelay milliseconds have passed since
            // frameStartTime.
            if (game.lastFrameTime > game.frameStartTime + game.frameDelay) {
                game.frameStartTime = game.lastFrameTime;

                game.canvas.updateFrame();
                game.canvas.repaint();
            } //if

            // The loop never sleeps or exits, so yielding lets other threads run between checks.
            Thread.yield();
        }// while
    }// run
}
