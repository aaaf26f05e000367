/*
 * Maps a string key to the list of cursor nodes filed under it, and add takes that key from
 * CursorNode.uniqueKey.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * groups cursors by their unique key
 *
 */
public final class CursorIndex {
	HashMap cursorsByKey;
	public CursorIndex() {
		cursorsByKey=new HashMap();
	}
	
	public final void add(CursorNode node) {
		String key=node.uniqueKey();
		ArrayList matching=(ArrayList)cursorsByKey.get(key);
		if (matching==null) matching=new ArrayList();
		matching.add(node);
		cursorsByKey.put(key, matching);
	}

	public final void put(String key, ArrayList matching) {
		cursorsByKey.put(key, matching);
	}

	/**
	 * Removes the list for the key.
	 */
	public final void remove(String key) {
		cursorsByKey.remove(key);
	}

	/**
	 * Returns null when nothing is filed under the key.
	 */
	public final ArrayList get(String key) {
		return ((ArrayList)cursorsByKey.get(key));
	}
}
