/*
 * Static helpers for an Android Cocos2d-x game. They check Google Play services availability,
 * invoke a Lua callback once with a string, read an asset into a string, and copy a file from the
 * app's internal files directory to the root of external storage. The methods share no state. I/O
 * failures are printed and turned into a default return value instead of being thrown.
 */
package com.velbedor;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Utils
{
	/**
	 * Returns true only when Play services report SUCCESS. For a user-recoverable error it shows
	 * Google's error dialog on the given activity with request code 0 and returns false; any other
	 * error is logged and also returns false.
	 */
	public static boolean checkPlayServices(Activity activity)
	{
		boolean bSucess = false;
		
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
	        {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 0).show();
	        } 
	        else 
	        {
	            Log.i("AppActivity", "This device is not supported");
	        }
	    }
	    else
	    	bSucess = true;
	    
	    return bSucess;
	}
	
	/**
	 * 调用lua端的回调函数
	 * @param functionID  lua回调函数id
	 * @param param 参数
	 */
	public static void callLuaFunctionWithString(int functionID, String param) {
		// The function id is released right after the single call, so a Lua callback passed here
		// fires once and its id should not be used again.
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionID, param);
		Cocos2dxLuaJavaBridge.releaseLuaFunction(functionID);
	}
	
	/**
	 * 获取assets下的文件内容
	 */
	public static String getFileStringFromAssets(Context context, String filePathName)
	{
		// An empty string is what callers get if the asset cannot be opened or read.
		String fileString = "";
		InputStream is = null;
		try 
		{  
		    is = context.getResources().getAssets().open(filePathName);  
		    ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		    byte[] buffer = new byte[1024];    
		    int len;    
		    while( (len = is.read(buffer)) != -1)    
		    {    
		        baos.write(buffer,0,len);    
		    }   
		    baos.flush();   
		    byte[] byteArray = baos.toByteArray();    
	 		  
		    // ISO-8859-1 maps each byte to exactly one char, so the bytes survive unchanged
		    // whatever the file's real encoding; a multi-byte UTF-8 character shows up as several
		    // chars.
		    fileString = new String(byteArray, "ISO-8859-1");

		    baos.close();  
		    is.close();  
		} 
		catch (IOException e) 
		{  
		    e.printStackTrace();	    
		}  
		finally
		{
		    // Covers the exception path, where the close calls inside the try were never reached.
		    closeQuietly(is);
		}
		
		return fileString;
		
	}
	
	/**
	 * 从临时文件拷贝图片到内存卡
	 */
	public static String copyPhoto(Context context, String originPicture)
	{
		String newPictrue = "";
		if (originPicture != null && originPicture != "")
		{
			// Keeps only the base name: "/a/b/pic.png" gives "pic.png"; with no slash, lastIndexOf
			// returns -1 and the whole string is kept.
			int lastIndex = originPicture.lastIndexOf('/');//图片名字
			newPictrue = originPicture.substring(lastIndex + 1, originPicture.length());//图片信息
		}
		boolean sdExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (newPictrue != "" && sdExist)
		{
			//SD卡根目录
			String storage = Environment.getExternalStorageDirectory() + "/";
			File file = new File(storage);
			//打开文件夹
			if (!file.exists())
			{
				//如果文件夹不存在，则创建一个新的文件夹
				file.mkdirs();
			}
			//将要保存图片的路径
			String newPictruePath = storage + newPictrue;
			
			// Only a file with the same base name in the internal files directory is copied; the
			// directory part of originPicture is not used to find it.
			File fileRoot[] = context.getFilesDir().listFiles();
			for (int i = 0; i < fileRoot.length; i++) 
			{
				if(fileRoot[i].getName().equals(newPictrue))
				{
					System.out.println("文件名："+fileRoot[i].getName());
					FileInputStream fis = null;
					FileOutputStream fos = null;
					File sharefileRoot = context.getFilesDir().listFiles()[i];
				    try
				    {
						fis = new FileInputStream(sharefileRoot);
						fos = new FileOutputStream(newPictruePath);
						// The buffer is as large as the whole file, so the loop normally runs
						// once; an empty file gives a zero-length buffer, read returns 0 and the
						// copy stays empty.
						byte[] buffer = new byte[(int)sharefileRoot.length()];
						while(true)
						{
						    int count = fis.read(buffer);
						    if(count<=0)
						    {
						        break;
						    }
						    fos.write(buffer,0,count);
						}
						fis.close();
						fos.close();
						// Success returns the full external path, while failures and a file that
						// is not found return only the bare name.
						return newPictruePath;
				    }
				    catch (FileNotFoundException e) 
				    {
						e.printStackTrace();
						return newPictrue;
				    } 
				    catch (IOException e)
				    {
						e.printStackTrace();
						return newPictrue;
				    }
				    finally
				    {
						closeQuietly(fis);
						closeQuietly(fos);
				    }

				}
			}
		}
		return newPictrue;
	}
	
	private static void closeQuietly(Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
