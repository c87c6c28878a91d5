/*
 * Shows a crash screen for a Throwable and lets the user mail a report or open a support page. The
 * static startActivity renders the full stack trace to text and passes it, the exception's simple
 * class name and a launcher flag as Intent extras. onCreate reads them back into fields, and
 * onClick builds the mail subject and body from those fields. The body joins device details, app
 * name, version and package with the stack trace.
 */
package com.belrolia.ru.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.mivavan.about.Intents;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.dalritro.rootapps.R;
import org.dalritro.rootapps.utils.Analytics;

public class ExceptionActivity extends Activity implements View.OnClickListener {

	/**
	 * Filled from the Intent extras in onCreate; if an extra is missing the field stays null and
	 * String.format writes "null" into the report.
	 */
	private String mExceptionName;
	private String mStackTrace;

	public static final String EXCEPTION = "EXCEPTION";
	public static final String STACKTRACE = "STACKTRACE";
	public static final String LAUNCHER_DOUBT = "LAUNCHER_DOUBT";

	public static void startActivity(Context caller, Throwable ex) {
		startActivity(caller, ex, false);
	}

	public static void startActivity(Context caller, Throwable ex,
			boolean launcherDoubt) {
		// Get the whole stack trace from the exception
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		Intent intent = new Intent(caller, ExceptionActivity.class);
		// A non-Activity Context, such as the one held by the uncaught exception handler, needs
		// FLAG_ACTIVITY_NEW_TASK to start an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only the simple name is sent, e.g. "NullPointerException", which ends up at the tail of
		// the mail subject.
		intent.putExtra(EXCEPTION, ex.getClass().getSimpleName());
		intent.putExtra(STACKTRACE, result.toString());
		intent.putExtra(LAUNCHER_DOUBT, launcherDoubt);
		caller.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception);

		mExceptionName = getIntent().getStringExtra(EXCEPTION);
		mStackTrace = getIntent().getStringExtra(STACKTRACE);

		findViewById(R.id.btn_report).setOnClickListener(this);
		findViewById(R.id.btn_guide).setOnClickListener(this);

		// The dialog's OK button has no listener, so pressing it only dismisses the dialog and
		// leaves the crash screen open.
		if (getIntent().getBooleanExtra(LAUNCHER_DOUBT, false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.alert_exception_launcher);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_report) {
			startEmailIntent(this, getString(R.string.support_email),
					buildTitle(mExceptionName), buildReport(mStackTrace));
			// The activity closes once the report is handed to the mail app; the guide button
			// keeps it open.
			finish();
		} else if (v.getId() == R.id.btn_guide) {
			Intents.openUrl(this, R.string.support_url);
		}
	}

	private String buildReport(String stackStrace) {
		return String.format(
				"DEVICE INFORMATION:\n%s\n%s\n\n\nEXCEPTION DETAILS:\n%s",
				getDeviceInfo(), getAppInfo(this), stackStrace);
	}

	private String buildTitle(String exceptionName) {
		// E.g. package "a.b" at version "1.2" gives "[[RU] - a.b] 1.2 Exception report -
		// NullPointerException".
		String app = "[RU] - " + getPackageName();
		String version = getAppVersionCode(getPackageName(), this);
		return String.format("[%s] %s Exception report - %s", app, version,
				exceptionName);
	}

	public static String getDeviceInfo() {
		StringBuilder builder = new StringBuilder();

		builder.append("Manufactor: ").append(Build.MANUFACTURER).append("\n");
		builder.append("Model: ").append(Build.MODEL).append("\n");
		builder.append("Android version: ").append(Build.VERSION.RELEASE);

		return builder.toString();
	}

	public static String getAppInfo(Context context) {
		StringBuilder builder = new StringBuilder();

		builder.append("Application: ")
				.append(context.getString(R.string.app_name)).append(" ")
				.append(getAppVersionCode(context.getPackageName(), context))
				.append("\n");
		builder.append("Package: ").append(context.getPackageName());

		return builder.toString();
	}

	/**
	 * Looks up the context's own package rather than pkg and returns its versionName; any lookup
	 * failure leaves the empty string.
	 */
	public static String getAppVersionCode(String pkg, Context context) {
		String result = "";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			result = pinfo.versionName;
		} catch (Exception e) {

		}
		return result;
	}

	public static void startEmailIntent(Context context, String emailAddress,
			String isssue, String extraText) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");

			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { emailAddress });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, isssue);
			emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Any failure here, such as no app handling ACTION_SEND, is printed and swallowed, so
			// the caller does not crash.
			context.startActivity(emailIntent);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.stop(this);
	}
}
