/*
 * Application entry point: the first startApp creates the single GameCanvas, shows it and starts
 * the game loop, and later calls skip that setup.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
  {
    GameCanvas canvas;
    Display display;
    static Midlet instance;
    GameLoop gameLoop = new GameLoop(this);

    long lastFrameTime = 0;
    long frameStartTime = 0;
    long framesPerSecond = 12;
    /**
     * Integer division: 1000 / 12 gives 83 ms per frame.
     */
    long frameDelay = 1000 / framesPerSecond;
    long frameCount = 0;

    public Midlet()
      {
        // Gives static access to this object, which GameMap uses to reach canvas.
        this.instance = this;
      }
    public void startApp()
      {
        if(canvas == null)
          {
            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);

            //start the game loop
            gameLoop.start();
          }
      }//end startApp

    public void pauseApp(){}
    public void destroyApp(boolean unconditional) {notifyDestroyed();}
  }//end Midlet class
