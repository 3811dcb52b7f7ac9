/*
 * Stand-in for the job scheduler's start of a pending job (Android's part): it creates the real
 * JobService named by the scheduled JobInfo, calls onStartJob with that job's parameters, waits for
 * jobFinished, and can call onStopJob to pause it. A job that finishes without asking for a retry
 * leaves the pending list, as on a phone.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;

public final class PendingJob {
    private final Context context;
    private final JobService service;
    private final JobParameters parameters;

    private PendingJob(Context context, JobService service, JobParameters parameters) {
        this.context = context;
        this.service = service;
        this.parameters = parameters;
    }

    /** Starts the pending job with this id, or returns null when none is pending. */
    @SuppressWarnings("unchecked")
    public static PendingJob start(Context context, int id) throws ClassNotFoundException {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(id);
        if (job == null) return null;
        Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.buildService(type).create().get();
        JobParameters parameters = new JobParameters(null, null, id, job.getExtras(), job.getTransientExtras(), null, 0,
                false, false, job.isUserInitiated(), null, null, null);
        PendingJob started = new PendingJob(context, service, parameters);
        if (!service.onStartJob(parameters)) started.finished();
        return started;
    }

    /** Waits up to timeoutMs for jobFinished; true when it came and asked for a retry. */
    public boolean await(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!shadowOf(service).getIsJobFinished()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("The job did not finish.");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!shadowOf(service).getIsRescheduleNeeded()) finished();
        return shadowOf(service).getIsRescheduleNeeded();
    }

    /** The system stops the job, for example when Wi-Fi is lost. */
    public void stop() { service.onStopJob(parameters); }

    /** The system ends the job's service. */
    public void destroy() { service.onDestroy(); }

    private void finished() { context.getSystemService(JobScheduler.class).cancel(parameters.getJobId()); }
}
