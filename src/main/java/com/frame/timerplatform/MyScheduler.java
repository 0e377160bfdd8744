package com.frame.timerplatform;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 *  封装Scheduler
 */
public class MyScheduler {
	
	
	/**
	 * Stays null until CreateScheduler is called, and every other method here needs it.
	 */
	private   Scheduler scheduler;
	
	
	/**
	 * 创建调度器
	 * @throws SchedulerException
	 */
	public Scheduler CreateScheduler() throws SchedulerException
	{
		// Returns the default scheduler built from quartz.properties.
		scheduler = StdSchedulerFactory.getDefaultScheduler(); 
		return scheduler;
		
	}
	/**
	 * 停止调度器
	 * @throws SchedulerException
	 */
	public void ShutDown() throws SchedulerException
	{
		// true waits for running jobs to finish before returning.
		scheduler.shutdown(true);
	}
	
	/**
	 * 根据TriggerName和TriggerGroup来重新调度
	 * @param triggerName
	 * @param triggerGroupName
	 * @throws SchedulerException
	 */
	public void ReSchedule( String triggerName,String triggerGroupName) throws SchedulerException
	{
		// Replaces the trigger with its own stored definition under the same name.
		Trigger tg = scheduler.getTrigger(triggerName, triggerGroupName);
		scheduler.rescheduleJob(triggerName, triggerGroupName, tg); 		
	}
	
	/**
	 * 重新调度
	 * @param triggerName
	 * @param triggerGroupName
	 * @param interval
	 * @throws SchedulerException
	 */
	public void  ReSchedule( String triggerName, String triggerGroupName, long interval) throws SchedulerException
	{
		// Repeats forever; the old start and end times are not carried over.
		Trigger tg=this.setTriggerForUpdate(triggerName, triggerGroupName, interval, SimpleTrigger.REPEAT_INDEFINITELY);
		scheduler.rescheduleJob(triggerName, triggerGroupName, tg);
	}
	
	/**
	 * 重新调度
	 * 
	 * @param triggerName
	 * @param triggerGroupName
	 * @param cronExpression
	 * @throws SchedulerException
	 * @throws ParseException
	 */
	public void  ReSchedule( String triggerName, String triggerGroupName, String cronExpression) throws SchedulerException, ParseException
	{
		 // The trigger must already exist, since its job name and group are copied from it.
		 Trigger trigger = scheduler.getTrigger(triggerName, triggerGroupName);
		 // Only the job binding is kept from the old trigger; every other setting comes from the
		 // new CronTrigger.
		 Trigger tg = new CronTrigger(triggerName, triggerGroupName,cronExpression); 
		 tg.setJobName(trigger.getJobName());
		 tg.setJobGroup(trigger.getJobGroup());
		 
		 scheduler.rescheduleJob(triggerName, triggerGroupName, tg); 
	}
	
	
	private Trigger setTriggerForUpdate( String triggerName, String triggerGroupName,long interval,int repeateCount) throws SchedulerException
	{
		Trigger trigger = scheduler.getTrigger(triggerName, triggerGroupName);
		// Argument order is repeat count, then interval in milliseconds; an interval of 60000
		// fires once a minute.
		Trigger tg = new SimpleTrigger(triggerName,triggerGroupName,repeateCount,interval);
		 tg.setJobName(trigger.getJobName());
		 tg.setJobGroup(trigger.getJobGroup());
		 return tg;
	}
	
	/**
	 *  重新调度
	 * 
	 * @param triggerName
	 * @param triggerGroupName
	 * @param startTime
	 * @param interval
	 * @throws SchedulerException
	 */
	public void ReSchedule( String triggerName,String triggerGroupName,Date startTime,long interval) throws SchedulerException
	{
		Trigger tg=this.setTriggerForUpdate( triggerName,  triggerGroupName, interval, SimpleTrigger.REPEAT_INDEFINITELY);
		tg.setStartTime(startTime);
		scheduler.rescheduleJob(triggerName, triggerGroupName, tg); 
	}
	
