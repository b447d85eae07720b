/*
 * Opens a file stream at filepath for each get call, printing the trace and returning null when
 * the file is missing.
 */
package com.zalvotec.Common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class FileStreamRetrieval implements StreamRetrieval
{
protected String filepath;
public InputStream get()
{
FileInputStream is;
try {
is = new FileInputStream(filepath);
} catch (FileNotFoundException e) {
e.printStackTrace();
is = null;
}
return is;
}
}
