package com.solvelin.appsupport.runnables;

/** A function of two arguments that returns R. */
public interface Function2<R, A, B> {
	R run(A a, B b);
}
