/*
 * A single no-argument action that callers hand around and invoke through run.
 */
package com.melsavio.mc;

public interface Command {
	public void run();
}
