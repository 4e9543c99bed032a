/*
 * Checks resource loading against the packaged data. The icon pack splits into four 16x16 images,
 * the sprite data is read into sequences, frame boxes, part rectangles and delays, and each draw
 * call advances frames by their delays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * 资源读取：ImageLoader 的图标包，SpriteAnimation 的 .ch 数据和逐帧播放。
 */
public class DataRulesTest extends GameHarness {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void iconPackRebuildsEachPng() {
        Image[] icons = new ImageLoader().loadPngImages("/icons.pak");
        assertEquals(4, icons.length);
        for (int i = 0; i < icons.length; i++) {
            assertEquals(16, icons[i].getWidth());
            assertEquals(16, icons[i].getHeight());
        }
        // A missing pack yields null instead of an empty array.
        assertNull(new ImageLoader().loadPngImages("/no_such.pak"));
    }

    @Test
    public void spriteDataIsReadPositionally() {
        SpriteAnimation a = new SpriteAnimation(0);
        assertEquals(40, a.sequences.size());
        assertEquals(8, a.getSequenceLength(28));
        // A sequence index past the loaded sequences gives length 0 instead of throwing.
        assertEquals(0, a.getSequenceLength(99));
        assertArrayEquals(new int[] { -10, -36, 10, 0, 0, -40, 36, 4 }, a.getFrameBox(11, 0));
        assertArrayEquals(new int[] { 40, 24, 0, 0 }, a.partRects[0]);
        assertEquals(2, a.getFrameDelay(36, 0, -1));
        assertEquals(-1, a.getFrameDelay(36, 9, -1));
        // 读取失败时只记录，currentAction 保持 0
        SpriteAnimation missing = new SpriteAnimation(7, "/effect/none", 3);
        assertEquals(0, missing.currentAction);
    }

    @Test
    public void framesStepByTheirDelaysAndWrap() {
        SpriteAnimation spark = new SpriteAnimation(402, "/effect/402", 0);
        // Eleven draws reach frame 11. The twelfth wraps to frame 0 and marks the effect as
        // finished.
        for (int i = 0; i < 11; i++) spark.draw(g, 100, 100);
        assertEquals(11, spark.currentFrame);
        assertFalse(spark.finished);
        spark.draw(g, 100, 100);
        assertEquals(0, spark.currentFrame);
        assertTrue(spark.finished);

        // 延时 2 的帧显示两次
        SpriteAnimation player = new SpriteAnimation(0);
        player.currentAction = 36;
        // Frame 1 of sequence 36 has a delay of 2, so it stays for two draws before frame 2.
        player.draw(g, 0, 0);
        assertEquals(1, player.currentFrame);
        player.draw(g, 0, 0);
        assertEquals(1, player.currentFrame);
        player.draw(g, 0, 0);
        assertEquals(2, player.currentFrame);
    }

    @Test
    public void regionsAreClippedToTheImage() {
        Image img = Image.createImage(10, 10);
        // Both regions reach past the 10x10 image. The test passes only if clipping stops
        // drawRegion from throwing.
        canvas.drawImageRegion(g, img, 0, 0, 11, 11, 2, 5, 5, 20);
        canvas.drawImageRegion(g, img, 10, 0, 1, 10, 0, 5, 5, 20);
    }
}
