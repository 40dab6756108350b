package game.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The sprite .bin format as SpriteData.readData reads it (flag bits picking field widths,
 * little-endian 6-bit ticks / 10-bit frame sequence entries expanded one slot per tick), and
 * how Sprite steps through such a sequence.
 */
public class SpriteTest {

	@Test
	public void readDataHonoursFlagWidthsAndExpandsSequences() throws Exception {
		SpriteData d = read(sampleBin());
		// Cells: u as a short (bit 0), v, w, h as unsigned bytes.
		assertArrayEquals(new short[] { 300, 5, 200, 7, 1, 2, 3, 4 }, d.cells);
		// Frames: the part count as a short (bit 6); x offsets as shorts (bit 4), y offsets as
		// signed bytes; cell index as an unsigned byte, mirror bits as a byte.
		assertEquals(2, d.frames.length);
		assertArrayEquals(new short[] { 1, 1, -300, -5 }, d.frames[0]);
		assertArrayEquals(new short[] { 0, 0, 10, 20, 1, 2, -1, -128 }, d.frames[1]);
		// Sequences: one slot per tick, then -1.
		assertArrayEquals(new short[] { 1, 1, 1, 0, 0, -1 }, d.sequences[0]);
		assertArrayEquals(new short[] { 1000, -1 }, d.sequences[1]);

		// The cell index byte is unsigned: a part may use cell 128 of 129 (u of cell i is i).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeShort(129);
		for (int i = 0; i < 129; i++) { out.writeByte(i); out.writeByte(0); out.writeByte(1); out.writeByte(1); }
		out.writeByte(1); out.writeByte(1); // one frame of one part
		out.writeByte(128); out.writeByte(0); out.writeByte(0); out.writeByte(0);
		out.writeByte(0); // no sequences
		d = read(bytes.toByteArray());
		assertEquals(128, d.cells[(d.frames[0][0] & 0xFFFF) << 2]);
	}

	@Test
	public void spriteStepsThroughSequenceAndStopsOrWrapsAtItsEnd() throws Exception {
		Sprite s = new Sprite();
		s.data = read(sampleBin());

		s.setFrame(0, true);
		assertEquals(1, s.frameId);
		assertEquals(0, s.getFrameStep());
		// advance: one tick per call, then false on the last slot, staying there.
		int[] ids = new int[4];
		for (int i = 0; i < 4; i++) {
			assertTrue(s.advance());
			ids[i] = s.frameId;
		}
		assertArrayEquals(new int[] { 1, 1, 0, 0 }, ids);
		assertFalse(s.advance());
		assertFalse(s.advance());
		assertEquals(4, s.getFrameStep());
		assertEquals(0, s.frameId);
		assertTrue(s.finished);

		// setFrame on the same sequence without force keeps the position; with force it restarts.
		s.setFrame(0, false);
		assertEquals(4, s.getFrameStep());
		s.setFrame(0, true);
		assertFalse(s.finished);
		assertEquals(0, s.getFrameStep());

		// nextFrame: wraps to the first slot at the terminator and marks the sequence finished.
		for (int i = 0; i < 4; i++) s.nextFrame();
		assertFalse(s.finished);
		s.nextFrame();
		assertTrue(s.finished);
		assertEquals(0, s.getFrameStep());
		assertEquals(1, s.frameId);

		// A negative index plays that sequence mirrored (the 10-bit frame id read whole).
		s.setFrame(-1, true);
		assertEquals(1, s.index);
		assertTrue(s.mirrorX);
		assertEquals(1000, s.frameId);
		// The same sequence unmirrored, even without force.
		s.setFrame(1, false);
		assertFalse(s.mirrorX);
	}

	/** Flags 0x51: cell u short, part x offsets short, part count short. */
	private static byte[] sampleBin() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0x51);
		out.writeShort(2); // cells
		out.writeShort(300); out.writeByte(5); out.writeByte(200); out.writeByte(7);
		out.writeShort(1); out.writeByte(2); out.writeByte(3); out.writeByte(4);
		out.writeByte(2); // frames
		out.writeShort(1);
		out.writeByte(1); out.writeByte(1); out.writeShort(-300); out.writeByte(-5);
		out.writeShort(2);
		out.writeByte(0); out.writeByte(0); out.writeShort(10); out.writeByte(20);
		out.writeByte(1); out.writeByte(2); out.writeShort(-1); out.writeByte(-128);
		out.writeByte(2); // sequences
		out.writeByte(2); entry(out, 3, 1); entry(out, 2, 0);
		out.writeByte(1); entry(out, 1, 1000);
		return bytes.toByteArray();
	}

	private static void entry(DataOutputStream out, int ticks, int frame) throws Exception {
		int v = ticks << 10 | frame;
		out.writeByte(v & 0xFF);
		out.writeByte(v >> 8);
	}

	private static SpriteData read(byte[] bin) throws Exception {
		SpriteData d = new SpriteData();
		Method m = SpriteData.class.getDeclaredMethod("readData", DataInputStream.class);
		m.setAccessible(true);
		m.invoke(d, new DataInputStream(new ByteArrayInputStream(bin)));
		return d;
	}
}
