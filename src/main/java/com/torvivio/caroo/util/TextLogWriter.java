/*
 * Writes plain lines to the storage log file, but only when it creates that file fresh; otherwise
 * every write is a no-op.
 */
package com.torvivio.caroo.util;

import com.torvivio.lib.file.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class TextLogWriter
{
	private PrintStream writer;
	
	public TextLogWriter()
	{
		writer = null;
	}
	
	public void open()
	{
		File file = StorageUtils.getLogFile();
		
		// An existing log file is never reopened or overwritten, and an open failure is swallowed,
		// leaving writer null.
		if (!file.exists()) {
			try {
				FileOutputStream fos = new FileOutputStream(file);
				writer = new PrintStream(fos);
			} catch (FileNotFoundException e) {}
		}
	}
	
	public void write(String line)
	{
		if (writer != null)
		{
			writer.println(line);
		}            
	}
	
	public void close()
	{
		if (writer != null)
		{
			writer.close();
            // Nulling the writer makes later writes no-ops until a new open succeeds.
            writer = null;
		}
	}
	
}
