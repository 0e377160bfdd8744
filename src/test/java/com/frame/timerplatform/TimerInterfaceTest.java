/*
 * Runs TimerInterface against the live database reached through the Quartz data source myDS.
 * Before each test, clean deletes the test jobs, their triggers and their QRTZ_EXCEPTION rows,
 * then four durable jobs are stored again. Each test adds triggers through TimerInterface and
 * checks the outcome through getJobStaticInfo, getExpection or the scheduler itself. Runs are
 * checked by polling status rows with awaitStatus. The scheduler and timer are static and shared,
 * so any listener or encoding a test sets is undone in a finally block.
 */
package com.frame.timerplatform;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.quartz.utils.DBConnectionManager;

/**
 * Each job of TimerInterface against the MariaDB of scripts/start-mariadb.sh.
 */
public class TimerInterfaceTest {
  private static final String GROUP = "test-jobs";
  private static final String OTHER_GROUP = "test-other";
  /**
   * Triggers live in a group of their own, so find can tell test triggers apart from any others
   * that getJobStaticInfo lists.
   */
  private static final String TRIGGERS = "test-triggers";
  /** A cron expression whose first firing lies far ahead. */
  private static final String NEVER = "0 0 0 1 1 ? 2099";

  /**
   * Does nothing, so its run is expected to leave status 0 in its row.
   */
  public static class OkJob extends AppJob {
    public void ExecuteJob(JobExecutionContext context) {
    }
  }

  /**
   * Throws on every run; the tests expect status 2 and this exception's text in its row.
   */
  public static class FailJob extends AppJob {
    public void ExecuteJob(JobExecutionContext context) throws Exception {
      throw new IllegalStateException("boom");
    }
  }

  /**
   * The test sets both latches before scheduling it: started shows that the run has begun, and
   * release holds the run open for at most 10 seconds.
   */
  public static class BlockingJob extends AppJob {
    static CountDownLatch started;
    static CountDownLatch release;

    public void ExecuteJob(JobExecutionContext context) throws Exception {
      started.countDown();
      release.await(10, TimeUnit.SECONDS);
    }
  }

  private static TimerInterface timer;
  private static Scheduler scheduler;

  @BeforeClass
  public static void startScheduler() throws Exception {
    timer = TimerInterface.createInstance();
    scheduler = StdSchedulerFactory.getDefaultScheduler();
  }

  @Before
  public void storeJobs() throws Exception {
    // Clearing first removes whatever an earlier run or test left, so every test starts from the
    // same four jobs.
    clean();
    addJob("okJob", GROUP, OkJob.class);
    addJob("failJob", GROUP, FailJob.class);
    addJob("blockingJob", GROUP, BlockingJob.class);
    addJob("otherJob", OTHER_GROUP, OkJob.class);
  }

  private static void addJob(String name, String group, Class<?> jobClass) throws Exception {
    JobDetail job = new JobDetail(name, group, jobClass);
    // Quartz refuses to store a job that has no trigger unless it is durable, and it deletes a
    // non-durable job once its last trigger is gone.
    job.setDurability(true);
    scheduler.addJob(job, true);
  }

  /** Deletes the test jobs with their triggers, and their status rows. */
  @AfterClass
  public static void clean() throws Exception {
    // deleteJob also removes the job's triggers. Status rows are deleted by TRIGGERGROUP equal to
    // the job group, because the rows are keyed by job name and job group.
    Connection conn = DBConnectionManager.getInstance().getConnection("myDS");
    try {
      for (String group : new String[] {GROUP, OTHER_GROUP}) {
        for (String name : scheduler.getJobNames(group)) {
          scheduler.deleteJob(name, group);
        }
        PreparedStatement ps = conn.prepareStatement("DELETE FROM QRTZ_EXCEPTION WHERE TRIGGERGROUP=?");
        ps.setString(1, group);
        ps.executeUpdate();
      }
    } finally {
      conn.close();
    }
  }

