/*
 * Opens the URL in filepath for each get call. A null filepath throws an Error, and an IO failure
 * prints the trace and returns null.
 */
package com.zalvotec.Common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class UrlStreamRetrieval implements StreamRetrieval
{
protected String filepath;
public InputStream get()
{
if( filepath == null ) throw new Error("invalid filepath="+filepath);
InputStream is = null;
try {
URL url = new URL(filepath);
is = url.openStream();
} catch (IOException e) {
e.printStackTrace();
}
return is;
}
}
