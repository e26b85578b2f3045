/*
 * Performs the database reads and writes for the connector and the content servlet on one table
 * through Spring's JdbcTemplate. Rows describe both folders and files; file_path identifies a row
 * and parent_file_path links it to its folder. Ids come from a sequence named after the table, and
 * upload times are stored as text. The template must be injected before any call; tablename and
 * jgbm are settable properties, and callers use the shortened jgbm as the name of the root folder.
 */
package com.iflytek.fckeditor.jdbcManager;

import com.iflytek.fckeditor.domain.FileResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * 对FCKeditor上传的文件进行的修改
 * 与数据库交互的类
 */

public class FCKEditorManager {
	/**
	  * 日志
	  */
		private final Log logger = LogFactory.getLog(getClass());
		
		
	/**
	 * Injected through setTemplate; every query runs through it.
	 */
	private JdbcTemplate template;
	
	/**
	 * Joined into every SQL string and into the sequence name, e.g. "file_resource_seq".
	 */
	private String tablename = "file_resource";
	
	/**
	 * Empty by default, so getJgbm returns "" until a value is set.
	 */
	private String jgbm = "";
	
	/**
	 * Counts rows that match all three of parent path, type and name; 0 means no such entry
	 * exists.
	 */
	public int validatorFolders(String folderName ,String parentfilepath ,String type){
		return template.queryForInt("select count(*) from " +tablename+ " where parent_file_path=?"
				+ " and file_type=? and file_name=?",
				new Object[]{parentfilepath , type , folderName});
	}
	
