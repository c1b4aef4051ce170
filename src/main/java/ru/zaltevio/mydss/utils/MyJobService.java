package ru.zaltevio.mydss.utils;

import android.app.job.JobParameters;
import android.app.job.JobService;

import ru.zaltevio.mydss.activities.MainActivity;

/**
 * Runs when a network is connected (API 23 and above, in place of {@link UpdateReceiver}) and
 * registers push again.
 */
public class MyJobService extends JobService {

    public MyJobService() {}

    @Override
    public boolean onStartJob(JobParameters params) {
        LogSystem.e("MyJobService", "onStartJob");
        if ((MainActivity.getActivity() != null) && MainActivity.getActivity().isOnline() && !MainActivity.getActivity().isFinishing()) {
            MainActivity.getActivity().registrationPush();
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
