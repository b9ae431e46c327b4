/*
 * Hosts a small script editor that compiles and runs programs through a CCompiler instance (cmac),
 * saves and opens them as text files, and feeds device sensor and GPS readings into that
 * compiler's fields. Buttons switch among three stacked EditTexts by visibility: source, compile
 * messages and run output. The buttons also call Compile, run and stop on cmac. A Handler built in
 * onCreate is shared with cmac, InternetReceiver and an UpdateManager, and its numeric message
 * codes drive execution steps, update checks, notifications and browser launches. File state lives
 * in strFileDir, strFileName, strFileCode and intFileDirty, while intSysChg keeps text changes
 * made by the code from marking the file dirty.
 */
package com.miletia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class MainActivity extends Activity implements SensorEventListener {
	
	/**
	 * Same object as this, kept so anonymous listeners can pass the activity as a Context without
	 * qualifying the outer class.
	 */
	private MainActivity       actMain;
	/**
	 * Holds the last source text handed to Compile.
	 */
	String                     txtScript;
	/**
	 * Empty means untitled. Save then goes through the file picker, and the text watcher leaves
	 * the title without a star.
	 */
	String                     strFileName="";
	/**
	 * Starting folder for the file picker. It is replaced by whatever folder the picker returns
	 * after an open or save.
	 */
	String                     strFileDir=Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Charset name used by txtWrite. txtRead overwrites it with the encoding it detected, so
	 * saving an opened file writes it back in that detected encoding.
	 */
	String                     strFileCode="UNICODE";      
	/**
	 * Set to 1 just before the code itself replaces the editor text. onTextChanged then skips the
	 * dirty mark and sets the flag back to 0, so it covers a single change.
	 */
	int                        intSysChg;
	/**
	 * Becomes 1 once the user edits the text after the last new, open or save. New, open, back and
	 * quit ask for confirmation while it is nonzero.
	 */
	int                        intFileDirty;
	/**
	 * Absolute path of the app's internal files directory, handed to the update manager.
	 */
	private String             sysPath;
	private EditText           edtScript;
	private EditText           comResult;
	private EditText           runResult;
	private ViewFlipper        vfScript;
	PowerManager               powerManager = null;
    PowerManager.WakeLock      wakeLock = null;
    private boolean            mRegisteredSensor;
    private SensorManager      mSensorManager;
    private UpdateManager      mUpdateMan;
    /**
     * Index copied from message 4611 so the dialog's button, which runs later, can look up the
     * website; a second 4611 overwrites it before an earlier dialog is answered.
     */
    public  int                nGlobalIndex = 0;
    CCompiler cmac = new CCompiler();
    	
	/*GPS*********************/
    private LocationManager lm;// 位置管理 引用   
    /**
     * Copies each GPS fix into cmac, with longitude in dPosX, latitude in dPosY and altitude in
     * dPosZ, for scripts to read. Status and provider events change nothing.
     */
    private LocationListener locationListener = new LocationListener() {// 创建位置监听器    
    	@Override    
        public void onLocationChanged(Location location) {// 发现位置移动时    
            cmac.dPosX = location.getLongitude();   // 经度    
            cmac.dPosY = location.getLatitude();   // 纬度    
            cmac.dPosZ = location.getAltitude();   // 获取高度信息      
        }    
    	@Override    
        public void onStatusChanged(String provider, int status, Bundle extras) {// 状态改变事件       
    		switch(status) {    
        	    case LocationProvider.AVAILABLE:// 服务区内    
            	break;    
        	    case LocationProvider.OUT_OF_SERVICE:// 服务区外    
        	    break;    
        	    case LocationProvider.TEMPORARILY_UNAVAILABLE:// 暂停服务   
        	    break;    
        		}    
        	}    
    	public void onProviderEnabled(String provider) {// 定位服务开启事件     
    		}    
      	public void onProviderDisabled(String provider) {// 定位服务被关闭事件     
    		}    		
    	};    	
	/**
	 * Written by the quit dialog: -1 while it is open, 1 on confirm, 0 on cancel.
	 */
	int     intQuestionAlert=0;
	/**
	 * Time of the last back press that showed the exit toast, in milliseconds. Starting at 0 means
	 * the first press always shows the toast.
	 */
	private long exitTime=0;
	int p=0;

	/**
	 * Wires compiler, views, buttons, handler, update manager and GPS. The editor gets its starter
	 * text before the TextWatcher is attached, so startup does not mark the file dirty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    intFileDirty=0;
		intSysChg=0;   
		actMain = MainActivity.this;
		File fr = MainActivity.this.getFilesDir(); 
		sysPath = fr.getAbsolutePath();
		// The compiler gets the activity and the asset manager before LoadSTT is called on it.
		cmac.mactivity=MainActivity.this;
		cmac.am=getAssets();
		cmac.LoadSTT();
		setContentView(R.layout.activity_main);	
		setTitle("MileTia(无标题)");

		mRegisteredSensor = false;
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The partial wake lock is held from startup. It is released in the two quit dialogs, just
		// before finish, or else when the activity is destroyed.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Lock");
		wakeLock.acquire();
		vfScript=(ViewFlipper) findViewById(R.id.ID_vfScript);
		initViews();
		// The three editors are stacked in the flipper, and the buttons switch among them by
		// visibility rather than by flipping.
		vfScript.addView(edtScript);
		vfScript.addView(comResult);
		vfScript.addView(runResult);
		edtScript.setText("main(){\n\n}");
	    Button bnCompile = (Button) findViewById(R.id.id_bn_compile);
	    bnCompile.setOnClickListener(new Button.OnClickListener() {
	    	public void onClick(View v) {
			 	// Any run state of 2 or more counts as running, so compiling is refused until the
			 	// program ends.
			 	if(cmac.getRunState()>=2){
					Toast.makeText(MainActivity.this.actMain,
					     "程序正在运行,请等待!", 
					     Toast.LENGTH_SHORT).show();
	    		}
	    		else{
	                txtScript=edtScript.getText().toString();
	                // Blank or whitespace-only source is not compiled; the editor is brought to
	                // the front instead.
	                if(txtScript.trim().equals("")){
						edtScript.setVisibility(View.VISIBLE);
						comResult.setVisibility(View.INVISIBLE);
						runResult.setVisibility(View.INVISIBLE);
						
						Toast.makeText(MainActivity.this.actMain,
								"还没有输入程序!", 
								Toast.LENGTH_SHORT).show();
					}else{
						// A nonzero result means errors, and the message panel is shown with
						// GetErrMsg. On zero the editor stays in front and the message panel only
						// holds the success note.
						int intTemp=cmac.Compile(txtScript.toCharArray());
						if (intTemp!=0){
					        edtScript.setVisibility(View.INVISIBLE);
							comResult.setVisibility(View.VISIBLE);
							runResult.setVisibility(View.INVISIBLE);
							comResult.setText(cmac.GetErrMsg());
						}
						else{
					        edtScript.setVisibility(View.VISIBLE);
							comResult.setVisibility(View.INVISIBLE);
							runResult.setVisibility(View.INVISIBLE);
							comResult.setText("编译成功!");
							Toast.makeText(MainActivity.this.actMain,
									"编译成功!", 
									Toast.LENGTH_SHORT).show();
						}
						// The output panel is refreshed in both cases from whatever strOut holds
						// after compiling.
						runResult.setText(cmac.strOut);
					 }		 		
		        }                         
	    	}
	    });
	    Button bnRun = (Button) findViewById(R.id.id_bn_run);
	    bnRun.setOnClickListener(new Button.OnClickListener() {
	    	public void onClick(View v) {
	    		// Running needs an error-free compile. Then state 0 means nothing compiled yet, 1
	    		// means ready, and any other state means already running.
	    		if(cmac.nErrCount==0){
				   if (cmac.getRunState()==0){
						Toast.makeText(MainActivity.this.actMain,
								"程序还没有完成编译!", 
								Toast.LENGTH_SHORT).show();
	    		   }
				   else if (cmac.getRunState()!=1){
		    		Toast.makeText(MainActivity.this.actMain,
			   			 	 "程序已正在运行中!", 
			   			     Toast.LENGTH_SHORT).show();
				   }
				   else{
					  // If the state is back at 1 when run returns, the program ended within this
					  // call. Otherwise later steps arrive as handler message 4386, which updates
					  // the output there.
					  cmac.run();
				  	  if (cmac.getRunState()==1)
						  Toast.makeText(MainActivity.this.actMain,
								  "程序运行结束!", 
								  Toast.LENGTH_SHORT).show();
					  edtScript.setVisibility(View.INVISIBLE);
					  comResult.setVisibility(View.INVISIBLE);
					  runResult.setVisibility(View.VISIBLE);
					  runResult.setText(cmac.strOut);
				   }
	    		}
			   	else{
			   		Toast.makeText(MainActivity.this.actMain,
				   			 "运行前先纠正程序错误!", 
				   			 Toast.LENGTH_SHORT).show();
			   	}
	    	}
        });
	    Button bnStop = (Button) findViewById(R.id.id_bn_stop);
	    bnStop.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v){
			 	// Confirmation is asked only while running (state 2 or more); in other states the
			 	// button does nothing.
			 	if(cmac.getRunState()>= 2){
					AlertDialog.Builder db = new AlertDialog.Builder(actMain);
					db.setMessage("程序已正在运行中,按确定可以强迫让程序停止!?")
					   .setCancelable(false)
					   .setPositiveButton("确定",new DialogInterface.OnClickListener()
					   {
						   public void onClick(DialogInterface dialog, int id)
						   {
							 // After stopping, the output panel shows what strOut held at that
							 // point.
							 cmac.stop();
							 runResult.setText(cmac.strOut);
						   }
					   })
				   .setNegativeButton("取消", new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int id)
					   {     				
					   }
				   });
				   AlertDialog dis = db.create();
				   dis.show();
			 	}
	    	}
        });
	    Button screenSrc = (Button) findViewById(R.id.id_bn_src);
	    screenSrc.setOnClickListener(new Button.OnClickListener() {
	    	public void onClick(View v) {
				edtScript.setVisibility(View.VISIBLE);
				comResult.setVisibility(View.INVISIBLE);
				runResult.setVisibility(View.INVISIBLE);
	    	}
        });
	    Button screenCom = (Button) findViewById(R.id.id_bn_com_result);
	    screenCom.setOnClickListener(new Button.OnClickListener() {
	    	public void onClick(View v) {
				edtScript.setVisibility(View.INVISIBLE);
				comResult.setVisibility(View.VISIBLE);
				runResult.setVisibility(View.INVISIBLE);
	    	}
        });
	    Button screenRun = (Button) findViewById(R.id.id_bn_run_result);
	    screenRun.setOnClickListener(new Button.OnClickListener() {
	    	public void onClick(View v) {
				edtScript.setVisibility(View.INVISIBLE);
				comResult.setVisibility(View.INVISIBLE);
				runResult.setVisibility(View.VISIBLE);
				// Output is refreshed on every switch because a running program may have added to
				// strOut since the last view.
				runResult.setText(cmac.strOut);
	    	}
        });
	    edtScript.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {				
			}
			@Override 
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
				// A user edit marks the file dirty and, for a named file, adds a star to the
				// title. A change flagged through intSysChg is skipped.
				if(intSysChg==0){
					intFileDirty=1;
					if(!strFileName.equals(""))
						setTitle(strFileDir+"/"+strFileName+"*");
				}
				intSysChg=0;
			}	             
		});
	    /*Handler*********************/				        
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {            	
            	if(msg.what == 4386){	
					 // Message 4386 runs one more ExecuteCode call only while the state is 3; in
					 // any other state it is ignored. The end toast appears once the state returns
					 // to 1.
					 if (cmac.getRunState()==3){
						 cmac.ExecuteCode();
						 runResult.setText(cmac.strOut);
						 if (cmac.getRunState()==1)
							 Toast.makeText(MainActivity.this.actMain,
								"程序运行结束!!!", 
								Toast.LENGTH_SHORT).show();
					 }
				}
            	else if(msg.what==4387 || msg.what==4388){
             		// Both 4387 and 4388 start an update check; 4387 is also sent once at the end
             		// of startup.
             		mUpdateMan.checkUpdate();
            	}
            	else if(msg.what==4608){
            		mUpdateMan.writeConfig();
            	}
            	else if(msg.what==4609){
         		   int icon = android.R.drawable.stat_notify_error;
         		   // arg1 indexes the softConfig message arrays. This notification's intent
         		   // carries an empty URI, so tapping it opens no page.
         		   String ntStr=mUpdateMan.softConfig.sShortMessage[msg.arg1];
         		   Notification notification=new Notification(icon, ntStr,System.currentTimeMillis());
         		   Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(""));
         		   PendingIntent pendingIntent =PendingIntent.getActivity(actMain,0,intent,0);
         		   notification.setLatestEventInfo(
         				   actMain,ntStr,mUpdateMan.softConfig.sMessage[msg.arg1],pendingIntent);
         		   notification.defaults=Notification.DEFAULT_SOUND;
         		   notification.flags=Notification.FLAG_AUTO_CANCEL;
         		   NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
         		   // The fixed ID 100 makes each new notification replace the previous one.
         		   // FLAG_AUTO_CANCEL removes it when tapped.
         		   nm.notify(100, notification);
            	}
            	else if(msg.what==4610){
         		   int icon=android.R.drawable.stat_notify_error;
         		   String ntStr=mUpdateMan.softConfig.sShortMessage[msg.arg1];
         		   // Same as 4609, except that tapping opens the website stored at the same arg1
         		   // index.
         		   String tUrl=mUpdateMan.softConfig.sWebSite[msg.arg1];
         		   Notification notification=new Notification(icon,ntStr,System.currentTimeMillis());
         		   Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(tUrl));
         		   PendingIntent pendingIntent=PendingIntent.getActivity(actMain,0,intent,0);
         		   notification.setLatestEventInfo(actMain,ntStr,mUpdateMan.softConfig.sMessage[msg.arg1],pendingIntent);
         		   notification.defaults=Notification.DEFAULT_SOUND;
         		   notification.flags=Notification.FLAG_AUTO_CANCEL;
         		   NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
         		   nm.notify(100, notification);
            	}
            	else if(msg.what==4611){            		
	           	    AlertDialog.Builder db = new AlertDialog.Builder(actMain);
					String ntStr=mUpdateMan.softConfig.sShortMessage[msg.arg1];
    				nGlobalIndex = msg.arg1;
	                db.setMessage(ntStr)
					   .setCancelable(false)
					   .setPositiveButton("访问网页",new DialogInterface.OnClickListener()
					   {
						   public void onClick(DialogInterface dialog, int id)
						   {
		    				 // The index is read when the button is clicked, not when the message
		    				 // arrived.
		    				 String data3=mUpdateMan.softConfig.sWebSite[nGlobalIndex];
			   				 Uri turi=Uri.parse(data3);
			   				 Intent myIntent3 = new Intent();
			   				 myIntent3.setAction("android.intent.action.VIEW");
			   				 myIntent3.setData(turi);
			   				 startActivity(myIntent3);
						   }
					   })
				   .setNegativeButton("取消", new DialogInterface.OnClickListener()
				   {
					   public void onClick(DialogInterface dialog, int id)
					   {     				
					   }
				   });
				   AlertDialog dis = db.create();
				   dis.show();
            	}
            	else if(msg.what==4761){
            		// Message 4761 opens the website at index arg1 straight away, with no dialog.
            		String data3=mUpdateMan.softConfig.sWebSite[msg.arg1];
	   				Uri turi=Uri.parse(data3);
	   				Intent myIntent3 = new Intent();
	   				myIntent3.setAction("android.intent.action.VIEW");
	   				myIntent3.setData(turi);
	   				startActivity(myIntent3);
            	}
                super.handleMessage(msg);
            }
        };
		// The same handler is passed to the compiler, to InternetReceiver's static field and to
		// the update manager below.
		cmac.handler=handler;
		InternetReceiver.mHandler=handler;
		/*更新处理类*********************/
    	mUpdateMan = new UpdateManager(actMain);
    	mUpdateMan.mMainHandler = handler;
        mUpdateMan.mSysPath = sysPath;
        // The first update check is queued rather than called. It therefore runs on a later turn
        // of the main loop, after onCreate has returned.
        Message msg=new Message();
        msg.what=4387;
        handler.sendMessage(msg);
	    /*GPS*********************/
	    lm= (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);// 获取 位置管理服务  
	    // The GPS listener is registered only if that provider is enabled at creation, with
	    // updates at most every 1000 ms and 1 metre. nGps tells cmac that fixes will arrive. If
	    // GPS is switched on later, nothing is registered until the activity is created again.
	    if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// 检测设备上是否支持GPS定位服务  
	    	cmac.nGps = 1;
	    	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,1,locationListener);  
	    }
	    
	}
    /**
     * Builds the three editors in code. runResult keeps the default colours and background.
     */
    private void initViews()
    {    	
		edtScript = new EditText(this);
		edtScript.setHint("在此输入程序...");
		edtScript.setGravity(Gravity.TOP);
		edtScript.setBackgroundColor(Color.rgb(250, 250, 250));
		edtScript.setTextColor(Color.rgb(40, 40, 40));
		comResult = new EditText(this);
		comResult.setBackgroundColor(Color.rgb(250, 250, 250));
		comResult.setTextColor((Color.rgb(40, 40, 40)));
		runResult = new EditText(this);
		comResult.setGravity(Gravity.TOP);
		runResult.setGravity(Gravity.TOP);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem miItem1) {
    	// Every case ends in break, and any unmatched item also reaches the final return true.
    	switch (miItem1.getItemId()){
		   case R.id.ID_NewFile:
		       // With no unsaved edits the editor is reset at once; otherwise a confirm dialog
		       // does the same reset. intSysChg is set first so the starter text does not count as
		       // a user edit.
		       if(intFileDirty==0){
				   intSysChg=1;
				   setTitle("MileTia(无标题)");
				   strFileName="";
				   this.edtScript.setText("main(){\n\n}");
			       edtScript.setVisibility(View.VISIBLE);
				   comResult.setVisibility(View.INVISIBLE);
				   runResult.setVisibility(View.INVISIBLE);
		       }
		       else{
			       AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
			       db.setMessage("文件已经改变,继续将丢失已经输入的内容?")
			          .setCancelable(false)
			          .setPositiveButton("继续",new DialogInterface.OnClickListener()
			          {
				          public void onClick(DialogInterface dialog, int id)
				          {
					          intSysChg=1;
						      setTitle("MileTia(无标题)");
					          strFileName="";
					          edtScript.setText("main(){\n\n}");
					          intFileDirty=0;
						      edtScript.setVisibility(View.VISIBLE);
						      comResult.setVisibility(View.INVISIBLE);
						      runResult.setVisibility(View.INVISIBLE);
				          }
			          })
		              .setNegativeButton("取消", new DialogInterface.OnClickListener()
		              {
			              public void onClick(DialogInterface dialog, int id)
			              {     				
			              }
		              });
		            AlertDialog dis = db.create();
		            dis.show();
		       }
			   break;
		   case R.id.ID_OpenFile:
		       if(intFileDirty==0){
                  // The picker is launched with request code 0 and action "open". onActivityResult
                  // loads the file it returns.
                  Bundle data=new Bundle();
		          data.putString("file_dir",strFileDir);
		          data.putString("action","open");
			      Intent myIntent = new Intent(MainActivity.this,SDFileExplorer.class);
			      myIntent.putExtras(data);
			      startActivityForResult(myIntent,0);       
		        }
		        else{
		        	AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
		            db.setMessage("文件已经改变,继续将丢失已经输入的内容?")
		              .setCancelable(false)
				      .setPositiveButton("继续",new DialogInterface.OnClickListener()
				      {
					      public void onClick(DialogInterface dialog, int id)
					      {
							  Bundle data=new Bundle();
					          data.putString("file_dir",strFileDir);
					          data.putString("action","open");
						      Intent myIntent = new Intent(MainActivity.this,SDFileExplorer.class);
						      myIntent.putExtras(data);
						      startActivityForResult(myIntent,0);
					      }
				      })
		              .setNegativeButton("取消", new DialogInterface.OnClickListener()
		              {
			              public void onClick(DialogInterface dialog, int id)
			              {     				
			              }
		              });
		            AlertDialog dis = db.create();
		            dis.show();
		        }
			    break;
		   case R.id.ID_SaveFile:
		       // An untitled file goes through the picker in save mode, and a named one is written
		       // straight away. The dirty flag is cleared before writing because txtWrite sets it
		       // again on failure. The title drops its star only when the write returns 0.
		       if(strFileName.equals("")){
			       Bundle data=new Bundle();
			       data.putString("file_dir",strFileDir);
			       data.putString("action","save");
			       Intent myIntent1 = new Intent(MainActivity.this,SDFileExplorer.class);
			       myIntent1.putExtras(data);
			       startActivityForResult(myIntent1,0);         
		       }
			   else{
				  intFileDirty=0;
				  if(txtWrite(strFileDir+"/"+strFileName)==0)
				      setTitle(strFileDir+"/"+strFileName);
			   }
			   break;
		   case R.id.ID_SaveAsFile:
       	       // Save As always asks for a name and folder. The text is then written with the
       	       // encoding already in strFileCode.
       	       Bundle data2=new Bundle();
	           data2.putString("file_dir",strFileDir);
	           data2.putString("action","save");
	           Intent myIntent2 = new Intent(MainActivity.this,SDFileExplorer.class);
	           myIntent2.putExtras(data2);
	           startActivityForResult(myIntent2,0);         
			   break;
		   case R.id.ID_About:			  
			   aboutAlert("     MileTia Version 1.1 \n"+
	                  "  http://www.appsite.example\n  Email:support@appsite.example");			  
			   break;
		   case R.id.ID_VisitWeb:
			   String data3="http://www.appsite.example";
   				Uri turi=Uri.parse(data3);
   				Intent myIntent3 = new Intent();
   				myIntent3.setAction("android.intent.action.VIEW");
   				myIntent3.setData(turi);
   				startActivity(myIntent3);		   
			   break;
	       case R.id.ID_Quit:	   
	    	   // Only the dialog wording depends on the dirty flag; confirming is handled inside
	    	   // questionAlert.
	    	   if (intFileDirty !=0)
	    		  questionAlert("文件已经变化,真想退出?");
	    	   else
		          questionAlert("真想退出?");
		       break;
	    }
		return true;
	}
	
    protected void onActivityResult(int requestCode, int resultCode,
    		 Intent data) {
	    // Only request code 0 with result code 0 is handled, and data is expected to carry extras.
	    // A missing or empty file name, or an action other than "open" or "save", leads to the
	    // cancel toast.
	    if (requestCode == 0 && resultCode == 0) {
	        Bundle tData = data.getExtras();
	        String s1=tData.getString("file_dir");
	        String s2=tData.getString("file_name");
	        String saction = tData.getString("action");
	        if (s2!=null && saction.equals("open") 
	            && !s2.equals("")){
	    		// intSysChg is set before setText so loading is not counted as an edit. txtRead
	    		// also updates strFileCode to the file's encoding.
	    		strFileDir=s1;
	    		strFileName=s2;
				setTitle(s1+"/"+s2);
				intSysChg=1;
			    intFileDirty=0;
			    edtScript.setText(txtRead(s1+"/"+s2));
                edtScript.setVisibility(View.VISIBLE);
	            comResult.setVisibility(View.INVISIBLE);
	            runResult.setVisibility(View.INVISIBLE);			
	        }
	        else if (s2!=null && saction.equals("save") 
		            && !s2.equals("")) {
		    	// Saving keeps the editor text and writes it to the chosen path with the current
		    	// encoding. If the write fails, txtWrite restores the dirty flag and the star.
		    	strFileDir=s1;
		    	strFileName=s2;
		    	intSysChg=0;
				intFileDirty=0;				
				setTitle(s1+"/"+s2);
				txtWrite(s1+"/"+s2);
		    }
	        else{
	        	Toast.makeText(MainActivity.this,"你已经选择放弃,并返回.",Toast.LENGTH_SHORT).show();
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
    /**
     * Plain message dialog whose single button only closes it.
     */
    private void aboutAlert(String s)
    {
        AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
        db.setMessage(s);
        db.setPositiveButton("确定",null);
        AlertDialog dis = db.create();
        dis.show();
    }
    /**
     * Shows a dialog that cannot be dismissed by back. Confirm releases the wake lock and finishes
     * the activity. The dialog does not block, so the value returned is the -1 set at the start,
     * and the answer only appears in intQuestionAlert later.
     */
    private int questionAlert(String s)
    {
    	intQuestionAlert=-1;
        AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
        db.setMessage(s).setCancelable(false)
	      .setPositiveButton("确定",new DialogInterface.OnClickListener()
	      {
		      public void onClick(DialogInterface dialog, int id)
		      {
		    	  intQuestionAlert=1;
   		    	  wakeLock.release(); 	
		    	  finish();		          
		      }
	      })
	      .setNegativeButton("取消", new DialogInterface.OnClickListener()
	      {
	    	  public void onClick(DialogInterface dialog, int id)
              {  
                  intQuestionAlert=0;				 
              }
	      });
        AlertDialog dis = db.create();
        dis.show();
        return intQuestionAlert;
    }   
    /**
     * Back with unsaved edits asks first, then releases the wake lock, finishes and ends the
     * process. With no edits, two presses within 2000 ms exit. Example: a press at 10000 ms with
     * exitTime 0 gives a gap of 10000, which is more than 2000, so the toast shows and exitTime
     * becomes 10000. A press at 11500 then gives a gap of 1500 and exits. Other keys go to the
     * superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean b;
    	if (keyCode == KeyEvent.KEYCODE_BACK
    			         && event.getAction() == KeyEvent.ACTION_DOWN) {
    		if(intFileDirty!=0){
		        AlertDialog.Builder db = new AlertDialog.Builder(MainActivity.this);
		        db.setMessage("文件已经改变,退出将丢失已经输入的内容?")
		          .setCancelable(false)
			      .setPositiveButton("退出",new DialogInterface.OnClickListener()
			      {
				      public void onClick(DialogInterface dialog, int id)
				      {
		    	          wakeLock.release(); 	
		    	          finish();
		    	          System.exit(0);				          					          
				      }
			      })
		          .setNegativeButton("取消", new DialogInterface.OnClickListener()
		          {
			          public void onClick(DialogInterface dialog, int id)
			          {				                				 
			          }
		          });
		        AlertDialog dis = db.create();
		        dis.show();
    		}
    		else{
    	      if((System.currentTimeMillis()-exitTime) > 2000){
    		    Toast.makeText(getApplicationContext(), "再按一次退出程序",Toast.LENGTH_SHORT).show();
    		    exitTime = System.currentTimeMillis();
    	      }
    	      else{
    		    finish();
    		    System.exit(0);
    	      }			
    		}
    		b=true;
    	}
    	else{
			b=super.onKeyDown(keyCode, event);
		}
		return b;
	}
    /**
     * Reads the file at path f with a charset chosen from its first bytes. Returns its lines each
     * ending in '\n', returns "" past 10000 lines, and returns null on any exception.
     */
    private String txtRead(String f)
    {
        try {
            File file = new File(f);
            int  nFileLine=0;
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream in = new BufferedInputStream(fis);
            // mark and reset make the reader start again at the first byte after peeking. For
            // files shorter than three bytes the unread array entries stay 0, and those match none
            // of the byte checks.
            in.mark(4);
            byte[] f3b = new byte[3];
            in.read(f3b);  
            in.reset();
            BufferedReader reader=null;
            // EF BB BF selects utf-8, FF FE selects "unicode" and FE FF selects utf-16be. Bytes
            // matching none of the checks are read as GBK.
            if ((f3b[0]==(byte)0xef) && (f3b[1]==(byte)0xbb) && (f3b[2]==(byte)0xbf)){
                strFileCode="utf-8";
                reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            }
            else if ((f3b[0]==(byte)0xff) && (f3b[1]==(byte)0xfe)){
                strFileCode="unicode";
               reader = new BufferedReader(new InputStreamReader(in, "unicode"));
            }
            else if ((f3b[0]==(byte)0xfe) && (f3b[1]==(byte)0xff)){
                strFileCode="utf-16be";
                reader = new BufferedReader(new InputStreamReader(in, "utf-16be"));
            }
            else if ((f3b[0]==(byte)0xff) && (f3b[1]==(byte)0xff)){
                strFileCode="utf-16le";
                reader = new BufferedReader(new InputStreamReader(in, "utf-16le"));
            }
            else{
                // strFileCode becomes GBK too, so saving such a file writes GBK again.
                strFileCode="GBK";
                reader = new BufferedReader(new InputStreamReader(in, "GBK"));
            }
            String str=null;
            String s="";
            str=reader.readLine();
            while (str!=null) {
                // Line endings are rebuilt as '\n'. A CRLF file therefore comes back with LF only,
                // and a final newline is added even if the file had none.
                s+=str+'\n';
                nFileLine += 1;
                // The check runs after appending, so a file of exactly 10000 lines is read fully,
                // while 10001 lines or more give "" with a toast.
                if (nFileLine>10000){
                	Toast.makeText(getApplicationContext(),
                			"文件太大,系统不支持超过10000行程序读!",
                			Toast.LENGTH_SHORT).show();
                	reader.close();
                	return "";
                }
                str=reader.readLine();
            } 
            reader.close();
            return s;
        } 
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    } 
    /**
     * Writes the editor text to path f in the strFileCode charset, replacing any existing file.
     * Returns 0 on success and -1 on any exception.
     */
    private int txtWrite(String f)
    {
    	try{
    		File file = new File(f);
    		FileOutputStream fis = new FileOutputStream(file);
    		BufferedOutputStream outs = new BufferedOutputStream(fis);
    		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outs,strFileCode));
    		byte[] f3b = new byte[3];
    		byte[] f2b = new byte[2];
    		if (strFileCode.equals("unicode")){
    			f2b[0]=(byte)0xff;
    			f2b[1]=(byte)0xfe;
    		}
    		else if (strFileCode.equals("utf-8")){
    			f3b[0]=(byte)0xef;
    			f3b[1]=(byte)0xbb;
    			f3b[2]=(byte)0xbf;
    		}
    		else if (strFileCode.equals("utf-16be")){
				f2b[0]=(byte)0xfe;
				f2b[1]=(byte)0xff;
    		}
    		else if (strFileCode.equals("utf-16le")){
				f2b[0]=(byte)0xff;
				f2b[1]=(byte)0xff;
    		}
    		writer.write(edtScript.getText().toString());
    		// Closing the writer flushes its buffer and the BufferedOutputStream below it before
    		// the file is closed.
    		writer.close();	   		
    	}
    	catch(Exception e){
    		e.printStackTrace();   		
    		// The callers have already cleared the dirty flag, so a failed write marks it again.
    		intFileDirty=1;
    		setTitle(f+"*");
    		Toast.makeText(getApplicationContext(),"文件存盘失败!",Toast.LENGTH_SHORT).show();
    		return -1;
    	}
    	return 0;
    }  

    /*保存文件*******************/
    public void writeFile(String fileName,byte[] writebuff) throws IOException{
        try{
            FileOutputStream fout = openFileOutput(fileName, MODE_PRIVATE);
            fout.write(writebuff);
            fout.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /*读取文件*******************/
    public String readFile(String fileName) throws IOException{
        String res = "";
        try{
            FileInputStream fin = openFileInput(fileName);
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);           
            res = new String(buffer);
            fin.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }
    /**
     * Restores the text, dirty flag and path saved below. setText here fires the watcher, which
     * may set the flag to 1, but the saved flag is read afterwards and wins.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
    	edtScript.setText(savedInstanceState.getString("save_edit"));
	    intFileDirty=savedInstanceState.getInt("save_dirty");  
	    strFileDir=savedInstanceState.getString("save_file_dir");
	    strFileName=savedInstanceState.getString("save_file_name");
	    if(intFileDirty==0)
	       setTitle(strFileDir+"/"+strFileName);
	    else
	       setTitle(strFileDir+"/"+strFileName+"*");
	}
    /**
     * Stores the keys read back above. strFileCode is not stored, so a recreated activity writes
     * with the default charset until a file is opened.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("save_edit",edtScript.getText().toString());	  	  	
	    outState.putInt("save_dirty",intFileDirty);	  
	    outState.putString("save_file_dir",strFileDir);	  
	    outState.putString("save_file_name",strFileName);
    }
    
    /**
     * Registers this activity for each sensor the device has, at SENSOR_DELAY_GAME, and records
     * which ones exist in cmac.
     */
    protected void onResume() 
    {
        super.onResume();        
        // Each flag in cmac records whether that sensor exists.
        if (this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)  
        {  
        	mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
            cmac.nAcc=1;
        }  
        else
        {  
            cmac.nAcc=0;   
        }  
        if (this.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)  
        {  
        	mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_GAME);
            cmac.nMag=1;
        }  
        else
        {  
            cmac.nMag=0;   
        }  
        if (this.mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)  
        {  
        	mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SensorManager.SENSOR_DELAY_GAME);
            cmac.nGyro=1;
        }  
        else
        {  
            cmac.nGyro=0;   
        } 
        if (this.mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null)  
        {  
        	mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),SensorManager.SENSOR_DELAY_GAME);
            cmac.nDistance=1;
        }  
        else
        {  
            cmac.nDistance=0;   
        }         
        if (this.mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null)  
        {  
        	mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE),SensorManager.SENSOR_DELAY_GAME);
            cmac.nTemperature=1;
        }  
        else
        {  
            cmac.nTemperature=0;   
        } 
        if (this.mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null)  
        {  
        	mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),SensorManager.SENSOR_DELAY_GAME);
            cmac.nLight=1;
        }  
        else
        {  
            cmac.nLight=0;   
        }    
        if (this.mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null)  
        {  
        	mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),SensorManager.SENSOR_DELAY_GAME);
            cmac.nPressure=1;
        }  
        else
        {  
            cmac.nPressure=0;   
        }          
        if (this.mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null)  
        {  
        	mSensorManager.registerListener(this, this.mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY),SensorManager.SENSOR_DELAY_GAME);
            cmac.nHumidity=1;
        }  
        else
        {  
            cmac.nHumidity=0;   
        } 
        // Set even when no sensor exists; onPause only uses it to decide whether to unregister.
        mRegisteredSensor = true;
    }  

	@Override
	protected void onPause() 
	{
		// Unregistering drops every sensor this listener holds. While paused, cmac keeps the last
		// readings it received.
		if (mRegisteredSensor)
		{
			mSensorManager.unregisterListener(this);
			mRegisteredSensor = false;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		// A recreated activity takes its own wake lock and GPS listener, so these are let go here.
		if (wakeLock.isHeld())
			wakeLock.release();
		if (lm != null)
			lm.removeUpdates(locationListener);
		super.onDestroy();
	}
    /**
     * Accuracy changes are not used.
     */
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) 
    {
    }
    /**
     * Copies each reading into cmac's fields. Three-axis sensors fill X, Y and Z from values 0 to
     * 2, and single-value sensors use values[0]. Other sensor types are ignored.
     */
    public void onSensorChanged(final SensorEvent event) 
    {
    	switch(event.sensor.getType())
		{
		case Sensor.TYPE_ACCELEROMETER:
			cmac.dAccX = event.values[0];
			cmac.dAccY = event.values[1];
			cmac.dAccZ = event.values[2];
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			cmac.dMagX = event.values[0];
			cmac.dMagY = event.values[1];
			cmac.dMagZ = event.values[2];
			break;
		case Sensor.TYPE_LIGHT:
			cmac.dLight = event.values[0];
			break;
		case Sensor.TYPE_GYROSCOPE:
			cmac.dGyroX = event.values[0];
			cmac.dGyroY = event.values[1];
			cmac.dGyroZ = event.values[2];
			break;
		case Sensor.TYPE_PRESSURE:
			cmac.dPressure = event.values[0];
			break;
		case Sensor.TYPE_AMBIENT_TEMPERATURE:
			cmac.dTemperature = event.values[0];
			break;
		case Sensor.TYPE_PROXIMITY:
			cmac.dDistance = event.values[0];
			break;
		case Sensor.TYPE_RELATIVE_HUMIDITY:
			cmac.dHumidity = event.values[0];
			break;
		}

		
    }    
}
