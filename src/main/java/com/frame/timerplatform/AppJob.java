package com.frame.timerplatform;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 *  业务Job
 */
public abstract class AppJob implements Job {	
	/**
	 * Writes status 1 before the job runs, 0 with elapsed milliseconds after success, and 2 with
	 * the exception text on failure.
	 */
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException 
	{
		// The job's name and group are the trigger name and group keys of its status rows.
		String jobName=context.getJobDetail().getName();		
		String jobGroup=context.getJobDetail().getGroup();
		
		try
		{
			TimerInterface.createInstance().insertMessage(jobName, jobGroup, "", 1,-1);
			
			long start = System.currentTimeMillis();				
			ExecuteJob(context);
			
			long end = System.currentTimeMillis();
			long jobRunTime = end - start;	
			TimerInterface.createInstance().insertMessage(jobName, jobGroup,"", 0,jobRunTime);
		}
		catch(Exception e)
		{
			// Also reached when a status write itself throws, not only when ExecuteJob fails.
			TimerInterface.createInstance().insertMessage(jobName, jobGroup,e.toString(), 2,-1);
			throw new JobExecutionException(e);
		}		
	}
	
	
	/**
	 * 业务job需要实现的接口
	 * @param context
	 * @throws Exception
	 */
	public abstract void ExecuteJob(JobExecutionContext context) throws Exception;
	
	/**
	 * 获取本地IP
	 * @return
	 * @throws UnknownHostException
	 */
	public String GetLocalIp() throws UnknownHostException  {
		InetAddress inet = InetAddress.getLocalHost();      
		return inet.getHostAddress();
       
	}
 
}
