/*
 * Acts as a Quartz ConnectionProvider backed by a commons-dbcp BasicDataSource pool. The pool is
 * configured once, in the constructor, from /quartz.properties on the classpath. initialize reads
 * the data source name from org.quartz.jobStore.dataSource, then builds each key as
 * org.quartz.dataSource.<name>.<setting>. The stored password is passed through
 * MD5Pass.DecryptString before use.
 */
package com.frame.timerplatform;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.PropertiesParser;

/**
 * 获取Jdbc connection的工厂类
 */
public class MyConnection implements ConnectionProvider {
	private BasicDataSource datasource = null;
	private String url;
	private String user;
	private String password;
	private int maxConnections;
	private String driver;
	private PropertiesParser pro;

	/**
	 * InitProperties must run before initialize, since initialize reads through pro.
	 */
	public MyConnection() throws Exception
	{
		datasource = new BasicDataSource();
		InitProperties();
		initialize();

	}
	
	/**
	 * 查找读取quartz.properties配置文件
	 * @throws IOException
	 */
	public void InitProperties() throws IOException
	{		
		// Resolved from the classpath root; a missing file gives null, and load then throws.
		InputStream in=getClass().getResourceAsStream("/quartz.properties");  		
		Properties props = new Properties();  
		props.load(in); 
		pro=new PropertiesParser(props);				
		in.close();
	}	
	/**
	 * The setters only store fields; initialize reads the properties file, so values set here
	 * never reach the pool.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setMaxConnections(int max) {
		this.maxConnections = max;
	}

	public int maxConnection() {
		return maxConnections;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getDriver() {
		return driver;
	}

	public void initialize() throws Exception {
		// For example, a value of qz makes the driver key org.quartz.dataSource.qz.driver.
		String  data=pro.getStringProperty("org.quartz.jobStore.dataSource");
		datasource.setDriverClassName(pro.getStringProperty("org.quartz.dataSource."+data+".driver"));
		datasource.setUrl(pro.getStringProperty("org.quartz.dataSource."+data+".URL"));
		datasource.setUsername(pro.getStringProperty("org.quartz.dataSource."+data+".user"));
		datasource.setPassword(Decode(data));
		// Caps how many pooled connections can be active at once.
		datasource.setMaxActive(pro.getIntProperty("org.quartz.dataSource."+data+".maxConnections"));
		
	}

	public BasicDataSource getDataSource() {
		return datasource;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return datasource.getConnection();
	}

	@Override
	public void shutdown() throws SQLException {
		datasource.close();
	}
	
	public String  Decode(String data) throws Exception
	{
		String password=pro.getStringProperty("org.quartz.dataSource."+data+".password");
		// Any exception from decoding propagates out of initialize and the constructor.
		return MD5Pass.DecryptString(password);
	}
}
