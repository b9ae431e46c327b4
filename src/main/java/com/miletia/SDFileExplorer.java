/*
 * An Android file chooser screen that receives a start directory and an "open" or "save" action in
 * its intent extras, and lists that directory under a fixed "up one level" row. Clicking a row
 * moves up, enters a subdirectory, or puts a file name into the edit box. The confirm button
 * checks the choice against the file system and returns file_dir, file_name and action to the
 * caller through setResult before finishing. The cancel button and the back key return action
 * "cancel" instead. The fields currentParent, currentFiles and strFileDir are shared by the click
 * handlers and inflateListView, which keeps strFileDir equal to the canonical path of
 * currentParent.
 */
package com.miletia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SDFileExplorer extends Activity {
	ListView   listView;
	TextView   textView;
	EditText   textView1;
	/**
	 * Holds the entries shown in the list; list row N maps to index N-1 here, because row 0 is
	 * always the "up one level" entry.
	 */
	File[]     currentFiles;
	File       currentParent;
	String     strFileName;
	String     strFileDir;
	/**
	 * 0 means open mode and 1 means save mode; it keeps its default of 0 when the action extra is
	 * neither "open" nor "save".
	 */
	int        intAction = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		listView = (ListView) findViewById(R.id.list);
		textView = (TextView) findViewById(R.id.path);
		textView1 = (EditText) findViewById(R.id.editText2);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	
		imm.hideSoftInputFromWindow(textView1.getWindowToken(), 0);
		
		Intent intent  = getIntent();
		Bundle myBundle= intent.getExtras(); 
		// The caller must put both "file_dir" and "action" strings in the extras, because both are
		// read here without a null check.
		File root = new File(myBundle.getString("file_dir"));
		strFileDir = myBundle.getString("file_dir");
		strFileName = "";
		String s = myBundle.getString("action");
		// In open mode the name box is disabled, so only clicking a file row can set the name; in
		// save mode the user may also type a new name.
		if( s.equals("open") ) {
			intAction = 0;
			textView1.setEnabled(false);
			setTitle("打开一个存在的源文件...");
		} else if( s.equals("save") ) {
			intAction = 1;
			textView1.setEnabled(true);
			setTitle("文件存盘...");
		}
		textView1.setText("");

		if (root.exists()) {
			currentParent = root;
			currentFiles = root.listFiles();
			inflateListView(currentFiles);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 climbs to the parent unless the canonical path is already "/", for example
				// going from /sdcard/docs to /sdcard.
				if (position == 0) {
					try {
						if (!currentParent.getCanonicalPath().equals("/")) {
							currentParent = currentParent.getParentFile();
							currentFiles = currentParent.listFiles();
							strFileDir = currentParent.getCanonicalPath();
							inflateListView(currentFiles);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (currentFiles[position - 1].isFile()) {
					strFileName = currentFiles[position - 1].getName();
					textView1.setText(strFileName);
				} else {
					File[] tmp = currentFiles[position - 1].listFiles();
					// A directory whose listing is null (unreadable) or empty is not entered, so
					// this path never sets currentFiles to null.
					if (tmp == null || tmp.length == 0) {
						Toast.makeText(SDFileExplorer.this, "当前路径不可访问或该路径下没有文件",
								Toast.LENGTH_SHORT).show();
					} else {
						// currentParent is set before inflateListView runs, because that method
						// reads it to update the path label and strFileDir.
						currentParent = currentFiles[position - 1];
						currentFiles = tmp;
						inflateListView(currentFiles);
					}
				}
			}
		});
		Button bnOk1 = (Button) findViewById(R.id.id_ok1);
		bnOk1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View source) {
				Intent myIntent = getIntent();
				Bundle myBundle = new Bundle();
				myBundle.putString("file_dir", strFileDir);                                  // 文件名或者路径不变
				
				
				// Open mode accepts only an existing regular file at strFileDir + "/" +
				// strFileName; otherwise a toast is shown and the screen stays open.
				if( intAction == 0 ) {
					File tFile = new File(strFileDir + "/" + strFileName) ;
				    if( tFile.isFile() == true ) {
					    myBundle.putString("action", "open");                                  // 动作：打开一个文件
					    myBundle.putString("file_name", strFileName);                         // 将输入框中的文文件名放入到bundle中
					    myIntent.putExtras(myBundle);                                        // 将bundle放入Intent中
					    // Every exit passes result code 0, so the caller has to tell the outcomes
					    // apart by the "action" extra.
					    setResult(0, myIntent);                                               // 结果返回给调用者，并将文文件和路径、名称带回
					    finish();                                                           // 结束当前活动
				    } else {
					    Toast.makeText(SDFileExplorer.this, strFileDir
							    + "/" + strFileName + ":当前路径没有这个文件",
							    Toast.LENGTH_SHORT).show();
				    }
				} else if( intAction == 1 ) {
					// Save mode takes the typed text, so "/sdcard" plus "a.txt" is checked as
					// "/sdcard/a.txt". A directory name is rejected, an existing file needs
					// confirmation, and a new name is returned at once.
					strFileName = textView1.getText().toString();
					File  tFile = new File(strFileDir + "/" + strFileName);
					if( tFile.isDirectory() ) {
						Toast.makeText(SDFileExplorer.this, strFileDir + "/" + strFileName
								+ ":是一个目录,请输入文件名", Toast.LENGTH_SHORT).show();
					} else if( tFile.exists() ) {
						// The dialog cannot be dismissed by tapping outside it, so the user must
						// choose confirm or cancel; confirm reads the name box again before
						// returning.
						AlertDialog.Builder db = new AlertDialog.Builder(SDFileExplorer.this);
						db.setMessage(strFileDir+"/"+strFileName+ "文件已经存在,真想覆盖?")
							    .setCancelable(false).
							    setPositiveButton("确定", new DialogInterface.OnClickListener(){
							    @Override
							    public void onClick(DialogInterface d, int id) {
							    	Intent myIntent = getIntent();
					                Bundle myBundle = new Bundle();
					                myBundle.putString("file_dir", strFileDir);
					                myBundle.putString("action", "save");
					                strFileName = textView1.getText().toString();
					                myBundle.putString("file_name", strFileName);          // 将输入框中的文文件名放入到bundle中
					                myIntent.putExtras(myBundle);                          // 将bundle放入Intent中
					                setResult(0, myIntent);                                // 结果返回给调用者，并将文文件和路径、名称带回
					                finish();                                              // 结束当前活动
							    }    
							 }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
							    @Override
							    public void onClick(DialogInterface d, int id) {    
								    // Cancel only closes the dialog; the chooser stays open so
								    // another name can be entered.
								    return ;
			                 }
						});
						AlertDialog dis = db.create();
						dis.show();
					} else {
					    myBundle.putString("action", "save");
					    strFileName = textView1.getText().toString();
					    myBundle.putString("file_name", strFileName);             // 将输入框中的文文件名放入到bundle中
					    myIntent.putExtras(myBundle);                             // 将bundle放入Intent中
					    setResult(0, myIntent);                                   // 结果返回给调用者，并将文文件和路径、名称带回
					    finish();                                                 // 结束当前活动
					}
				} else {
					strFileName = "";
					myBundle.putString("file_name", strFileName);
					myIntent.putExtras(myBundle);                             // 将bundle放入Intent中
					setResult(0, myIntent);                                   // 结果返回给调用者，并将文文件和路径、名称带回
					finish();                                                 // 结束当前活动					
				}
			}
		});
		
		// Cancel still returns the current directory, so the caller can learn where the user had
		// navigated, while file_name is left empty.
		Button bnOk2 = (Button) findViewById(R.id.id_ok2);
		bnOk2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View source) {
				Intent myIntent = getIntent();
				Bundle myBundle = new Bundle();
				myBundle.putString("file_dir", strFileDir);                                  // 文件名或者路径不变
				myBundle.putString("file_name", "");
				myBundle.putString("action", "cancel");
				myIntent.putExtras(myBundle);                                        // 将bundle放入Intent中
				setResult(0, myIntent);                                               // 结果返回给调用者，并将文文件和路径、名称带回
				finish();                                                           // 结束当前活动
			}
		});
		bnOk1.requestFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Builds one map per row with "icon" and "fileName" keys, bound to R.id.icon and
	 * R.id.file_name. The up entry always comes first, so each file's row is its array index plus
	 * one. currentParent must already be set, because the label and strFileDir are refreshed from
	 * it afterward.
	 */
	private void inflateListView(File[] files) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		Map<String, Object> listItem1 = new HashMap<String, Object>();
		listItem1.put("icon", R.drawable.uponelevel);
		listItem1.put("fileName", "返回上一级目录");
		listItems.add(listItem1);
		// an unreadable directory yields no file list
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				Map<String, Object> listItem = new HashMap<String, Object>();
				if (files[i].isDirectory()) {
					listItem.put("icon", R.drawable.folder);
				} else {
					listItem.put("icon", R.drawable.file);
				}
				listItem.put("fileName", files[i].getName());
				listItems.add(listItem);
			}
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.line, new String[] { "icon", "fileName" },
				new int[] { R.id.icon, R.id.file_name });
		listView.setAdapter(simpleAdapter);

		try {
			textView.setText("当前路径为：" + currentParent.getCanonicalPath());
			// Keeping strFileDir here means the confirm and cancel handlers always report the
			// directory currently shown.
			strFileDir = currentParent.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the key-down event of the back key is handled, and it returns the same "cancel"
		// result as the cancel button; true marks the event as consumed, while other keys go to
		// the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent myIntent = getIntent();
			Bundle myBundle = new Bundle();
			myBundle.putString("file_dir", strFileDir);                                  // 文件名或者路径不变
			myBundle.putString("file_name", "");
			myBundle.putString("action", "cancel");
			myIntent.putExtras(myBundle);                                        // 将bundle放入Intent中
			setResult(0, myIntent);                                               // 结果返回给调用者，并将文文件和路径、名称带回
			finish();                                                           // 结束当前活动
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
