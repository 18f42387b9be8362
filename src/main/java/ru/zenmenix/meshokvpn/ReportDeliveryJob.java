/*
 * Runs ReportOutbox delivery on its worker executor when the system schedules the job, then
 * reports completion on the main thread via jobFinished. It asks for a reschedule when deliver
 * returns true.
 */
package ru.zenmenix.meshokvpn;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

/** System-scheduled delivery of queued reports. */
public final class ReportDeliveryJob extends JobService {
    /**
     * Parameters of the run in progress; null when none is running or the system stopped it.
     */
    private JobParameters active;

    @Override public boolean onStartJob(JobParameters parameters) {
        active = parameters;
        ReportOutbox.worker.execute(() -> {
            boolean retry = new ReportOutbox(this).deliver(this);
            new Handler(getMainLooper()).post(() -> {
                // onStopJob may have cleared the job while delivery was running.
                if (active != parameters) return;
                active = null;
                jobFinished(parameters, retry);
            });
        });
        // Returning true tells the system the work continues asynchronously.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        active = null;
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }
}
