package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import game.graphics.Tag;

/** Rules the Story scripts and the screen texts rest on: the /s.s tag reader and /string.res. */
public class ResourceReaderRulesTest {

	private static final Class[] STREAM = { DataInputStream.class };

	@Test
	public void scriptTagsReadTheirOwnPayloadAndStopAtTheEndTag() throws Exception {
		Game.start();
		// Each tag type reads its own payload and no more: the byte after the last tag is left.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(8);
		out.writeByte(16); out.writeInt(0x123456);                       // fill colour
		out.writeByte(20); out.writeInt(-7);
		out.writeByte(13); out.writeShort(2); out.writeChars("AB");      // length in chars
		out.writeByte(19); out.writeShort(1); out.writeChars("C");
		out.writeByte(0); out.writeByte(5); out.writeInt(99);
		out.writeByte(12); out.writeByte(3); out.writeShort(3); out.writeChars("你好吗"); // face dialog
		out.writeByte(4);                                                 // repaint, no payload
		out.writeByte(2);                                                 // end, no payload
		out.writeByte(0x7F);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Tag[] tags = (Tag[]) Game.call("readScripts", STREAM, new Object[] { in });
		assertEquals(8, tags.length);
		assertEquals(0x123456, tags[0].value);
		assertEquals(-7, tags[1].value);
		assertEquals("AB", tags[2].label);
		assertEquals("C", tags[3].label);
		assertEquals(5, tags[4].high);
		assertEquals(99, tags[4].value);
		assertEquals(12, tags[5].low);
		assertEquals(3, tags[5].high);
		assertEquals("你好吗", tags[5].label);
		assertEquals(4, tags[6].low);
		assertEquals(2, tags[7].low);
		assertEquals(0x7F, in.read());
		assertEquals(-1, in.read());

		// /s.s: seven chapters through its offset table, each three face dialogs and the end tag.
		for (int chapter = 0; chapter <= 6; chapter++) {
			Tag[] script = (Tag[]) Game.call("loadScripts", new Class[] { String.class, int.class },
					new Object[] { "/s.s", new Integer(chapter) });
			assertEquals("chapter " + chapter, 4, script.length);
			assertEquals(12, script[0].low);
			assertEquals(1, script[0].high);
			assertEquals(2, script[3].low);
			if (chapter == 0) assertEquals("梦幻组合成立了！第一战的对手是神奇队。", script[0].label);
			if (chapter == 6) assertEquals("恭喜！你们打败了所有对手！", script[0].label);
		}

		// The end tag ends the run: the face dialog after it (which would wait for a key) is
		// never shown.
		final Tag[] run = { new Tag(4), new Tag(2), new Tag(12) };
		run[2].label = "x";
		Thread runner = new Thread(new Runnable() {
			public void run() {
				Game.call("runScripts", new Class[] { Tag[].class }, new Object[] { run });
			}
		});
		runner.setDaemon(true);
		runner.start();
		runner.join(3000);
		assertFalse("runScripts went past the end tag", runner.isAlive());
	}

	@Test
	public void buildLabelFollowsTheOffsetTableOfStringRes() throws Exception {
		Game.start();
		// Each offset counts from the byte after its own table entry.
		assertEquals("", GameCanvas.buildLabel(0));
		assertEquals("是否开启声音？", GameCanvas.buildLabel(13));
		assertEquals("确定退出游戏吗？", GameCanvas.buildLabel(14));
		assertEquals("欢迎来到新手教学！左软键翻页，右软键跳过。", GameCanvas.buildLabel(23));
		assertEquals("积分排行榜", GameCanvas.buildLabel(34)); // the last entry
		assertNull(GameCanvas.buildLabel(1000));                  // past the end of the file
		// The music question shows label 13.
		Game.waitForState(1, -1, 20000);
		assertEquals("是否开启声音？", Game.get("currentLabel"));
	}
}
