/*
 * Single-method callback that hands an untyped object to its implementer.
 */
package com.dranonix.ilit.network.callservice;

public interface DoWork {
	public void PostdoWork(Object rawObject);
}
