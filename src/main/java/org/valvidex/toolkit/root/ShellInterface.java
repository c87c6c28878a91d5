/*
 * Runs shell commands by starting a child process from the shared static shell name, writing each
 * command and then an exit line to its stdin, and waiting for it to end. Helper threads read
 * stdout and stderr at the same time. The stdout reader keeps the text for the methods that return
 * output, and the other readers throw it away. Root detection tries each su candidate as the
 * shared shell and runs id, keeping the first one that reports uid 0. From then on, commands from
 * every caller go through that shell.
 */
package org.valvidex.toolkit.root;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellInterface {
	private static final String TAG = "ShellInterface";

	private static final String EXIT = "exit\n";
	/**
	 * Shared by every call that starts a process except exec, which always starts sh. checkSu and
	 * setShell overwrite it.
	 */
	private static String shell = "sh";

	/**
	 * Matches output that begins with uid= and captures the digits, so "uid=0(root) gid=0(root)"
	 * gives "0" as group 1. matches() needs the whole string to match, and the trailing .*? covers
	 * the rest of the line.
	 */
	private static final Pattern UID_PATTERN = Pattern.compile("^uid=(\\d+).*?");

	private static final String[] SU_COMMANDS = new String[]{
		"su",
		"/system/xbin/su",
		"/system/bin/su",
	};

	private static final String[] TEST_COMMANDS = new String[]{
		"id",
		"/system/xbin/id",
		"/system/bin/id",
	};

	/**
	 * True only when the current shell string equals one of the su candidates exactly. A null
	 * shell gives false.
	 */
	private static synchronized boolean isSu() {
		boolean result = false;
		if (shell != null) {
			for (String s : SU_COMMANDS) {
				if (shell.equals(s)) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Probes only when the current shell is not already an su candidate. It then answers by
	 * checking again whatever shell checkSu left behind.
	 */
	public static synchronized boolean isSuAvailable() {
		if (!isSu()) {
			checkSu();
		}
		return isSu();
	}

	public static synchronized void setShell(String shell) {
		ShellInterface.shell = shell;
	}

	/**
	 * Sets each su candidate as the shared shell in turn and stops at the first whose id output
	 * shows uid 0. If none does, the shell goes back to sh, so later commands still run without
	 * privilege.
	 */
	private static boolean checkSu() {
		for (String s : SU_COMMANDS) {
			shell = s;
			if (isRootUid()) {
				return true;
			}
		}
		shell = "sh";
		return false;
	}

	private static boolean isRootUid() {
		boolean result = false;
		String out = null;
		// Keeps the first id variant that prints anything. Any non-empty output ends the loop,
		// even when the uid is not 0, so the later id paths are then not tried.
		for (String s : TEST_COMMANDS) {
			out = getProcessOutput(s);
			Log.e("RU", "su out: " + out);
			if (out != null && out.length() > 0) {
				break;
			}
		}
		if (out == null || out.length() == 0) {
			return false;
		}
		Matcher m = UID_PATTERN.matcher(out);
		// Output that does not match the pattern, such as a shell error message, leaves the result
		// false.
		if (m.matches()) {
			if ("0".equals(m.group(1))) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Sends all the commands to one process of the current shell, so they share its working
	 * directory and environment. Returns its stdout lines joined by newlines. Returns null if
	 * starting or talking to the process throws.
	 */
	public static String getProcessOutput(String... commands) {
		Process process = null;
		DataOutputStream os = null;
		String output = null;
		try {
			process = Runtime.getRuntime().exec(shell);
			os = new DataOutputStream(process.getOutputStream());
			InputStreamHandler out = new InputStreamHandler(process.getInputStream(), false);
			out.start();
			// Stderr is read only to keep the pipe drained, and its text is dropped.
			new InputStreamHandler(process.getErrorStream(), true).start();

			for (String command : commands) {
				os.writeBytes(command + "\n");
				os.flush();
			}
			// Without the exit line the shell would keep waiting on stdin and waitFor would never
			// return.
			os.writeBytes(EXIT);
			os.flush();

			process.waitFor();
			process.waitFor();

			// The process can end before the reader thread has taken in all buffered output. This
			// loop waits for the thread to finish before its buffer is read.
			while (out.isAlive()) {
				Thread.sleep(1);
			}

			output = out.getOutput();
		} catch (Exception e) {
			String msg = e.getMessage();
			Log.e(TAG, "runCommand error: " + msg);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception ignored) {
			}
		}
		return output;
	}

	/**
	 * Same flow as getProcessOutput, but for a single command.
	 */
	public static String execWithOutput(String command) {
		Process process = null;
		DataOutputStream os = null;
		String output = null;
		try {
			process = Runtime.getRuntime().exec(shell);
			os = new DataOutputStream(process.getOutputStream());
			InputStreamHandler out = new InputStreamHandler(process.getInputStream(), false);
			out.start();
			new InputStreamHandler(process.getErrorStream(), true).start();

			os.writeBytes(command + "\n");
			os.flush();
			os.writeBytes(EXIT);
			os.flush();

			process.waitFor();
			process.waitFor();

			while (out.isAlive()) {
				Thread.sleep(1);
			}

			output = out.getOutput();
		} catch (Exception e) {
			String msg = e.getMessage();
			Log.e(TAG, "runCommand error: " + msg);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception ignored) {
			}
		}
		return output;
	}

	/**
	 * Discards both streams and returns false only when an exception occurs. The shell's exit
	 * status is never checked, so a command that fails inside the shell still gives true.
	 */
	public static boolean runCommand(String... commands) {
		Process process = null;
		DataOutputStream os = null;
		boolean success = true;

		try {
			process = Runtime.getRuntime().exec(shell);
			os = new DataOutputStream(process.getOutputStream());
			new InputStreamHandler(process.getInputStream(), true).start();
			new InputStreamHandler(process.getErrorStream(), true).start();

			for (String command : commands) {
				os.writeBytes(command + "\n");
				os.flush();
			}
			os.writeBytes(EXIT);
			os.flush();

			process.waitFor();
			process.waitFor();
		} catch (Exception e) {
			String msg = e.getMessage();
			Log.e(TAG, "runCommand error: " + msg);
			success = false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception ignored) {
			}
		}
		return success;
	}

	/**
	 * Unlike runCommand, this always starts plain sh, not the shared shell. Any privilege must
	 * come from the command itself, such as an su -c wrapper.
	 */
	public static boolean exec(String command) {
		Process process = null;
		DataOutputStream os = null;
		boolean success = true;

		try {
			process = Runtime.getRuntime().exec("sh");
			os = new DataOutputStream(process.getOutputStream());
			new InputStreamHandler(process.getInputStream(), true).start();
			new InputStreamHandler(process.getErrorStream(), true).start();
			os.writeBytes(command + "\n");
			os.flush();
			os.writeBytes(EXIT);
			os.flush();

			process.waitFor();
			process.waitFor();
		} catch (Exception e) {
			String msg = e.getMessage();
			Log.e(TAG, "runCommand error: " + msg);
			success = false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception ignored) {
			}
		}
		return success;
	}

	/**
	 * Reads one process stream on its own thread until the stream ends.
	 */
	private static class InputStreamHandler extends Thread {

		private final InputStream stream;
		private final boolean sink;
		/**
		 * Created only inside run, and only for non-sink handlers. getOutput gives a result only
		 * after such a thread has finished.
		 */
		StringBuffer output;

		public String getOutput() {
			return output.toString();
		}

		InputStreamHandler(InputStream stream, boolean sink) {
			this.sink = sink;
			this.stream = stream;
		}

		@Override
		public void run() {
			try {
				if (!sink) {
					String res;
					output = new StringBuffer();
					BufferedReader r = new BufferedReader(new InputStreamReader(stream));
					boolean first = true;
					for (; ; ) {
						res = r.readLine();
						if (res != null) {
							// The newline goes between lines, not after the last one, so process
							// output "a\nb\n" becomes "a\nb".
							if (first) {
								first = false;
							} else {
								output.append("\n");
							}
							output.append(res);
						} else {
							break;
						}
					}
				} else {
					// Drain the stream so the process does not block on a full pipe
					while (stream.read() != -1) ;
				}
			} catch (IOException ignored) {
			}
		}
	}
}
