/*
 * Keeps the device CPU awake for as long as this service exists by holding a partial wake lock,
 * alongside a background thread that only sleeps in a loop. onCreate acquires the lock and starts
 * the thread, and onDestroy stops the thread and releases the lock, so it relies on onCreate
 * having run first. Binding clients receive a MyBinder that hands back this instance. At creation
 * the static mObj is copied into mObj1.
 */
package com.miletia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

public class CompileService extends  Service
{
	public static  Object  mObj;
    Object mObj1;
    /**
     * Written on the main thread in onDestroy and read by the worker loop; volatile makes the
     * false value visible to the loop.
     */
    private  volatile  boolean  bThreadRunning = true;
    private  Thread  mThread;
    
    PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	
	private final IBinder binder = new MyBinder(); 
	
	@Override
	public IBinder onBind(Intent intent)
	{  
		return binder;  
	}


	@Override  
	public boolean onUnbind(Intent intent)
	{  
	   return super.onUnbind(intent); 
	}  
	
	
    /**
     * Binder for callers in the same process; getService returns the outer service so those
     * callers can use it directly.
     */
    public class MyBinder extends Binder
    {  	
        CompileService getService()
        { 
        	return CompileService.this; 
            }  
    } 
	
	
    @Override  
   public void onCreate()
    {  
   				 		
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		
		// A partial wake lock keeps the CPU running while the screen may turn off; it is held
		// until onDestroy releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Lock");//申请WakeLock  
		
		wakeLock.acquire();
		
     	super.onCreate(); 	
     	
     	mObj1 = mObj;
     	
    	 // keeps a background thread alive until the service is destroyed
    	 mThread = new  Thread (new Runnable()
    	 {
         	
    		 			public  void run()
    		 			{
    		 				// onDestroy clears the flag and interrupts the sleep, so the thread
    		 				// ends then.
    		 				while(bThreadRunning)
    		 				{

       		 						try
    		 						{
    		 							 // 2,000,000 ms is about 33 minutes; an interrupt cuts the
    		 							 // wait short and the loop then re-checks the flag.
    		 							 Thread.sleep(2000000);
    		 						}
    		 						catch(java.lang.InterruptedException ex)
    		 						{
    		 							
    		 						}
    		 						
    		 				}
    		 							 
    		 			}
    	 
    	 
    	 
    	 
    	 });
    	 mThread.start();
    	 
    	
    }
    
    
    
    
    
    @Override  
    public int  onStartCommand(Intent  intent,int flags,int startId)
    {  
       return  super.onStartCommand(intent, flags, startId);
    }  

    
    
    
    
    
    
    
    @Override  
    public void onDestroy()
    {
    	  // The flag is cleared before the interrupt so the woken thread reads false and leaves
    	  // the loop instead of sleeping again.
    	  bThreadRunning = false;
    	  mThread.interrupt();
     	  wakeLock.release();
    	  super.onDestroy();
    	
    }
    
    
    
    
}
