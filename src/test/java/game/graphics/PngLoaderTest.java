package game.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.junit.Test;

import view.Game;

/**
 * PngLoader as the match uses it for the team colours (player.png with a 96-byte team .plte):
 * the PLTE data replaced, its CRC rewritten so the PNG decodes, the pixels taking the new colours;
 * a PNG without PLTE kept as it is; a missing file giving no image.
 */
public class PngLoaderTest {

	@Test
	public void paletteIsReplacedAndItsCrcRewritten() throws Exception {
		Game.start(); // openResource answers once the lifecycle is past the splash

		byte[] file = resource("/player.png");
		byte[] team = resource("/3.plte");
		PngLoader p = new PngLoader("/player.png", team, 96);
		assertEquals(file.length, p.size);
		byte[] plte = new byte[96];
		System.arraycopy(p.data, p.chunkStart, plte, 0, 96);
		assertArrayEquals(team, plte);
		assertEquals(crcOf(p.data, p.chunkStart - 4, 4 + 96), storedCrc(p.data, p.chunkStart + 96));
		// Every pixel of the placeholder player.png is palette index 1: colour 1 of team 3.
		int[] argb = new int[1];
		p.toImage().getRGB(argb, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF20C0E0, argb[0]);

		// No new palette: the file's own bytes, its CRC rewritten to the same value.
		p = new PngLoader("/player.png", null, 96);
		assertArrayEquals(file, p.data);
		p.toImage().getRGB(argb, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF080808, argb[0]);

		// A truecolour PNG has no PLTE: nothing is written into it.
		assertArrayEquals(resource("/face0.png"), new PngLoader("/face0.png", team, 96).data);

		// A missing file gives no image (loadPlayerArt then gives up).
		assertNull(new PngLoader("/missing.png", team, 96).toImage());
	}

	private static long storedCrc(byte[] b, int at) {
		return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFFL) << 16) | ((b[at + 2] & 0xFFL) << 8) | (b[at + 3] & 0xFFL);
	}

	private static long crcOf(byte[] b, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		return crc.getValue();
	}

	private static byte[] resource(String name) throws Exception {
		InputStream in = PngLoaderTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) out.write(c);
		in.close();
		return out.toByteArray();
	}
}
