/*
 * Builds and edits a tree of Animation nodes, each holding a type, an int array of values and an
 * array of child slots, and converts it to and from a flat byte format. toBytes writes one record
 * per node (a type byte, a 4-byte child count, a 4-byte value count, then 4 bytes per value),
 * parent before children, and fromBytes reads that order back through a shared cursor. buildTree
 * instead reads a GLLib data stream into a root over packs, layers, keyframes and tracks, and
 * stores fixed-point slopes between consecutive tracks of the same kind. The lookup and removal
 * methods match nodes by type and values[0].
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

/**
 * Tree node that round-trips through a flat byte format (see parse/serialize). values[0] is the
 * key used by findNode, removeChild and maxValueOfType, so every node searched must have at least
 * one value.
 */
final class Animation
{
	/**
	 * Node kind: buildTree uses 3 for the root, 0 for a pack, 1 for a layer and 2 for both
	 * keyframes and tracks, and setRecordStatus overwrites it.
	 */
	int type;
	int[] values;
	/**
	 * Number of child slots rather than of children; slots may hold null, which findNode,
	 * findRecord, findChild and scanMaxValue skip.
	 */
	int childCount;
	Animation[] children;
	/**
	 * Set by addChild and by buildTree; readNode leaves it null until parse links the node.
	 */
	Animation parent;
	/** values[0] of the parent, set by addChild: the id of the record that holds this one. */
	int parentId;
	
	/**
	 * Depth-first walk that keeps the largest values[0] among nodes of the given type. Null child
	 * slots are skipped.
	 */
	private void scanMaxValue(Animation node, int type, int[] maxV)
	{
		if(node.type == type && maxV[0] <= node.values[0]) {
			maxV[0] = node.values[0];
		}
		for(int i=0;i<node.childCount;i++) {
			if (node.children[i]!=null)
				scanMaxValue(node.children[i], type, maxV);
		}
	}
	
	/**
	 * The temporary node only supplies an instance to call parse on; the tree is read starting at
	 * byte 0.
	 */
	public static Animation fromBytes(byte[] data)
	{
		Animation anim = new Animation();
		int[] pos = { 0 };
		return anim.parse(data, pos);
	}
	
	/**
	 * A null buffer makes serialize start a fresh array with the root record first.
	 */
	public static byte[] toBytes(Animation anim)
	{
		return anim.serialize(anim, null);
	}
	
	/**
	 * Reads the node at pos[0], moves the shared cursor past its 9 + 4 × valueCount bytes, then
	 * parses exactly childCount following subtrees in order. readNode leaves childCount null
	 * slots, so each addChild call fills the next null slot instead of growing the array. Example:
	 * a node with 2 values moves the cursor 17 bytes.
	 */
	private Animation parse(byte[] data, int[] pos)
	{
		Animation animation = readNode(data, pos);
		// readNode does not move the cursor, so the value count is read again here to find the
		// record length.
		int valueCount = GLLib.readInt(data, pos[0] + 5);
		pos[0] += 9+ (valueCount<<2);
		for(int i=0;i<animation.childCount;i++) {
			animation.addChild(parse(data, pos));
		}
		return animation;
	}
	
	/**
	 * Returns 0 when no node has the given type, and also when every matching values[0] is
	 * negative, since the search starts from 0.
	 */
	public static int maxValueOfType(Animation anim, int type)
	{
		int[] maxV = { 0 };
		anim.scanMaxValue(anim, type, maxV);
		return maxV[0];
	}
	
	/**
	 * Decodes one record at pos[0] without advancing it: byte 0 is the type, bytes 1 to 4 the
	 * child count, bytes 5 to 8 the value count, and value i sits at 9 + 4i. Children are left as
	 * null slots for parse to fill.
	 */
	private static Animation readNode(byte[] data, int[] pos)
	{
		int type = GLLib.readByte(data, pos[0]);
		int childCount = GLLib.readInt(data, pos[0] + 1);
		int valueCount = GLLib.readInt(data, pos[0] + 5);
		int[] values = new int[valueCount];
		for (int i = 0; i < values.length; i+=1)
		{
			values[i] = GLLib.readInt(data, pos[0] + 9 + (i<<2));
		}
		Animation animation = new Animation();
		animation.type = type;
		animation.childCount = childCount;
		animation.values = new int[valueCount];
		animation.children = new Animation[animation.childCount];
		for(int j=0;j<animation.childCount;j++) {
			animation.children[j] = null;
		}
		try
		{
			GLLib.arrayCopy(values, 0, animation.values, 0, values.length);
		}
		catch (Exception e)
		{
		}
		return animation;
	}
	
