package com.solvelin.appsupport.runnables;

/** A callback taking one argument. */
public interface Runnable1<A> {
	void run(A a);
}
