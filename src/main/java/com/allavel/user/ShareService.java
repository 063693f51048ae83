/*
 * Provides a shared image download helper and declares the account operations each sharing backend
 * must implement, every one taking a username and password per call. downloadFile streams a URL
 * into a local file and returns that file. Subclasses supply posting, following, reposting,
 * commenting, timeline reads and login.
 */
package com.allavel.user;

import com.allavel.common.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import weibo4j.Comment;
import weibo4j.Status;

public abstract class ShareService {

	/**
	 * Creates filepath if it is absent, then overwrites it with the body fetched from imageurl,
	 * sending a referer header with the request. Returns the file on success. On any exception it
	 * prints the stack trace and returns null, and whatever was written so far stays on disk.
	 */
	public File downloadFile(String imageurl, String filepath){	
		Log.v("ShareService", "begin download smallphoto image!");
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{     
			File f = new File(filepath);
			if (!f.exists()) {
				f.createNewFile();
			}
			fos = new FileOutputStream(f);
            URL pngUrl = new URL(imageurl); 
    	    URLConnection connection = pngUrl.openConnection();
    		connection.addRequestProperty("referer", "www.videoshare.example");
    		is = (InputStream) connection.getContent();
		    byte[] buf = new byte[1024];
		    int readLen = 0;
		    for(readLen=is.read(buf);readLen!=-1;readLen=is.read(buf))
		    {
		        fos.write(buf, 0, readLen);
		    }
		    Log.v("ShareService", "download smallphoto image end !");
		    return f;
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}  catch (Exception e) {
    		e.printStackTrace();
    	} finally
    	{
    		try{
    		  if(is!=null) is.close();
    		  if(fos!=null) fos.close();
		    }catch (IOException e)
		    {
		    	e.printStackTrace();
		    }	
    	}		
		return null;
	}

	public abstract String update(String username, String password, ShareContent shareContent);

	public abstract String getUserId(String username, String password);
	
	public abstract String createFriendship(String username, String password, String sharename);
	
	public abstract String createFriend(String username, String password, String username2);

	public abstract int transmitBlog(String username, String password,String comment, String sid, int retcret);

	public abstract List<Status> getRetweet(String username, String password);
	
	public abstract List<Comment> getComments(String username, String password);

	public abstract Comment updateComment(String username, String password,String comment, String statusId, int commentRet);

	public abstract String login(String username, String password);

}
