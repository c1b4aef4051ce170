/*
 * When a broadcast arrives, asks the main activity to register for push again. This happens only
 * if AndroidVersionUtil.isGreaterThanM is false and the activity exists, is online and is not
 * finishing.
 */
package ru.zaltevio.mydss.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zaltevio.mydss.activities.MainActivity;

public class UpdateReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (AndroidVersionUtil.isGreaterThanM())
		{
			return;
		}
		LogSystem.e("UpdateReceiver", "onReceive");
		if ((MainActivity.getActivity() != null) && MainActivity.getActivity().isOnline() && !MainActivity.getActivity().isFinishing())
		{
			MainActivity.getActivity().registrationPush();
		}
	}
}
