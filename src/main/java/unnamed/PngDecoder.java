package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The raw bytes of a PNG with the place of its palette, so the palette can be edited before the
 * image is built.
 */
public final class PngDecoder {

    public byte[] data;
    public int paletteOffset;
    public int paletteLength;
    public boolean paletteChanged;

    /**
     * Reads the whole resource and walks its chunks from byte 8. Without a PLTE chunk, offset and
     * length stay 0.
     */
    public static PngDecoder load(String name) {
        PngDecoder decoder = new PngDecoder();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input = ResourceLoader.open(name);
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            input.close();
        } catch (IOException e) {
        }
        byte[] data = output.toByteArray();
        decoder.data = data;

        // Each chunk is a length, a type, the data and a CRC.
        int position = 8;
        while (position + 8 <= data.length) {
            int length = readInt(data, position);
            if (data[position + 4] == 'P' && data[position + 5] == 'L' && data[position + 6] == 'T' && data[position + 7] == 'E') {
                decoder.paletteOffset = position + 8;
                decoder.paletteLength = length;
                break;
            }
            position += 12 + length;
        }
        return decoder;
    }

    /**
     * A changed palette gets its CRC recomputed first, since a stale CRC is rejected.
     */
    public final Bitmap createBitmap() {
        if (this.paletteChanged) {
            // The CRC-32 covers the chunk type and data.
            int crc = -1;
            int end = this.paletteOffset + this.paletteLength;
            for (int i = this.paletteOffset - 4; i < end; i++) {
                crc ^= this.data[i] & 0xff;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1;
                }
            }
            crc = ~crc;
            this.data[end] = (byte) (crc >> 24);
            this.data[end + 1] = (byte) (crc >> 16);
            this.data[end + 2] = (byte) (crc >> 8);
            this.data[end + 3] = (byte) crc;
        }
        return new Bitmap(Image.createImage(this.data, 0, this.data.length));
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }
}
