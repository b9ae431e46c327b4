/*
 * Drives MainActivity's compile, run, stop and pane buttons under Robolectric and checks the
 * toasts, which of the three script panes is visible, and the exact pane text. The compile() and
 * errors() helpers put source into pane 0 and click Compile, and errors() reads pane 1. The run()
 * helper also requires a zero error count, clicks Run and idles the main looper so stepped
 * execution finishes. Most tests feed small C-like programs and compare the printed output, which
 * covers arithmetic, short-circuit logic, loops, recursion depth, arrays, printf conversions,
 * sensor and GPS built-ins, and compile errors.
 */
package com.miletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The compiler and runner as MainActivity's buttons and panes drive them. */
@RunWith(RobolectricTestRunner.class)
public class CCompilerTest {
	/**
	 * Null until act() first builds the activity; run() reads it directly because compile() has
	 * already gone through act().
	 */
	MainActivity a;

	MainActivity act() {
		// setup() takes the activity through create, start and resume, and it is built only once
		// per test, so compile and run state carries over between helper calls in the same test.
		if (a == null) a = Robolectric.buildActivity(MainActivity.class).setup().get();
		return a;
	}

	EditText pane(int i) {
		// The flipper's three EditText children are indexed 0 for source, 1 for compile result and
		// 2 for run result.
		return (EditText) ((ViewFlipper) act().findViewById(R.id.ID_vfScript)).getChildAt(i);
	}

	void click(int id) {
		act().findViewById(id).performClick();
	}

	/** The one pane shown: 0 source, 1 compile result, 2 run result. */
	int shown() {
		// -1 means no pane was visible, and the assertion inside the loop fails as soon as a
		// second visible pane turns up.
		int n = -1;
		for (int i = 0; i < 3; i++)
			if (pane(i).getVisibility() == View.VISIBLE) {
				assertEquals(-1, n);
				n = i;
			}
		return n;
	}

	void compile(String src) {
		pane(0).setText(src);
		click(R.id.id_bn_compile);
	}

	String errors(String src) {
		compile(src);
		return pane(1).getText().toString();
	}

	/** Compiles and runs src through the buttons, lets its steps finish, returns the run pane. */
	String run(String src) {
		compile(src);
		// Running needs a clean compile, so a program with errors fails here rather than showing a
		// refusal toast.
		assertEquals(0, act().cmac.nErrCount);
		click(R.id.id_bn_run);
		// idleMainLooper runs only tasks that are already due, so a program that calls sleep would
		// still be in state 3 and fail the next assertion.
		ShadowLooper.idleMainLooper();
		assertEquals(1, a.cmac.getRunState());
		return pane(2).getText().toString();
	}

