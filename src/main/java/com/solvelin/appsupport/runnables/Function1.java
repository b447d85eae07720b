package com.solvelin.appsupport.runnables;

/** A function of one argument that returns R. */
public interface Function1<R, A> {
	R run(A a);
}