	/**
	 * Returns a new array holding buffer followed by this node's record, then recurses into each
	 * non-null child with that array as the new buffer, giving the parent-before-children order
	 * parse expects. A record takes 9 + 4 × values.length bytes, e.g. 3 values give ((3 + 2) << 2)
	 * + 1 = 21. Each step copies everything written so far.
	 */
	private byte[] serialize(Animation anim, byte[] buffer)
	{
		byte[] record = new byte[ ((anim.values.length + 2)<<2) + 1 ];
		GLLib.writeByte(record, 0, (byte)anim.type);
		GLLib.writeInt(record, 1, anim.childCount);
		GLLib.writeInt(record, 5, anim.values.length);
		for (int i=0;i<anim.values.length;i++) {
			GLLib.writeInt(record, (i<<2)+9, anim.values[i]);
		}
		byte[] out;
		if (buffer!=null) {
			out = new byte[record.length + buffer.length];
		} else {
			out = new byte[record.length];
		}
		if (buffer!=null)
		{
			try {
				GLLib.arrayCopy(buffer, 0, out, 0, buffer.length);
			}
			catch (Exception e) {
			}
		}
		try {
			if (buffer!=null) {
				GLLib.arrayCopy(record, 0, out, buffer.length, record.length);
			} else {
				GLLib.arrayCopy(record, 0, out, 0, record.length);
			}
		}
		catch (Exception localException) {
		}
		// Child records follow the parent record, so the count written at offset 1 tells parse how
		// many subtrees come next.
		for (int i=0; i<anim.childCount; i++) {
			if (anim.children[i]!=null) {
				out = serialize(anim.children[i], out);
			}
		}
		return out;
	}
	
	/**
	 * Uses this.values[0] as the child's parentId, so this node needs at least one value. A node
	 * with no slots first gets one null slot; the child takes the first null slot, and the array
	 * grows by one only when none is free. Example: slots [A, null] become [A, B]; adding C then
	 * copies into a 3-slot array.
	 */
	public final void addChild(Animation child)
	{
		child.parent = this;
		child.parentId = values[0];
		if(childCount == 0)
		{
			childCount = 1;
			children = new Animation[childCount];
			children[0] = null;
		}
		//first find an empty slot
		for(int i=0;i<childCount;i++) {
			if (children[i]==null) {
				children[i] = child;
				return;
			}
		}
		Animation[] newArray = new Animation[childCount+1];
		try {
			GLLib.arrayCopy(children, 0, newArray, 0, childCount);
		}
		catch (Exception localException) {
		}
		children = newArray;
		children[childCount] = child;
		childCount += 1;
	}
	
	/**
	 * Removes the first child matching both values[0] and type and reports whether one was found;
	 * every slot visited before the match must be non-null because its values are read. After the
	 * loop n is one past the match, hence the decrement. Example: removing B from [A, B, C] ends
	 * the loop with n = 2, so n becomes 1; A is copied to slot 0 and C, from n + 1 = 2, to slot 1,
	 * giving [A, C].
	 */
	public final boolean removeChild(int id, int type)
	{
		int n = 0;
		boolean found = false;
		while (n < childCount && !found) {
			if (children[n].values[0]==id && children[n].type==type) {
				children[n] = null;
				found = true;
			}
			n++;
		}
		n = n - 1;
		if (found) {
			childCount--;
			Animation[] newArray = new Animation[childCount];
			// Skipped when the removed child was first, since nothing precedes it.
			if (n!=0) {
				try {
					GLLib.arrayCopy(children, 0, newArray, 0, n);
				}
				catch (Exception localException1) {
				}
			}
			// Skipped when the removed child was last, since nothing follows it.
			if (n!=childCount) {
				try {
					GLLib.arrayCopy(children, n+1, newArray, n, childCount - n);
				}
				catch (Exception localException2) {
				}
			}
			children = newArray;
		}
		return found;
	}
	
