import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
    public ImageLoader()
    {
    }

    /**
     * Reads a resource whose first byte is the image count, then rebuilds each image as its own
     * stream and decodes it. Each image's chunks run up to and including its IDAT chunk. On any
     * exception the error is printed and the array is returned as it stands, possibly part-filled
     * or null.
     */
    public Image[] loadPngImages(String path)
    {
        Image images[] = null;
        try
        {
            DataInputStream i;
            // The count is a signed byte, so values above 127 come out negative and the array
            // allocation throws.
            byte cot[] = new byte[1];
            (i = new DataInputStream(getClass().getResourceAsStream(path))).read(cot, 0, 1);
            images = new Image[cot[0]];
            for (int p = 0; p < cot[0]; p++)
            {
                // 8 bytes for the prefix written before the chunks plus 12 for the closing block
                // appended after IDAT.
                int totallen = 8 + 12;
                int count = 0;
                byte lenheader[] = {
                    -119, 80, 78, 71, 13, 10, 26, 10
                };
                byte IEND[] = {
                    0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
                    96, -126
                };
                int PLTE_len = 0;
                // Room for four chunks per image, IDAT included; a fifth chunk overruns these
                // arrays and ends loading.
                byte num[][] = new byte[4][4];
                byte zi[][] = new byte[4][4];
                byte zibit[][] = new byte[4][4];
                int ii = 0;
                int k = 0;
                int temp = 0;
                // read chunks (length, type, data + CRC) up to and including IDAT
                while (true)
                {
                    num[ii] = new byte[4];
                    i.readFully(num[ii], 0, 4);
                    // Only the low two bytes of the 4-byte big-endian length are used, so chunk
                    // data must be shorter than 65536 bytes.
                    temp = readUnsignedShort(2, num[ii]);
                    zi[ii] = new byte[4];
                    i.readFully(zi[ii], 0, 4);
                    // The extra 4 bytes take the chunk CRC along with the data.
                    zibit[ii] = new byte[temp + 4];
                    i.readFully(zibit[ii], 0, temp + 4);
                    // Each chunk adds length + 12 (length field, type, data, CRC); a 13-byte chunk
                    // adds 25.
                    PLTE_len = (PLTE_len + temp) + 12;
                    if ((new String(zi[ii], 0, zi.length)).equals("IDAT"))
                    {
                        break;
                    }
                    ii++;
                }
                totallen += PLTE_len;
                byte oneImg[] = new byte[totallen];
                for (k = 0; k < 8; k++)
                {
                    oneImg[count] = lenheader[k];
                    count++;
                }

                k = 0;
                while (true)
                {
                    for (int m = 0; m < 4; m++)
                    {
                        oneImg[count] = num[k][m];
                        count++;
                    }

                    for (int m = 0; m < 4; m++)
                    {
                        oneImg[count] = zi[k][m];
                        count++;
                    }

                    for (int m = 0; m < zibit[k].length; m++)
                    {
                        oneImg[count] = zibit[k][m];
                        count++;
                    }

                    if ((new String(zi[k], 0, zi.length)).equals("IDAT"))
                    {
                        break;
                    }
                    k++;
                }
                for (k = 0; k < 12; k++)
                {
                    oneImg[count] = IEND[k];
                    count++;
                }

                images[p] = Image.createImage(oneImg, 0, count);
                // Drops the temporary chunk buffers before the next image is rebuilt.
                System.gc();
            }
            i.close();

        }
        catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("CreatPng error = ").append(e).toString());
        }
        return images;
    }

    /**
     * Big-endian unsigned 16-bit value at pos; bytes 0x01, 0x2C give 300.
     */
    private int readUnsignedShort(int pos, byte bt[])
    {
        return ((bt[0 + pos] & 0xff) << 8) + (bt[1 + pos] & 0xff);
    }
}
