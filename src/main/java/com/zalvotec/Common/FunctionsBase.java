/*
 * Decodes images from files or URLs into Bitmaps and converts dp to pixels. Each path or URL entry
 * point stores its location in a shared static retriever. It then passes that retriever on, so the
 * decode methods can reopen the source as often as they need. getBitmapFromStream sends tga and
 * dds to their own decoders and every other extension to the platform decoder.
 */
package com.zalvotec.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FunctionsBase {
/**
 * These retrievers are shared statics, so concurrent callers can overwrite each other's filepath
 * between setting it and decoding.
 */
public static FileStreamRetrieval fileStreamRetrieval = new FileStreamRetrieval();
public static UrlStreamRetrieval urlStreamRetrieval = new UrlStreamRetrieval();
public static int px(Context c, float dp)
{
// Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5 = 28
// px.
return (int) (dp*c.getResources().getDisplayMetrics().density + 0.5);
}
public static Bitmap getBitmapFromFile(String filepath, Rect shrinkR) throws IOException
{
// The extension is the last three characters, lowercased, so "photo.TGA" gives "tga" and "a.jpeg"
// gives "peg". A path shorter than three characters makes substring throw.
final String extention = filepath.substring(filepath.length()-3).toLowerCase(Locale.US);
FunctionsBase.fileStreamRetrieval.filepath = filepath;
return getBitmapFromStream(fileStreamRetrieval, shrinkR, extention);
}
public static Bitmap getBitmapFromUrl(String filepath, Rect shrinkR, String extention) throws IOException
{
// URL callers supply the extension themselves, since it is not derived from the URL string.
FunctionsBase.urlStreamRetrieval.filepath = filepath;
return getBitmapFromStream(urlStreamRetrieval, shrinkR, extention);
}
public static Bitmap getNativeBitmapFromFile(String filepath, Rect shrinkR) throws IOException
{
FunctionsBase.fileStreamRetrieval.filepath = filepath;
return getNativeBitmapFromStream(fileStreamRetrieval, shrinkR);
}
public static Bitmap getNativeBitmapFromUrl(String filepath, Rect shrinkR) throws IOException
{
FunctionsBase.urlStreamRetrieval.filepath = filepath;
return getNativeBitmapFromStream(urlStreamRetrieval, shrinkR);
}
public static Bitmap getBitmapFromStream(StreamRetrieval streamRetrieval, Rect shrinkR, String extention) throws IOException
{
Bitmap bmp = null;
// Failures in the tga and dds branches are printed and leave bmp null, but closing the stream can
// still throw IOException.
if(extention.equals("tga"))
{
D.e("loading TGA...");
InputStream is = null;
try {
is = streamRetrieval.get();
bmp = TargaReader.decode(IS.getByteArrayFromFile(is));
} catch (Throwable e) {
D.e("ERROR loading TGA file!");
e.printStackTrace();
} finally {
if( is != null ) is.close();
}
}
else
if(extention.equals("dds"))
{
D.e("loading DDS...");
DDSLoader dds = new DDSLoader();
InputStream is = null;
try {
is = streamRetrieval.get();
bmp = dds.loadFromStream(is);
} catch (Throwable e) {
e.printStackTrace();
} finally {
if( is != null ) is.close();
}
}
else
{
bmp = getNativeBitmapFromStream(streamRetrieval, shrinkR);
}
return bmp;
}
public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval, Rect shrinkR) throws IOException
{
int shrinkTimes = 1;
BitmapFactory.Options options = new BitmapFactory.Options();
if( shrinkR != null )
{
// read only the image bounds first to compute the sample size
InputStream is = null;
// The bounds pass opens its own stream, because decoding consumes it and the pixel pass needs the
// data again from the start.
options.inJustDecodeBounds = true;
try {
is = streamRetrieval.get();
if(is == null) throw new IllegalArgumentException("is="+is);
BitmapFactory.decodeStream(is, null, options);
// The longer image side is divided by the longer target side and floored. For example, 4000x3000
// into 1000x800 gives 4. An image smaller than the target gives 0, which BitmapFactory treats as
// 1.
shrinkTimes = (int) Math.floor( (float) Math.max(options.outWidth, options.outHeight) / (float) Math.max(shrinkR.width(), shrinkR.height()) );
} catch (Throwable e) {
e.printStackTrace();
// If the bounds pass fails, null is returned without trying the full decode.
return null;
} finally {
if(is != null) is.close();
}
}
options.inJustDecodeBounds = false;
options.inSampleSize = shrinkTimes;
Bitmap bmp = null;
InputStream fis = null;
boolean fisOpen = false;
BufferedInputStream bis = null;
boolean bisOpen = false;
try {
// Without shrinkR the sample size stays 1, so the image is decoded at full size.
fis = streamRetrieval.get();
if(fis == null) throw new IllegalArgumentException("is="+fis);
bmp = BitmapFactory.decodeStream(fis, null, options);
} catch (Throwable e) {
// Decode errors are printed and yield a null bitmap instead of propagating.
e.printStackTrace();
} finally {
if( fisOpen ) try { fis.close(); }catch(Throwable ee){} ;
if( bisOpen ) {
try { bis.close(); }catch(Throwable ee){} ;
}
if( fis != null ) fis.close();
}
return bmp;
}
}