	/**
	 * skeleton_id is an index into children, not a values[0] key. Row 0 gets only columns 0 and 1,
	 * then one row per layer of that pack follows, so anim_table needs skeleton.childCount + 1
	 * rows of at least 21 columns. Column 2 of row i comes from layer i - 1's values[2] (the short
	 * read for kind 3, otherwise 0), and column 3 is -1 for a layer without keyframes. Columns 11
	 * to 14 start at 100 and 19 to 20 at 255, shifted left by Config.fixedShift.
	 */
	public final void fillAnimTable(int[][] anim_table, int skeleton_id)
	{
		Animation skeleton = children[skeleton_id];
		
		//first add root
		anim_table[0][0] = 0;
		anim_table[0][1] = skeleton_id;
		
		for(int i=1; i< skeleton.childCount+1;i++)
		{
			anim_table[i][0] = 0;
			anim_table[i][1] = 0;
			anim_table[i][7] = 0;
			anim_table[i][8] = 0;
			anim_table[i][4] = 0;
			anim_table[i][5] = 0;
			anim_table[i][9] = 0;
			anim_table[i][10] = 0;
			anim_table[i][13] = 100 << Config.fixedShift;
			anim_table[i][14] = 100 << Config.fixedShift;
			anim_table[i][11] = 100 << Config.fixedShift;
			anim_table[i][12] = 100 << Config.fixedShift;
			anim_table[i][15] = 0;
			anim_table[i][16] = 0;
			anim_table[i][17] = 0;
			anim_table[i][18] = 0;
			anim_table[i][19] = 255 << Config.fixedShift;
			anim_table[i][20] = 255 << Config.fixedShift;
			anim_table[i][2] = skeleton.children[i-1].values[2];
			if (skeleton.children[i-1].childCount == 0)
				anim_table[i][3] = -1;
			else
				anim_table[i][3] = 0;
			anim_table[i][6] = 0;
		}
	}

	/**
	 * Searches the subtree of anim rather than of this, parent before children, returning the
	 * first node whose values[0] is id and whose type matches, or null; every non-null node
	 * visited needs at least one value.
	 */
	public final Animation findNode(Animation anim, int id, int type) {
		Animation result;
		if(anim.values[0] == id && anim.type == type) {
			return anim;
		}
		int i=0;
		//look in children
		while (i<anim.childCount)
		{
			if (anim.children[i]!=null) {
				result = findNode(anim.children[i], id, type);
				if ((result!=null) && (result.values[0] == id) && (result.type == type)) {
					return result;
				}
			} 
			i++;
		}
		return null;
	}
	
