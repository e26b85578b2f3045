/*
 * Stores the editor's folders and uploaded files as rows through FCKEditorManager, implementing
 * the Connector callbacks. init must run first, because it fetches the manager from the Spring web
 * context and every other method uses it. Each entry's path is the resource type path, then the
 * current folder, then the name. Create and upload calls at the root "/" are redirected into a
 * folder named by getJgbm(), and getFolders creates that folder row when it lists the root. Name
 * clashes on create and upload are settled by probing uniqueBoolean and adding a counter before
 * the row is inserted.
 */
package com.iflytek.fckeditor.imageLoad;

import com.iflytek.fckeditor.domain.FileResource;
import com.iflytek.fckeditor.jdbcManager.FCKEditorManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.fckeditor.connector.Connector;
import net.fckeditor.connector.exception.FolderAlreadyExistsException;
import net.fckeditor.connector.exception.InvalidCurrentFolderException;
import net.fckeditor.connector.exception.InvalidNewFolderNameException;
import net.fckeditor.connector.exception.ReadException;
import net.fckeditor.connector.exception.WriteException;
import net.fckeditor.handlers.ResourceType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ConnectorImpl implements Connector {

	private final Log logger = LogFactory.getLog(getClass());
	/**
	 * Value of file_type that marks a row as a folder; getFiles drops rows with it and getFolders
	 * queries only for it.
	 */
	public final static String FOLDER = "folder";
	/**
	 * File type stored for uploads whose name contains no dot.
	 */
	public final static String OTHERTYPE = "other";
	
	//自定义fckEditorManager对象进行数据库操作
	private FCKEditorManager fckEditorManager;
	 
    /**
     * 建立文件夹，重名时在名称后追加(2)、(3)……
     */
    @Override
    public void createFolder(ResourceType type, String currentFolder, String newFolder) 
    	throws InvalidCurrentFolderException, InvalidNewFolderNameException, FolderAlreadyExistsException, WriteException {
    	// At the root, with getJgbm() returning "3401", currentFolder "/" becomes "/3401/", so the
    	// new folder is created inside that folder.
    	if("/".equals(currentFolder)){
    		currentFolder = "/"+getJgbm()+currentFolder;
    	}
    	String currentFolderPath = type.getPath() + currentFolder ;
    	
    	FileResource imageInfo = new FileResource();
    	//建立的文件名
    	imageInfo.setFileName(newFolder);
    	//机构编码
    	imageInfo.setJgbm(getJgbm());
    	// The name is appended directly to the parent path, which keeps its trailing slash: if the
    	// type path is "/Image", then "/Image" + "/3401/" + "pics" gives "/Image/3401/pics".
    	imageInfo.setFilePath(currentFolderPath + imageInfo.getFileName());
    	//文件夹所在的路径
		imageInfo.setParentFilePath(currentFolderPath);
        // Folder rows have size 0, and the null stream passed to insertFile below makes it store
        // an empty string as content.
        imageInfo.setFileType(FOLDER);
        imageInfo.setFileSize(0L);
    	// The first clash gives "pics(2)", the next "pics(3)"; the suffix is always added to the
    	// original newFolder, so names never grow into "pics(2)(3)".
    	int count = 2;

        if (logger.isDebugEnabled())
        	logger.debug("currentFolderPath="+currentFolderPath+"\n"+type.getPath()+"    "+currentFolder+"      "+imageInfo.getFileName());
    	
	//循环判断是否有此文件夹名
    	while (!fckEditorManager.uniqueBoolean(imageInfo.getFilePath(), type.getName())) {
    		imageInfo.setFileName(newFolder +"("+count+")");
    		imageInfo.setFilePath(currentFolderPath + imageInfo.getFileName());
    		count++;
    	}

	//执行插入数据的方法
	fckEditorManager.insertFile(imageInfo, null, type.getName());
    }

    /**
     * 上传文件到当前文件夹
     * @throws InvalidCurrentFolderException 
     */
    @Override
    public String fileUpload(ResourceType type, String currentFolder, String fileName, InputStream inputStream) 
    	throws InvalidCurrentFolderException, WriteException {

        // Same root redirect as in createFolder, so uploads at the root go into the getJgbm()
        // folder.
        if("/".equals(currentFolder)){
    		currentFolder = "/"+getJgbm()+currentFolder;
    	}
        String currentFolderPath = type.getPath() + currentFolder ;
        FileResource imageInfo = new FileResource();
        //文件下的文件名
        imageInfo.setFileName(fileName);
        //机构编码
        imageInfo.setJgbm(getJgbm());
        //文件路径
        imageInfo.setFilePath(currentFolderPath + imageInfo.getFileName());
        //父路径
        imageInfo.setParentFilePath(currentFolderPath);
        //文件扩展名
        if(fileName.indexOf(".")==-1){
        	// A name without a dot, such as "readme", gets the type "other".
        	imageInfo.setFileType(OTHERTYPE);
        }else{
        	// The extension is the text after the last dot, with its case kept, e.g. "a.b.JPG"
        	// gives "JPG".
        	String[] fileNameParts =fileName.split("\\.");	//按点分割，正则中需转义
        	imageInfo.setFileType(fileNameParts[fileNameParts.length-1]);
        }
       
        if (logger.isDebugEnabled())
    		logger.debug(currentFolderPath+"\n"+fileName+"--"+type.getPath()+"     "+currentFolder+"      "+imageInfo.getFileName());
        //如果文件重名，在文件名后加(2)、(3)……直到不重复
        
        int index = fileName.lastIndexOf("."+imageInfo.getFileType());
		//去掉后缀名的文件名
		String fileNameSub = fileName;
		// For "a.b.JPG", lastIndexOf(".JPG") is 3 and the stem is "a.b"; for a name without a dot
		// the index is -1, so the whole name is the stem and no extension is added back.
		if(index != -1){
			fileNameSub = fileName.substring(0, index);
		}
		// A clash turns "a.b.JPG" into "a.b(2).JPG" and then "a.b(3).JPG", and "readme" into
		// "readme(2)".
		int count = 2;
		while (!fckEditorManager.uniqueBoolean(imageInfo.getFilePath(), type.getName())) {
			//注意fileName不能动，因为重名一次就会修改一次，那么就一直在累加
			imageInfo.setFileName(fileNameSub+"("+count+")"+(index != -1 ? "."+imageInfo.getFileType() : ""));
			imageInfo.setFilePath(currentFolderPath + imageInfo.getFileName());
			count++;
		}
		
		// The stream is handed to insertFile, which takes both the stored content and the size
		// from it.
		fckEditorManager.insertFile(imageInfo, inputStream, type.getName());
        // Returns the name actually stored, which differs from fileName after a clash.
        return imageInfo.getFileName();
    } 
    
    /**
     * 获得 type.getPath() + currentFolder 的子文件，不包括文件夹 
     */
	@Override
	public List<Map<String, Object>> getFiles(ResourceType type, String currentFolder) throws InvalidCurrentFolderException,
			ReadException {
		// There is no root redirect here, so "/" lists the direct children of the type path
		// itself.
		String currentFolderPath = type.getPath() + currentFolder ;
		
        if(logger.isDebugEnabled())
        	logger.debug("getFiles().currentFolderPath="+currentFolderPath);
        
    	// A null type returns children of every file_type; folders are filtered out in the loop
    	// below.
    	List<FileResource> list = fckEditorManager.getFileListByParent(currentFolderPath, null, type.getName());		
		List<FileResource> needList = new ArrayList<FileResource>();
		List<Map<String, Object>> fileList = new ArrayList<Map<String,Object>>();
		// An empty or null result gives an empty list, never null.
		if (list != null && list.size() != 0) {
			// 剔除 文件夹
			for (FileResource dBInfo : list) {
				if (!FOLDER.equals(dBInfo.getFileType()))
					needList.add(dBInfo);
			}
			for (FileResource fileInfo : needList) {
				// Each entry carries just two keys, "name" and "size", taken from the row.
				Map<String, Object> fileMap = new HashMap<String, Object>(2);
				fileMap.put("name", fileInfo.getFileName());
				fileMap.put("size", fileInfo.getFileSize());
				fileList.add(fileMap);
			}
		}
        return fileList;
	}

	/**
     * 获得  type.getPath() + currentFolder下的子文件夹
     */
	@Override
	public List<String> getFolders(ResourceType type, String currentFolder) throws InvalidCurrentFolderException,
			ReadException {
		String currentFolderPath = type.getPath() + currentFolder ;
        if(logger.isDebugEnabled())
        	logger.debug("getFolders().currentFolderPath="+currentFolderPath+",currentFolder="+currentFolder+"  FOLDER="+FOLDER+"   "+type.getName());
        
        // Listing the root makes sure the getJgbm() folder row exists directly under the type
        // path, so the folder that root uploads are redirected into appears in the listing.
        if("/".equals(currentFolder)){//根目录下没有机构目录时创建
	        if(fckEditorManager.getJgbm()!=null && !"".equals(fckEditorManager.getJgbm())){
	         	int row = fckEditorManager.validatorFolders(fckEditorManager.getJgbm(), currentFolderPath, FOLDER);
	            if(row==0){
	            	FileResource fr = new FileResource();
					fr.setFileName(fckEditorManager.getJgbm());
					// With type path "/Image/" and code "3401", the path becomes "/Image/3401".
					fr.setFilePath(currentFolderPath + fckEditorManager.getJgbm());
					fr.setFileSize(0L);
					fr.setFileType(FOLDER);
					fr.setParentFilePath(currentFolderPath);
					fr.setScxfbz("0");
					fr.setJgbm(getJgbm());
					fckEditorManager.createFolders(fr);
	            }
        	}
    	}
        
	        
		// Only rows whose file_type is "folder" are read, and only their names are returned.
		List<FileResource> list = fckEditorManager.getFileListByParent(currentFolderPath, FOLDER, type.getName());
		List<String> needList = new ArrayList<String>();
        if(list != null && list.size()!=0){
        	for(FileResource fileInfo: list){
        		needList.add(fileInfo.getFileName());
        	}
        }
        return needList;
	}
	
    /**
     * 从Spring上下文中获取fckEditorManager对象.
     * 
     * @see Connector#init(ServletContext)
     */
	public void init(ServletContext servletContext) throws Exception {

		// Looks up the bean named "fckEditorManager" in the root Spring context; this has to
		// finish before any other method is called.
		WebApplicationContext ctx = WebApplicationContextUtils
			.getWebApplicationContext(servletContext);
		
		fckEditorManager = (FCKEditorManager) ctx.getBean("fckEditorManager");
	}

	/**
	 * The manager cuts its code to the first four characters when it is longer than three.
	 */
	public String getJgbm() {
		return fckEditorManager.getJgbm();
	}
}
