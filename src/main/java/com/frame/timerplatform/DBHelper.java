/*
 * Reads Quartz's own tables, and reads and writes a per-trigger status table, QRTZ_EXCEPTION.
 * Trigger reads join qrtz_triggers with the simple and cron trigger tables, and job reads come
 * from qrtz_job_details. Each call opens its own connection from Quartz's connection manager and
 * closes everything in a finally block. Text going to the database passes through sqlEcode and
 * text coming back passes through getStringEcode; both convert between sourceCharSet and dbCharSet
 * only when dbCharSet is set. An SQLException is logged and swallowed, so readers return whatever
 * list they had built so far and writers return normally.
 */
package com.frame.timerplatform;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.utils.DBConnectionManager;

/**
 *  SQL Helper类
 *
 */
public class DBHelper {

    /**
     * Shared by every instance; used for all swallowed SQL and host-lookup errors.
     */
    public static Logger log=Logger.getLogger(DBHelper.class);
    
    /***
	 * 源数据编码
	 */
	public String sourceCharSet="UTF-8";
	
	/***
	 * 数据库编码
	 */
	public String dbCharSet;
	
	/**
	 * Looks up the data source registered under this name in Quartz's DBConnectionManager; every
	 * caller here closes the connection it receives.
	 */
	protected Connection GetConnection() throws SQLException
	{
		return DBConnectionManager.getInstance().getConnection("myDS");
	}
	
	
	/**
	 * 根据TriggerName 和TriggerGroup查询异常 
	 * @param triggerName
	 * @param triggerGroup
	 * @return
	 */
	public  List<TriggerInfo> GetException(String triggerName,  String triggerGroup)
	{
		Connection conn = null;
		PreparedStatement state = null;
		ResultSet rs = null;
		
		// Returned even when the query fails, so an empty list can mean either no rows or an
		// error.
		List<TriggerInfo> list = new ArrayList<TriggerInfo>();
		try {
			
			conn = GetConnection();
			// The SQL text itself is converted too, not just the bound values.
			state = conn.prepareStatement(sqlEcode("SELECT TRIGGERNAME,TRIGGERGROUP,JOB_EXCEPTION FROM QRTZ_EXCEPTION WHERE " +
					"TRIGGERNAME=? AND TRIGGERGROUP=?"));
			// String.valueOf turns a null name into the text "null", so it matches rows holding
			// that literal text, not SQL NULL.
			state.setString(1, sqlEcode(String.valueOf(triggerName)));
			state.setString(2, sqlEcode(String.valueOf(triggerGroup)));
			rs = state.executeQuery();
			while (rs.next()) {
				// Only the name, group and exception fields are filled; the job and time fields
				// stay unset.
				TriggerInfo tm = new TriggerInfo();
				tm.triggerName = getStringEcode(rs.getString("TRIGGERNAME"));
				tm.triggerGroup = getStringEcode(rs.getString("TRIGGERGROUP"));
				tm.Exception = getStringEcode(rs.getString("JOB_EXCEPTION"));
				list.add(tm);
			}
			
		}  catch (SQLException e) {
			
			log.error(e);
			e.printStackTrace();
		}finally
		{
			try {
				// Closed in the reverse order of opening.
				if(rs!=null) rs.close();
				if(state!=null) state.close();
				if(conn!=null) conn.close();
				} catch (SQLException e) {
					log.error(e);
					e.printStackTrace();
				}
			
		}
		return list;
	}
	
	/**
	 * 查询所有数据
	 * @return
	 */
	public  List<TriggerInfo> GetALLData() {
		
		StringBuffer cmd = new StringBuffer();
		// The LEFT JOINs keep every trigger; columns from the table that does not match its type
		// come back NULL, for example CRON_EXPRESSION for a simple trigger.
		cmd.append("SELECT JOB_NAME,JOB_GROUP,A.TRIGGER_NAME,A.TRIGGER_GROUP,PREV_FIRE_TIME,NEXT_FIRE_TIME,");
		cmd.append("START_TIME,END_TIME,TRIGGER_TYPE,TRIGGER_STATE,REPEAT_INTERVAL,CRON_EXPRESSION ");
		cmd.append("FROM qrtz_triggers A LEFT JOIN qrtz_simple_triggers B ON A.`TRIGGER_NAME`=B.`TRIGGER_NAME` AND A.`TRIGGER_GROUP`=B.`TRIGGER_GROUP` ");
        cmd.append("LEFT JOIN qrtz_cron_triggers C ON A.`TRIGGER_NAME`=C.`TRIGGER_NAME` AND A.`TRIGGER_GROUP`=C.`TRIGGER_GROUP`");
		return this.GetData(cmd.toString());
         
	}

