/*
 * Reads the calls file one line at a time, finds the public LuaJavaBridge method with the line's
 * first word as its name, converts the rest of the line into its arguments and invokes it
 * statically. It then idles the main looper for about 2 s and calls report. report keeps counters
 * for toasts and log entries already printed and remembers the last dialog it saw, so each call
 * prints only what is new since the previous call.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Does the Lua side's part, which is not here: starts AppActivity, then makes each call of the
 * file named by -Dcalls (a LuaJavaBridge method's name, then its arguments, split at the last
 * spaces) and prints what a player would then see.
 * mvn -B test -Dtest=LuaRunner -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class LuaRunner {

	/**
	 * Count of shown toasts already printed; the list only grows, so printing starts from this
	 * index.
	 */
	private int toasts = 0;
	/**
	 * Same as toasts, but for ShadowLog entries.
	 */
	private int logs = 0;
	/**
	 * The latest dialog already reported, so the same dialog is not printed twice.
	 */
	private Dialog dialog = null;
	/**
	 * The loading dialog last seen showing, kept so a later report can say when it was hidden.
	 */
	private ProgressDialog progress = null;

	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(AppActivity.class).setup();
		// If -Dcalls is missing, getProperty gives null and Paths.get throws.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			// Splits at the first space only: the method name, then everything else.
			String[] nameAndRest = line.split(" ", 2);
			Method method = null;
			// When a name is overloaded, the last match in getMethods order wins, and that order
			// is unspecified. If no method matches, method stays null and the next line throws.
			for (Method m : LuaJavaBridge.class.getMethods()) {
				if (m.getName().equals(nameAndRest[0])) {
					method = m;
				}
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			String rest = nameAndRest.length > 1 ? nameAndRest[1] : "";
			// Works from the last parameter backwards. Each parameter takes the text after the
			// last space, and the first takes whatever is left, spaces included: "showToast Hello
			// there 3000" gives 3000 and then "Hello there".
			for (int i = types.length - 1; i >= 0; i--) {
				// -1 makes substring(0) hand the whole remainder to the first parameter.
				int at = i == 0 ? -1 : rest.lastIndexOf(' ');
				String arg = rest.substring(at + 1);
				// When no space is left, rest becomes empty, so any earlier parameters get "".
				rest = at < 0 ? "" : rest.substring(0, at);
				// Integer.valueOf throws on text that is not a number. Boolean.valueOf is true
				// only for "true" in any case. All other types get the raw String.
				args[i] = types[i] == int.class ? Integer.valueOf(arg) : types[i] == boolean.class ? Boolean.valueOf(arg) : arg;
			}
			// A null target works only for static methods.
			Object result = method.invoke(null, args);
			if (method.getReturnType() != void.class) {
				System.out.println("returned " + result);
			}
			// Twenty rounds of 100 ms give background work, such as the login request, time to
			// post its results back to the main looper.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			report();
		}
	}

	private void report() {
		Application app = RuntimeEnvironment.getApplication();
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			System.out.println("toast: " + shadowOf(shown.get(toasts)).getTextOfLatestToast());
		}
		// The indicator tracked earlier is no longer showing.
		if (progress != null && !progress.isShowing()) {
			System.out.println("loading indicator hidden");
			progress = null;
		}
		Dialog latest = ShadowDialog.getLatestDialog();
		// A new ProgressDialog is printed with its message. If it is already hidden by the time of
		// this report, that is added and it is not tracked.
		if (latest instanceof ProgressDialog && latest != dialog) {
			System.out.println("loading indicator: " + shadowOf((ProgressDialog) latest).getMessage() + (latest.isShowing() ? "" : ", hidden again"));
			progress = latest.isShowing() ? (ProgressDialog) latest : null;
		} else if (latest instanceof AlertDialog && latest != dialog) {
			AlertDialog alert = (AlertDialog) latest;
			StringBuilder buttons = new StringBuilder();
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button button = alert.getButton(which);
				// Only buttons that exist and have text are listed.
				if (button != null && button.getText().length() > 0) {
					buttons.append(" [").append(button.getText()).append(']');
				}
			}
			System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage() + buttons);
		}
		// Recorded whatever its type, so any dialog is considered at most once.
		dialog = latest;
		// Drains the queue of started activities, so each one is printed once.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			System.out.println("activity started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Drains the scheduled alarms in the same way.
		for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.getNextScheduledAlarm()) != null; ) {
			System.out.println("alarm set: " + shadowOf(alarm.operation).getSavedIntent());
		}
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			System.out.println("process ended");
			// Cleared so that a later kill is reported again.
			ShadowProcess.clearKilledProcesses();
		}
		List<ShadowLog.LogItem> items = ShadowLog.getLogs();
		for (; logs < items.size(); logs++) {
			ShadowLog.LogItem item = items.get(logs);
			// Of all log tags, only these two are shown.
			if (item.tag.equals("Legend") || item.tag.equals("HG6kwanSDK")) {
				System.out.println("log " + item.tag + ": " + item.msg);
			}
		}
	}
}
