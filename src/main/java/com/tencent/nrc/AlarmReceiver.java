/*
 * Receives broadcasts and passes each, with its context and intent, to b_2.a along with the
 * OBBDownloaderService class.
 */
package com.tencent.nrc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.b_2;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			b_2.a(context, intent, OBBDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e)
		{
			// A NameNotFoundException is only printed, and nothing is retried.
			e.printStackTrace();
		}
	}
}
