package com.lanteza.util;

/**
 * Makes the objects of a GenericPool.
 */
public interface IGenericPoolFactory<T>
{
	/**
	 * Answers an object to add to the pool.
	 */
	public T createObject();
}
