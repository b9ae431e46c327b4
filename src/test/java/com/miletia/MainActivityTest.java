/*
 * Exercises MainActivity's file menu, dialogs, back key and lifecycle, together with the
 * SDFileExplorer and GenShortcut pickers, under Robolectric. A round trip through a picker clicks
 * a menu item, captures the intent started for a result, builds the picker from that intent, works
 * its widgets, and hands the picker's result code and intent back to MainActivity. Test files are
 * written to the external storage directory. Checks cover the title, the dirty flag intFileDirty,
 * the detected encoding strFileCode and the bytes written on save.
 */
package com.miletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The starter program shown at launch and restored by New.
	 */
	static final String TEMPLATE = "main(){\n\n}";

	static EditText pane(Activity a, int i) {
		return (EditText) ((ViewFlipper) a.findViewById(R.id.ID_vfScript)).getChildAt(i);
	}

	static AlertDialog answer(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Idling after the click lets the dialog's handler and any work it posts finish before the
		// caller checks state.
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** Picks a menu item that opens SDFileExplorer and starts the explorer with its intent. */
	static Activity explorer(MainActivity a, int menuId, Intent[] started) {
		shadowOf(a).clickMenuItem(menuId);
		// The menu handler may post its startActivityForResult, so the looper is idled before the
		// intent is read.
		ShadowLooper.idleMainLooper();
		started[0] = shadowOf(a).getNextStartedActivityForResult().intent;
		// The picker is built from the very intent MainActivity started, so it sees the extras
		// that choose open or save mode; the intent goes out through started[0] because the method
		// returns the picker.
		return Robolectric.buildActivity(SDFileExplorer.class, started[0]).setup().get();
	}

	static void tapRow(ListView list, File dir, String name) {
		File[] files = dir.listFiles();
		// Rows are matched to dir.listFiles() order, offset by one because position 0 is the up
		// row that leads to the parent directory.
		for (int i = 0; i < files.length; i++)
			if (files[i].getName().equals(name))
				list.performItemClick(null, i + 1, 0);
	}

	static void giveBack(MainActivity a, Intent started, Activity e) {
		// A picker that accepted or cancelled must already be finishing; its result then reaches
		// MainActivity as onActivityResult would.
		assertTrue(e.isFinishing());
		shadowOf(a).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	/** Saves a's text as name through Save As and the explorer's OK button. */
	static void saveAs(MainActivity a, String name) {
		Intent[] started = new Intent[1];
		Activity e = explorer(a, R.id.ID_SaveAsFile, started);
		((EditText) e.findViewById(R.id.editText2)).setText(name);
		e.findViewById(R.id.id_ok1).performClick();
		giveBack(a, started[0], e);
	}

	static File storage() {
		File dir = Environment.getExternalStorageDirectory();
		// Creating the directory makes sure the sandboxed external storage path exists before
		// files are written or listed.
		dir.mkdirs();
		return dir;
	}

	@Test
	public void startShowsStarterProgram() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(TEMPLATE, pane(a, 0).getText().toString());
		assertEquals("MileTia(无标题)", a.getTitle().toString());
		Menu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		// The options menu has 7 items.
		assertEquals(7, menu.size());
		assertEquals("另存为", menu.findItem(R.id.ID_SaveAsFile).getTitle().toString());
	}

	@Test
	public void newWithUnsavedChangesAsksThenRestoresTemplate() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Editing the source marks it dirty, so New asks first; confirming restores the template
		// and clears the flag.
		pane(a, 0).setText("main(){ int x; }");
		shadowOf(a).clickMenuItem(R.id.ID_NewFile);
		AlertDialog d = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("文件已经改变,继续将丢失已经输入的内容?", message(d));
		assertEquals(TEMPLATE, pane(a, 0).getText().toString());
		assertEquals(0, a.intFileDirty);
	}

	@Test
	public void openThroughExplorerReadsBomUtf8AndGbk() throws Exception {
		File dir = storage();
		// u.c starts with the three-byte UTF-8 BOM, while g.c is plain GBK bytes, so the two
		// decode paths are checked separately.
		byte[] bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
		byte[] text = "main(){ // 你好\n}".getBytes("utf-8");
		byte[] utf8 = new byte[bom.length + text.length];
		System.arraycopy(bom, 0, utf8, 0, 3);
		System.arraycopy(text, 0, utf8, 3, text.length);
		Files.write(new File(dir, "u.c").toPath(), utf8);
		Files.write(new File(dir, "g.c").toPath(), "main(){ // 中文\n}".getBytes(Charset.forName("GBK")));

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent[] started = new Intent[1];
		Activity e = explorer(a, R.id.ID_OpenFile, started);
		tapRow((ListView) e.findViewById(R.id.list), dir, "u.c");
		e.findViewById(R.id.id_ok1).performClick();
		giveBack(a, started[0], e);
		// The BOM survives as U+FEFF at the start of the text, a newline is added after the last
		// line, and the title becomes the canonical path.
		assertEquals("\uFEFFmain(){ // 你好\n}\n", pane(a, 0).getText().toString());
		assertEquals(dir.getCanonicalPath() + "/u.c", a.getTitle().toString());
		assertEquals(0, a.intFileDirty);

		e = explorer(a, R.id.ID_OpenFile, started);
		tapRow((ListView) e.findViewById(R.id.list), dir, "g.c");
		e.findViewById(R.id.id_ok1).performClick();
		giveBack(a, started[0], e);
		assertEquals("main(){ // 中文\n}\n", pane(a, 0).getText().toString());
		assertEquals("GBK", a.strFileCode);
	}

	@Test
	public void saveAsWritesTypedNameAsksOverExistingAndSaveRewrites() throws Exception {
		File dir = storage();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		pane(a, 0).setText("main(){ }");
		saveAs(a, "s.c");
		File f = new File(dir, "s.c");
		// Saved files are read back with the "UNICODE" charset, Java's alias for UTF-16, which
		// reads the byte-order mark.
		assertEquals("main(){ }", new String(Files.readAllBytes(f.toPath()), "UNICODE"));
		assertEquals(dir.getCanonicalPath() + "/s.c", a.getTitle().toString());

		pane(a, 0).setText("main(){ int y; }");
		Intent[] started = new Intent[1];
		Activity e = explorer(a, R.id.ID_SaveAsFile, started);
		((EditText) e.findViewById(R.id.editText2)).setText("s.c");
		e.findViewById(R.id.id_ok1).performClick();
		// Typing an existing name keeps the picker open and asks; confirming the overwrite then
		// finishes the picker.
		assertFalse(e.isFinishing());
		AlertDialog d = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(dir.getCanonicalPath() + "/s.c文件已经存在,真想覆盖?", message(d));
		giveBack(a, started[0], e);
		assertEquals("main(){ int y; }", new String(Files.readAllBytes(f.toPath()), "UNICODE"));

		pane(a, 0).setText("main(){ int z; }");
		// Once a file name is known, Save rewrites the file directly without the picker.
		shadowOf(a).clickMenuItem(R.id.ID_SaveFile);
		assertEquals("main(){ int z; }", new String(Files.readAllBytes(f.toPath()), "UNICODE"));
		assertEquals(0, a.intFileDirty);
	}

	@Test
	public void saveThatCannotWriteLeavesTheFileDirty() throws Exception {
		File dir = storage();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		pane(a, 0).setText("main(){ }");
		// The nodir directory does not exist, so the write fails, a toast appears and the dirty
		// flag stays 1; a later Save still fails, and the title carries the star.
		saveAs(a, "nodir/s.c");
		assertEquals("文件存盘失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, a.intFileDirty);
		shadowOf(a).clickMenuItem(R.id.ID_SaveFile);
		assertEquals(dir.getCanonicalPath() + "/nodir/s.c*", a.getTitle().toString());
	}

	@Test
	public void explorerOkWithoutAFileNameStaysOpen() throws Exception {
		File dir = storage();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent[] started = new Intent[1];
		Activity e = explorer(a, R.id.ID_OpenFile, started);
		// OK with no name typed resolves to the current directory plus a slash: open mode reports
		// no such file and save mode reports a directory, and the picker stays open in both modes.
		e.findViewById(R.id.id_ok1).performClick();
		assertFalse(e.isFinishing());
		assertEquals(dir.getCanonicalPath() + "/:当前路径没有这个文件", ShadowToast.getTextOfLatestToast());

		e = explorer(a, R.id.ID_SaveAsFile, started);
		e.findViewById(R.id.id_ok1).performClick();
		assertFalse(e.isFinishing());
		assertEquals(dir.getCanonicalPath() + "/:是一个目录,请输入文件名", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void explorerCancelAndBackGiveCancel() {
		storage();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent[] started = new Intent[1];
		Activity e = explorer(a, R.id.ID_OpenFile, started);
		// The second button cancels, giving an action extra of cancel, which MainActivity answers
		// with a toast.
		e.findViewById(R.id.id_ok2).performClick();
		assertEquals("cancel", shadowOf(e).getResultIntent().getStringExtra("action"));
		giveBack(a, started[0], e);
		assertEquals("你已经选择放弃,并返回.", ShadowToast.getTextOfLatestToast());

		e = explorer(a, R.id.ID_SaveAsFile, started);
		// The back key also cancels, and it returns an empty file_name.
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("cancel", shadowOf(e).getResultIntent().getStringExtra("action"));
		assertEquals("", shadowOf(e).getResultIntent().getStringExtra("file_name"));
		giveBack(a, started[0], e);
	}

	@Test
	public void aboutVisitWebsiteAndQuit() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.ID_About);
		assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("MileTia Version 1.1"));

		shadowOf(a).clickMenuItem(R.id.ID_VisitWeb);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Visiting the site starts a plain ACTION_VIEW intent for the site's address.
		assertEquals(Uri.parse("http://www.appsite.example"), web.getData());

		shadowOf(a).clickMenuItem(R.id.ID_Quit);
		AlertDialog d = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("真想退出?", message(d));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyWarnsFirstAndAsksWhenDirty() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// On a clean file the first back press is consumed and only shows a toast; once the text
		// changes it opens the confirm dialog instead.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

		pane(a, 0).setText("main(){ x }");
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("文件已经改变,退出将丢失已经输入的内容?", message(d));
		assertTrue(d.isShowing());
	}

	@Test
	public void pauseStopsSensorsAndResumeStartsThemAgain() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// A light sensor is added so the activity has a sensor to listen to; pause unregisters the
		// activity and resume registers it again.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(shadowOf(sm).hasListener(c.get()));
		c.pause();
		assertFalse(shadowOf(sm).hasListener(c.get()));
		c.resume();
		assertTrue(shadowOf(sm).hasListener(c.get()));
	}

	@Test
	public void rotationKeepsTextFileAndDirtyFlag() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled so a location listener is registered; after recreate exactly one remains,
		// which means the old activity's listener was removed.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		MainActivity a = c.get();
		a.strFileName = "r.c";
		pane(a, 0).setText("main(){ int r; }");
		// The relative name r.c comes back with a directory prefix in the title, and the restored
		// text keeps the dirty flag at 1 and the star.
		a = c.recreate().get();
		// The first instance's wake lock is released when it is destroyed.
		assertFalse(first.isHeld());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		assertEquals("main(){ int r; }", pane(a, 0).getText().toString());
		assertEquals("r.c", a.strFileName);
		assertEquals(1, a.intFileDirty);
		assertTrue(a.getTitle().toString().endsWith("/r.c*"));
	}

	@Test
	public void genShortcutListsMyeFilesAndReturnsDescription() throws Exception {
		File dir = new File(storage(), "sc");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "demo.mye").toPath(), new byte[] { 1 });
		Files.write(new File(dir, "note.txt").toPath(), new byte[] { 1 });
		Bundle extras = new Bundle();
		extras.putString("file_dir", dir.getPath());
		extras.putString("action", "shortcut");
		Activity g = Robolectric.buildActivity(GenShortcut.class,
				new Intent().putExtras(extras)).setup().get();
		ListView list = g.findViewById(R.id.list4);
		// The three rows are the up row, the sub directory and demo.mye; the filter hides
		// note.txt.
		assertEquals(3, list.getAdapter().getCount());
		EditText description = g.findViewById(R.id.editText32);
		description.setText("Demo");
		// A description alone is not enough: with no file chosen, OK reports the bare directory
		// and stays open.
		g.findViewById(R.id.id_ok41).performClick();
		assertFalse(g.isFinishing());
		assertEquals(dir.getCanonicalPath() + "/:当前路径没有这个文件", ShadowToast.getTextOfLatestToast());

		// Rows follow the activity's own filefilter listing, offset by the up row.
		File[] shown = dir.listFiles(((GenShortcut) g).filefilter);
		for (int i = 0; i < shown.length; i++)
			if (shown[i].getName().equals("demo.mye"))
				list.performItemClick(null, i + 1, 0);
		// Choosing a file fills the description with its name minus the extension.
		assertEquals("demo", description.getText().toString());

		// Whitespace-only descriptions are rejected.
		description.setText("  ");
		g.findViewById(R.id.id_ok41).performClick();
		assertEquals("必须输入一个简短的描述!", ShadowToast.getTextOfLatestToast());
		assertFalse(g.isFinishing());

		description.setText("Demo");
		((CheckBox) g.findViewById(R.id.id_check41)).setChecked(true);
		g.findViewById(R.id.id_ok41).performClick();
		assertTrue(g.isFinishing());
		assertEquals(1, shadowOf(g).getResultCode());
		Intent r = shadowOf(g).getResultIntent();
		assertEquals("demo.mye", r.getStringExtra("file_name"));
		assertEquals("Demo", r.getStringExtra("description"));
		assertEquals(1, r.getIntExtra("minimum", -1));
	}

	@Test
	public void genShortcutUpRowSurvivesAParentItCannotList() {
		File gone = new File(storage(), "gone");
		File dir = new File(gone, "sc");
		dir.mkdirs();
		Bundle extras = new Bundle();
		extras.putString("file_dir", dir.getPath());
		extras.putString("action", "shortcut");
		Activity g = Robolectric.buildActivity(GenShortcut.class,
				new Intent().putExtras(extras)).setup().get();
		// The parent is deleted after setup, so the up row must cope with a directory it cannot
		// list and leaves just the up row.
		dir.delete();
		gone.delete();
		ListView list = g.findViewById(R.id.list4);
		list.performItemClick(null, 0, 0);
		assertEquals(1, list.getAdapter().getCount());
	}
}
