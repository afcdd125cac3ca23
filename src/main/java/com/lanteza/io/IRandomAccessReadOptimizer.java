package com.lanteza.io;

/**
 * Gathers the reads of a parser and does them against a reader in fewer, larger reads.
 */
public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);
}
