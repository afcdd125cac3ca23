package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The project's reentrant read/write lock, over java.util.concurrent's.
 */
public class WMSReentrantReadWriteLock extends java.util.concurrent.locks.ReentrantReadWriteLock implements WMSReadWriteLock
{
	/**
	 * ReentrantReadWriteLock is Serializable; this subclass adds no state of its own.
	 */
	private static final long serialVersionUID = 1L;
}
