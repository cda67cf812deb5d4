package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import com.solsatra.android.wrapper.GameContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The one tree: save records (toBytes/fromBytes) and creature animation data (buildTree). */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest
{
	private static Animation node(int type, int... values)
	{
		Animation a = new Animation();
		a.type = type;
		a.values = values;
		a.children = new Animation[0];
		return a;
	}

	/** A save: the player root holding a building record (type 3) and two creature records (type 2). */
	private static Animation save()
	{
		Animation root = node(0, 500, 7, -1);
		root.addChild(node(3, 10, 2, 4, 0x7FFFFFFF));
		root.addChild(node(2, 11, -5));
		root.addChild(node(2, 12));
		root.children[2].addChild(node(5, 11));
		return root;
	}

	@Test
	public void recordTreeRoundTripsThroughBytes()
	{
		byte[] bytes = Animation.toBytes(save());
		// 1 type byte, 2 header ints and 4 bytes a value per node
		assertEquals(21 + 25 + 17 + 13 + 13, bytes.length);
		Animation back = Animation.fromBytes(bytes);
		assertArrayEquals(bytes, Animation.toBytes(back));
		assertEquals(3, back.childCount);
		assertArrayEquals(new int[] { 10, 2, 4, 0x7FFFFFFF }, back.children[0].values);
		assertArrayEquals(new int[] { 11, -5 }, back.children[1].values);
		assertEquals(3, back.children[0].type);
		assertSame(back, back.children[2].parent);
		assertEquals(12, back.children[2].children[0].parentId);
		assertEquals(500, back.children[1].parentId);
		// the records a building restores its creatures from
		assertSame(back.children[1], back.findRecord(500, 11, 2));
		assertSame(back.children[2].children[0], back.findRecord(12, 11, 5));
		assertNull(back.findRecord(500, 11, 3));
		assertNull(back.findRecord(12, 12, 2));
		assertEquals(12, Animation.maxValueOfType(back, 2));
	}

	@Test
	public void recordStatusAndRemovalMatchTheType()
	{
		Animation root = save();
		root.setRecordStatus(11, 4);
		assertEquals(4, root.children[1].type);
		assertEquals(5, root.children[2].children[0].type);
		// the root's own key is not a record of it
		root.setRecordStatus(500, 9);
		assertEquals(0, root.type);
		assertFalse(root.removeChild(11, 2));
		assertTrue(root.removeChild(11, 4));
		assertEquals(2, root.childCount);
		assertEquals(12, root.children[1].values[0]);
		assertSame(root.children[1].children[0], root.findNode(root, 11, 5));
		assertNull(root.findNode(root, 11, 4));
	}

	@Test
	public void addChildFillsAClearedSlotBeforeGrowing()
	{
		Animation root = save();
		Animation first = root.children[0];
		root.children[1] = null;
		Animation added = node(2, 13);
		root.addChild(added);
		assertEquals(3, root.childCount);
		assertSame(added, root.children[1]);
		root.addChild(node(2, 14));
		assertEquals(4, root.childCount);
		assertSame(first, root.children[0]);
		assertEquals(14, root.children[3].values[0]);
		// removal closes the gap and keeps the order
		assertTrue(root.removeChild(10, 3));
		assertEquals(13, root.children[0].values[0]);
		assertEquals(14, root.children[2].values[0]);
		assertEquals(3, root.children.length);
	}

	@Test
	public void creatureAnimationTreeIsBuiltFromADataFile()
	{
		GameContext.setContext(RuntimeEnvironment.getApplication());
		// assets/data/99.bin: one pack (key 7) of a keyed layer (kind 3, sprite 5) with keyframes at
		// 0 (position 0,0, rotation 0, slot -1) and 10 (position 20,-10, rotation 90, scale 150,50),
		// and a layer of kind 0, which has nothing but its kind
		Animation root = Animation.buildTree(99);
		assertEquals(3, root.type);
		assertEquals(1, root.childCount);
		Animation pack = root.children[0];
		assertArrayEquals(new int[] { 7, 2, 0, 10 }, pack.values);
		Animation layer = pack.children[0];
		assertArrayEquals(new int[] { 3, 0, 5, 2 }, layer.values);
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, pack.children[1].values);
		Animation first = layer.children[0];
		Animation last = layer.children[1];
		assertArrayEquals(new int[] { 0, 3 }, first.values);
		// the first keyframe has no scale: a default 100 % track is added after its own three
		assertEquals(4, first.childCount);
		assertEquals(3, last.childCount);
		assertArrayEquals(new int[] { 105, -1 }, first.children[2].values);
		// slopes per time unit in fixed point (1.0 = 256): x 2.0, y -1.0, rotation 9.0, scale 5.0/-5.0
		assertArrayEquals(new int[] { 41, 0, 0, 512, -256 }, first.children[0].values);
		assertArrayEquals(new int[] { 46, 0, 2304 }, first.children[1].values);
		assertArrayEquals(new int[] { 45, 100, 100, 1280, -1280 }, first.children[3].values);
		assertArrayEquals(new int[] { 41, 20, -10, 0, 0 }, last.children[0].values);
		assertArrayEquals(new int[] { 46, 90, 0 }, last.children[1].values);
		assertArrayEquals(new int[] { 45, 150, 50, 0, 0 }, last.children[2].values);
		assertSame(first, first.children[3].parent);
		// the creature's layer table for this pack
		int[][] table = new int[3][21];
		root.fillAnimTable(table, 0);
		assertEquals(5, table[1][2]);
		assertEquals(0, table[1][3]);
		assertEquals(-1, table[2][3]);
		assertEquals(0, table[2][2]);
		assertSame(pack.children[1], root.findNode(root, 0, 1));
		assertEquals(100 << 8, table[1][13]);
	}
}
