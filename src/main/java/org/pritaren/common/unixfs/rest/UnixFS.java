/*
 * Serves a REST API that lets HTTP clients read, create, overwrite, inspect, list and make
 * directories on the server's file system, and report the working directory, using Unix-style
 * paths. Each handler cuts its path out of the request URL with getPath, converts it with
 * toWindowsPath (on Windows the first segment becomes the drive letter), builds a File, checks
 * existence and type, then acts. Metadata responses are maps built by fileF. Handler failures are
 * rethrown wrapped in a RuntimeException, leaving the HTTP status to Spring's error handling.
 */
package org.pritaren.common.unixfs.rest;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.pritaren.common.unixfs.misc.OS;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;

@RestController
@RequestMapping(value="${org.pritaren.unixfs.api-path:'/'}")
public class UnixFS {
/**
 * Read from the same property as the class-level mapping, so getPath strips the same prefix Spring
 * matched.
 */
@Value("${org.pritaren.unixfs.api-path:'/'}")
private String basePath;
@RequestMapping(value={"fs/cwd","fs/pwd"},method=RequestMethod.GET)
	String cwd(){

		// A File with an empty path resolves to the process's working directory; fromWindowsPath
		// then gives it the Unix-style form that the other endpoints accept.
		final String path=new java.io.File("").getAbsoluteFile().getAbsolutePath();
		return fromWindowsPath(path);
	}
	
	// "C:\dir\file" -> "/C/dir/file" on Windows
	private String fromWindowsPath(String input){
		String path=String.valueOf(input);
		path=FilenameUtils.separatorsToUnix(path);
		if(OS.isWindows()){
			// Keeps the drive letter at index 0 and drops the colon at index 1, which assumes an
			// absolute drive-letter path.
			path="/"+path.charAt(0)+path.substring(2);
		}
		return path;
	}
	// "/C/dir/file" -> "C:\dir\file\" on Windows; the first path segment is the disk letter
	private String toWindowsPath(String input){
		String path=String.valueOf(input);
		if(OS.isWindows()){
			path=FilenameUtils.separatorsToWindows(path);
			// The limit -1 keeps trailing empty segments. A leading slash makes index 0 empty, so
			// index 1 is the drive: "/C/dir/file" splits to ["", "C", "dir", "file"] and becomes
			// "C:\dir\file\". Empty segments from doubled or trailing slashes are skipped below.
			List<String> paths=Arrays.asList(path.split("\\\\",-1));
			// An input without a separator gives a one-element list, so get(1) throws an
			// IndexOutOfBoundsException; callers report that as "wrong windows path" too.
			if(paths.get(1).isEmpty()){
				throw new RuntimeException("no disk letter");
			}
			path=paths.get(1)+":\\";
			for(int i=2;i<paths.size();i++){
				if(!paths.get(i).isEmpty()){
					path+=paths.get(i)+"\\";
				}
			}
		}else{
			path=FilenameUtils.separatorsToUnix(path);
		}
		return path;
	}
	