	/**
	 * 重新调度
	 * 
	 * @param triggerName
	 * @param triggerGroupName
	 * @param startTime
	 * @param endTime
	 * @param interval
	 * @param repeat
	 * @throws SchedulerException
	 */
	public void ReSchedule( String triggerName,String triggerGroupName,Date startTime,Date endTime,long interval,int repeat) throws SchedulerException
	{
		// repeat counts extra firings: repeat 3 fires four times in total unless endTime comes
		// first.
		Trigger tg=this.setTriggerForUpdate( triggerName,  triggerGroupName, interval, repeat);
		tg.setStartTime(startTime);
		tg.setEndTime(endTime);
		
		scheduler.rescheduleJob(triggerName, triggerGroupName, tg); 
	}	
	
	/**
	 *  重新调度立即执行
	 * 
	 * @param jobName
	 * @param jobGroup
	 * @throws SchedulerException
	 */
	public void  ReScheduleImmiately(String jobName,String jobGroup) throws SchedulerException
	{		
		// Fires the job once now; its triggers stay as they are.
		scheduler.triggerJob(jobName,jobGroup);
	}
		
	/**
	 * 调度Job
	 * 
	 * @param jobName
	 * @param jobGroup
	 * @param triggerName
	 * @param triggerGroup
	 * @param startTime
	 * @param endTime
	 * @param interval
	 * @param repeat
	 * @throws SchedulerException
	 */
	public void SchedulerJob(String jobName,String jobGroup,String triggerName,String triggerGroup,
			Date startTime,Date endTime,long interval,int repeat) throws SchedulerException
	{
		// Argument order is start, end, repeat count, interval.
		Trigger trigger = new SimpleTrigger(triggerName,triggerGroup, startTime,endTime,repeat,interval); 
		SetTriggerForSchedulerJob(jobName, jobGroup, trigger);
	}
	
	
	/**
	 * 调度Job
	 * @param jobName
	 * @param jobGroup
	 * @param triggerName
	 * @param triggerGroup
	 * @param interval
	 * @throws SchedulerException
	 */
	public void SchedulerJob(String jobName,String jobGroup,String triggerName,String triggerGroup,
							 long interval)throws SchedulerException
	{
		// With no start time given, the trigger starts now.
		Trigger trigger = new SimpleTrigger(triggerName,triggerGroup,SimpleTrigger.REPEAT_INDEFINITELY,interval);
		SetTriggerForSchedulerJob(jobName, jobGroup, trigger);
	}
	
	/**
	 * 调度job
	 * @param jobName
	 * @param jobGroup
	 * @param triggerName
	 * @param triggerGroup
	 * @param startTime
	 * @param interval
	 * @throws SchedulerException
	 */
	public void SchedulerJob(String jobName,String jobGroup,String triggerName,String triggerGroup,
			Date startTime,long interval) throws SchedulerException
	{
		// A null end time means the trigger never expires.
		Trigger trigger = new SimpleTrigger(triggerName,triggerGroup,startTime,null,SimpleTrigger.REPEAT_INDEFINITELY,interval);
		SetTriggerForSchedulerJob(jobName, jobGroup, trigger);
	}
	
	
	
	/**
	 * 调度job
	 * @param jobName
	 * @param jobGroup
	 * @param triggerName
	 * @param triggerGroup
	 * @param cronExpression
	 * @throws ParseException
	 * @throws SchedulerException
	 */
	public void SchedulerJob(String jobName,String jobGroup,String triggerName,String triggerGroup,
			 String cronExpression)  throws ParseException, SchedulerException
	{
		Trigger trigger = new CronTrigger(triggerName,triggerGroup,cronExpression);
		SetTriggerForSchedulerJob(jobName, jobGroup, trigger);
	}
	
	/**
	 * 调度Trigger和Job绑定
	 * 
	 * @param jobName
	 * @param jobGroup
	 * @param tg
	 * @throws SchedulerException
	 */
	private void SetTriggerForSchedulerJob(String jobName,String jobGroup,Trigger tg)  throws  SchedulerException
	{
		tg.setJobName(jobName);
		tg.setJobGroup(jobGroup);
		// The job must already be stored in the scheduler, and the trigger name and group must not
		// be in use.
		scheduler.scheduleJob(tg);
	}
	
	
	/**
	 * 取消调度
	 * @param triggerName
	 * @param triggerGroup
	 * @throws SchedulerException
	 */
	public void UnScheduleJob(String triggerName, String triggerGroup) throws SchedulerException
	{
		// Quartz also deletes the job when it is not durable and has no triggers left.
		scheduler.unscheduleJob(triggerName, triggerGroup);
	}
	
	public Scheduler getScheduler() {
		return scheduler;
	}	
}
