// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.util;

/**
 * A name with a value, the entry type of a {@link Series}.
 */
public interface NamedValue<V>
{
	String getName();

	V getValue();

	void setValue(V value);
}