	/**
	 * 获取错误的调度信息
	 * @return
	 */
	public List<TriggerInfo> GetErrorData() {
		
		StringBuffer cmd = new StringBuffer();
		cmd.append("SELECT JOB_NAME,JOB_GROUP,A.TRIGGER_NAME,A.TRIGGER_GROUP,PREV_FIRE_TIME,NEXT_FIRE_TIME,");
		cmd.append("START_TIME,END_TIME,TRIGGER_TYPE,TRIGGER_STATE,REPEAT_INTERVAL,CRON_EXPRESSION ");
		cmd.append("FROM qrtz_triggers A LEFT JOIN qrtz_simple_triggers B ON A.`TRIGGER_NAME`=B.`TRIGGER_NAME` AND A.`TRIGGER_GROUP`=B.`TRIGGER_GROUP` ");
        cmd.append("LEFT JOIN qrtz_cron_triggers C ON A.`TRIGGER_NAME`=C.`TRIGGER_NAME` AND A.`TRIGGER_GROUP`=C.`TRIGGER_GROUP` ");
		// Narrows the same join to triggers in the COMPLETE state.
		cmd.append("WHERE TRIGGER_STATE='COMPLETE'");
		return this.GetData(cmd.toString());
	}
	
	/***
	 * 获取job 信息
	 * 
	 * @return
	 */
	public List<JobInfo> GetJobGroup()
	{
		String cmd="SELECT JOB_GROUP,JOB_NAME FROM qrtz_job_details";		
		return this.GetJob(cmd);
	}
	
	/***
	 * 根据JobGroup获取JobName
	 * @return
	 */
	public List<JobInfo> GetJobNameByGroup(String jobGroup)
	{
		String cmd="SELECT JOB_GROUP,JOB_NAME FROM qrtz_job_details where JOB_GROUP=?";
		// Both the statement and the group value are converted before GetJob binds the value.
		return this.GetJob(sqlEcode(cmd), sqlEcode(String.valueOf(jobGroup)));
	}
	
	/**
	 * 执行查询, params 为已转码的查询参数
	 */
	private List<JobInfo> GetJob(String cmd, String... params)
	{
		Connection conn = null;
		PreparedStatement state = null;
		ResultSet rs = null;
		
		List<JobInfo> list = new ArrayList<JobInfo>();
		try {
			
			conn = GetConnection();
			state = conn.prepareStatement(cmd);
			// Values bind in order to the 1-based placeholders; GetJobGroup passes none, so the
			// loop is skipped.
			for (int i = 0; i < params.length; i++) {
				state.setString(i + 1, params[i]);
			}
			rs = state.executeQuery();
			while (rs.next()) {
				JobInfo job=new JobInfo();
			
				job.jobName = getStringEcode(rs.getString("JOB_NAME"));
				job.jobGroup = getStringEcode(rs.getString("JOB_GROUP"));
				list.add(job);
			}
		}  catch (SQLException e) {
			
			log.error(e);
			e.printStackTrace();
		}finally
		{
			try {
				if(rs!=null) rs.close();
				if(state!=null) state.close();
				if(conn!=null) conn.close();
				} catch (SQLException e) {
					log.error(e);
					e.printStackTrace();
				}
			
		}
		return list;
	}
	
	/**
	 * Runs a parameterless query with a plain Statement and expects the twelve columns selected by
	 * GetALLData and GetErrorData.
	 */
	private  List<TriggerInfo> GetData(String cmd)
	{
		Connection conn = null;
		Statement state = null;
		ResultSet rs = null;
		
		List<TriggerInfo> list = new ArrayList<TriggerInfo>();
		try {
			
			conn = GetConnection();
			state = conn.createStatement();
			rs = state.executeQuery(cmd);
			while (rs.next()) {
				TriggerInfo tm = new TriggerInfo();
				tm.jobName = getStringEcode(rs.getString("JOB_NAME"));
				tm.jobGroup = getStringEcode(rs.getString("JOB_GROUP"));
				tm.triggerName = getStringEcode(rs.getString("TRIGGER_NAME"));
				tm.triggerGroup = getStringEcode(rs.getString("TRIGGER_GROUP"));
				// getLong returns 0 for SQL NULL, so a missing fire time becomes a Date at the
				// epoch rather than null.
				tm.prevTime = new Date(rs.getLong("PREV_FIRE_TIME"));
				tm.nextTime = new Date(rs.getLong("NEXT_FIRE_TIME"));
				tm.startTime = new Date(rs.getLong("START_TIME"));
				// Unlike the other times, an END_TIME of 0 (no end set) is mapped to null.
				tm.endTime = rs.getLong("END_TIME")==0 ? null :new Date(rs.getLong("END_TIME"));
				tm.triggerType = getStringEcode(rs.getString("TRIGGER_TYPE"));
				tm.triggerState = getStringEcode(rs.getString("TRIGGER_STATE"));
				// cron 触发器没有 REPEAT_INTERVAL, 此时为 0
				tm.interval = rs.getLong("REPEAT_INTERVAL");				
				tm.cronExpression = getStringEcode(rs.getString("CRON_EXPRESSION"));				
				list.add(tm);
			}
		}  catch (SQLException e) {
			
			log.error(e);
			e.printStackTrace();
		}finally
		{
			try {
				if(rs!=null) rs.close();
				if(state!=null) state.close();
				if(conn!=null) conn.close();
				} catch (SQLException e) {
					log.error(e);
					e.printStackTrace();
				}
			
		}
		return list;
	}
	