	public void insertFile(final FileResource imageInfo, final InputStream inputStream, final String bigType){
		template.update(new PreparedStatementCreator() {
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				// Uses Oracle syntax (sequence nextval, sysdate formatted as yyyymmddhh24miss) and
				// always writes SCXFBZ as '0'. Parameters 1 to 7 are type, name, path, parent,
				// content, size and jgbm.
				String sql = "insert into "+tablename+" (id,file_type,file_name,file_path,"
							+"parent_file_path,content,file_size,UPLOAD_TIME,JGBM,SCXFBZ)"
							+" values ("+tablename+"_seq.nextval,?,?,?,?,?,?,to_char(sysdate,'yyyymmddhh24miss'),?,'0')";
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, imageInfo.getFileType());
				ps.setString(2, imageInfo.getFileName());
				ps.setString(3, imageInfo.getFilePath());
				ps.setString(4, imageInfo.getParentFilePath());
				if(inputStream!=null){
					try {
						// The size and the stream length both come from available() on the
						// caller's stream; the content is read when the statement runs.
						ps.setLong(6, inputStream.available());
						InputStream in = new BufferedInputStream(inputStream);
						ps.setBinaryStream(5,in, inputStream.available());
					} catch (IOException e) {
						return null;
					}
				}else{
					ps.setLong(6, imageInfo.getFileSize());
					// Without a stream the content is an empty string and the size comes from the
					// bean, 0 for folders.
					ps.setString(5, "");
				}
				ps.setString(7, imageInfo.getJgbm());
				return ps;
			}
		});
	}
	
	// 插入文件夹记录
	public void createFolders(final FileResource imageInfo) {
		template.update(new PreparedStatementCreator() {
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				// Same statement as insertFile without a stream: empty content, size from the bean
				// and SCXFBZ '0'.
				String sql = "insert into "+tablename+" (id,file_type,file_name,file_path,"
				+"parent_file_path,content,file_size,UPLOAD_TIME,JGBM,SCXFBZ)"
				+" values ("+tablename+"_seq.nextval,?,?,?,?,?,?,to_char(sysdate,'yyyymmddhh24miss'),?,'0')";
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, imageInfo.getFileType());
				ps.setString(2, imageInfo.getFileName());
				ps.setString(3, imageInfo.getFilePath());
				ps.setString(4, imageInfo.getParentFilePath());
				ps.setString(5, "");
				ps.setLong(6, imageInfo.getFileSize());
				ps.setString(7, imageInfo.getJgbm());
				return ps;
			}
		});
	}
	
	public List<FileResource> getFileListByParent(final String filePath,final String type,final String bigType){
		// A null or empty path returns null without a query; callers check for null.
		if(filePath!= null && !"".equals(filePath)){
			String sql = "select * from "+tablename+" where parent_file_path=?";
			Object[] args = new Object[]{filePath};
			// The type filter is optional; null or empty lists children of every type.
			if(type!=null && !"".equals(type)){
				sql += " and file_type=?";
				args = new Object[]{filePath, type};
			}
			if(logger.isDebugEnabled())
				logger.debug(sql);
			final List<FileResource> data = new ArrayList<FileResource>();
			// The content column is not read, so listings do not load file bytes.
			template.query(sql, args,
					new RowCallbackHandler() {
						public void processRow(ResultSet rs) throws SQLException {
							FileResource info = new FileResource();
							info.setId(rs.getLong("id"));
							info.setFilePath(rs.getString("file_path"));
							info.setFileName(rs.getString("file_name"));
							info.setFileType(rs.getString("file_type"));
							info.setParentFilePath(rs.getString("parent_file_path"));
							info.setFileSize(rs.getLong("file_size"));
							info.setUploadTime(rs.getString("UPLOAD_TIME"));
							info.setJgbm(rs.getString("jgbm"));
							info.setScxfbz(rs.getString("SCXFBZ"));
							data.add(info);
						}
					});
			return data;
		}
		return null;
	}
	
	public FileResource getImageContent(String filePath, String bigType) {

		if(filePath!= null && !"".equals(filePath)){
			// Several rows can share a path; upload times are fixed-width digit strings, so a
			// descending text sort puts the newest first, and that row is returned.
			String sql = "select * from "+tablename+" where file_path =? order by UPLOAD_TIME desc";
			if(logger.isDebugEnabled())
				logger.debug(sql);
			final List<FileResource> list = new ArrayList<FileResource>();
			template.query(sql, new Object[]{filePath},new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					FileResource fi = new FileResource();
					fi.setId(rs.getLong("id"));
					fi.setFileName(rs.getString("FILE_NAME"));
					fi.setFilePath(rs.getString("FILE_PATH"));
					fi.setParentFilePath(rs.getString("PARENT_FILE_PATH"));
					fi.setFileSize(rs.getLong("FILE_SIZE"));
					fi.setFileType(rs.getString("FILE_TYPE"));
					// Loads the whole content into memory.
					fi.setContent(rs.getBytes("CONTENT"));
					fi.setUploadTime(rs.getString("UPLOAD_TIME"));
					fi.setJgbm(rs.getString("jgbm"));
					fi.setScxfbz(rs.getString("SCXFBZ"));
					list.add(fi);
				}
			});
			if (list != null && !list.isEmpty()) {
				return list.get(0);
			}
		}
		return null;
	}	
	
	/**
	 * True only when no row of any type has this path; a null or empty path gives false.
	 */
	public boolean uniqueBoolean(String filePath, String bigType){
		if(filePath!= null && !"".equals(filePath)){
			String sql = "select count(*) count from "+tablename+" where file_path =?";
			int count = template.queryForInt(sql,new Object[]{filePath});
			return count<1;
		}
		return false;
	}
	
	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public JdbcTemplate getTemplate() {
		return template;
	}

	public void setTemplate(JdbcTemplate template) {
		this.template = template;
	}

	public String getJgbm() {
		// E.g. "34010203" gives "3401"; values of four or fewer characters, empty or null are
		// returned unchanged.
		if(jgbm != null && !"".equals(jgbm) && jgbm.length()>3){
			return jgbm.substring(0, 4);
		}
		return jgbm;
	}

	public void setJgbm(String jgbm) {
		this.jgbm = jgbm;
	}
}
