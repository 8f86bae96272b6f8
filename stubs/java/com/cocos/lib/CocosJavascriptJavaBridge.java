// Stand-in for the Cocos Creator engine's JavaScript bridge: no script engine here, so each script is
// printed as "[js] <script>" and kept in EVALUATED for tests to read.
package com.cocos.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CocosJavascriptJavaBridge {
	public static final List<String> EVALUATED = Collections.synchronizedList(new ArrayList<>());

	public static void evalString(String script) {
		System.out.println("[js] " + script);
		EVALUATED.add(script);
	}
}
