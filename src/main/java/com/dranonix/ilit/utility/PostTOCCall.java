/*
 * Callback with one method that receives a success flag.
 */
package com.dranonix.ilit.utility;

public interface PostTOCCall {
	void onPostToc(boolean success);
}
