/*
 * Checks whether a newer build is available and manages a list of server-driven notification
 * items. checkUpdate loads or creates the binary config file under mSysPath into softConfig. It
 * then starts a background thread that fetches a small XML file into the shared downBuffer. When
 * the fetch finishes, mHandler parses that file into webConfig on its looper thread and merges the
 * items into softConfig, saving them when they change. It then either shows the update prompt or
 * runs checkAD. Accepting the prompt opens a progress dialog and a download thread that reports
 * progress and completion back through mHandler, which installs the package. mSysPath and
 * mMainHandler must be assigned by the caller before checkUpdate, readConfig or checkAD use them.
 */
package com.miletia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateManager 
{  
    /**
     * Address of the XML config fetched by downloadShortFileThread and read by parseXml.
     */
    private static final String sWebConfig = "http://www.update-server.example/download/config.xml";
	
    /**
     * What codes posted to mHandler: progress tick, package download complete, and config fetch
     * complete.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_SHORT_FINISH = 3;
    
    /**
     * CFG_VER is the file-format number written into the config header, and checkUpdate resets any
     * file claiming a newer format; VER is this build's version, compared with the server's
     * version and must-update value.
     */
    private static final int CFG_VER = 100;
    private static final int VER = 110;
    
    /**
     * Sizes downBuffer, and the fetch thread ignores a response whose declared length is this
     * value or more.
     */
    private static final int MAX_SHORT_FILE_LENGTH = 32000;
    
    /**
     * Written by the download thread and read later by installApk on the handler thread.
     */
    private String mSavePath;
    /**
     * Directory holding miletia.cfg; it must be set before checkUpdate or writeConfig run.
     */
    public String mSysPath;
    /**
     * Percentage written by the download thread and read by the DOWNLOAD case of the handler.
     */
    private int progress;
    /**
     * Set by the Cancel button and checked by the download loop after each written chunk.
     */
    private boolean cancelUpdate = false;
    /**
     * Set to 1 by parseXml when ver-must-update equals VER, which forces the update prompt
     * whatever the version comparison gives.
     */
    public int nMustUpdate = 0;
    /**
     * When 1, a higher server version alone is enough to show the prompt.
     */
    public int nAutoUpdate = 1;
    
    private Context mContext;
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
    
    /**
     * softConfig holds the locally saved items and their visit counters, and webConfig holds what
     * the server sent; parseXml merges the server items into softConfig.
     */
    SpringConfig softConfig = new SpringConfig();
    SpringConfig webConfig = new SpringConfig();
    
    /**
     * Supplied by the caller; readConfig and checkAD post codes to it, with arg1 set to the item
     * index for checkAD.
     */
    Handler mMainHandler = null;
    
    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, so
     * UpdateManager must be built on the UI thread because these cases touch views and dialogs.
     */
    public Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
	            case DOWNLOAD:
	                mProgress.setProgress(progress);
	                break;
	            case DOWNLOAD_FINISH:
	                installApk();
	                break;
	            case DOWNLOAD_SHORT_FINISH:
	            {
	            	// Only the first nDownBytes bytes belong to the latest fetch.
	            	InputStream is = new ByteArrayInputStream(downBuffer,0,nDownBytes);
	            	try{
	            		// A parse error is only logged; webConfig keeps any fields set before the
	            		// failure, and the decision below still runs.
	            		parseXml(is);
	            	}
	            	catch( Exception e ){
	            		e.printStackTrace();
	            	}
	            	// Example: with VER 110 and a server version of 111, the prompt appears; with
	            	// a server version of 110, checkAD runs instead, unless must-update was set.
	            	if((nAutoUpdate == 1 && webConfig.nVer > softConfig.nVer) || nMustUpdate == 1 )// 显示提示对话框
	            		showNoticeDialog();
	            	else checkAD();
	            }
	                break;
	            default:
	                break;
            }
        };
    };
    
    public UpdateManager(Context context) 
    {
    	// Today's date is captured once here, and checkAD's once-per-day rule compares against it;
    	// Calendar.MONTH is zero-based, but it is stored and compared the same way.
    	Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
    	// nTempCount backs the once-per-run frequency mode and is never written to the file, so
    	// each new instance starts with every item unseen for this run.
    	for( int i=0; i<20; i++ ) softConfig.nTempCount[i] = 0;
    	
    	softConfig.nVer = VER;
    	webConfig.nVer = VER;
        mContext = context;
    }
    
    /**
     * Ignores the stream's contents and always returns 0; a null stream only posts code 0x1200 to
     * mMainHandler.
     */
    int readConfig(FileInputStream fis)
    {
    	if( fis == null )
    	{
    		Message msg = new Message();
        	msg.what = 0x1200;
        	mMainHandler.sendMessage(msg);
    	}
    	return 0;
    }
    
    /**
     * Rebuilds the config file from softConfig. The layout is a marker int, CFG_VER, VER, name,
     * url and item count, then for each item eight ints and three UTF strings, in the same order
     * checkUpdate reads them. I/O errors are swallowed and the method always returns 0.
     */
    int writeConfig()
    {
    	softConfig.nVer = VER;
    	webConfig.nVer = VER;
    	String fName = mSysPath + "/miletia.cfg";
    	File file = new File(fName);
    	// Deleting first matters because RandomAccessFile in "rw" mode does not truncate, so a
    	// shorter rewrite would otherwise leave stale bytes at the end.
    	if( file.exists() ) file.delete();
    	try
    	{
	    	RandomAccessFile raf = new RandomAccessFile(file,"rw");
	    	
	    	softConfig.sSoftName = "null";
	    	softConfig.sSoftUrl = "null";
	    	raf.writeInt(1816);
	        raf.writeInt(CFG_VER);
	        raf.writeInt(VER);
	        raf.writeUTF(softConfig.sSoftName);
	        raf.writeUTF(softConfig.sSoftUrl);
	        raf.writeInt(softConfig.nAdItemCount);
	        for( int i=0; i<softConfig.nAdItemCount; i++ )
	        {
	        	raf.writeInt(softConfig.nItemId[i]);
	        	raf.writeInt(softConfig.nNotifyMode[i]);
	        	raf.writeInt(softConfig.nFreqMode[i]);
	        	raf.writeInt(softConfig.nCount[i]);
	        	raf.writeInt(softConfig.nVisitCount[i]);
	        	raf.writeInt(softConfig.nLastVisitY[i]);
	        	raf.writeInt(softConfig.nLastVisitM[i]);
	        	raf.writeInt(softConfig.nLastVisitD[i]);
	        	// writeUTF throws NullPointerException for a null string, so each saved item needs
	        	// all three strings set.
	        	raf.writeUTF(softConfig.sMessage[i]);
	        	raf.writeUTF(softConfig.sWebSite[i]);
	        	raf.writeUTF(softConfig.sShortMessage[i]);
	        }
			raf.close();
    	}
		catch(FileNotFoundException e)
		{
		}
		catch( IOException e)
		{
		}
    	return 0;
    }
    
    /**
     * Loads saved state synchronously, then starts the config fetch; the prompt or checkAD runs
     * later, when the handler receives DOWNLOAD_SHORT_FINISH.
     */
    public void checkUpdate()
    {
    	boolean nFExist = false;
    	softConfig.nVer = VER;
    	webConfig.nVer = VER;
    	String fName = mSysPath + "/miletia.cfg";
    	File file = new File(fName);
    	// Existence is tested before opening because "rw" mode creates a missing file.
    	nFExist = file.exists();
    	try
    	{
	    	RandomAccessFile raf = new RandomAccessFile(file,"rw");
	    	if( nFExist == true )
	    	{
	    		// A file too short to hold the header makes readInt throw EOFException, which the
	    		// IOException handler below catches, leaving the defaults in place.
	    		int tcode = raf.readInt();
		    	int tver = raf.readInt();
		    	// A wrong marker or a newer format rewrites only the header in place with zero
		    	// items; any old bytes after it stay, but they are never read because the count is
		    	// 0.
		    	if( tcode != 1816 || tver > CFG_VER )
		    	{
			    	softConfig.sSoftName = "null";
			    	softConfig.sSoftUrl = "null";
			    	softConfig.nAdItemCount = 0;
			    	
		    		raf.seek(0);
		    		raf.writeInt(1816);
			        raf.writeInt(CFG_VER);
			        raf.writeInt(VER);
			        raf.writeUTF(softConfig.sSoftName);
			        raf.writeUTF(softConfig.sSoftUrl);
			        raf.writeInt(softConfig.nAdItemCount);
		    	}
		    	else
		    	{
		    		// Skips the stored VER, which is not used here.
		    		raf.readInt();
		    		softConfig.sSoftName = raf.readUTF();
		    		softConfig.sSoftUrl = raf.readUTF();
		    		softConfig.nAdItemCount = raf.readInt();
		    		for( int i=0; i<softConfig.nAdItemCount; i++ )
		    		{
		    			// Reading stops at the 20 array slots.
		    			if( i == 20 ) break;
		    			softConfig.nItemId[i] = raf.readInt();
		    			softConfig.nNotifyMode[i] = raf.readInt();
		    			softConfig.nFreqMode[i] = raf.readInt();
		    			softConfig.nCount[i] = raf.readInt();
		    			softConfig.nVisitCount[i] = raf.readInt();
		    			softConfig.nLastVisitY[i] = raf.readInt();
		    			softConfig.nLastVisitM[i] = raf.readInt();
		    			softConfig.nLastVisitD[i] = raf.readInt();
		    			softConfig.sMessage[i] = raf.readUTF();
		    			softConfig.sWebSite[i] = raf.readUTF();
		    			softConfig.sShortMessage[i] = raf.readUTF();
		    		}
		    	}
	    	}	
	    	else
	    	{
		    	softConfig.sSoftName = "null";
		    	softConfig.sSoftUrl = "null";
		    	softConfig.nAdItemCount = 0;
		    	
		    	raf.writeInt(1816);
		        raf.writeInt(CFG_VER);
		        raf.writeInt(VER);
		        raf.writeUTF(softConfig.sSoftName);
		        raf.writeUTF(softConfig.sSoftUrl);
		        raf.writeInt(softConfig.nAdItemCount);
	    	}
	    	raf.close();
    	}
    	catch(FileNotFoundException e)
		{
    		// If the file can't be opened or read, the same empty defaults apply, and the fetch
    		// below still starts.
    		softConfig.nVer = VER;
    		webConfig.nVer = VER;
			softConfig.sSoftName = "null";
	    	softConfig.sSoftUrl = "null";
	    	softConfig.nAdItemCount = 0;
		}
		catch( IOException e)
		{
			softConfig.nVer = VER;
    		webConfig.nVer = VER;
			softConfig.sSoftName = "null";
	    	softConfig.sSoftUrl = "null";
	    	softConfig.nAdItemCount = 0;
		}
		
		try
		{
			// Each call increments nDownID; the fetch thread copies its value at the start and
			// stores that copy in nDownedID once it succeeds.
			downUrl = new URL(sWebConfig);
			nDownID++;
			new downloadShortFileThread().start();
		}
		catch( MalformedURLException e )
		{
			
		}
    }
    
    public void parseXml(InputStream input)
    		throws Exception
    {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	// 禁止DOCTYPE,防止外部实体注入;不支持该特性的解析器保持原样
    	try
    	{
    		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    	}
    	catch( ParserConfigurationException e )
    	{
    	}
    	DocumentBuilder builder = factory.newDocumentBuilder();
    	Document document = builder.parse(input);
    	Element root = document.getDocumentElement();
    	// Only direct children of the root are examined; text and whitespace nodes are skipped by
    	// the type check.
    	NodeList tNodeList = root.getChildNodes();
    	int	nTempAdCount = 0;
    	int nTempI = 0, nTempJ = 0;
    	boolean nFindOne = false;
    	boolean nModify = false;
    	for( nTempI = 0; nTempI < tNodeList.getLength(); nTempI++ )
    	{
    		Node child = tNodeList.item(nTempI);
    		if( child.getNodeType() == Node.ELEMENT_NODE )
    		{
    			Element child_element = (Element)child;
    			
    			if( sVersion.equals(child_element.getNodeName()) )
        		{
    				// An empty element has no first child, and non-numeric text makes valueOf
    				// throw; either exception ends parsing, and fields already set stay.
    				String tstr = child_element.getFirstChild().getNodeValue();
    				webConfig.nVer = Integer.valueOf(tstr).intValue();
        		}
    			else if( sName.equals(child_element.getNodeName()) )
    			{
    				String tstr = child_element.getFirstChild().getNodeValue();
    				// File.getName keeps only the last path segment, so "a/b/app.apk" becomes
    				// "app.apk", which is saved directly in mSavePath.
    				webConfig.sSoftName = new File(tstr).getName();
    			}
    			else if( sUrl.equals(child_element.getNodeName()) )
    			{
    				String tstr = child_element.getFirstChild().getNodeValue();
    				webConfig.sSoftUrl = tstr;
    			}
    			else if( sMustUpdate.equals(child_element.getNodeName()) )
    			{
    				int tver = Integer.valueOf(child_element.getFirstChild().getNodeValue()).intValue();
    				// Applies only when the listed version equals this build's VER; nothing here
    				// sets nMustUpdate back to 0.
    				if( tver == VER ) nMustUpdate = 1;
    			}
        		else if( sAd.equals(child_element.getNodeName()) )
        		{
        			if( nTempAdCount >= 20 ) continue;
        			// Item text is seven comma-separated fields: id, message, site, short message,
        			// notify mode, frequency mode and count, such as "5,Hi there,site,Hi,1,0,3".
        			// Fields cannot contain commas, items with fewer than seven fields are
        			// skipped, and fields beyond the seventh are ignored.
        			String temp[] = child_element.getFirstChild().getNodeValue().trim().split(",");
        			
        			if( temp.length >= 7 )
        			{
        				webConfig.nItemId[nTempAdCount] = Integer.valueOf(temp[0]).intValue();
        				webConfig.sMessage[nTempAdCount] = temp[1];
        				webConfig.sWebSite[nTempAdCount] = temp[2];
        				webConfig.sShortMessage[nTempAdCount] = temp[3];
        				webConfig.nNotifyMode[nTempAdCount] = Integer.valueOf(temp[4]).intValue();
        				webConfig.nFreqMode[nTempAdCount] = Integer.valueOf(temp[5]).intValue();
        				webConfig.nCount[nTempAdCount] = Integer.valueOf(temp[6]).intValue();
        				
        				nTempAdCount++;
        			}
        		}
    		}
    	}
    	webConfig.nAdItemCount = nTempAdCount;
    	// The merge has three passes: zero the id of each local item missing from the server,
    	// compact the list, then append new server items with fresh counters. Example: local ids
    	// [3,5] and server ids [5,8] give [0,5], then [5], then [5,8]. Kept items keep their local
    	// fields.
    	if( nTempAdCount > 0 )
    	{
    		for( int i=0; i<softConfig.nAdItemCount; i++ )
        	{
        		nFindOne = false;
        		for( int j=0; j<nTempAdCount; j++ )
        		{
        			if( softConfig.nItemId[i] == webConfig.nItemId[j] )
        			{
        				nFindOne = true;
        				break;
        			}
        		}
        		// An id of 0 marks the slot for removal in the compaction pass.
        		if( nFindOne == false ) softConfig.nItemId[i] = 0;
        	}
        	nTempJ = 0;
        	for( int i=0; i<softConfig.nAdItemCount; i++ )
        	{
        		if( softConfig.nItemId[i] != 0 )
        		{
        			softConfig.nItemId[nTempJ] = softConfig.nItemId[i];
        			softConfig.nNotifyMode[nTempJ] = softConfig.nNotifyMode[i];
        			softConfig.nFreqMode[nTempJ] = softConfig.nFreqMode[i];
        			softConfig.nCount[nTempJ] = softConfig.nCount[i];
        			softConfig.nVisitCount[nTempJ] = softConfig.nVisitCount[i];
        			softConfig.nLastVisitY[nTempJ] = softConfig.nLastVisitY[i];
        			softConfig.nLastVisitM[nTempJ] = softConfig.nLastVisitM[i];
        			softConfig.nLastVisitD[nTempJ] = softConfig.nLastVisitD[i];
        			softConfig.sMessage[nTempJ] = softConfig.sMessage[i];
        			softConfig.sWebSite[nTempJ] = softConfig.sWebSite[i];
        			softConfig.sShortMessage[nTempJ] = softConfig.sShortMessage[i];
        			nTempJ++;
        		}
        		else
        		{
        			nModify = true;
        		}
        	}
        	softConfig.nAdItemCount = nTempJ;
        	for( int i=0; i<nTempAdCount; i++ )
        	{
        		nFindOne = false;
        		for( int j=0; j<softConfig.nAdItemCount; j++ )
        		{
        			if( softConfig.nItemId[j] == webConfig.nItemId[i] )
        			{
        				nFindOne = true;
        				break;
        			}
        		}
        		if( nFindOne == false )
        		{
        			nTempJ = softConfig.nAdItemCount;
        			// Appending stops once all 20 slots are used.
        			if( nTempJ >= 20 ) break;
        			softConfig.nItemId[nTempJ] = webConfig.nItemId[i];
        			softConfig.nNotifyMode[nTempJ] = webConfig.nNotifyMode[i];
        			softConfig.nFreqMode[nTempJ] = webConfig.nFreqMode[i];
        			softConfig.nCount[nTempJ] = webConfig.nCount[i];
        			softConfig.nVisitCount[nTempJ] = 0;
        			softConfig.nLastVisitY[nTempJ] = 0;
        			softConfig.nLastVisitM[nTempJ] = 0;
        			softConfig.nLastVisitD[nTempJ] = 0;
        			softConfig.sMessage[nTempJ] = webConfig.sMessage[i];
        			softConfig.sWebSite[nTempJ] = webConfig.sWebSite[i];
        			softConfig.sShortMessage[nTempJ] = webConfig.sShortMessage[i];
        			softConfig.nAdItemCount++;
        			nModify = true;
        		}
        	}
    	}
    	else
    	{
	    	// A server list with no valid items clears the local list, and the file is rewritten
	    	// only if it held items.
	    	if( softConfig.nAdItemCount != 0 ) nModify = true;
	    	softConfig.nAdItemCount = 0;
    	}
    	// Saving also sets softConfig's name and url to "null", and the download uses webConfig's
    	// name and url.
    	if( nModify == true ) writeConfig();
    }
    
    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() 
    {
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        builder.setMessage("已经发现软件新的版本,是否更新?");
        // 更新
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // 关闭dialog
                        dialog.dismiss();
                        // 显示下载对话框
                        showDownloadDialog("软件下载");
                    }
        });
        // 稍后更新
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // 关闭dialog
                        dialog.dismiss();
                    }
        });
        // The dialog can only be closed with a button; choosing "later" just dismisses it and does
        // not run checkAD.
        builder.setCancelable(false);
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }
    
    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog(String title) 
    {
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        // The layout must contain a ProgressBar with the id update_progress, because the DOWNLOAD
        // case updates it.
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar)v.findViewById(R.id.update_progress);
        builder.setView(v);
        
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	            // 设置取消状态
	            dialog.dismiss();
	            // The download loop stops after its current chunk and sends no finish message, and
	            // the partly written file stays on storage.
	            cancelUpdate = true;
	        }
        });
        builder.setCancelable(false);
        mDownloadDialog = builder.create();
        // mProgress and mDownloadDialog are assigned before the thread starts, because its
        // progress messages and its final dismiss use them.
        mDownloadDialog.show();
        
        // 下载文件
        new downloadApkThread().start();
    }
    /**
     * 安装APK文件
     */
    private void installApk() 
    {
        File apkfile = new File(mSavePath, webConfig.sSoftName);
        // Returns without doing anything if the download left no file at mSavePath under
        // webConfig's name.
        if (!apkfile.exists()) 
        	return;
        
        // 通过Intent安装APK文件
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }
    
    /**
     * 下载apk文件
     */
    private class downloadApkThread extends Thread 
    {
        @Override
        public void run() 
        {
            // Without mounted external storage nothing is downloaded, and only the dialog
            // dismissal at the end runs.
            try 
            {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
                {
                    // 获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    mSavePath = sdpath + "download";
                    URL url = new URL(webConfig.sSoftUrl);
                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();

                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) 
                    {
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, webConfig.sSoftName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    do
                    {   
                        // The progress update is posted before the end check, so the final read of
                        // -1 lowers count by one. Example: length 2048 with reads of 1024, 1024
                        // and -1 gives 50, then 100, then 99. An unknown length of -1 gives a
                        // negative percentage.
                        int numread = is.read(buf);
                        count += numread;
                        // 计算进度条位置
                        progress = (int) (((float) count / length) * 100);
                        // 更新进度
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // Only the end of the stream posts DOWNLOAD_FINISH, which triggers
                        // installApk; a cancel exits through the while condition without it.
                        if (numread <= 0)
                        {   
                            // 下载完成通知安装
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        // 写入文件
                        fos.write(buf,0,numread);
                    } 
                    while (!cancelUpdate);//点击取消就停止下载.
                    fos.close();
                    is.close();
                }
            } 
            catch (MalformedURLException e) 
            { 
            	e.printStackTrace(); 
            } catch (IOException e) 
            { 
            	e.printStackTrace(); 
            }
            // 取消下载对话框显示
            mDownloadDialog.dismiss();
        }
    }
    
    /**
     * Set by checkUpdate before the fetch thread starts.
     */
    URL downUrl;
    
    private class downloadShortFileThread extends Thread 
    {
        @Override
        public void run() 
        {
            try 
            {
                // 创建连接
                	int tdownid = nDownID;
                    // The ID was captured just above, before connecting, so a later checkUpdate
                    // that increments nDownID does not change what this thread records.
                    HttpURLConnection conn = (HttpURLConnection) downUrl.openConnection();
                    conn.connect();
                    
                    // 获取文件大小
                    if( conn.getContentLength() < MAX_SHORT_FILE_LENGTH )
                    {
	                    // 创建输入流
	                    InputStream is = conn.getInputStream();
	
	                    // 循环读取,直到流结束或缓冲区满
	                    int total = 0;
	                    int n;
	                    // Reads until the stream ends or the buffer is full. Example: a 500-byte
	                    // body gives nDownBytes 500. An unknown length of -1 also passes the size
	                    // check above, so the body is cut off at the buffer size.
	                    while( total < downBuffer.length && (n = is.read(downBuffer, total, downBuffer.length - total)) > 0 )
	                    	total += n;
	                    nDownBytes = total;
	                    is.close();
	                    
	                    nDownedID = tdownid;
	                    // The handler reads downBuffer and nDownBytes on its own thread after this
	                    // message.
	                    mHandler.sendEmptyMessage(DOWNLOAD_SHORT_FINISH);
                    }
            } 
            catch (MalformedURLException e) 
            { 
            	e.printStackTrace(); 
            } 
            catch (IOException e) 
            { 
            	e.printStackTrace(); 
            }
        }
    }
    
    int nDownID = 0;
    int nDownedID = 0;
    int nDownBytes = 0;
    /**
     * Written by the fetch thread and read by the DOWNLOAD_SHORT_FINISH case.
     */
    byte downBuffer[] = new byte[MAX_SHORT_FILE_LENGTH];
    
    /**
     * Element names under the root that parseXml recognises.
     */
    static final String sVersion = "version";
    static final String sName = "name";
    static final String sUrl = "url";
    static final String sMustUpdate = "ver-must-update";
    static final String sAd = "aditem";
    
    /**
     * Parallel 20-slot arrays, where index i in every array describes one item and only the first
     * nAdItemCount slots are valid.
     */
    class SpringConfig
    {
    	int nVer;
    	String sSoftName;//最新版本文件名
    	String sSoftUrl;//下载路径
    	int nAdItemCount;//广告项数目
    	int[] nItemId = new int[20];//广告项编号
    	int[] nNotifyMode = new int[20];//通知方式
    	int[] nFreqMode = new int[20];//0:只显示一次 1:每天只显示一次,一天内运行多次也只显示一次 2:每次运行只显示一次
    	int[] nCount = new int[20];
    	/**
    	 * Frequency mode 0 uses it as a shown flag of 0 or 1; mode 1 increments it once per new
    	 * day.
    	 */
    	int[] nVisitCount = new int[20];//通知的当前状态
    	int[] nLastVisitY = new int[20];
    	int[] nLastVisitM = new int[20];
    	int[] nLastVisitD = new int[20];
    	String[] sMessage = new String[20];
    	String[] sWebSite = new String[20];
    	String[] sShortMessage = new String[20];
    	
    	/**
    	 * Per-run shown flag for frequency mode 2; it lives only in memory.
    	 */
    	int[] nTempCount = new int[20];
    }
    
    int mYear;
	int mMonth;
	int mDay;
	
	/**
	 * Shows at most one notice per call. Notify mode 1 shows a toast with the short message, and
	 * modes 2, 3, 4 and 999 post their own code to mMainHandler with the item index. Any other
	 * non-zero mode marks the item as shown without a notice. Only frequency modes 0 and 1 save
	 * the change to the file.
	 */
	public void checkAD()
    {
		// 1:已通知且需保存配置 2:已通知,仅本次运行有效,不保存
		int nWriteCfg = 0;
		for( int i=0; i<softConfig.nAdItemCount; i++ )
		{
			// Notify mode 0 disables the item.
			if( softConfig.nNotifyMode[i] == 0 ) continue;
			switch( softConfig.nFreqMode[i] )
			{
			case 0:
				if( softConfig.nVisitCount[i] == 0 )
				{
					nWriteCfg = 1;
					softConfig.nVisitCount[i] = 1;
					if( softConfig.nNotifyMode[i] == 1 )
					{
						Toast.makeText(mContext, softConfig.sShortMessage[i], Toast.LENGTH_LONG).show();
					}
					else if( softConfig.nNotifyMode[i] == 2 )
					{
						Message msg = new Message();
						msg.what = 0x1201;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 3 )
					{
						Message msg = new Message();
						msg.what = 0x1202;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 4 )
					{
						Message msg = new Message();
						msg.what = 0x1203;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 999 )
					{
						Message msg = new Message();
						msg.what = 0x1299;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
				}
				break;
			case 1:
				// Any difference in day, month or year counts as a new day, so an item shows on
				// its first check each calendar day.
				if( softConfig.nLastVisitD[i] != mDay || softConfig.nLastVisitM[i] != mMonth || softConfig.nLastVisitY[i] != mYear )
				{				
					nWriteCfg = 1;
					softConfig.nLastVisitD[i] = mDay;
					softConfig.nLastVisitM[i] = mMonth;
					softConfig.nLastVisitY[i] = mYear;
					softConfig.nVisitCount[i] ++;
					if( softConfig.nNotifyMode[i] == 1 )
					{
						Toast.makeText(mContext, softConfig.sShortMessage[i], Toast.LENGTH_LONG).show();
					}
					else if( softConfig.nNotifyMode[i] == 2 )
					{
						Message msg = new Message();
						msg.what = 0x1201;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 3 )
					{
						Message msg = new Message();
						msg.what = 0x1202;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 4 )
					{
						Message msg = new Message();
						msg.what = 0x1203;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 999 )
					{
						Message msg = new Message();
						msg.what = 0x1299;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
				}
				break;
			case 2:
				if( softConfig.nTempCount[i] == 0 )
				{
					// Value 2 stops the loop, but it skips saving because nTempCount is not stored
					// in the file.
					nWriteCfg = 2;
					softConfig.nTempCount[i] = 1;
					if( softConfig.nNotifyMode[i] == 1 )
					{
						Toast.makeText(mContext, softConfig.sShortMessage[i], Toast.LENGTH_LONG).show();
					}
					else if( softConfig.nNotifyMode[i] == 2 )
					{
						Message msg = new Message();
						msg.what = 0x1201;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 3 )
					{
						Message msg = new Message();
						msg.what = 0x1202;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 4 )
					{
						Message msg = new Message();
						msg.what = 0x1203;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
					else if( softConfig.nNotifyMode[i] == 999 )
					{
						Message msg = new Message();
						msg.what = 0x1299;
						msg.arg1 = i;
						mMainHandler.sendMessage(msg);
					}
				}
				break;
			}
			// Example: if an unseen frequency-0 item comes before a frequency-2 item, only the
			// first shows in this call.
			if( nWriteCfg != 0 ) break;
		}
		if( nWriteCfg == 1 ) writeConfig();
    }
}
