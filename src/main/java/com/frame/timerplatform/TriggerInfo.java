/*
 * Plain mutable holder for a job's identity, its trigger's timing and state, and recorded
 * exception text, passed between callers, TimerInterface and the database helper.
 */
package com.frame.timerplatform;

import java.util.Date;

public class TriggerInfo {
  public String jobName;
  public String jobGroup;
  public String triggerName;
  public String triggerGroup;
  public Date prevTime;
  public Date nextTime;
  public Date startTime;
  public Date endTime;
  public String triggerType;
  public String triggerState;

  public long interval;
  public int repeat;
  public String cronExpression;
  public String Exception;
}
