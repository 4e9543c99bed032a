/*
 * Loads a sprite animation from a .ch data file and a matching image, then draws it. readAnimation
 * fills three tables: source rectangles in the image, frames (each a list of placed parts plus an
 * eight-value box stored at the same index in boxes), and sequences (each a list of frame index
 * and delay pairs). drawSequence builds one frame from its parts. Callers such as Character step
 * through frames with getSequenceLength and getFrameDelay, while draw and nextFrame keep this
 * object's own currentAction and currentFrame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation implements GameConstants
{

    int currentAction = 0;
    int currentFrame = 0;
    /**
     * Draws left before nextFrame advances currentFrame.
     */
    int frameCounter = 1;
    /**
     * Set when a sequence wraps in nextFrame; nothing here clears it.
     */
    boolean finished = false;
    int actionId;
    public Image image = null;
    public Image backImage = null;
    Vector frames = new Vector(0, 1);
    Vector boxes = new Vector(0, 1);
    Vector sequences = new Vector(0, 1);
    int partRects[][] = null;
    int partRectsAlt[][] = null;

    /**
     * Values 0 to 3 of the frame's box are drawn as a green rectangle and 4 to 7 as a red one,
     * offset by x and y. A box starting {-10,-20,10,0} at 100,100 gives a 20 by 20 green rectangle
     * at 90,80.
     */
    public void drawHitBoxes(Graphics g, int seq, int frame, int x, int y)
    {
        int boxIndex = ((int[][])sequences.elementAt(seq))[frame][0];
        int box[] = (int[])boxes.elementAt(boxIndex);

        g.setColor(0x00FF00);
        g.drawRect(box[0] + x, box[1] + y, box[2] - box[0],
                box[3] - box[1]);

        g.setColor(0xFF0000);
        g.drawRect(box[4] + x, box[5] + y, box[6] - box[4],
                box[7] - box[5]);
    }

    /**
     * Returns the stored array, so changes made by a caller affect every later lookup.
     */
    public int[] getFrameBox(int seq, int frame)
    {
        int boxIndex = ((int[][])sequences.elementAt(seq))[frame][0];
        int box[] = (int[])boxes.elementAt(boxIndex);
        return box;
    }

    /**
     * Each part row gives its offset in [2] and [5] and its rectangle index in [6]. From that
     * rectangle, [2] and [3] are the source corner and [1] and [0] are passed as the region's
     * size.
     */
    public void drawSequence(Graphics g, int seq, int frame, int x, int y)
    {

        int imgW = image.getWidth();
        int imgH = image.getHeight();
        try
        {
            int spriteFrame = ((int[][])sequences.elementAt(seq))[frame][0];
            int sprite[][] = (int[][])frames.elementAt(spriteFrame);

            for (int i = 0; i < sprite.length; i++)
            {
                int trueX = sprite[i][2] + x;
                int trueY = sprite[i][5] + y;

                int spritePartIndex = sprite[i][6];
                int transId = 0;

                int partX = partRects[spritePartIndex][2];
                int partY = partRects[spritePartIndex][3];

                // Parts whose source corner lies past the image, or whose [1] or [0] exceeds the
                // width or height by more than one, are skipped.
                if ((partRects[spritePartIndex][2] > imgW || partRects[spritePartIndex][3] > imgH)
                        ||(partRects[spritePartIndex][1] > imgW + 1 || partRects[spritePartIndex][0] > imgH + 1))
                {
                    continue;
                }
                // Values [0], [1], [3] and [4] hold -1, 0 or 1, and their pattern picks transId;
                // the destination shifts by the part size on the flipped side. The two-value tests
                // must come first, or a part with [0] and [4] both -1 would get transId 2 instead
                // of 3.
                if (sprite[i][0] == -1 && sprite[i][4] == -1)
                {
                    transId = 3;
                    getGame().drawImageRegion(g, image, partX, partY,
                            partRects[spritePartIndex][1],
                            partRects[spritePartIndex][0],
                            transId, trueX - partRects[spritePartIndex][1],
                            trueY - partRects[spritePartIndex][0],
                            Graphics.TOP | Graphics.LEFT);
                } else if (sprite[i][1] == -1 && sprite[i][3] == -1)
                {
                    transId = 7;
                    getGame().drawImageRegion(g, image, partX, partY,
                            partRects[spritePartIndex][1],
                            partRects[spritePartIndex][0],
                            transId, trueX - partRects[spritePartIndex][0],
                            trueY - partRects[spritePartIndex][1],
                            Graphics.TOP | Graphics.LEFT);
                } else if (sprite[i][1] == -1 && sprite[i][3] == 1)
                {
                    transId = 5;
                    getGame().drawImageRegion(g, image, partX, partY,
                            partRects[spritePartIndex][1],
                            partRects[spritePartIndex][0],
                            transId, trueX - partRects[spritePartIndex][0],
                            trueY, Graphics.TOP | Graphics.LEFT);
                } else if (sprite[i][3] == -1)
                {
                    transId = 6;
                    getGame().drawImageRegion(g, image, partX, partY,
                            partRects[spritePartIndex][1],
                            partRects[spritePartIndex][0],
                            transId, trueX, trueY - partRects[spritePartIndex][1],
                            Graphics.TOP | Graphics.LEFT);
                } else if (sprite[i][0] == -1)
                {
                    transId = 2;
                    getGame().drawImageRegion(g, image, partX, partY,
                            partRects[spritePartIndex][1],
                            partRects[spritePartIndex][0],
                            transId, trueX - partRects[spritePartIndex][1],
                            trueY, Graphics.TOP | Graphics.LEFT);
                } else if (sprite[i][4] == -1)
                {
                    transId = 1;
                    getGame().drawImageRegion(g, image, partX, partY,
                            partRects[spritePartIndex][1],
                            partRects[spritePartIndex][0],
                            transId, trueX, trueY - partRects[spritePartIndex][0],
                            Graphics.TOP | Graphics.LEFT);
                } else if (sprite[i][0] == 1 && sprite[i][4] == 1)
                {
                    getGame().drawImageRegion(g, image, partX, partY,
                            partRects[spritePartIndex][1],
                            partRects[spritePartIndex][0],
                            transId, trueX, trueY,
                            Graphics.TOP | Graphics.LEFT);
                } else if ((sprite[i][1] == 1) && (sprite[i][3] == 1))
                {
                    transId = 4;
                    getGame().drawImageRegion(g, image, partX, partY,
                            partRects[spritePartIndex][1],
                            partRects[spritePartIndex][0],
                            transId, trueX,
                            trueY,
                            Graphics.TOP | Graphics.LEFT);
                } else
                {
                    // A pattern matching no branch draws nothing and prints its values.
                    System.out.print("Sprite_：" + i + "  ");
                    System.out.print("翻转数据0：" + sprite[i][0] + "  ");
                    System.out.print("翻转数据1：" + sprite[i][1] + "  ");
                    System.out.print("翻转数据3：" + sprite[i][3] + "  ");
                    System.out.print("翻转数据4：" + sprite[i][4] + "  ");
                    System.out.println("------------------");
                }
            }
        } catch (Exception err)
        {
            err.printStackTrace();
            System.out.println("draw action error!/" + seq + "/" + frame);
        }
    }

    /**
     * Returns 0 for an unknown sequence, which makes advancing callers wrap to frame 0 at once.
     */
    public int getSequenceLength(int seq)
    {
        try
        {
            int length = ((int[][])sequences.elementAt(seq)).length;
            return length;
        } catch (Exception err)
        {
            err.printStackTrace();
            System.out.println("get_TotalSequence error: id=" + actionId);
            return 0;
        }
    }

    // values are stored in 4-byte records; the last two bytes hold a signed 16-bit value
    private int readShort(byte data[])
    {
        // Example: the last two bytes 0x01, 0x2C give 300, and 0xFF, 0xFE give -2, because the
        // sign of data[2] carries into the shifted result.
        int s = (data[2] << 8) | (data[3] & 255);
        return s;
    }

    /**
     * Reads the delay from the sequence's pair. An out-of-range sequence or frame logs and returns
     * def, and the shown callers pass 0, so the next draw advances.
     */
    public int getFrameDelay(int seq, int frame, int def)
    {
        int frameSpeed = def;
        try
        {
            frameSpeed = ((int[][])sequences.elementAt(seq))[frame][1];
        } catch (Exception err)
        {
            System.out.println("get_action_delay error! id:" + actionId);
            err.printStackTrace();
        }
        return frameSpeed;

    }

    /**
     * Same draw-then-advance cycle as Character.drawAndAnimate, but using this object's own
     * counters.
     */
    public void draw(Graphics g, int x, int y)
    {
        drawSequence(g, currentAction, currentFrame, x, y);
        if (frameCounter > 0)
        {
            frameCounter--;
        }
        currentFrame = nextFrame(currentAction, currentFrame);
    }

    /**
     * On wrap frameCounter stays below 1, so frame 0 shows for one draw before the next advance.
     */
    public int nextFrame(int seq, int frame)
    {
        int length = getSequenceLength(seq);
        if (frameCounter < 1)
        {
            if ((frame + 1) < length)
            {
                frame++;
                frameCounter = getFrameDelay(seq, frame, 0);
            } else
            {
                frame = 0;
                finished = true;
            }
        }
        return frame;
    }

    /**
     * Loads /action/<id>.ch and /action/<id>.png. Failures are caught and logged, leaving whatever
     * tables were read by then.
     */
    SpriteAnimation(int id)
    {
        try
        {
            InputStream is = getClass().getResourceAsStream("/action/" + id + ".ch");
            DataInputStream dis = new DataInputStream(is);
            actionId = id;
            image = Image.createImage("/action/" + id + ".png");
            readAnimation(dis, id);
            dis.close();
            System.out.println("加载人物动画序列：" + id);
        } catch (Exception err)
        {
            System.out.println("加载" + id + "时候出错");
        }
    }

    /**
     * currentAction is set last inside the try, so it changes only when loading succeeds.
     */
    SpriteAnimation(int id, String path, int act)
    {
        try
        {
            InputStream is = getClass().getResourceAsStream(path + ".ch");
            DataInputStream dis = new DataInputStream(is);
            actionId = id;
            image = Image.createImage(path + ".png");
            readAnimation(dis, id);
            dis.close();
            System.out.println("加载地图和场景动画：" + id);
            currentAction = act;
        } catch (Exception err)
        {
            System.out.println("加载地图和场景动画" + id + "出错" + err);
        }
    }

    /**
     * Reads are purely positional, in 4-byte records. The layout is a skipped record and the part
     * count, then per part a skipped record, four values and another skipped record. The order of
     * reads must match the file exactly, and a file that ends early throws.
     */
    private void readAnimation(DataInputStream dis, int id) throws IOException
    {
        int i, j, k;
        byte data[] = new byte[4];
        dis.readFully(data);
        dis.readFully(data);
        // count is reused later for the part count of each frame.
        int count = readShort(data);
        partRects = new int[count][4];
        for (k = 0; k < count; k++)
        {
            dis.readFully(data);
            for (i = 0; i < 4; i++)
            {
                dis.readFully(data);
                partRects[k][i] = readShort(data);
            }
            dis.readFully(data);
        }
        // Each frame has eight box values, then a part count, then seven values per part followed
        // by two skipped records.
        dis.readFully(data);
        int frameLen = readShort(data);
        for (i = 0; i < frameLen; i++)
        {
            int frame[] = new int[8];
            int frameMatrix[][] = null;

            dis.readFully(data);
            frame[0] = readShort(data);
            dis.readFully(data);
            frame[1] = readShort(data);
            dis.readFully(data);
            frame[2] = readShort(data);
            dis.readFully(data);
            frame[3] = readShort(data);
            dis.readFully(data);
            frame[4] = readShort(data);
            dis.readFully(data);
            frame[5] = readShort(data);
            dis.readFully(data);
            frame[6] = readShort(data);
            dis.readFully(data);
            frame[7] = readShort(data);
            boxes.addElement(frame);
            dis.readFully(data);
            count = readShort(data);
            frameMatrix = new int[count][7];
            for (j = 0; j < count; j++)
            {
                dis.readFully(data);
                frameMatrix[j][0] = readShort(data);
                dis.readFully(data);
                frameMatrix[j][1] = readShort(data);
                dis.readFully(data);
                frameMatrix[j][2] = readShort(data);
                dis.readFully(data);
                frameMatrix[j][3] = readShort(data);
                dis.readFully(data);
                frameMatrix[j][4] = readShort(data);
                dis.readFully(data);
                frameMatrix[j][5] = readShort(data);
                dis.readFully(data);
                frameMatrix[j][6] = readShort(data);
                dis.readFully(data);
                dis.readFully(data);
            }
            frames.addElement(frameMatrix);
        }
        // Sequences: a count, then for each sequence a length and that many frame index and delay
        // pairs, each followed by two skipped records.
        dis.readFully(data);
        frameLen = readShort(data);
        for (i = 0; i < frameLen; i++)
        {
            dis.readFully(data);
            int sprite[][] = null;
            int length = readShort(data);
            sprite = new int[length][2];
            for (j = 0; j < length; j++)
            {
                dis.readFully(data);
                sprite[j][0] = readShort(data);
                dis.readFully(data);
                sprite[j][1] = readShort(data);
                dis.readFully(data);
                dis.readFully(data);
            }
            sequences.addElement(sprite);
        }

    }

    private GameCanvas getGame()
    {
        return Midlet.instance.canvas;
    }
}
