/*
 * Browses the file system, starting at the directory given in the "file_dir" extra, and returns a
 * choice to the caller. The "action" extra sets intAction: 0 open, 1 save, 2 webopen, 3 exe_save,
 * 4 exe_open, 5 shortcut. The mode sets the title and whether the name field is editable. In modes
 * 3 to 5 listings are filtered to directories and ".mye" files. Taps on the list update the shared
 * browse state in currentParent, currentFiles and strFileDir, and inflateListView rebuilds the
 * rows from that state. OK in mode 5 returns a "shortcut" result, while Cancel and Back return
 * "cancel", each with result code 1.
 */
package com.miletia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenShortcut extends Activity
{
	ListView   listView ;
    TextView   textView ;   
    EditText   textView1; 
    EditText   textView2; 
    CheckBox   checkb;
    
    /**
     * The directory being shown; currentFiles holds its listing in row order, so list row n maps
     * to currentFiles[n - 1] because row 0 is the up entry.
     */
    File   currentParent;
    File[] currentFiles;
    
    /**
     * Stays 0 (open) when the "action" extra matches none of the known strings.
     */
    int    intAction = 0;
    int    nWebFileCount = 0;
    int    nSelect = -1;
    
    /**
     * Returned to the caller as "file_dir"; each list rebuild resets it to the canonical path of
     * currentParent.
     */
    String  strFileDir;
    /**
     * Name of the last tapped file; stays empty until a file row is tapped.
     */
    String  strFileName;
    
	String[]  webFileDes;
   
    
    protected void onStart()
    {
    	super.onStart();
     	
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent          myIntent = getIntent();
		Bundle          myBundle = myIntent.getExtras();
		
		File   root = new File(myBundle.getString("file_dir"));
		
		strFileDir  = myBundle.getString("file_dir");
		strFileName = "";
		
		String  action = myBundle.getString("action");
		
		setContentView(R.layout.shortcut);
		
        listView  = (ListView)findViewById(R.id.list4);
        textView  = (TextView)findViewById(R.id.path4);
        textView1 = (EditText)findViewById(R.id.editText42);
        textView2 = (EditText) findViewById(R.id.editText32);
        checkb    = (CheckBox)findViewById(R.id.id_check41);
        
        textView1.setText("");
        
        // The "webopen" mode sets neither a title nor the state of the name field.
        if(action.equals("open"))
        {
        	intAction = 0;
        	textView1.setEnabled(false);
        	setTitle("打开一个存在的源文件...");
        }
        else if(action.equals("save"))
        {
        	intAction = 1;
        	textView1.setEnabled(true);
        	setTitle("源文件存盘...");      	
        }
        else if(action.equals("webopen"))
        {
        	intAction = 2;
        }
        else if(action.equals("exe_save"))
        {
        	intAction = 3;
        	textView1.setEnabled(true);
        	setTitle("可执行文件存盘...");      	
        }
        else if(action.equals("exe_open"))
        {
        	intAction = 4;
        	setTitle("装载一个可执行文件...");      	
        }
        else if(action.equals("shortcut"))
        {
        	   intAction = 5;
           	   setTitle("产生桌面快捷方式...");       	
        }
        
        
        // When the start directory does not exist, no list is built and currentParent stays null.
        if (root.exists())
        {
        	currentParent = root;
        	
        	if( intAction == 3 || intAction == 4 || intAction == 5 )
        	    currentFiles = root.listFiles(filefilter);
        	else
        	    currentFiles = root.listFiles();
        	
        	inflateListView(currentFiles);
        }
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
       	
        	
        	public  void  onItemClick(AdapterView<?> parent,View view,int position,long id)
        	{
        		// Mode 2 shows an empty list, so taps are ignored there.
        		if( intAction != 2 )
        		{
        		   
        		    if(position == 0)
	        		{
	        			
	        			try
	        			{
	        				// At the root nothing happens; the canonical path resolves "..", so a
	        				// start path of "/sdcard/.." also counts as the root.
	        				if(!currentParent.getCanonicalPath().equals("/"))
	        				{
	        					currentParent = currentParent.getParentFile();
	        					
	        					if( intAction == 3 || intAction == 4 || intAction == 5)
	        					    currentFiles = currentParent.listFiles(filefilter);
	        					else
	        					    currentFiles = currentParent.listFiles();
	        					
	        					strFileDir = currentParent.getCanonicalPath();
	        					inflateListView(currentFiles);
	        				}
	        			} catch (IOException e)
	        			{
	        				e.printStackTrace();
	        				}
	        			}
	        		
	        		   else if(currentFiles[position - 1].isFile())
	        		   {
	        			   /*****click on a file *****/
	        			   strFileName = currentFiles[position - 1].getName();
	        			   textView1.setText(strFileName );
	        			   
	        			   // The description defaults to the text before the first dot, so
	        			   // "demo.mye" gives "demo". A name with no dot (x = -1) or one that
	        			   // starts with a dot (x = 0) leaves the description unchanged.
	        			   int  x = strFileName.indexOf(".") ;
	        			   
	        			   if( x > 0 )
	        			     textView2.setText( strFileName.substring(0,x) ); 
	        		   }
	        		   else
	        		   {
	        			   File[] tmp;
	        			    	
	        			    	if( intAction == 3 || intAction == 4 || intAction == 5)
	        			    	    tmp = currentFiles[position - 1].listFiles(filefilter);
	        			    	else
	        			    	    tmp = currentFiles[position - 1].listFiles();
	        			    	
	        				    // listFiles returns null when the directory cannot be read, and
	        				    // the browser then stays where it is. An empty directory gives an
	        				    // empty array and is entered.
	        				    if(tmp == null)
	        				    {
	        					    Toast.makeText(GenShortcut.this,"当前路径不可访问或该路径下没有文件",Toast.LENGTH_SHORT).show();
	        				    }
	        				    else
	        				    {
	        				    	     // The browse state changes only after a successful
	        				    	     // listing, so a failed entry keeps the current view
	        				    	     // intact.
	        				    	     currentParent = currentFiles[position - 1];
	        					         currentFiles = tmp;
	        					         inflateListView(currentFiles);
	        				     }
	        		  }
	         	  }	
      
        	}
        	
        	
        	
          });	
    
      
    
      Button  bnOk = (Button)findViewById(R.id.id_ok41);
      
      bnOk.setOnClickListener(new View.OnClickListener()
      {
      	
      	public void onClick(View  source)
      	{
      		// The Intent that started this activity carries the result; putExtras merges the new
      		// bundle into its extras.
      		Intent     myIntent = getIntent();
      		Bundle     myBundle = new Bundle();
      		
              myBundle.putString("file_dir",strFileDir);
              
              if( intAction == 0 || intAction == 1 || intAction == 2 ||
            		  intAction == 3 || intAction == 4 )           //for open
      		  {
              	// these actions are not handled by this button
              }
              else if( intAction == 5 )        //shortcut
              {
            	  // The description is trimmed, so input made only of spaces counts as empty and
            	  // is rejected.
            	  String  temStr = textView2.getText().toString().trim();
            	  
              	  if( temStr.equals("") )
            	  {
	            		    Toast.makeText(GenShortcut.this, "必须输入一个简短的描述!", Toast.LENGTH_SHORT).show();
              	  }
           	      else
           	      {
                  	
              	    	    // The file is looked up in the current directory. If no file was
              	    	    // tapped, the path names the directory itself, isFile is false and the
              	    	    // toast appears. The same happens if the user moved to a directory
              	    	    // that lacks the tapped name.
              	    	    File dd = new File(strFileDir + "/" + strFileName);
              	    	    
                            if( dd.isFile() )
                            {
           	    	    	      myBundle.putString("action", "shortcut");
           	    	              myBundle.putString("file_name", strFileName );
           	    	              myBundle.putString("description", temStr);
           	    	              // "minimum" is 1 when the checkbox is ticked and 0 otherwise.
           	    	              if( checkb.isChecked() )
           	    	            	   myBundle.putInt("minimum",1);
           	    	              else
           	    	            	  myBundle.putInt("minimum",0);
       	    
           	    	              myIntent.putExtras(myBundle);
        	    	              // Success and cancel both use result code 1; the caller tells
        	    	              // them apart by the "action" value.
        	    	              setResult(1,myIntent);
			    	    	      finish();
                            }
                            else
        	               	    Toast.makeText(GenShortcut.this, strFileDir + "/" + strFileName + ":当前路径没有这个文件", Toast.LENGTH_SHORT).show();
              	  }
              } 
              else				
              {
     	          strFileName = "";
      	          myBundle.putString("action", "cancel");
    	          myBundle.putString("file_name", strFileName );
    	          myIntent.putExtras(myBundle);
    	          setResult(1,myIntent);
    	          finish();
      	     
              }
              
      	}  	 	
      		
      });						
      
      
      // Cancel returns an empty file name but still reports the directory that was being browsed.
      Button  bnCancel = (Button)findViewById(R.id.id_ok42);
      
      bnCancel.setOnClickListener(new View.OnClickListener()
      {
      	
      	public void onClick(View  source)
      	{
      		Intent     myIntent = getIntent();
      		Bundle     myBundle = new Bundle();
      		
            myBundle.putString("file_dir",strFileDir);
            myBundle.putString("file_name","");
     	    myBundle.putString("action", "cancel");
    	    myIntent.putExtras(myBundle);
    	    setResult(1,myIntent);
      		finish();
      	}  	 	
      		
      });							
      		
      
      bnOk.requestFocus();
			
	}

    
   /**
    * Accepts every directory, so the user can still move around in the filtered modes, plus files
    * whose names end in ".mye". The match is case-sensitive, so "a.MYE" is hidden.
    */
   FileFilter filefilter  = new FileFilter()
   {

         public boolean accept(File path)
         {
                return  (path.getName().endsWith(".mye") ||
                         path.isDirectory());                	    	
          }
    	        
    }; 
         
	/**
	 * Rebuilds the list with the "up" row first, except in mode 2, where the list is empty. It
	 * also resets strFileDir to the canonical path of currentParent. A null array, from an
	 * unreadable directory, gives only the up row.
	 */
	private void inflateListView(File[] files)
	{
	    
		// Each row is a map whose "icon" and "fileName" keys SimpleAdapter binds to R.id.icon and
		// R.id.file_name in the row layout.
		List<Map<String,Object>> listItems = new ArrayList<Map<String,Object>>();
		
              Map<String,Object>  listItem1;
		
         if( intAction != 2 )
         {
        
             listItem1 = new HashMap<String,Object>();
             listItem1.put("icon", R.drawable.uponelevel);
		     listItem1.put("fileName", "返回上一级目录");
		     listItems.add(listItem1);
		   
		     for(int i = 0 ;files != null && i < files.length;i++)
		     {
			    
		    	 Map<String,Object> listItem = new HashMap<String,Object>();
			    
		         // A folder icon marks directories that can be entered; every other entry gets the
		         // file icon.
		         if(files[i].isDirectory())
			     {
				    listItem.put("icon", R.drawable.folder);
			     }
		         else
			     {
				    listItem.put("icon", R.drawable.file);
			     }
		         listItem.put("fileName", files[i].getName());
		         listItems.add(listItem);
		    }
		 }
		
		
		 SimpleAdapter simpleAdapter = new SimpleAdapter(this,listItems,R.layout.line,
		 new String[] {"icon","fileName"},
		 new int[] {R.id.icon ,R.id.file_name});
		 
		 listView.setAdapter(simpleAdapter);
		
		
		try
		{
			// Mode 2 shows a fixed label and leaves strFileDir as it was.
			if( intAction == 2)
			   textView.setText("当前路径为：MySpringC官网");
			else
			{
			   // If getCanonicalPath throws, the label keeps its old text and strFileDir is left
			   // unchanged.
			   textView.setText("当前路径为：" + currentParent.getCanonicalPath());
			   strFileDir =  currentParent.getCanonicalPath();
			}
				
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	    	// On key-down, Back returns the same "cancel" result as the Cancel button and consumes
	    	// the event; other keys get the default handling.
	    	boolean flag = true;
	    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
	    	{
	    		
	    		        Intent     myIntent = getIntent();
	        	        Bundle     myBundle = new Bundle();
	    		    
	        	        myBundle.putString("file_dir",strFileDir);
	        	        myBundle.putString("file_name","");
	    	    		myBundle.putString("action", "cancel");
	    	    		myIntent.putExtras(myBundle);
	    	    		setResult(1,myIntent);
	    		        finish();
	    	}
	    	else
	    	{
	    		flag = super.onKeyDown(keyCode, event);
	    	}
	    	return flag;
	    }

}