	/**
	 * Depth-first, parent before children; returns the first record of the given type with key id
	 * whose parent has key parentId, or null.
	 */
	public final Animation findRecord(int parentId, int id, int type) {
		if (this.parentId == parentId && values[0] == id && this.type == type) {
			return this;
		}
		for (int i = 0; i < childCount; i++) {
			Animation result = children[i] == null ? null : children[i].findRecord(parentId, id, type);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * A record's status is its type (removeChild matches on it): sets the type of the first record
	 * below this node with key id, depth-first, parent before children.
	 */
	public final void setRecordStatus(int id, int status) {
		Animation record = findChild(id);
		if (record != null) {
			record.type = status;
		}
	}

	/**
	 * Ignores type, and this node itself is never tested, only its descendants.
	 */
	private Animation findChild(int id) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] != null) {
				Animation result = children[i].values[0] == id ? children[i] : children[i].findChild(id);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Reads GLLib's sequential stream, so the read order here is the data format: a byte pack
	 * count; per pack a short id, a byte layer count and a short; per layer a byte kind and, for
	 * kind 3 only, a byte, a short and a short keyframe count; per keyframe a short time and a
	 * byte track count; per track a byte code and its payload.
	 */
	static Animation buildTree(int dataId)
	{
		GLLib.openData(dataId);
		Animation animation = new Animation();
		animation.values = new int[1];
		//nodes count
		animation.childCount = GLLib.nextByte();
		// The root's key is its pack count.
		animation.values[0] = animation.childCount;
		animation.children = new Animation[animation.childCount];
		animation.type = 3;
		for(int i=0;i<animation.childCount;i++) {
			Animation pack = new Animation();
			pack.parent = animation;
			animation.children[i] = pack;
			pack.values = new int[4];
			
			pack.values[0] = GLLib.nextShort(); 
			pack.childCount = GLLib.nextByte();
			pack.values[2] = GLLib.nextShort();
			pack.type = 0;
			
			int kind = 0;
			// Pack values end up as [0] id, [1] layer count, [2] the second short, [3] the highest
			// keyframe time.
			pack.values[1] = pack.childCount;
			pack.children = new Animation[pack.childCount];
			int maxTime = 0;
			
			for(int j=0; j<pack.childCount; j++) {
				Animation layer = new Animation();
				pack.children[j] = layer;
				layer.parent = pack;
				layer.type = 1;
				// Only kind 3 carries more header bytes and keyframes. Any other kind reads
				// nothing further, keeps only its kind in values and gets no children.
				kind = GLLib.nextByte();
				layer.values = new int[4];
				layer.values[0] = kind;
				switch(kind)
				{
					case 3:
						layer.values[1] = GLLib.nextByte();
						layer.values[2] = GLLib.nextShort();
						layer.values[3] = GLLib.nextShort();
						layer.childCount = layer.values[3];
						break;

					default:
						layer.childCount = 0;
						break;
				}
				layer.children = new Animation[layer.childCount];
				// Each holds the last track of its kind in this layer, with the root marking none
				// yet; they are reset for every layer, so slopes never link tracks of different
				// layers.
				Animation prevTrack47 = animation;
				Animation prevRotation = animation;
				Animation prevScale = animation;
				Animation prevPosition = animation;
				
				for(int k=0;k<layer.childCount;k++) {
					Animation keyframe = new Animation();
					keyframe.type = 2;
					keyframe.parent = layer;
					keyframe.values = new int[2];
					
					// A keyframe's values[0] is its time; the slopes below divide by differences
					// of these times.
					keyframe.values[0] = GLLib.nextShort();
					keyframe.childCount = GLLib.nextByte();
					keyframe.values[1] = keyframe.childCount;
					keyframe.children = new Animation[keyframe.childCount];
					layer.children[k] = keyframe;
					// maxTime starts at 0, so a pack with no keyframes or only negative times ends
					// with 0.
					if (keyframe.values[0] > maxTime) {
						maxTime = keyframe.values[0];
					}
					
					boolean hasRot = false;
					boolean hasScl = false;

					for(int l=0;l<keyframe.childCount;l++) {
						Animation track = new Animation();

						track.type = 2;
						track.parent = keyframe;
						track.values = new int[2];

						// The code decides how many payload bytes follow; an unknown code reads
						// none and keeps the two-slot array made above.
						int code = GLLib.nextByte();
						track.childCount = 0;
						keyframe.children[l] = track;
						track.values[1] = 0;

						switch(code)
						{
						case 41:
							track.values = new int[5];
							track.values[0] = code;
							// Casting to short keeps the low 16 bits as a signed value.
							track.values[1] = (short)GLLib.nextShort();
							track.values[2] = (short)GLLib.nextShort();
							track.values[3] = 0;
							track.values[4] = 0;
							// From the second position track in a layer on, the slope from the
							// previous track to this one is stored on the previous track in
							// values[3] and values[4]; the last one keeps 0.
							if(prevPosition != animation)
							{
								int del_t = (track.parent.values[0] - prevPosition.parent.values[0]) << Config.fixedShift;
								int del_val1 = (track.values[1] - prevPosition.values[1]) << Config.fixedShift;
								int del_val2 = (track.values[2] - prevPosition.values[2]) << Config.fixedShift;

								// Both deltas are already shifted by fixedShift, so shifting the
								// value delta once more gives dv / dt in fixed point, and the <<1,
								// +1, >>1 steps round half up for non-negative quotients. Example:
								// dv = 10 over dt = 4 gives 5·2^s, then (5·2^s + 1) >> 1 = 2.5·2^s
								// for shift s ≥ 1. Two keyframes with equal times make del_t zero,
								// and the division throws ArithmeticException.
								prevPosition.values[3] = (int)(((((long)del_val1 << Config.fixedShift) << 1) / del_t + 1)) >> 1;
								prevPosition.values[4] = (int)(((((long)del_val2 << Config.fixedShift) << 1) / del_t + 1)) >> 1;
							}

							prevPosition = track;
							break;
						// Codes 42 to 44 and 48 keep one payload value and get no slope.
						case 42:
							track.values = new int[2];
							track.values[1] = GLLib.nextShort();
							break;
						case 43:
							track.values = new int[2];
							track.values[1] = GLLib.nextInt();
							break;
						case 44:
							track.values = new int[2];
							track.values[1] = GLLib.nextInt();
							break;
						case 45:
							track.values = new int[5];
							track.values[1] = GLLib.nextShort();
							track.values[2] = GLLib.nextShort();
							track.values[3] = 0;
							track.values[4] = 0;
							// Scale slopes are stored like position slopes, and the flag stops a
							// default scale being added to this keyframe.
							hasScl = true;
							if(prevScale != animation)
							{

								int del_t = (track.parent.values[0] - prevScale.parent.values[0]) << Config.fixedShift;
								int del_val1 = (track.values[1] - prevScale.values[1]) << Config.fixedShift;
								int del_val2 = (track.values[2] - prevScale.values[2]) << Config.fixedShift;

								prevScale.values[3] = (int)(((((long)del_val1 << Config.fixedShift) << 1) / del_t + 1)) >> 1;
								prevScale.values[4] = (int)(((((long)del_val2 << Config.fixedShift) << 1) / del_t + 1)) >> 1;
							}

							prevScale = track;
							break;
						case 46:
							track.values = new int[3];
							track.values[1] = (short)GLLib.nextShort();
							track.values[2] = 0;
							// Rotation keeps one slope in values[2], and the flag stops a default
							// rotation being added.
							hasRot = true;
							if(prevRotation != animation)
							{
								int del_t = (track.parent.values[0] - prevRotation.parent.values[0]) << Config.fixedShift;
								int del_val = (track.values[1] - prevRotation.values[1]) << Config.fixedShift;

								prevRotation.values[2] = (int)(((((long)del_val << Config.fixedShift) << 1) / del_t + 1)) >> 1;
							}
							prevRotation = track;
							break;
						// Code 47 gets a slope in values[2] like rotation but never a default
						// track.
						case 47:
							track.values = new int[3];
							track.values[1] = GLLib.nextByte();
							track.values[2] = 0;
							if(prevTrack47 != animation)
							{
								int del_t = (track.parent.values[0] - prevTrack47.parent.values[0]) << Config.fixedShift;
								int del_val = (track.values[1] - prevTrack47.values[1]) << Config.fixedShift;

								prevTrack47.values[2] = (int)(((((long)del_val << Config.fixedShift) << 1) / del_t + 1)) >> 1;
							}
							prevTrack47 = track;
							break;
						case 48:
							track.values = new int[2];
							track.values[1] = GLLib.nextByte();
							break;

						case 105:
							track.values = new int[2];
							// The byte cast makes this payload signed, unlike code 48.
							track.values[1] = (byte)GLLib.nextByte();
							break;
						case 106:
							track.values = new int[3];
							track.values[1] = (short)GLLib.nextShort();
							track.values[2] = (short)GLLib.nextShort();
							break;
						case 107:
							track.values = new int[1];
							break;
						}

						// Set after the switch because the cases replace track.values with a new
						// array.
						track.values[0] = code;
					}
					//no rotation, add default
					if (hasRot==false) {
						Animation track = new Animation();
						track.type = 2;
						track.childCount = 0;
						track.values = new int[3];
						track.values[0] = 46;
						track.values[1] = 0;
						track.values[1] = 0;
						track.values[2] = 0;
						track.parent = keyframe;
						// The default rotation of 0 still closes the previous rotation's slope and
						// becomes the new previous track, so interpolation runs toward 0.
						if(prevRotation != animation)
						{
							int del_t = (track.parent.values[0] - prevRotation.parent.values[0]) << Config.fixedShift;
							int del_val = (track.values[1] - prevRotation.values[1]) << Config.fixedShift;
							
							prevRotation.values[2] = (int)(((((long)del_val << Config.fixedShift) << 1) / del_t + 1)) >> 1;
						}
						// All of the keyframe's slots are full here, so addChild grows the array
						// by one and sets the track's parentId to the keyframe time.
						keyframe.addChild(track);
						prevRotation = track;
					}
					//no scale, add default
					if (hasScl == false) {
						Animation track = new Animation();
						track.type = 2;
						track.childCount = 0;
						track.values = new int[5];
						// The default scale is 100 on both axes, in values[1] and values[2].
						track.values[0] = 45;
						track.values[1] = 0;
						track.values[1] = 100;
						track.values[2] = 100;
						track.values[3] = 0;
						track.values[4] = 0;
						track.parent = keyframe;
						if(prevScale != animation)
						{
							int del_t = (track.parent.values[0] - prevScale.parent.values[0]) << Config.fixedShift;
							int del_val1 = (track.values[1] - prevScale.values[1]) << Config.fixedShift;
							int del_val2 = (track.values[2] - prevScale.values[2]) << Config.fixedShift;
							
							prevScale.values[3] = (int)(((((long)del_val1 << Config.fixedShift) << 1) / del_t + 1)) >> 1;
							prevScale.values[4] = (int)(((((long)del_val2 << Config.fixedShift) << 1) / del_t + 1)) >> 1;
						}
						
						keyframe.addChild(track);
						prevScale = track;

					}
				}
			}
			//highest keyframe time found in this pack
			pack.values[3] = maxTime;
		}
		return animation;
	}
}
