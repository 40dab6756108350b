package view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

import main.Main;

/**
 * Main's helpers that the match rests on: isqrt (every distance in cells: shot range, shot
 * steps, the sweet spot) and readResourceBytes (the player palettes), with its three results.
 */
public class MainRulesTest {

	@Test
	public void isqrtGivesTheRootOfSquaresAndStopsOnARepeat() {
		// The estimate stops on itself (the loop's prev1 exit).
		assertEquals("a shot from 41 cells", 41, Main.isqrt(41 * 41));
		// One below a square the estimates alternate k - 1, k, and k is returned (the prev2
		// exit): 8.9 cells counts as 9, outside the 8-cell sweet spot.
		assertEquals(9, Main.isqrt(80));
	}

	@Test
	public void readResourceBytesReportsAllEarlyEndOrFailure() throws Exception {
		byte[] file = readAll("/players.stats");

		// 0: all asked bytes copied, from the offset on, the rest of the buffer untouched.
		byte[] buffer = filled(12, (byte) 0x55);
		assertEquals(0, Main.readResourceBytes("/players.stats", buffer, 2, 7));
		byte[] expected = filled(12, (byte) 0x55);
		System.arraycopy(file, 0, expected, 2, 7);
		assertArrayEquals(expected, buffer);

		// 1: the resource ends first; what it had is kept.
		buffer = filled(file.length + 10, (byte) 0x55);
		assertEquals(1, Main.readResourceBytes("/players.stats", buffer, 0, file.length + 5));
		expected = filled(file.length + 10, (byte) 0x55);
		System.arraycopy(file, 0, expected, 0, file.length);
		assertArrayEquals(expected, buffer);

		// -1: no such resource, or a buffer too small for offset + length.
		assertEquals(-1, Main.readResourceBytes("/no-such.plte", new byte[4], 0, 4));
		assertEquals(-1, Main.readResourceBytes("/players.stats", new byte[4], 2, 4));
	}

	private static byte[] filled(int n, byte b) {
		byte[] a = new byte[n];
		java.util.Arrays.fill(a, b);
		return a;
	}

	private static byte[] readAll(String path) throws Exception {
		InputStream in = "".getClass().getResourceAsStream(path);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) out.write(c);
		in.close();
		return out.toByteArray();
	}
}
