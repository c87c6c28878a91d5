package com.mivavan.ru;

import android.content.Context;
import android.os.Build;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.dalritro.rootapps.utils.Util;

/**
 * Runs package and file actions through a root shell. Most actions do nothing and return false
 * when RootTools.isAccessGiven() is false. pmUninstall, runRootCmd and deleteFileOnSDCard skip that check.
 */
public class CmdUtil {
	private Context context;
	
	
	public CmdUtil(Context context){
		this.context = context;
	}
	
	/**
	 * Enables the given package through "pm enable" as root.
	 * @param packageName package to enable
	 */
	public boolean enable(String packageName){
		// True means only that runRootCmd did not throw. Whether pm itself succeeded is not
		// reported.
		if (RootTools.isAccessGiven()) {
			try{
				runRootCmd(String.format("pm enable %s ", packageName));				
				return true;
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Disables the given package through "pm disable" as root.
	 * @param packageName package to disable
	 */
	public boolean disable(String packageName){
		if (RootTools.isAccessGiven()) {
			try{
				runRootCmd(String.format("pm disable %s ", packageName));
				return true;
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Uninstalls the given package through "pm uninstall" as root.
	 * @param packageName package to uninstall
	 */
	public void pmUninstall(String packageName){
		// Failures are only printed, and the caller gets no result.
		try{
			String command = String.format("pm uninstall  %s ", packageName);
			runRootCmd(command);			
		}catch (Throwable e) {
			e.printStackTrace();
		}
		
	}	
	
	public boolean rmdir(String path){
		return rm(path);
	}
	
	public boolean rm(String path){
		if(RootTools.isAccessGiven()){
			return (RootTools.deleteFileOrDirectory(path, true));
		}					
		return false;		
	}
	
	public boolean cp(String src, String dest){
		if (RootTools.isAccessGiven()) {
			return (RootTools.copyFile(src, dest, true, true));
		}
		return false;
	}
	
	public boolean deleteFileOnSDCard(File file) {
		return file.delete();
	}
	
	/**
	 * Anything thrown while building or running the command reaches the caller, so enable and
	 * disable catch it.
	 */
	public void runRootCmd(String cmd) throws IOException, TimeoutException, RootDeniedException {
		try {
			Util.log(this, "run %s", cmd);
			CommandCapture exec = this.generateExecScript(cmd);
			RootTools.getShell(true).add(exec);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	public void reboot() {
		if (RootTools.isAccessGiven()) {
			RootTools.restartAndroid();
		}
	}
	
	private CommandCapture generateExecScript(String... commands) {
		return new CommandCapture(0, commands);
	}
	
	/**
	 * Rewrites disabled markers in the given packages.xml to enabled. From ICE_CREAM_SANDWICH on,
	 * 3 and 2 are each turned into 1 by two separate sed runs. Before that, "false" becomes
	 * "true". Returns false when RootTools.isAccessGiven() or RootTools.isBusyboxAvailable() is false or a command throws.
	 */
	private boolean enableAll(String path) {		
		boolean success = true;
		if (RootTools.isAccessGiven() && RootTools.isBusyboxAvailable()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					String cmd_3 = "busybox sed -i 's/enabled=\"3\"/enabled=\"1\"/g' "
							+ path;
					RootTools.getShell(true).add(generateExecScript(cmd_3));
					String cmd_2 = "busybox sed -i 's/enabled=\"2\"/enabled=\"1\"/g' "
							+ path;
					RootTools.getShell(true).add(generateExecScript(cmd_2));
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				} catch (TimeoutException e) {
					e.printStackTrace();
					success = false;
				} catch (RootDeniedException e) {
					e.printStackTrace();
					success = false;
				}
			} else {
				try {
					String cmd = "busybox sed -i 's/enabled=\"false\"/enabled=\"true\"/g' "
							+ path;					
					runRootCmd(cmd);
					success = true;
				} catch (Throwable e) {
					e.printStackTrace();
					success = false;
				}
			}
		} else {
			success = false;
		}
		return success;
	}
	
	/**
	 * Both copies are edited before the single reboot. The /dbdata copy is touched only when that
	 * directory exists. The results of enableAll are not checked.
	 */
	public void enableAllThenReboot() {
		String path = "/data/system/packages.xml";
		enableAll(path);

		// Do it in Second
		path = "/dbdata/system/packages.xml";
		if (new File("/dbdata").isDirectory()) {
			enableAll(path);
		}
		reboot();
	}
}
