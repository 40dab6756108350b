/*
 * Loads a PNG resource as raw bytes, can overwrite the start of its PLTE chunk data, rewrites that
 * chunk's CRC so the changed bytes still form a valid chunk, and then builds an Image from the
 * bytes. The constructor reads the resource twice. The first pass walks the chunk headers to find
 * the total size and where the palette lies, and the second reads the whole file into data.
 */
package game.graphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import view.GameCanvas;

public final class PngLoader {
    private static boolean crcReady = false;
    private static int[] crcTable = new int[256];
    protected byte[] data = null;
    protected int size = 0;
    protected int chunkStart = 0;
    protected int chunkLength = 0;

    public PngLoader(final String fileName, final byte[] newChunkData, final int chunkType) {
        try {
            final InputStream is = GameCanvas.openResource(fileName.getClass(), fileName);
            final DataInputStream dis = new DataInputStream(is);
            // The 8-byte PNG signature is skipped. Each chunk then has a 4-byte length, a 4-byte
            // type, its data and a 4-byte CRC, hence the 12 added per chunk.
            this.size = 8;
        	is.skip(8L);
            int type;
        	do {        
                final int length = dis.readInt();
                type = dis.readInt();
                if (1347179589 == type) { // PLTE chunk
                    // Offset of the palette's data, just past its length and type fields; e.g. a
                    // first chunk with 13 data bytes puts a following PLTE's data at 8 + 25 + 8 =
                    // 41.
                    this.chunkStart = this.size + 8;
                    this.chunkLength = length;
                }
                this.size += length + 12;
                // Skips the chunk data and its CRC, leaving the stream at the next length field.
                is.skip(length + 4);
            } while (1229278788 != type); // until IEND
            dis.close();
            this.data = new byte[this.size];
            final InputStream input = GameCanvas.openResource(fileName.getClass(), fileName);
            final DataInputStream dataInput = new DataInputStream(input);
            // size becomes the byte count actually read, which is what toImage passes on.
            this.size = dataInput.read(this.data, 0, this.size);
            dataInput.close();
        } catch (Exception ex) {}
        if (0 != this.chunkStart) {
            if (null != newChunkData) {
                // chunkType is used as the number of bytes copied from newChunkData.
                for (int i = 0; i < chunkType; ++i) {
                    this.data[this.chunkStart + i] = newChunkData[i];
                }
            }
            // The PNG CRC covers the type field plus the data, so it starts 4 bytes before
            // chunkStart. It is stored big-endian right after the data.
            final int checksum = crc32(this.data, this.chunkStart - 4, this.chunkLength + 4);
            this.data[this.chunkStart + this.chunkLength] = (byte) (checksum >> 24 & 0xFF);
            this.data[this.chunkStart + this.chunkLength + 1] = (byte) (checksum >> 16 & 0xFF);
            this.data[this.chunkStart + this.chunkLength + 2] = (byte) (checksum >> 8 & 0xFF);
            this.data[this.chunkStart + this.chunkLength + 3] = (byte) (checksum & 0xFF);
        }
    }

    public final Image toImage() {
        if (null == this.data) {
            return null;
        }
        return Image.createImage(this.data, 0, this.size);
    }

    /**
     * Builds the byte-wise lookup table for the CRC-32 that PNG uses, once, on first use.
     */
    private static void initCrcTable() {
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) {
                if ((c & 0x1) == 0x1) {
                    c = (-306674912 ^ c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            PngLoader.crcTable[n] = c;
        }
        PngLoader.crcReady = true;
    }

    private static int crc32(final byte[] buf, final int offset, final int length) {   
        if (!PngLoader.crcReady) {
            initCrcTable();
        }
        int c = -1;
        final int end = offset + length;
        for (int i = offset; i < end; ++i) {
            c = (PngLoader.crcTable[(c ^ buf[i]) & 0xFF] ^ c >>> 8);
        }
        return ~c;
    }

    public final void release() {
        this.data = null;
    }
}
