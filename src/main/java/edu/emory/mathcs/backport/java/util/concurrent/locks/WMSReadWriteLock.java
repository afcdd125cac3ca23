package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The project's read/write lock type (of its VHost application lists, shared objects, media caster streams):
 * a java.util.concurrent read/write lock.
 */
public interface WMSReadWriteLock extends java.util.concurrent.locks.ReadWriteLock
{
}
