/*
 * A first-in, first-out queue built on Vector. push appends at the end, and peek and pop read from
 * index 0, returning null when the queue is empty. SaveToDisk writes the whole queue, by Java
 * serialization, into an app-private file.
 */
package com.dranonix.ilit.utility;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class QueueDS<E> extends Vector<E> implements Serializable {

	private static final long serialVersionUID = 8253159517936475703L;

	public E push(E object) {
		addElement(object);
		return object;
	}

	public synchronized E pop() {
		E obj;
		int len = size();

		if (len == 0) {
			obj = null;
		} else {
			obj = peek();
			removeElementAt(0);
		}

		return obj;
	}

	public synchronized E peek() {
		int len = size();

		if (len == 0) {
			return null;
		} else {
			return elementAt(0);
		}
	}

	public void SaveToDisk(Context context,String strFileName) throws Exception {

		FileOutputStream fos = context.openFileOutput(strFileName, Context.MODE_PRIVATE); 
		ObjectOutputStream os = new ObjectOutputStream(fos); 
		os.writeObject(this); 
		os.close();
	}

}
