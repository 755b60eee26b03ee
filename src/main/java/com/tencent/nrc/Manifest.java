/*
 * Holds permission names as string constants under a nested permission class.
 */
package com.tencent.nrc;

public final class Manifest
{
	public static final class permission
	{
		public static final String PUSH_PROVIDER = "com.tencent.nrc.permission.PUSH_PROVIDER";
		public static final String PUSH_WRITE_PROVIDER = "com.tencent.nrc.permission.PUSH_WRITE_PROVIDER";
		public static final String XGPUSH_RECEIVE = "com.tencent.nrc.permission.XGPUSH_RECEIVE";
		/**
		 * Unlike the others, this name carries an extra push segment after the package prefix.
		 */
		public static final String MESSAGE = "com.tencent.nrc.push.permission.MESSAGE";
		public static final String C2D_MESSAGE = "com.tencent.nrc.permission.C2D_MESSAGE";
		public static final String PROCESS_PUSH_MSG = "com.tencent.nrc.permission.PROCESS_PUSH_MSG";
	}
}