  /**
   * Waits for the job's status row to reach status, and for Quartz to drop the job's spent
   * triggers, and returns its JOBRUNTIME.
   */
  private static long awaitStatus(String jobName, int status) throws Exception {
    // Polls every 100 ms for up to 15 seconds.
    long deadline = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < deadline) {
      // While the job still has a trigger, its run may not be over and the row may still hold an
      // earlier status, so the row is not read yet.
      if (scheduler.getTriggersOfJob(jobName, GROUP).length > 0) {
        Thread.sleep(100);
        continue;
      }
      Connection conn = DBConnectionManager.getInstance().getConnection("myDS");
      try {
        PreparedStatement ps = conn.prepareStatement(
            "SELECT JOB_STATUS,JOBRUNTIME FROM QRTZ_EXCEPTION WHERE TRIGGERNAME=? AND TRIGGERGROUP=?");
        ps.setString(1, jobName);
        ps.setString(2, GROUP);
        ResultSet rs = ps.executeQuery();
        // A row that exists but has another status keeps the loop polling until the deadline.
        if (rs.next() && rs.getInt(1) == status) {
          return rs.getLong(2);
        }
      } finally {
        conn.close();
      }
      Thread.sleep(100);
    }
    fail(jobName + " never reached status " + status);
    // fail throws, so this return only satisfies the compiler.
    return -1;
  }

  /**
   * triggerName may be null, as refreshRunsTheJobAtOnce passes it.
   */
  private static TriggerInfo trigger(String jobName, String triggerName) {
    TriggerInfo tg = new TriggerInfo();
    tg.jobName = jobName;
    tg.jobGroup = GROUP;
    tg.triggerName = triggerName;
    tg.triggerGroup = TRIGGERS;
    return tg;
  }

  /** Adds a trigger of the NEVER expression through AddCronTrigger. */
  private static TriggerInfo addCron(String jobName, String triggerName) throws Exception {
    TriggerInfo tg = trigger(jobName, triggerName);
    tg.cronExpression = NEVER;
    timer.AddCronTrigger(tg);
    return tg;
  }

  /**
   * Returns null when no trigger of that name is in the TRIGGERS group, which is how the tests
   * assert that a trigger is absent.
   */
  private static TriggerInfo find(List<TriggerInfo> list, String triggerName) {
    for (TriggerInfo t : list) {
      if (TRIGGERS.equals(t.triggerGroup) && triggerName.equals(t.triggerName)) {
        return t;
      }
    }
    return null;
  }

  @Test
  public void scheduledJobEndsWithStatusZeroAndRunTime() throws Exception {
    TriggerInfo tg = trigger("okJob", "okTrigger");
    tg.startTime = new Date();
    tg.interval = 1000;
    // A repeat of 0 fires the trigger once; Quartz then drops it, which awaitStatus waits for.
    tg.repeat = 0;
    timer.ScheduleJob(tg);

    assertTrue(awaitStatus("okJob", 0) >= 0);
    List<TriggerInfo> rows = timer.getExpection(tg);
    assertEquals(1, rows.size());
    // The status row's triggerName holds the job name, not the name of the trigger.
    assertEquals("okJob", rows.get(0).triggerName);
  }

  @Test
  public void failingJobEndsWithStatusTwoAndItsException() throws Exception {
    final JobExecutionException[] thrown = new JobExecutionException[1];
    // A global listener sees the JobExecutionException that AppJob reports for the run; it is
    // removed in finally because the scheduler is shared with later tests.
    scheduler.addGlobalJobListener(new JobListenerSupport() {
      public String getName() {
        return "failListener";
      }

      public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
        thrown[0] = e;
      }
    });
    TriggerInfo tg = trigger("failJob", "failTrigger");
    tg.startTime = new Date();
    tg.repeat = 0;
    try {
      timer.ScheduleJob(tg);
      awaitStatus("failJob", 2);
    } finally {
      scheduler.removeGlobalJobListener("failListener");
    }
    // The stored text ends with the exception's class and message, and the listener shows the
    // thrown exception wrapped as the cause.
    assertTrue(timer.getExpection(tg).get(0).Exception.endsWith("java.lang.IllegalStateException: boom"));
    assertEquals("boom", thrown[0].getCause().getMessage());
  }

  @Test
  public void unreachableDatabaseGivesEmptyListsAndThrowsNothing() {
    // Every DBHelper query then fails on connecting; the test expects each list method to return
    // an empty list and insertException to throw nothing.
    DBHelper down = new DBHelper() {
      protected Connection GetConnection() throws SQLException {
        throw new SQLException("database down");
      }
    };
    assertTrue(down.GetException("okJob", GROUP).isEmpty());
    assertTrue(down.GetALLData().isEmpty());
    assertTrue(down.GetJobNameByGroup(GROUP).isEmpty());
    down.insertException("okJob", GROUP, "", 1);
  }

  @Test
  public void cronTriggerIsAddedThenUpdated() throws Exception {
    TriggerInfo tg = addCron("okJob", "cronTrigger");
    TriggerInfo row = find(timer.getJobStaticInfo(3), "cronTrigger");
    assertEquals("CRON", row.triggerType);
    assertEquals(NEVER, row.cronExpression);
    assertEquals("okJob", row.jobName);

    tg.cronExpression = "0 0 12 * * ?";
    timer.UpdateToCronTrigger(tg);
    row = find(timer.getJobStaticInfo(3), "cronTrigger");
    assertEquals("CRON", row.triggerType);
    assertEquals("0 0 12 * * ?", row.cronExpression);
    assertEquals("okJob", row.jobName);
  }

  @Test
  public void rescheduleTurnsTriggerSimpleAndKeepsIt() throws Exception {
    TriggerInfo tg = addCron("okJob", "reTrigger");

    // A start one hour ahead keeps the rescheduled trigger from firing during the test.
    tg.startTime = new Date(System.currentTimeMillis() + 3600000);
    tg.interval = 5000;
    tg.repeat = 3;
    timer.ReScheduleJob(tg);
    TriggerInfo row = find(timer.getJobStaticInfo(3), "reTrigger");
    assertEquals("SIMPLE", row.triggerType);
    assertEquals(5000, row.interval);
    assertEquals(tg.startTime, row.startTime);

    // reschedule is applied to the same values, and the trigger must stay SIMPLE with its 5000 ms
    // interval.
    timer.reschedule(tg);
    row = find(timer.getJobStaticInfo(3), "reTrigger");
    assertEquals("SIMPLE", row.triggerType);
    assertEquals(5000, row.interval);
    assertEquals("okJob", row.jobName);
  }

  @Test
  public void refreshRunsTheJobAtOnce() throws Exception {
    // No trigger name is given; the job is expected to run at once and to end with status 0.
    timer.refreshImmiately(trigger("okJob", null));
    assertTrue(awaitStatus("okJob", 0) >= 0);
  }

  @Test
  public void unscheduledTriggerIsGone() throws Exception {
    TriggerInfo tg = addCron("okJob", "goneTrigger");
    assertNotNull(find(timer.getJobStaticInfo(3), "goneTrigger"));

    timer.UnScheduleJob(tg);
    assertNull(find(timer.getJobStaticInfo(3), "goneTrigger"));
  }

  @Test
  public void errorInfoListsOnlyCompleteTriggers() throws Exception {
    // This trigger never fires within the test, so it is not COMPLETE and must not appear among
    // code 0's results.
    addCron("okJob", "waitingTrigger");
    BlockingJob.started = new CountDownLatch(1);
    BlockingJob.release = new CountDownLatch(1);
    TriggerInfo last = trigger("blockingJob", "lastTrigger");
    last.startTime = new Date();
    last.repeat = 0;
    timer.ScheduleJob(last);
    try {
      assertTrue(BlockingJob.started.await(15, TimeUnit.SECONDS));
      // Read while the blocking run is still in progress, after its one-shot trigger has fired.
      List<TriggerInfo> errors = timer.getJobStaticInfo(0);
      assertNotNull(find(errors, "lastTrigger"));
      assertNull(find(errors, "waitingTrigger"));
      for (TriggerInfo t : errors) {
        assertEquals("COMPLETE", t.triggerState);
      }
    } finally {
      // Releasing in finally keeps a failed assertion from leaving a worker thread blocked for 10
      // seconds.
      BlockingJob.release.countDown();
    }
    awaitStatus("blockingJob", 0);

    // Codes 1, 2 and 4 are expected to give null rather than an empty list.
    assertNull(timer.getJobStaticInfo(1));
    assertNull(timer.getJobStaticInfo(2));
    assertNull(timer.getJobStaticInfo(4));
  }

  @Test
  public void jobGroupsListStoredJobsAndOnlyTheAskedGroup() throws Exception {
    List<String> all = new ArrayList<String>();
    for (JobInfo job : timer.GetJobGroup()) {
      all.add(job.jobGroup + "/" + job.jobName);
    }
    assertTrue(all.contains(GROUP + "/okJob"));
    assertTrue(all.contains(OTHER_GROUP + "/otherJob"));

    List<String> names = new ArrayList<String>();
    for (JobInfo job : timer.GetJobNameByGroup(GROUP)) {
      assertEquals(GROUP, job.jobGroup);
      names.add(job.jobName);
    }
    // Three jobs are in GROUP (okJob, failJob, blockingJob); otherJob is in OTHER_GROUP and must
    // be left out.
    assertEquals(3, names.size());
    assertTrue(names.contains("failJob"));
  }

  @Test
  public void setEncodeConvertsNamesOnlyWithBothCharsets() throws Exception {
    String converted = CharSetUtil.transfer("任务", "UTF-8", "ISO-8859-1");
    // Both the converted and the raw job name are stored, because each half of the test needs its
    // own job to exist.
    addJob(converted, GROUP, OkJob.class);
    addJob("任务", GROUP, OkJob.class);
    try {
      timer.SetEncode("UTF-8", "ISO-8859-1");
      TriggerInfo tg = addCron("任务", "触发器");
      // With both charsets set, AddCronTrigger stores the trigger under the converted name and
      // links it to the job of the converted name.
      assertNotNull(scheduler.getTrigger(CharSetUtil.transfer("触发器", "UTF-8", "ISO-8859-1"), TRIGGERS));
      // Looking the trigger up by tg.triggerName finds it, so AddCronTrigger has written the
      // converted name back into tg.
      assertEquals(converted, scheduler.getTrigger(tg.triggerName, TRIGGERS).getJobName());

      // With only one charset set, no conversion happens and the names reach Quartz unchanged.
      timer.SetEncode(null, "ISO-8859-1");
      addCron("任务", "触发器");
      assertEquals("任务", scheduler.getTrigger("触发器", TRIGGERS).getJobName());
    } finally {
      // Resets the encoding so later tests on the shared timer see unconverted names.
      timer.SetEncode(null, null);
    }
  }
}
