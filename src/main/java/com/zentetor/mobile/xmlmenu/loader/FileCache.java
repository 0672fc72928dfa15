/*
 * Keeps menu text files and icon bitmaps fetched from a sensor host in a folder under the app
 * cache directory named after a model and version. getFile and getIcon read from that folder on a
 * hit when caching is on; otherwise they start a background task, tracked in fileDownloads, that
 * downloads over HTTP from the host. Each task removes itself from the list on completion, writes
 * its result into the folder when caching is on, and then calls the callback with the result or
 * with null. setHost must come before any download, and cacheFiles sets the model and version that
 * choose the folder.
 */
package com.zentetor.mobile.xmlmenu.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.zentetor.mobile.FLIRMobileApplication;
import com.zentetor.utils.HttpClientFactory;
import com.zentetor.utils.SafeAsyncTask;
import com.zentetor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FileCache
{
    /**
     * Host part of every download URL; it stays null until setHost is called.
     */
    private String host = null;
    /**
     * Model and version together name the cache folder; both stay null until cacheFiles is given
     * non-empty values.
     */
    private String model = null;
    private String version = null;
    /**
     * Only true after cacheFiles received a non-empty model and version; while false, lookups
     * always download and results are not written.
     */
    private boolean cacheFiles = false;
	/**
	 * Tasks that have been started and have not reached onPostExecute, kept so
	 * cancelPendingDownloads can reach them.
	 */
	private ArrayList<SafeAsyncTask> fileDownloads = new ArrayList<SafeAsyncTask>();
    
    public void setHost(String host)
    {
        this.host = host;
        return;
    }
    
	/**
	 * A hit is read synchronously and delivered on the caller's thread with the text as
	 * message.obj; a miss is delivered later by DownloadFileTask, as a message with the text or as
	 * null on failure.
	 */
	public void getFile(String fileUrl, final Handler.Callback callback)
	{
        String cacheDirectory = getTemporalNexusDirectory();
        // The lookup path is the folder plus "/" plus fileUrl, which matches where the task
        // writes: for "/ui/menu.xml" both give "<folder>//ui/menu.xml", and File collapses the
        // double slash.
        File cacheFile = new File(cacheDirectory + "/" + fileUrl);
        if (cacheFiles && cacheFile.exists())
        {
            if (callback != null)
            {
                Message message = new Message();
                message.obj = Utils.readFileAsString(cacheFile);
                callback.handleMessage(message);
            }
        }
        else
        {
            downloadFile(fileUrl, callback);
        }
        
		return;
	}
	
	/**
	 * Same flow as getFile, but a hit is decoded into a Bitmap and a miss goes to
	 * DownloadIconTask.
	 */
	public void getIcon(String iconUrl, final Handler.Callback callback)
	{
        String cacheDirectory = getTemporalNexusDirectory();
        File cacheFile = new File(cacheDirectory + "/" + iconUrl);
        if (cacheFiles && cacheFile.exists())
        {
            if (callback != null)
            {
                Message message = new Message();
                message.obj = BitmapFactory.decodeFile(cacheFile.getPath());
                callback.handleMessage(message);
            }
        }
        else
        {
            downloadIcon(iconUrl, callback);
        }
        
		return;
	}
    
    /**
     * Empty model or version turns caching off and deletes the folder. The fields are not updated
     * in that branch, so the folder removed is the one named by the previous model and version.
     */
    public void cacheFiles(String model, String version)
    {
        if (model.equals("") || version.equals(""))
        {
            cacheFiles = false;
            removeAllFiles();
        }
        else
        {
            this.model = model;
            this.version = version;
            cacheFiles = true;
        }
        return;
    }
    
    /**
     * Asks every tracked task to cancel, allowing interruption, and then forgets all of them. A
     * task that still reaches onPostExecute removes itself from the already empty list, which
     * changes nothing.
     */
    public void cancelPendingDownloads()
	{
		for (SafeAsyncTask task : fileDownloads)
		{
			task.cancel(true);
		}
		fileDownloads.clear();
	}
    
    /**
     * Deletes the whole folder for the current model and version, including the folder itself.
     */
    public void removeAllFiles()
    {
        String cacheDirectory = getTemporalNexusDirectory();
        
        File directory = new File(cacheDirectory);
        deleteRecursive(directory);
        
        return;
    }
    
    /**
     * With model "A1" and version "2.0" the result is "<app cache dir>/A1-2.0". It returns an
     * empty string when the application context is null.
     */
    private String getTemporalNexusDirectory()
	{
        String hostFolderName = this.model + "-" + this.version;
		String returnValue = "";
		if (FLIRMobileApplication.getInstance().getApplicationContext() != null)
		{
			returnValue = FLIRMobileApplication.getInstance().getApplicationContext().getCacheDir() + "/" + hostFolderName;
		}
		return returnValue;
	}
    
    /**
     * Children are deleted before their parent because File.delete only removes empty directories;
     * listFiles can return null, which the check handles.
     */
    private void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory != null)
        {
            if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null)
            {
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
            }
            fileOrDirectory.delete();
        }
    }
    
    /**
     * The task is added to the tracking list before it starts, so a cancel that comes at any point
     * after this call can reach it.
     */
    private void downloadFile(String fileUrl, final Handler.Callback callback)
    {
        DownloadFileTask downloadFileTask = new DownloadFileTask();
        fileDownloads.add(downloadFileTask);
        String remoteUrl = "http://" + host + fileUrl;
        downloadFileTask.setRemoteUrl(remoteUrl);
        downloadFileTask.setCallback(callback);
        downloadFileTask.safeExecute();
    }
    
    private void downloadIcon(String iconUrl, final Handler.Callback callback)
    {
        DownloadIconTask downloadIconTask = new DownloadIconTask();
        fileDownloads.add(downloadIconTask);
        String remoteUrl = "http://" + host + iconUrl;
        downloadIconTask.setRemoteUrl(remoteUrl);
        downloadIconTask.setCallback(callback);
        downloadIconTask.safeExecute();
    }
    
    /**
     * Downloads one text file through the shared HTTP client and returns it as a String, or null
     * on any failure.
     */
    private class DownloadFileTask extends SafeAsyncTask<Void, Void, String>
	{
        private Handler.Callback callback = null;
        private String remoteUrl = null;
        
        public void setCallback(Handler.Callback callback)
        {
            this.callback = callback;
        }
        
        public void setRemoteUrl(String remoteUrl)
        {
            this.remoteUrl = remoteUrl;
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
            String response = null;
            boolean error = false;
            InputStream inputStreamURL = null;
            StringBuilder stringBuilderURL = new StringBuilder();
            if (this.remoteUrl != null)
            {
                try
                {
                   // 15000 is passed to the client factory; the factory decides what it limits.
                   HttpClient httpClient = HttpClientFactory.getThreadSafeClient(15000);
                   HttpGet httpRequest = new HttpGet(this.remoteUrl);
                   HttpResponse httpResponse = httpClient.execute(httpRequest);
                   
                   // Any status other than 200 counts as failure, and the body stream is closed
                   // right away so the reading step below is skipped.
                   if (!(httpResponse.getStatusLine().getStatusCode() == 200))
                   {
                       error = true;
                   }
                   
                   HttpEntity httpEntity = httpResponse.getEntity();
                   inputStreamURL = httpEntity.getContent();
                   if (error)
                   {
                       inputStreamURL.close();
                   }
                }
                catch (ClientProtocolException exception)
                {
                    error = true;
                }
                catch (IOException exception)
                {
                    error = true;
                }
                catch (Exception exception)
                {
                    error = true;
                }
                
                // Reads the body as UTF-8 line by line and appends "\n" after each line. Line
                // endings therefore become "\n", and the text always ends with "\n" even if the
                // body did not.
                if (!error)
                {
                    try
                    {
                        BufferedReader reader = null;
                        reader = new BufferedReader(new InputStreamReader(inputStreamURL, "UTF-8"));
                        
                        String line = null;
                        
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuilderURL.append(line + "\n");
                        }
                        inputStreamURL.close();
                    }
                    catch (UnsupportedEncodingException exception)
                    {
                        error = true;
                    }
                    catch (IOException exception)
                    {
                        error = true;
                    }
                    catch (Exception exception)
                    {
                        error = true;
                    }
                }
                
                // A non-null response means the request, the status check and the read all
                // succeeded.
                if (!error)
                {
                    response = stringBuilderURL.toString();
                }
            }
            return response;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            
            // Runs after the download, so this task is no longer pending.
            fileDownloads.remove(this);
            
            if (result != null)
            {
                // When caching, the text is saved first and the callback is called only after the
                // write has been tried.
                if (cacheFiles && this.remoteUrl != null)
                {
                    String cacheDirectory = getTemporalNexusDirectory();
                    
                    boolean error = false;
                    File cacheFile = null;
                    try 
                    {
                        cacheFile = new File(cacheDirectory + "/" + Uri.parse(this.remoteUrl).getPath());
                        cacheFile.getParentFile().mkdirs();
                        FileWriter fileWriter = new FileWriter(cacheFile);
                        OutputStreamWriter outputStreamWriter = fileWriter;
                        outputStreamWriter.write(result);
                        outputStreamWriter.close();
                    } 
                    catch (IOException e) 
                    {
                        error = true;
                    }
                    
                    if (!error && callback != null)
                    {
                        Message message = new Message();
                        message.obj = result;
                        
                        callback.handleMessage(message);
                    }
                    // If the write fails, the callback gets null even though the download itself
                    // succeeded.
                    if (error && callback != null)
                    {
                        callback.handleMessage(null);
                    }
                }
                else if (callback != null)
                {
                    Message message = new Message();
                    message.obj = result;
                    
                    callback.handleMessage(message);
                }
            }
            else if (callback != null)
            {
                callback.handleMessage(null);
            }
            return;
        }
	}
    
    /**
     * Downloads one icon and decodes it into a Bitmap, returning null on failure.
     */
    private class DownloadIconTask extends SafeAsyncTask<Void, Void, Bitmap>
    {
        private Handler.Callback callback = null;
        private String remoteUrl = null;
        
        public void setCallback(Handler.Callback callback)
        {
            this.callback = callback;
        }
        
        public void setRemoteUrl(String remoteUrl)
        {
            this.remoteUrl = remoteUrl;
        }
        
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            Bitmap result = null;
            InputStream is = null;
            try
            {
                // Opens the URL directly instead of using the shared HTTP client, and checks no
                // status code. decodeStream returns null for data it cannot decode, and every
                // exception is swallowed, so any failure shows up only as a null result.
                URL url = new URL(this.remoteUrl);
                is = url.openStream();
                result = BitmapFactory.decodeStream(is);
            }
            catch (Exception ex)
            {
            }
            finally
            {
                // Closes the stream on every path, including after a failed decode.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            
            fileDownloads.remove(this);
            
            if (result != null)
            {
                // Same order as in DownloadFileTask: write first, then callback, and null if the
                // write fails.
                if (cacheFiles && this.remoteUrl != null)
                {
                    String cacheDirectory = getTemporalNexusDirectory();
                    
                    boolean error = false;
                    File outFile = null;
                    try
                    {
                        outFile = new File(cacheDirectory + "/" + Uri.parse(this.remoteUrl).getPath());
                        outFile.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(outFile);
                        // The bitmap is stored as PNG. PNG is lossless, so Android ignores the
                        // quality value 85.
                        result.compress(Bitmap.CompressFormat.PNG, 85, out);
                        out.flush();
                        out.close();
                    }
                    catch (IOException e)
                    {
                        error = true;
                    }
                    
                    if (!error && callback != null)
                    {
                        Message message = new Message();
                        message.obj = result;
                        
                        callback.handleMessage(message);
                    }
                    if (error && callback != null)
                    {
                        callback.handleMessage(null);
                    }
                }
                else if (callback != null)
                {
                    Message message = new Message();
                    message.obj = result;
                    
                    callback.handleMessage(message);
                }
            }
            else if (callback != null)
            {
                callback.handleMessage(null);
            }
            return;
        }
    }
}
