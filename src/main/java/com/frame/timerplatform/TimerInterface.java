/*
 * Gives callers one shared entry point for scheduling and querying timer jobs. Scheduling calls go
 * to a MyScheduler instance, while record queries and exception logging go to a DBHelper. Before
 * each scheduling call, the job and trigger names and groups in the passed TriggerInfo are
 * re-encoded in place, but only when both charsets were set through SetEncode, so encoding should
 * be set before scheduling. The scheduler is started when the shared instance is first built.
 */
package com.frame.timerplatform;

import java.text.ParseException;
import java.util.List;

import org.quartz.SchedulerException;

public class TimerInterface {
  /**
   * Created on the first createInstance call and returned by every later call.
   */
  private static TimerInterface timerInterface = null;
  /**
   * Both charsets stay null until SetEncode is called, and ParamSetEncode does nothing while
   * either one is null.
   */
  private String sourceCharSet;
  private String destCharSet;

  /**
   * Holds the integer codes that getJobStaticInfo accepts; only ERROR and ALL lead to a database
   * query.
   */
  private enum JobStatus {
    ERROR(0),
    GOOD(1),
    LEFT(2),
    ALL(3);

    private int id;

    private JobStatus(int id) {
      this.id = id;
    }

    public int getID() {
      return id;
    }
  }

  private DBHelper dbHelper;
  private MyScheduler myScheduler = new MyScheduler();

  private TimerInterface() {
    // If starting fails, the IllegalStateException leaves the constructor, no instance is stored,
    // and the next createInstance call tries again.
    start();
    dbHelper = new DBHelper();
  }

  public static TimerInterface createInstance() {
    if (timerInterface == null) {
      timerInterface = new TimerInterface();
    }
    return timerInterface;
  }

  protected void start() {
    try {
      myScheduler.CreateScheduler().start();
    } catch (SchedulerException e) {
      e.printStackTrace();
      // Wraps the checked exception so it can leave the constructor, which declares no checked
      // exceptions.
      throw new IllegalStateException(e);
    }
  }

  public void callRMIServer() {
  }

  /**
   * JobStatus
   *
   * @param jobStatus 0: error
   *                  1: good
   *                  2: left
   *                  3: all
   * @return the matching records, or null for good, left and unknown statuses
   */
  public List<TriggerInfo> getJobStaticInfo(int jobStatus) {
    // For example, 3 returns getAllRecords, while 1, 2 or 5 return null.
    if (JobStatus.ERROR.getID() == jobStatus) {
      return getErrorRecords();
    } else if (JobStatus.GOOD.getID() == jobStatus) {
      return null;
    } else if (JobStatus.LEFT.getID() == jobStatus) {
      return null;
    } else if (JobStatus.ALL.getID() == jobStatus) {
      return getAllRecords();
    } else {
      return null;
    }
  }

  private List<TriggerInfo> getErrorRecords() {
    return dbHelper.GetErrorData();
  }

  private List<TriggerInfo> getAllRecords() {
    return dbHelper.GetALLData();
  }

  public List<JobInfo> GetJobGroup() {
    return dbHelper.GetJobGroup();
  }

  public List<JobInfo> GetJobNameByGroup(String jobGroup) {
    return dbHelper.GetJobNameByGroup(jobGroup);
  }

  public void refreshImmiately(TriggerInfo tg) throws SchedulerException {
    this.ParamSetEncode(tg);
    // This call passes the job name and group, whereas reschedule passes the trigger name and
    // group.
    myScheduler.ReScheduleImmiately(tg.jobName, tg.jobGroup);
  }

  public void insertMessage(String triggerName, String triggerGroup, String exception, int status, long jobRunTime) {
    // If the trigger already has a row, that row is updated along with the run time; otherwise a
    // new row is inserted without the run time.
    List<TriggerInfo> list = dbHelper.GetException(triggerName, triggerGroup);
    if (list.size() > 0) {
      dbHelper.updateException(triggerName, triggerGroup, exception, status, jobRunTime);
    } else {
      dbHelper.insertException(triggerName, triggerGroup, exception, status);
    }
  }

  public void reschedule(TriggerInfo tg) throws SchedulerException {
    this.ParamSetEncode(tg);
    myScheduler.ReSchedule(tg.triggerName, tg.triggerGroup);
  }

  public void ScheduleJob(TriggerInfo tg) throws SchedulerException {
    this.ParamSetEncode(tg);
    // Builds a simple trigger from the start time, end time, interval and repeat count.
    myScheduler.SchedulerJob(tg.jobName, tg.jobGroup, tg.triggerName, tg.triggerGroup, tg.startTime, tg.endTime, tg.interval, tg.repeat);
  }

  public void AddCronTrigger(TriggerInfo tg) throws ParseException, SchedulerException {
    this.ParamSetEncode(tg);
    myScheduler.SchedulerJob(tg.jobName, tg.jobGroup, tg.triggerName, tg.triggerGroup, tg.cronExpression);
  }

  public void UpdateToCronTrigger(TriggerInfo tg) throws SchedulerException, ParseException {
    this.ParamSetEncode(tg);
    myScheduler.ReSchedule(tg.triggerName, tg.triggerGroup, tg.cronExpression);
  }

  public List<TriggerInfo> getExpection(TriggerInfo tg) {
    return dbHelper.GetException(tg.jobName, tg.jobGroup);
  }

  public void ReScheduleJob(TriggerInfo tg) throws SchedulerException {
    this.ParamSetEncode(tg);
    myScheduler.ReSchedule(tg.triggerName, tg.triggerGroup, tg.startTime, tg.endTime, tg.interval, tg.repeat);
  }

  public void UnScheduleJob(TriggerInfo tg) throws SchedulerException {
    this.ParamSetEncode(tg);
    myScheduler.UnScheduleJob(tg.triggerName, tg.triggerGroup);
  }

  /**
   * Applies to every later scheduling call on the shared instance.
   */
  public void SetEncode(String sourceCharSet, String destCharSet) {
    this.sourceCharSet = sourceCharSet;
    this.destCharSet = destCharSet;
  }

  private void ParamSetEncode(TriggerInfo tg) {
    if (sourceCharSet == null || destCharSet == null) {
      return;
    }
    // Only these four identifiers are converted; cronExpression and the times are passed on
    // unchanged.
    tg.jobName = CharSetUtil.transfer(tg.jobName, sourceCharSet, destCharSet);
    tg.jobGroup = CharSetUtil.transfer(tg.jobGroup, sourceCharSet, destCharSet);
    tg.triggerName = CharSetUtil.transfer(tg.triggerName, sourceCharSet, destCharSet);
    tg.triggerGroup = CharSetUtil.transfer(tg.triggerGroup, sourceCharSet, destCharSet);
  }
}
