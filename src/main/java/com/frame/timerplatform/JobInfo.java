/*
 * Plain holder for one qrtz_job_details row's group and name.
 */
package com.frame.timerplatform;

public class JobInfo {

		/**
		  *JOB_GROUP
		 */
		public String jobGroup;
		
		/**
		 * JOB_NAME
		 */
		public String jobName;
}
