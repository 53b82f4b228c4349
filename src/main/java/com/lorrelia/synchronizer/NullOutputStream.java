/*
 * Output stream that discards every byte written to it.
 */
package com.lorrelia.synchronizer;

import java.io.OutputStream;

class NullOutputStream extends OutputStream
{
	@Override
	public void write(int b)
	{
	}
}
