/*
 * Rebuilds several images from one resource that stores a count byte followed, for each image, by
 * its chunks up to and including IDAT. loadPngImages reads those chunks, adds the fixed 8-byte
 * signature in front and the 12-byte IEND chunk at the end, and hands each buffer to
 * Image.createImage.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
    public ImageLoader()
    {
    }

    /**
     * Returns an array with one entry per stored image. On any exception it prints the error and
     * returns what it has so far: null if the count was never read, otherwise unfilled entries
     * stay null.
     */
    public Image[] loadPngImages(String path)
    {
        Image images[] = null;
        try
        {
            DataInputStream in;
            byte imageCount[] = new byte[1];
            (in = new DataInputStream(getClass().getResourceAsStream(path))).read(imageCount, 0, 1);
            // The count is a single signed byte, so only values from 0 to 127 give that many
            // images.
            images = new Image[imageCount[0]];
            for (int p = 0; p < imageCount[0]; p++)
            {
                int totalLength = 8 + 12;
                int count = 0;
                byte signature[] = {
                    -119, 80, 78, 71, 13, 10, 26, 10
                };
                byte IEND[] = {
                    0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
                    96, -126
                };
                int chunksLength = 0;
                // These arrays hold four chunks, so an image may have at most four chunks through
                // IDAT; a fifth index throws and ends the load through the catch.
                byte chunkLengths[][] = new byte[4][4];
                byte chunkTypes[][] = new byte[4][4];
                byte chunkData[][] = new byte[4][4];
                int chunk = 0;
                int k = 0;
                int dataLength = 0;
                // read chunks (length, type, data + CRC) up to and including IDAT
                while (true)
                {
                    chunkLengths[chunk] = new byte[4];
                    in.readFully(chunkLengths[chunk], 0, 4);
                    // Only the low two bytes of the 4-byte length field are used as the data
                    // length.
                    dataLength = readUnsignedShort(2, chunkLengths[chunk]);
                    chunkTypes[chunk] = new byte[4];
                    in.readFully(chunkTypes[chunk], 0, 4);
                    chunkData[chunk] = new byte[dataLength + 4];
                    in.readFully(chunkData[chunk], 0, dataLength + 4);
                    // Each chunk adds 12 bytes besides its data: 4 for the length, 4 for the type
                    // and 4 after the data; a 13-byte chunk reads 17 bytes and adds 25.
                    chunksLength = (chunksLength + dataLength) + 12;
                    if ((new String(chunkTypes[chunk], 0, chunkTypes.length)).equals("IDAT"))
                    {
                        break;
                    }
                    chunk++;
                }
                totalLength += chunksLength;
                byte png[] = new byte[totalLength];
                for (k = 0; k < 8; k++)
                {
                    png[count] = signature[k];
                    count++;
                }

                k = 0;
                while (true)
                {
                    for (int m = 0; m < 4; m++)
                    {
                        png[count] = chunkLengths[k][m];
                        count++;
                    }

                    for (int m = 0; m < 4; m++)
                    {
                        png[count] = chunkTypes[k][m];
                        count++;
                    }

                    for (int m = 0; m < chunkData[k].length; m++)
                    {
                        png[count] = chunkData[k][m];
                        count++;
                    }

                    if ((new String(chunkTypes[k], 0, chunkTypes.length)).equals("IDAT"))
                    {
                        break;
                    }
                    k++;
                }
                for (k = 0; k < 12; k++)
                {
                    png[count] = IEND[k];
                    count++;
                }

                images[p] = Image.createImage(png, 0, count);
                // Requests collection of this image's temporary buffers before the next image is
                // read.
                System.gc();
            }
            in.close();

        }
        catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("CreatPng error = ").append(e).toString());
        }
        return images;
    }

    /**
     * Reads two bytes big-endian from pos; the bytes 0x01 and 0x02 give 258.
     */
    private int readUnsignedShort(int pos, byte data[])
    {
        return ((data[0 + pos] & 0xff) << 8) + (data[1 + pos] & 0xff);
    }
}
