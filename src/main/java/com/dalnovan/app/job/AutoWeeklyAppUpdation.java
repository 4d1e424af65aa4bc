/*
 * Maps job tags to jobs for the android-job library: AppUpdateJob.TAG yields a new AppUpdateJob,
 * and any other tag yields null.
 */
package com.dalnovan.app.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.JobCreator;

public class AutoWeeklyAppUpdation implements JobCreator {
    @Nullable
    @Override
    public AppUpdateJob create(@NonNull String tag) {
        switch (tag) {
            case AppUpdateJob.TAG:
                return new AppUpdateJob ();
            default:
                return null;
        }
    }
}
