/*
 * Serves stored file content from the database over HTTP by mapping the request URI to a
 * file_path. init caches the Spring web context. Each GET or POST then fetches the
 * FCKEditorManager bean, loads the newest row for the decoded path and writes its bytes. Files
 * under "/File/" whose type is in the allowed list are sent as downloads. No matching row gives an
 * empty response, and any exception gives a 500 if headers are not yet sent.
 */
package com.iflytek.fckeditor.imageLoad;

import com.iflytek.fckeditor.domain.FileResource;
import com.iflytek.fckeditor.jdbcManager.FCKEditorManager;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fckeditor.handlers.PropertiesLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class LoadImageFromDB extends HttpServlet {
	
	
	
	/**
	 * 日志
	 */
	private final Log logger = LogFactory.getLog(getClass());  
	
	private static final long serialVersionUID = 1L;
	
	
    public FCKEditorManager getFckEditorManager() {
		return fckEditorManager;
	}

	public void setFckEditorManager(FCKEditorManager fckEditorManager) {
		this.fckEditorManager = fckEditorManager;
	}
	//自定义fckEditorManager对象进行数据库操作
		private FCKEditorManager fckEditorManager;
    
	private WebApplicationContext ctx = null;
	
	 /**
     * <p>Initializes the servlet.</p>
     * @throws ServletException 
     */
    public void init(ServletConfig servletConfig) throws ServletException {
    	super.init(servletConfig);	
    	// getRequiredWebApplicationContext throws when no root context is registered, so a
    	// misconfigured application fails when the servlet starts.
    	ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(this
				.getServletContext());		
    }
 
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException, IOException {
    	//获得请求的路径
    	String url =  request.getRequestURI();
    	//从数据库中查询的对象
    	FileResource fileResource = null;
    	ServletOutputStream out = null; 
	    try {
	    	//按 / 拆分请求路径
	    	String[] urlElements = url.split("/");
	    		    	
	    	// For "/ctx/uf/Image/x.jpg" the segments are "", "ctx", "uf", "Image", and the fourth
	    	// is passed as the type. A URI with fewer segments throws here and ends in a 500
	    	// below.
	    	String webName = urlElements[1];
	    	String userFolder = urlElements[2];
	    	String bigType = urlElements[3];
	    	// Cuts off "/ctx/uf": 1+3+1+2 = 7 characters, leaving "/Image/x.jpg", the form of the
	    	// file_path values the connector writes.
	    	String filePath = url.substring(1+webName.length()+1+userFolder.length());

	    	// URLDecoder turns "+" into a space, so a literal plus is first rewritten as %2B to
	    	// survive decoding.
	    	filePath = URLDecoder.decode(filePath.replace("+", "%2B"), "UTF-8");

	    	// The bean is fetched again on every request, replacing the field's value.
	    	fckEditorManager = (FCKEditorManager)ctx.getBean("fckEditorManager");
	    	fileResource = fckEditorManager.getImageContent(filePath, bigType);

		    if (fileResource != null) {
	    		out = response.getOutputStream();
	    		//文件下载
	    		if(logger.isDebugEnabled())
		    		logger.debug("filepath="+fileResource.getParentFilePath());
	    		// Only files whose parent path starts with "/File/" can become downloads; all
	    		// others are written with no content type set here.
	    		if(fileResource.getParentFilePath().startsWith("/File/")){
	    			String type = PropertiesLoader.getFileResourceTypeAllowedExtensions();
	    			if(logger.isDebugEnabled())
			    		logger.debug("type="+type);
	    			if(type != null && !"".equals(type)){
	    				// Pipes on both ends make each extension match whole, e.g. "doc|pdf"
	    				// becomes "|doc|pdf|", so "pdf" matches but "df" does not.
	    				type = "|"+type.toLowerCase()+"|";
	    				if(type.indexOf("|"+fileResource.getFileType().toLowerCase()+"|") != -1){
	    					if(logger.isDebugEnabled())
					    		logger.debug("["+fileResource.getFileType().toLowerCase()+"]下载类型");
		    				response.setContentType("application/octet-stream;charset=GBK");
		    				// The GBK bytes of the name are read as ISO-8859-1, so the header
		    				// carries those bytes unchanged.
		    				response.setHeader("Content-Disposition", "attachment;filename="
				    			     +new String(fileResource.getFileName().getBytes("GBK"),"iso-8859-1"));
	    				}
	    			}
	    		}
	    		// A row with no content is served as zero bytes.
	    		if (fileResource.getContent() == null)
	    			fileResource.setContent(new byte[0]);
	    		out.write(fileResource.getContent());
	    		out.flush();
	    	} 
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	// The status can only be changed while nothing has been committed; after a flush the
	    	// error is only printed.
	    	if (!response.isCommitted())
	    		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    } finally {
	    	if (out != null) {
	    		try {
	    			out.close();
	    		} catch (Exception e) {
	    			;
	    		}
	    	}
	    }
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(request, response);
	}
}
