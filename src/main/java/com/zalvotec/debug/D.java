/*
 * Logging helper that writes to Android's Log under one shared tag, but only while the static flag
 * on is true. Each message is decorated with the calling thread id and the source location of the
 * first frame after D. Activate must run first: unless on is already set, it sets on from the
 * app's debuggable flag. It also reads a string resource to choose between the location-prefix
 * format and the right-hand-column format. Beyond the level methods, D prints filtered call
 * stacks, toasts messages on the UI thread, and builds one-line strings for traces, device info
 * and exceptions. Those string builders work even when logging is off.
 */
package com.zalvotec.debug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class D{
	private static Activity activity;
	public static Boolean on=null;
	/**
	 * Matches framework, VM and reflection class names. Trailing frames that match are trimmed
	 * from printed stacks and traces, and matching frames are marked with "*" in the column
	 * format.
	 */
	public static Pattern callerBreakerReg = Pattern.compile("^(com.android|android[.](os|app[.]ActivityThread|view[.](InputEventReceiver|ViewRootImpl))|dalvik|java[.]lang[.]reflect)([.$]|$).*");
	/**
	 * Number of parent frames prepended to each message in prefix mode; 0 adds none.
	 */
	public static int maxParrentCallers=0;
	public static String TAG="Debug";// > changeable
	public static String MSG_PREF="";// > changeable
	static long mainThreadID=0;
	/**
	 * When true, only threads with an id above 1 produce any log output.
	 */
	static boolean onlyThread = false;
	static boolean prefixCallLocation=true;

	/**
	 * Keeps the Activity so msg can show toasts; the Context overload leaves it unset.
	 */
	public static boolean Activate(Activity context){
		activity = context;
		return Activate((Context)context);
	}
	@Deprecated
	public static boolean Activate(Context context){
		if(context==null) throw new Error();
		// on is computed only once, so a value assigned before Activate, or by an earlier call, is
		// kept.
		if(on==null){
			on = isTestDevice(context);
		}
		// Only the exact resource text "prefix" selects the location-prefix format; any other
		// value selects the padded column format.
		prefixCallLocation = "prefix".equals(context.getString(R.string.debug_call_location));
		Log.w(TAG,"prefixCallLocation="+prefixCallLocation);
		System.out.println("System: D.Activate() on="+on+", context="+context);
		if(TAG==null || TAG.length()==0) TAG = getAppName(context);
		clear();
		Log.e(TAG,"Log: D.Activate() on="+on+", context="+context);
		return on;
	}

	private static String getAppName(Context context) {
		PackageManager pkgManager;
		ApplicationInfo appInfo;
		try{
			// get application name
			pkgManager = context.getPackageManager();
			appInfo = pkgManager.getApplicationInfo(context.getPackageName(), 0);
		}catch(Throwable e){
			e.printStackTrace();
			// If the label lookup fails, a placeholder name becomes the tag.
			return "?????";
		}
		if(appInfo!=null) return (String)pkgManager.getApplicationLabel(appInfo);
		return "???";
	}
	public static boolean isTestDevice(Context context) {
		try{
			ApplicationInfo ai = context.getApplicationInfo();
			return ai!=null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0;
		}catch(Throwable e){ e.printStackTrace(); }
		return false;
	}
	public static boolean isPrefixCallLocation(){ return prefixCallLocation;}
	public static void setPrefixCallLocation(boolean prefixCallLocation){ D.prefixCallLocation=prefixCallLocation;}


	// ------------------------ logging ------------------------

	// ---------- V  Verbose ------------
	public static void v()                     { v(null); }
	/**
	 * Every level method logs only when on is TRUE and the thread filter passes; a null on means
	 * Activate has not run, and nothing is logged.
	 */
	public static void v(final String m)       { if(D.on!=null && D.on) if(!onlyThread || Thread.currentThread().getId()>1	) Log.v(D.getTag(m),D.getMessage(m));}

	// ---------- D  Debug ------------
	public static void d()                       { d(null); }
	public static void d(final String m)         { if(D.on!=null && D.on) if(!onlyThread || Thread.currentThread().getId()>1	) Log.d(D.getTag(m),D.getMessage(m));}
	// ---------- I  Info ------------
	public static void i()                        { i(null); }
	public static void i(final String m)          { if(on!=null && on) if(!onlyThread || Thread.currentThread().getId()>1	) Log.i(D.getTag(m),D.getMessage(m));}
	// ---------- W  Warning ------------
	public static void w()                        { w(null);  }
	public static void w(final String m)          { if(on!=null && on) if(!onlyThread || Thread.currentThread().getId()>1	) Log.w(D.getTag(m),D.getMessage(m)); }
	public static void w(final String m, Throwable e) { if(on!=null && on) if(!onlyThread || Thread.currentThread().getId()>1	) Log.w(D.getTag(m),D.getMessage(m),e); }
	// ---------- E error ------------
	public static void e()                       { e(null); }
	public static void e(final String m)         { if(on!=null && on) if(!onlyThread || Thread.currentThread().getId()>1	) Log.e(D.getTag(m),D.getMessage(m)); }
	public static void e(final String m,Throwable e) { if(on!=null && on) if(!onlyThread || Thread.currentThread().getId()>1	) Log.e(D.getTag(m),D.getMessage(m),e); }
	// ---------- WTF: What a Terrible Failure ------------
	public static void wtf()                         { wtf(null); }
	public static void wtf(final String m)           { if(on!=null && on) if(!onlyThread || Thread.currentThread().getId()>1	) Log.wtf(D.getTag(m),D.getMessage(m)); }

	// ---------- message ------------

	public static void msg(final String m){
		if(on!=null && on) if(!onlyThread || Thread.currentThread().getId()>1	) {
			Log.w(D.getTag(m),D.getMessage(m));
			// On the main looper the toast is shown directly; from other threads it is posted with
			// runOnUiThread. If no Activity was given to Activate, only the log line is written.
			if(Looper.myLooper()==Looper.getMainLooper()) {
				if(activity!=null) {
					Toast toast = Toast.makeText(activity, m, Toast.LENGTH_LONG);
					if(toast!=null) toast.show();
				}
			}else if(activity!=null) activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(activity, m, Toast.LENGTH_LONG);
					if(toast!=null) toast.show();
				}
			});
		}
	}

	public static void clear(){
		if(on!=null && on) {
			// Ten separator lines mark the start of a new session in the log output.
			for(int i=0;i<10;i++) Log.e(TAG,MSG_PREF+"-");
			mainThreadID = Thread.currentThread().getId();
		}
	}

	public static void printCallers() {	D._printCallers(100,"    ",false); }
	public static void printCallers(boolean full) {	D._printCallers(100,"    ",full); }
	public static void printCallers(int count) { D._printCallers(count,"    ",false); }
	public static void printOutsideCallers(int count) { D._printCallers(count,"    ",false,true); }
	public static void printCallers(String prefix) { D._printCallers(100,prefix,false); }
	public static void printCallers(int count,String prefix) {
		D._printCallers(count,prefix,false);
	}
	public static void printCallersFull() {
		D._printCallers(100,"    ",true);
	}
	protected static void _printCallers(int count, String prefix,boolean full) { _printCallers(count,prefix,full,false); }
	/**
	 * Advances past the consecutive frames whose class equals skipClassName and returns the index
	 * of the first frame with a different class.
	 */
	protected static int getNextClassIndex(StackTraceElement st[],String skipClassName, int stackTraceStartIndex){
		while(true){
			String callerFullClassName = st[stackTraceStartIndex].getClassName();
			if( !callerFullClassName.equals(skipClassName) ) break;
			stackTraceStartIndex++;
		}
		return stackTraceStartIndex;
	}
	protected static void _printCallers(int count, String prefix,boolean full,boolean skipCallersFromSameClass) {
		if(on==null || !on) return;
		if(!onlyThread || Thread.currentThread().getId()>1	){
			String prefixFirst = rpad(String.valueOf(Thread.currentThread().getId()),7);
			String prefixRest = rpad(String.valueOf(Thread.currentThread().getId()),7)+prefix;
			StackTraceElement st[] = Thread.currentThread().getStackTrace();
			// A count of zero or less means the whole stack is printed.
			if(count<=0) count = Integer.MAX_VALUE;
			int stackTraceStartIndex=0;
			// skip the leading frames grouped by class (stack trace retrieval and this debug class)
			stackTraceStartIndex = getNextClassIndex(st, st[stackTraceStartIndex].getClassName(), stackTraceStartIndex);
			stackTraceStartIndex = getNextClassIndex(st, st[stackTraceStartIndex].getClassName(), stackTraceStartIndex);
			stackTraceStartIndex = getNextClassIndex(st, st[stackTraceStartIndex].getClassName(), stackTraceStartIndex);
			if(skipCallersFromSameClass) stackTraceStartIndex = getNextClassIndex(st, st[stackTraceStartIndex].getClassName(), stackTraceStartIndex);
			// Unless full is set, trailing system frames are trimmed next, but at least one frame
			// is always kept.
			int end = Math.min(st.length,stackTraceStartIndex+count);

			// skip trailing system frames
			if(!full) {
				while(end>stackTraceStartIndex+1 && D.callerBreakerReg.matcher(st[end-1].getClassName()).matches()) end--;
			}

			for(int i=stackTraceStartIndex; i<end; i++) {
				// The first line carries only the padded thread id; each later line adds prefix so
				// the callers appear indented.
				if(prefixCallLocation) Log.d(TAG,MSG_PREF+(i==stackTraceStartIndex?prefixFirst:prefixRest)+getMessage("",st[i]));
				else {
					String methodName = st[i].getMethodName();
					String fullClassName = st[i].getClassName();
					String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
					// Pads "Class.method" to 60 characters so the class names line up in one
					// column.
					String callerName = String.format("%1$-60s", className+"."+methodName);

					Log.d(TAG,MSG_PREF+(i==stackTraceStartIndex?prefixFirst:prefixRest)+getMessage(callerName+" ("+fullClassName+(callerBreakerReg.matcher(fullClassName).matches()?"*":"")+")",st[i]));
				}
			}
		}
	}


	/**
	 * The message is ignored; every line uses the shared TAG.
	 */
	private static String getTag(String message){
		return TAG;
	}

	static String getShortClassName(String fullClassName) {
		return fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
	}

	/**
	 * Starts with the thread id padded to 7 characters. It then scans from the outermost frame
	 * inward for the first frame whose short class name is "D"; the frame after it is taken as the
	 * caller.
	 */
	private static String getMessage(String message){
		String msg;

		try {
			msg = rpad(String.valueOf(Thread.currentThread().getId()),7);
		} catch (Throwable e1) {
			msg = rpad("?",7);
		}

		StackTraceElement[] st				= Thread.currentThread().getStackTrace();
		int callersCount					= 0;
		ArrayList<StackTraceElement> stes	= new ArrayList<>();
		int start = 0;

		// Skip debug stuff
		for(int i=st.length-1; i>=0; i--){
			if(D.getShortClassName(st[i].getClassName()).equals("D")) {
				start = i+1;
				break;
			}
		}

		StackTraceElement caller			= start<st.length ? st[start] : null;

		for(int i=start+1; i<st.length; i++){
			// Parent frames are collected only in prefix mode, and at most maxParrentCallers of
			// them. With 2, caller A.f called from B.g, which was called from C.h, yields
			// "C.h[]>B.g[]>" before A.f's location.
			if(callersCount>=maxParrentCallers || !prefixCallLocation) break;
			StackTraceElement ste=st[i];
			stes.add(ste);
			callersCount++;
		}

		for(int i=stes.size()-1; i>=0; i--){
			StackTraceElement ste=stes.get(i);
			String methodName = ste.getMethodName();
			String fullClassName = ste.getClassName();
			String className = getShortClassName(fullClassName);
			msg+=className+"."+methodName+"[]>";
		}

		return D.MSG_PREF+msg+getMessage(message,caller);
	}
	/**
	 * Drops any "$..." inner-class suffix so the file name points to the outer class's .java file.
	 * Constructors ("<init>") are shown together with the class name.
	 */
	private static String getMessage(String message, StackTraceElement ste) {
		String fullClassName = ste.getClassName();
		String shortClassName = getShortClassName(fullClassName);
		int dollarPos = shortClassName.indexOf("$");
		if(dollarPos>-1) shortClassName = shortClassName.substring(0,dollarPos);
		String methodName = ste.getMethodName();
		int line = ste.getLineNumber();
		String methodNameExt;
		if(methodName.equals("<init>")) methodNameExt=shortClassName+"."+methodName;
		else                            methodNameExt=methodName;
		String s;
		if(prefixCallLocation){
			// Parentheses in the message become square brackets, so the location "(X.java:n)" is
			// the only parenthesized part of the line.
			if(message!=null) {
				// bracket fix
				message = message.replaceAll("\\(","[").replaceAll("\\)","]");
			}
			s = "at "+fullClassName + "." + methodNameExt + "(" + shortClassName + ".java:" + line + ")" + " " + (message == null ? "" : message);
		}else{
			// The message is padded to 200 characters before the location column. If the message
			// contains a newline, the padding grows by the last newline's index plus 8; for
			// example, a newline at index 20 gives 228.
			int pad=200;
			if(message!=null) {
				int lastNewlinePos=message.lastIndexOf('\n');
				if(lastNewlinePos!=-1) pad+=lastNewlinePos+8;
			}
			// rpad formats a null message as the text "null".
			s = rpad(message,pad)+"| "+shortClassName+"."+methodName+"("+shortClassName+".java:"+line+")";
		}
		return s;
	}
	/**
	 * Left-justifies to at least len characters; longer strings are not truncated.
	 */
	private static String rpad(String str,int len){
		return String.format("%1$-"+len+"s",str);
	}


	public static String getTrace(){ return getTrace(1, null); }
	public static String getTrace(String packagePrefix){ return getTrace(1, packagePrefix); }
	public static String getTrace(int skip, String packagePrefix){
		StackTraceElement[] traceElems=Thread.currentThread().getStackTrace();
		// Drops the first skip+3 frames of the captured stack. The no-argument and prefix
		// overloads pass 1 so that their own frame is dropped as well.
		return getTrace(traceElems,skip+3,packagePrefix);
	}
	public static String getTrace(StackTraceElement[] traceElems){ return getTrace(traceElems, 0, null); }
	public static String getTrace(StackTraceElement[] traceElems, int skip, String packagePrefix){
		// Here the trimming of trailing system frames has no lower bound, so a stack made only of
		// system frames yields an empty string.
		int traceEnd=traceElems.length;
		if(D.callerBreakerReg!=null){
			while(traceEnd>0 && D.callerBreakerReg.matcher(traceElems[traceEnd-1].getClassName()).matches()) traceEnd--;
		}
		StringBuilder sb= new StringBuilder();
		for(int index=skip;index<traceEnd; ){
			StackTraceElement traceElem= traceElems[index];
			String className= unprefix(traceElem.getClassName(),packagePrefix);
			if(index>skip) sb.append(", ");
			// Each frame is written as "Class.method():line", and frames are joined with ", ".
			sb.append(className+"."+traceElem.getMethodName()+"():"+traceElem.getLineNumber());
			index++;
		}
		return sb.toString();
	}


	public static String getStandardInfo(){ return appendStandardInfo(new StringBuilder()).toString(); }
	public static StringBuilder appendStandardInfo(StringBuilder sb) {
		sb.append("device=" + _getDeviceName());
		sb.append(", v=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);
		sb.append(", t=" + Thread.currentThread().getId());
		return sb;
	}
	public static String _getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// When the model already starts with the manufacturer, only the model is used. For
		// example, maker "abc" with model "abc 10" gives "Abc 10", while model "Z9" gives "Abc
		// Z9".
		if (model.startsWith(manufacturer)) return _capitalize(model);
		else return _capitalize(manufacturer) + " " + model;
	}
	protected static String _capitalize(String s) {
		if(s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// Only the first character is changed; the rest keeps its case.
		if(Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Never throws: any failure while appending is itself appended after "####".
	 */
	public static void appendShortError(StringBuilder sb, String prefix, Throwable exception) {
		try{
			sb.append(prefix);
			if(exception!=null){
				sb.append(exception.getMessage());
				sb.append('@').append(getTrace(exception.getStackTrace()));
			}else sb.append("[null]");
		}catch(Throwable e){ sb.append("####"+(e!=null?e.getMessage():"[null]")); }
	}

	/**
	 * True only when the entry exists, its class name ends with classSuffix and its method name
	 * equals methodName exactly.
	 */
	public static boolean traceEntryMatches(StackTraceElement[] trace,int id,String classSuffix,String methodName){
		if(id>=trace.length || trace[id]==null) return false;
		String traceClassName=trace[id].getClassName();
		String traceMethodName=trace[id].getMethodName();
		if(traceClassName==null || !traceClassName.endsWith(classSuffix) || traceMethodName==null || !traceMethodName.equals(methodName)) return false;
		return true;
	}
	protected static String unprefix(String str,String prefix){
		// A null prefix, or one the string does not start with, leaves the string unchanged.
		return prefix!=null && str.startsWith(prefix) ? str.substring(prefix.length()) : str;
	}

	public static String getExceptionInfo(Throwable exception){
		return getExceptionInfo(exception, true);
	}
	public static String getExceptionInfo(Throwable exception, boolean details){
		return getExceptionInfo(exception, null, details);
	}
	public static String getExceptionInfo(Throwable exception, String extraDetails){
		return getExceptionInfo(exception, extraDetails, true);
	}
	public static String getExceptionInfo(Throwable exception, String extraDetails, boolean details){
		if(exception==null) return "[null]";
		StringBuilder sb= new StringBuilder();
		try{
			sb.append(exception.getClass().getName());
			// The result looks like: class name, the message in quotes, " at " with the trimmed
			// trace, then "[device=..., v=release/sdk, t=thread | extra]" when details is true.
			if(exception.getMessage()!=null) sb.append(" \""+exception.getMessage()+"\"");
			sb.append(" at ").append(getTrace(exception.getStackTrace()));
			if(details){
				sb.append(" [");
				D.appendStandardInfo(sb);
				if(extraDetails!=null) sb.append(" | ").append(extraDetails);
				sb.append(']');
			}
		}catch(Throwable e){ appendShortError(sb, "##", e); }
		return sb.toString();
	}



	/**
	 * Logs the message of the exception and of each cause in its chain. Because e is reassigned
	 * along the chain, only the innermost cause's stack trace is printed.
	 */
	public static void debugError(Throwable e){
		D.e("e="+e.getMessage());
		Throwable c=e.getCause();
		while(c!=null){
			e=c;
			c=e.getCause();
			D.e("e="+e.getMessage());
		}
		e.printStackTrace();
	}



}
