// Stand-in engine's record of the game's native library: stubs/native/game.c (libgame.so, standing in for
// the game's C++) reports each callback it receives here; it is printed and kept for tests to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeCalls {
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

	public static void add(String line) {
		System.out.println(line);
		CALLS.add(line);
	}
}
