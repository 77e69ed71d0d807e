/*
 * Stand-in for the native game engine: the recorder of what the engine receives. The JNI library
 * in stubs/engine/jni hands every native call here, and the activity stand-in its own events.
 */
package com.telvinix.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Engine {
	/** Everything the engine received, in order, e.g. "game started" or "OnFail(item1, 3)". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private Engine() {
	}

	/**
	 * Records a native call as "name(arg1, arg2)"; a map argument appears as its toString().
	 */
	public static void record(String name, Object[] args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; ++i) {
			call.append(i == 0 ? "" : ", ").append(String.valueOf(args[i]));
		}
		record(call.append(')').toString());
	}

	public static void record(String event) {
		calls.add(event);
		System.out.println("engine: " + event);
	}

	public static void clear() {
		calls.clear();
	}
}
