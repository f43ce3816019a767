/*
 * A ByteArrayOutputStream that adds only a constructor taking the starting buffer size.
 */
package com.lanrovo.calltaxi.util;

import java.io.ByteArrayOutputStream;

public class ByteCollector extends ByteArrayOutputStream {
	public ByteCollector(int size) {
		super(size);
	}
}
