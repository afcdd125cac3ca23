package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends java.util.concurrent.locks.ReadWriteLock
{
}