	/**
	 * 向QRTZ_EXCEPTION表写入异常数据
	 * @param triggerName
	 * @param triggerGroup
	 * @param exception
	 * @param status
	 */
	public void insertException(String triggerName, String triggerGroup,String exception, int status) {
		
	    // The four placeholders are filled in the order of the params list below.
	    String cmd = "INSERT INTO QRTZ_EXCEPTION(TRIGGERNAME,TRIGGERGROUP,JOB_EXCEPTION,JOB_STATUS) VALUES(?,?,?,?)";
	    List<Object> params = new ArrayList<Object>();
	    params.add(sqlEcode(String.valueOf(triggerName)));
	    params.add(sqlEcode(String.valueOf(triggerGroup)));
	    // The stored text is the host IP, a newline, the timestamp as yyyy-MM-dd HH:mm:ss, a
	    // newline, then the message. If the IP lookup fails, GetLocalIp returns "" and the text
	    // starts with a newline.
	    params.add(sqlEcode(GetLocalIp() + "\n" +  dateFormat(new Date()) + "\n" +  exception));
	    // Kept as an Integer and bound with setObject, so it skips character conversion.
	    params.add(status);
		
		insertException(sqlEcode(cmd), params);
	}

	private String dateFormat(Date date)
	{
		// A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
		// not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(date);
	}
	
	/***
	 * 更新QRTZ_EXCEPTION表
	 * 
	 * @param triggerName
	 * @param triggerGroup
	 * @param exception
	 * @param status
	 * @param runTime
	 */
	public void updateException(String triggerName, String triggerGroup,String exception, int status,long runTime)
	{
		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		// The numeric status and run time go straight into the SQL text; only strings are bound as
		// parameters.
		sb.append("UPDATE QRTZ_EXCEPTION SET JOB_STATUS=" + status);			

		if (runTime >= 0) // -1情况下,不更新
		{
			// For example, status 0 and runTime 1500 give "UPDATE QRTZ_EXCEPTION SET
			// JOB_STATUS=0,JOBRUNTIME=1500 WHERE ...".
			sb.append(",JOBRUNTIME=" + runTime);
		}
		// An empty string keeps the stored exception text. A null is not equal to "", so it is
		// written as the prefix followed by "null".
		if (!"".equals(exception)) {
			sb.append(" ,JOB_EXCEPTION=?");
			// Added before the name and group so the list order matches the placeholder order in
			// the finished statement.
			params.add(sqlEcode(GetLocalIp() + "\n" + dateFormat(new Date()) + "\n" + exception));
		}
		sb.append( " WHERE TRIGGERNAME=? AND TRIGGERGROUP=?");
		params.add(sqlEcode(String.valueOf(triggerName)));
		params.add(sqlEcode(String.valueOf(triggerGroup)));

		insertException(sqlEcode(sb.toString()), params);
	}	

	/**
	 * 执行更新语句, params 按顺序绑定到占位符
	 */
	private void insertException(String cmd, List<Object> params) {

		Connection conn = null;
		PreparedStatement state = null;
		
		try {
			conn = GetConnection();
			state = conn.prepareStatement(cmd);
			// setObject lets String and Integer values share one list.
			for (int i = 0; i < params.size(); i++) {
				state.setObject(i + 1, params.get(i));
			}
			// The row count is not checked, so an update for a trigger with no QRTZ_EXCEPTION row
			// changes nothing and reports nothing.
			state.execute();
		}catch (SQLException e) {
			
			log.error(e);
			e.printStackTrace();	
		}			
		finally
		{
			try {
				if(state!=null) state.close();
				if(conn!=null) conn.close();
	
				} catch (SQLException e) {
					log.error(e);
					e.printStackTrace();
				}
			
		}		
	}
	
	
	/****
	 * 数据转码
	 * @param data
	 * @return
	 */
	private String getStringEcode(String data)
	{
		// dbCharSet has no default and stays null until a caller assigns it; while null, text
		// passes through unchanged.
		if(dbCharSet!=null)
		{
			// Converts from dbCharSet to sourceCharSet, the reverse of sqlEcode.
			return CharSetUtil.transfer(data, dbCharSet, sourceCharSet);
		}
		
		return data;
	}
	
	private String sqlEcode(String sql)
	{
		if(dbCharSet!=null)
		{
			return CharSetUtil.transfer(sql, sourceCharSet, dbCharSet);
		}
		return sql;
	}
	/**
	 * 获取本地IP
	 * @return
	 */
	public  String GetLocalIp() {
		 InetAddress inet = null;
		  
			try {
				inet = InetAddress.getLocalHost();
			}  catch (UnknownHostException e) {
				
				log.error(e);
				e.printStackTrace();
				// Returns "" instead of throwing, so an insert or update still runs without the
				// IP.
				return "";
			} 
 
		return inet.getHostAddress();
       
	}
	
}
