import java.util.Date;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import com.frame.timerplatform.AppJob;
import com.frame.timerplatform.JobInfo;
import com.frame.timerplatform.MyScheduler;
import com.frame.timerplatform.TimerInterface;
import com.frame.timerplatform.TriggerInfo;

/**
 * A caller of the timer platform: stores a business job, schedules it with a simple and a cron
 * trigger through TimerInterface, prints what the platform reports, then stops.
 */
public class TimerExample {

	/** The business job: its runs and status rows are written by AppJob. */
	public static class HelloJob extends AppJob {
		public void ExecuteJob(JobExecutionContext context) {
			System.out.println("HelloJob runs, fired by " + context.getTrigger().getName());
		}
	}

	public static void main(String[] args) throws Exception {
		TimerInterface timer = TimerInterface.createInstance();

		// The caller stores the job itself, on the scheduler that TimerInterface started.
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		JobDetail job = new JobDetail("helloJob", "example", HelloJob.class);
		job.setDurability(true);
		scheduler.addJob(job, true);

		TriggerInfo simple = new TriggerInfo();
		simple.jobName = "helloJob";
		simple.jobGroup = "example";
		simple.triggerName = "helloSimple";
		simple.triggerGroup = "example";
		simple.startTime = new Date();
		simple.interval = 1000;
		simple.repeat = 2;
		timer.ScheduleJob(simple);

		TriggerInfo cron = new TriggerInfo();
		cron.jobName = "helloJob";
		cron.jobGroup = "example";
		cron.triggerName = "helloCron";
		cron.triggerGroup = "example";
		cron.cronExpression = "0/2 * * * * ?";
		timer.AddCronTrigger(cron);

		Thread.sleep(5000);

		for (TriggerInfo t : timer.getJobStaticInfo(3)) {
			System.out.println("trigger " + t.triggerGroup + "." + t.triggerName + " of job " + t.jobName
					+ ": " + t.triggerType + " " + t.triggerState + ", interval " + t.interval + ", cron " + t.cronExpression);
		}
		for (JobInfo j : timer.GetJobGroup()) {
			System.out.println("job " + j.jobGroup + "." + j.jobName);
		}
		for (TriggerInfo t : timer.getExpection(cron)) {
			System.out.println("status of " + t.triggerName + ":\n" + t.Exception);
		}

		timer.UnScheduleJob(cron);
		MyScheduler myScheduler = new MyScheduler();
		myScheduler.CreateScheduler();
		myScheduler.ShutDown();
	}
}