	@RequestMapping(value="fs/get/**",method=RequestMethod.GET)
	@ResponseBody
	public void cat(HttpServletRequest request,HttpServletResponse response){
		try{
			final String path=getPath(request,"get");		
			String winPath;
			try{
				winPath=toWindowsPath(path);
			}catch(Exception e){
				throw new RuntimeException("wrong windows path",e);
			}             
			final java.io.File file=new  java.io.File(winPath);
			if(!file.exists()){
				throw new RuntimeException("not exists");				
			}
			if(file.isDirectory()){
				throw new RuntimeException("it's a directory");
			}

			// Headers are set before any body byte is written; the file name goes into
			// Content-Disposition unquoted.
			response.setHeader("Content-Type","application/octet-stream");             
			response.setHeader("Content-Disposition","attachment; filename="+file.getName());

			InputStream in=new FileInputStream(file);
			OutputStream out=response.getOutputStream();
			try{
				IOUtils.copy(in, out);
			}finally{
				// The file stream is closed even if copying fails, while the response stream is
				// closed only after a successful copy.
				in.close();
			}
			out.close();
			

		}catch(Exception e){
			throw new RuntimeException(e);
		}
		
		
	}
	
	
	@RequestMapping(value="fs/touch/**",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> touch(HttpServletRequest request){
		try{
			final String path=getPath(request,"touch");		
			String winPath;
			try{
				winPath=toWindowsPath(path);
			}catch(Exception e){
				throw new RuntimeException("wrong windows path",e);
			}             
			final java.io.File file=new  java.io.File(winPath);
			
			// An existing regular file is left as is; only a directory is rejected, and the
			// timestamp is not updated.
			if(file.exists()){
			
				if(file.isDirectory()){
					throw new RuntimeException("it's a directory");
				}
			}else{
				
				// Creates an empty file, along with any missing parent directories.
				FileUtils.touch(file);
				
			}
			
			return fileF(false).apply(file);
			
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		
		
	}
	
	@RequestMapping(value="fs/put/**",method=RequestMethod.POST,consumes="application/octet-stream")
	@ResponseBody
	public Map<String,Object> put(HttpServletRequest request){
		try{
			final String path=getPath(request,"put");		
			String winPath;
			try{
				winPath=toWindowsPath(path);
			}catch(Exception e){
				throw new RuntimeException("wrong windows path",e);
			}             
			final java.io.File file=new  java.io.File(winPath);
			
			if(file.exists()){
			
				if(file.isDirectory()){
					throw new RuntimeException("it's a directory");
				}
			}
			
			OutputStream out;
			
			if(!file.exists()){
				
				out=FileUtils.openOutputStream(file);
				
			}else{
				
				// Deleting and recreating the file means the body fully replaces the old content;
				// openOutputStream also creates missing parents for a new file.
				FileUtils.forceDelete(file);
				FileUtils.touch(file);
				out=FileUtils.openOutputStream(file);
				
			}
			
			try{
				// Copies the raw request body unchanged.
				IOUtils.copy(request.getInputStream(),out);
			}finally{
				out.close();
			}
					
			
			return fileF(false).apply(file);
			
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		
		
	}
	
	
	/**
	 * dirSize chooses whether directories get a recursive size: true for stat and mkdir, false for
	 * ls, touch and put.
	 */
	private Function<File,Map<String,Object>> fileF(boolean dirSize) {        
				return new Function<java.io.File,Map<String,Object>>(){              
                	public Map<String, Object> apply(java.io.File x) {
                    	ImmutableMap.Builder<String,Object> obj=ImmutableMap.builder();
                        obj.put("name",x.getName());
                        try {
							// Symlinks are tested first, so a link to a directory reports
							// "symlink"; a path that is neither a directory nor a file gets no
							// type key, and an exception here omits type rather than failing the
							// response.
							final String type=FileUtils.isSymlink(x)?"symlink":(x.isDirectory()?"directory":(x.isFile()?"file":null));
							if(type!=null){
								obj.put("type",type);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
                        // Letters appear in r, w, x order, e.g. "rw" for a readable, writable,
                        // non-executable file.
                        String access="";
                        if(x.canRead()) access+="r";
                        if(x.canWrite()) access+="w";
                        if(x.canExecute()) access+="x";
                        obj.put("access",access);
                        if(x.isDirectory() && dirSize){
                        	obj.put("size",FileUtils.sizeOfDirectory(x));
                        }else if(x.isFile()){
                        	obj.put("size",FileUtils.sizeOf(x));
                        }
                        // This is the platform's absolute path, not passed through
                        // fromWindowsPath, so on Windows it keeps the drive-colon and backslash
                        // form.
                        obj.put("path", x.getAbsolutePath());
                        // Milliseconds since the epoch, or 0 if the file cannot be read.
                        obj.put("modified",x.lastModified());

                        return obj.build();
                        
                }};
    }
	
	@RequestMapping(value="fs/stat/**",method=RequestMethod.GET)
	@ResponseBody
	public Map<String,Object> stat(HttpServletRequest request,HttpServletResponse response){
			try{
				final String path=getPath(request,"stat");					
				String winPath;
				try{
					winPath=toWindowsPath(path);
				}catch(Exception e){
					throw new RuntimeException("wrong windows path",e);
				}
				final File x=new  java.io.File(winPath);
				if(!x.exists()){
					throw new RuntimeException("not exists");
				}
				return fileF(true).apply(x);
			}catch(Exception e){
				throw new RuntimeException(e);
			}
	}
	
	@RequestMapping(value="fs/ls/**",method=RequestMethod.GET)
	@ResponseBody
	public List<Map<String,Object>> ls(HttpServletRequest request){
		try{
				final String path=getPath(request,"ls");				
				String winPath;
				try{
					winPath=toWindowsPath(path);
				}catch(Exception e){
					throw new RuntimeException("wrong windows path",e);
				}
				final File dir=new java.io.File(winPath);
				if(!dir.exists()){
					throw new RuntimeException("not exists");
				}
				if(!dir.isDirectory()){
					throw new RuntimeException("not a directory");
				}
				final File[] files=dir.listFiles();
				// listFiles returns null when the directory cannot be read or an I/O error occurs.
				if(files==null){
					throw new RuntimeException("not readable");
				}
	           // transform is lazy; toList runs fileF on every entry and returns an immutable
	           // list.
	           return FluentIterable.from(Arrays.asList(files)).transform(fileF(false)).toList();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	
	@RequestMapping(value="fs/mkdir/**",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> mkdir(HttpServletRequest request){
		try{
				final String path=getPath(request,"mkdir");				
				String winPath;
				try{
					winPath=toWindowsPath(path);
				}catch(Exception e){
					throw new RuntimeException("wrong windows path",e);
				}
				final File dir=new java.io.File(winPath);
				// An existing directory is accepted and its stat is returned.
				if(dir.exists() && dir.isFile()){
					throw new RuntimeException("it's a file");
				}
				
				if(!dir.exists()){
					// Creates missing parent directories as well.
					FileUtils.forceMkdir(dir);
				}
				
	           return fileF(true).apply(dir);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	// strips "/<basePath>/fs/<cmd>" from the request path, keeping the path's leading slash
	private String getPath(HttpServletRequest request,String ...cmd){
		final String path=(String) request.getAttribute( HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE );
		// Repeated slashes are collapsed: basePath "/api/" gives "//api//fs", which becomes
		// "/api/fs", and then "/api/fs/ls" after the loop.
		String base=("/"+basePath+"/fs").replaceAll("/+","/");
		for(String s:cmd){
			base+="/"+s;
		}
		// With base "/api/fs/ls", the path "/api/fs/ls/C/dir" yields "/C/dir"; this relies on the
		// path starting with exactly that prefix.
		return path.substring(base.length());		
	}
	
}
