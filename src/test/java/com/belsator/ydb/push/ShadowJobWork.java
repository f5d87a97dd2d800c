package com.belsator.ydb.push;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** The job scheduler as Robolectric has it, keeping the work that JobIntentService enqueues for the test to hand on. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final List<JobWorkItem> enqueued = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        enqueued.add(work);
        return super.enqueue(job, work);
    }

    /** Runs the enqueued work in NoticeService, as the system would. */
    static void runNoticeService() {
        NoticeService service = org.robolectric.Robolectric.buildService(NoticeService.class).create().get();
        while (!enqueued.isEmpty()) {
            service.onHandleWork(enqueued.remove(0).getIntent());
        }
    }
}