	@Test
	public void compileButtonReportsEmptyTextErrorsAndSuccess() {
		// Whitespace-only source counts as empty: only a toast appears and the source pane stays
		// shown.
		compile(" \n\t");
		assertEquals("还没有输入程序!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shown());
		compile("main(){\n\tint y;\n\tx = 1;\n}");
		assertEquals(1, shown());
		assertEquals("第3行: 未声明的变量 x : \"\tx = 1;\"", pane(1).getText().toString());
		// On success the view returns to the source pane while pane 1 still receives the success
		// text.
		compile("main(){\n\n}");
		assertEquals("编译成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shown());
		assertEquals("编译成功!", pane(1).getText().toString());
	}

	@Test
	public void runButtonNeedsACleanCompileThenShowsOutput() {
		click(R.id.id_bn_run);
		assertEquals("程序还没有完成编译!", ShadowToast.getTextOfLatestToast());
		// The bare use of y fails to compile, so Run is refused and the error pane stays in front.
		compile("main(){ y; }");
		click(R.id.id_bn_run);
		assertEquals("运行前先纠正程序错误!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shown());
		// A leading BOM, line and block comments, and Chinese text in strings all compile, and 6 *
		// 7 prints as 42.
		compile("\uFEFF// 问候\nmain(){\n\tprintf(\"你好 %d\\n\", 6 * 7); /* 注释 */\n}");
		click(R.id.id_bn_run);
		assertEquals("程序运行结束!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, shown());
		assertEquals("你好 42\n", pane(2).getText().toString());
	}

	@Test
	public void longLoopAndSleepGoOnInStepsUntilTheEnd() {
		// The sum 1 to 100000 is 100000 * 100001 / 2 = 5000050000, which exceeds an int, so s is a
		// double and is printed with %.0f.
		compile("main(){ int i; double s;\n for (i = 1; i <= 100000; i++) s += i;\n"
			+ " printf(\"%.0f\\n\", s);\n sleep(500);\n printf(\"醒了\\n\");\n}");
		click(R.id.id_bn_run);
		// Right after the click the state is 3 and nothing is printed yet, so execution proceeds
		// in steps posted to the main looper.
		assertEquals(3, a.cmac.getRunState());
		assertEquals("", pane(2).getText().toString());
		click(R.id.id_bn_run);
		assertEquals("程序已正在运行中!", ShadowToast.getTextOfLatestToast());
		// Idling runs the loop steps up to sleep(500): the sum is out and the state is still 3.
		ShadowLooper.idleMainLooper();
		assertEquals("5000050000\n", pane(2).getText().toString());
		assertEquals(3, a.cmac.getRunState());
		// 300 ms into the 500 ms sleep nothing new appears; the extra 200 ms reaches 500 and the
		// program resumes and ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("5000050000\n", pane(2).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("5000050000\n醒了\n", pane(2).getText().toString());
		assertEquals(1, a.cmac.getRunState());
		// This stepped finish shows a toast with three exclamation marks, unlike the one-mark
		// toast for the short program above.
		assertEquals("程序运行结束!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopButtonAsksThenStopsTheProgram() {
		// The endless loop keeps the program running, so the compile that follows is refused with
		// a wait toast.
		compile("main(){ int i;\n printf(\"开始\\n\");\n while (1) i++;\n}");
		click(R.id.id_bn_run);
		compile("main(){}");
		assertEquals("程序正在运行,请等待!", ShadowToast.getTextOfLatestToast());
		click(R.id.id_bn_stop);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("程序已正在运行中,按确定可以强迫让程序停止!?", shadowOf(d).getMessage().toString());
		// Confirming stops the program, and the stop notice is appended after the output already
		// printed.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, a.cmac.getRunState());
		assertEquals("开始\n程序已被停止!\n", pane(2).getText().toString());
		// Once nothing is running, Stop opens no new dialog, so the latest dialog is still the old
		// one.
		click(R.id.id_bn_stop);
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void paneButtonsShowOnePaneEach() {
		run("main(){ printf(\"ok\"); }");
		// Pane 2 is cleared, yet it reads ok after the run-result button, so that button writes
		// the last run output back into it.
		pane(2).setText("");
		click(R.id.id_bn_src);
		assertEquals(0, shown());
		click(R.id.id_bn_com_result);
		assertEquals(1, shown());
		click(R.id.id_bn_run_result);
		assertEquals(2, shown());
		assertEquals("ok", pane(2).getText().toString());
	}

	@Test
	public void programReadsSensorsAndGps() {
		// Only an accelerometer is registered, so HasMag() gives 0 and Light() gives 0; GPS is
		// enabled, so HasGps() gives 1.
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The activity is built only after the sensor and provider exist, so its listeners attach
		// to them before the event and location are sent.
		act();
		shadowOf(sm).sendSensorEventToListeners(
			SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 1.5f, -2f, 9.75f }).build());
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(121.5);
		loc.setLatitude(31.25);
		loc.setAltitude(8);
		shadowOf(lm).simulateLocation(loc);
		// Idling delivers the simulated location before the program reads PosX, PosY and PosZ
		// (altitude 8).
		ShadowLooper.idleMainLooper();
		assertEquals("1 0 1 1.5 -2 9.75\n121.5 31.25 8 0\n", run("main(){\n"
			+ " printf(\"%d %d %d %g %g %g\\n\", HasAcc(), HasMag(), HasGps(), AccX(), AccY(), AccZ());\n"
			+ " printf(\"%g %g %g %g\\n\", PosX(), PosY(), PosZ(), Light());\n}"));
	}

	@Test
	public void precedenceAndWholeVersusRealArithmetic() {
		// Ints truncate toward zero: 3.9 becomes 3, -3.9 becomes -3, -7 / 2 gives -3, -7 % 3 gives
		// -1, and i += 2.5 turns 3 into 5. Also 2 * 3 % 4 is (6) % 4 = 2, and the division by 2
		// keeps d a real 2.5.
		assertEquals("14 20 5 2 -3 -1 3.5 3.5 1\n5 -3 2.5 1 0 1\n", run("main(){ int i = 3.9, j = -3.9; double d;\n"
			+ " printf(\"%d %d %d %d %d %d %g %g %d\\n\", 2 + 3 * 4, (2 + 3) * 4, 10 - 2 - 3, 2 * 3 % 4,"
			+ " -7 / 2, -7 % 3, 7 / 2.0, 7.0 / 2, 1 + 2 == 3);\n"
			+ " d = 5; d /= 2; i += 2.5; printf(\"%d %d %g %d %d %d\\n\", i, j, d, !0, !7, 2 < 3 && 3 <= 3); }"));
	}

	@Test
	public void logicShortCircuits() {
		// The first if prints a0 and skips b; the second prints a1 and skips b before yes; the
		// bare statement prints a1 b0 and then evaluates || 0.
		assertEquals("a0 a1 yes a1 b0 \n", run("int t(char c, int v) { printf(\"%c%d \", c, v); return v; }\n"
			+ "main(){ if (t('a', 0) && t('b', 1)) printf(\"no\");\n"
			+ " if (t('a', 1) || t('b', 1)) printf(\"yes \");\n t('a', 1) && t('b', 0) || 0; printf(\"\\n\"); }"));
	}

	@Test
	public void loopsWithBreakAndContinue() {
		// The for loop adds 0+1+2+4+5+6+7 = 25, skipping 3 and stopping at 8; k stops at 5;
		// continue in the do loop jumps to while (1), so n ends at 3; and j, declared in the for
		// header, is 1.
		assertEquals("25 5 3 1\n", run("main(){ int i, s = 0, k = 0, n = 0;\n"
			+ " for (i = 0; i < 10; i++) { if (i == 3) continue; if (i == 8) break; s += i; }\n"
			+ " while (1) { if (++k == 5) break; }\n"
			+ " do { n++; if (n < 3) continue; break; } while (1);\n"
			+ " for (int j = 0; ; ) { j++; printf(\"%d %d %d %d\\n\", s, k, n, j); break; } }"));
	}

	@Test
	public void recursionAndCallDepthLimit() {
		// fib(15) = 610, fact(10) = 3628800 and half(5) = 2.5, with all three functions defined
		// after main.
		assertEquals("610 3628800 2.5\n", run("main(){ printf(\"%d %d %g\\n\", fib(15), fact(10), half(5)); }\n"
			+ "int fib(int n) { if (n < 2) return n; return fib(n - 1) + fib(n - 2); }\n"
			+ "int fact(int n) { if (n == 0) return 1; return n * fact(n - 1); }\n"
			+ "double half(double x) { return x / 2; }"));
		// r(998) nests 999 calls of r and r(999) nests 1000, so with main that makes 1000 levels,
		// which pass, and 1001, which fail. The error names the line where r is defined, and the
		// last printf never runs.
		assertEquals("998\n第2行: 运行错误, 函数调用嵌套太深 (超过 1000 层) : \"int r(int n) { if (n == 0) return 0; return 1 + r(n - 1); }\"\n",
			run("main(){ printf(\"%d\\n\", r(998)); r(999); printf(\"不会执行\"); }\n"
				+ "int r(int n) { if (n == 0) return 0; return 1 + r(n - 1); }"));
	}

	@Test
	public void arraysAndTheIndexError() {
		assertEquals("81 4 0\n第4行: 运行错误, 数组 a 的下标 10 越界 (应在 0 到 9 之间) : \"  a[i] = 1;\"\n",
			run("int a[10];\nmain(){ int i, b[3];\n for (i = 0; i < 10; i++) a[i] = i * i; b[1]++; b[1] *= 4; printf(\"%d %d %d\\n\", a[9], b[1], b[2]);\n"
				+ "  a[i] = 1;\n printf(\"不会执行\"); }"));
	}

	@Test
	public void printfConversions() {
		// Worked cases: %.3d of 7 gives 007, %d of 3.99 gives 3, %.1s of "xy" gives x, %.2f of
		// 2.675 gives 2.67, and %g gives 1e+06 for 1e6 and 1.23457e+08 for 123456789, while %#g
		// keeps the zeros in 1.50000.
		assertEquals("[   42][42   ][00042][+42][ 42][007][3][A][hi][  ab][x|]\n"
			+ "[3.141590][2.67][   -1.500][1.234568e+04][1.2e-04][100][1e+06][0.0001][1.23457e+08][1.50000][3][%]\n\t\"'\\\n",
			run("main(){ printf(\"[%5d][%-5d][%05d][%+d][% d][%.3d][%d][%c][%s][%4s][%.1s|]\\n\", 42, 42, 42, 42, 42, 7, 3.99, 'A', \"hi\", \"ab\", \"xy\");\n"
				+ " printf(\"[%f][%.2f][%9.3f][%e][%.1e][%g][%g][%g][%g][%#g][%g][%%]\\n\\t\\\"\\'\\\\\\n\","
				+ " 3.14159, 2.675, -1.5, 12345.678, 0.000123, 100.0, 1e6, 0.0001, 123456789.0, 1.5, 3); }"));
	}

	@Test
	public void compileErrorsEachWithItsLine() {
		assertEquals("第2行: 缺少 ; (遇到 }) : \" int x = 3\"", errors("main(){\n int x = 3\n}"));
		assertEquals("第1行: 没有 main 函数 : \"int f() { return 1; }\"", errors("int f() { return 1; }"));
		// All errors are collected, one per line in source order and joined by newlines, with no
		// trailing newline.
		assertEquals("第3行: 重复声明的名字 q : \" int q;\"\n"
			+ "第4行: 未定义的函数 foo : \" foo(1);\"\n"
			+ "第5行: 函数 f 的参数个数不对 (应该是 2 个, 实际是 1 个) : \" f(1);\"\n"
			+ "第6行: break 不在循环之中 : \" break;\"\n"
			+ "第7行: continue 不在循环之中 : \" continue;\"\n"
			+ "第8行: 数组 a 缺少下标 : \" a = 3;\"\n"
			+ "第9行: q 不是数组, 不能用下标 : \" q[1] = 2;\"",
			errors("int a[5]; int f(int x, double y) { return 0; }\nmain(){ int q;\n int q;\n foo(1);\n f(1);\n"
				+ " break;\n continue;\n a = 3;\n q[1] = 2;\n}"));
	}
}
