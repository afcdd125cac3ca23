package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends java.util.concurrent.locks.ReentrantReadWriteLock implements WMSReadWriteLock
{
}
