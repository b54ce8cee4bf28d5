/*
 * Runs the startup checks before the game activity starts. Each check either calls stepCallback
 * with its step number on success, which starts the next check, or shows a non-cancelable dialog
 * offering retry or exit. The order is network available, network type, version file, APK version,
 * resource version, then entering the game. Static fields (_instance, _channel, _version_code,
 * _game_res_path) hold state shared with ApkDownUI and the retry handlers. The APK path continues
 * in ApkDownUI, and the resource download path continues in DownloadMain.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.cpp.download.DownloadMain;
import org.cocos2dx.cpp.download.GameVersionFile;
import org.cocos2dx.cpp.download.VersionData;
import org.gc.goddess.baidu.R;

public class CoverActivity extends Activity {
	
	/**
	 * This is set in onCreate; initActivityInfo, the dialog handlers and ApkDownUI all dereference
	 * it.
	 */
	public static CoverActivity _instance = null;
	/**
	 * When true, the network type check and the resource version step are skipped, and the game is
	 * entered right after the APK check.
	 */
	public static boolean test = false;
	
	/**
	 * These values are passed to stepCallback to name the step that just succeeded.
	 */
	public static final int STEP_NET_AVIBALE = 1;
	public static final int STEP_NET_TYPE = 2;
	public static final int STEP_VERSION_FILE = 4;
	public static final int STEP_APK_VERSION = 5;
	public static final int STEP_DOWNLOAD_UZIP = 6;
	
	/**
	 * -1 and "" are sentinels that make initActivityInfo read the value from the installed
	 * package.
	 */
	public static int _version_code = -1;
	public static String _channel = "";
	public static String _game_res_path = "";
	
	public static final String SO_FILE_NAME = "libcocos2dcpp.so";
	public static final String KEY_RESOURCE = "resource";
	private DownloadMain _dMain = null; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initActivityInfo, which uses _instance for the package manager and
        // for checkExtendPath.
        _instance = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On first creation the statics still hold their sentinels, so the channel comes from
        // meta-data and the version from PackageInfo. If the statics survive into a later
        // onCreate, their values are kept.
        initActivityInfo(_channel, _version_code);
        
        //gameInit with versionfile!!!
        GameVersionFile.getInstance();
        // If the installed version code is at least the recorded one, the resource directory is
        // wiped and the recorded version is reset. For example, installed 12 against recorded 10
        // deletes the directory; installed 9 against recorded 10 keeps it.
        if(_version_code >= GameVersionFile.getInstance().getCurrVersion()) {        	
        	DeleteExtendPath();
        }
        
        // Successful steps call the next one directly, so the whole chain can run inside this call
        // before the overlay below is added.
        this.checkNetWorkAviable();
        
        ViewGroup vg = (ViewGroup) getWindow().getDecorView();
        // The layout is inflated without a parent and added to the decor view, so it sits over the
        // window content.
        View v = LayoutInflater.from(this).inflate(R.layout.updatelayout, null);
        vg.addView(v);
    }
    
    private void showMessage(String msg){
    	Toast.makeText(_instance, msg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * The builder is non-cancelable, so the user must press one of the buttons the caller adds
     * before it calls show().
     */
    public Builder showCommonDialg(String title, String msg) {
    	Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title); //设置标题
        dialog.setMessage(msg); //设置内容
        dialog.setCancelable(false);
    	return dialog;
    }
    
    public void exitGame() {
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    public void enterGame() {
    	// This loads the library bundled with the APK and starts the game without the KEY_RESOURCE
    	// extra.
    	System.loadLibrary("cocos2dcpp");
    	Intent intent = new Intent();
        intent.setClass(this, AppActivity.class);
		startActivity(intent);
		finish();
    }
    
    public void showEnterGame() {
    	// Compares the app's library path with a copy of the same .so in the channel's resource
    	// directory.
    	String soFileLibPath = AppHelper.getSoLibPath(_instance, SO_FILE_NAME);
		String gameResPath = AppHelper.getGameResourcePath(_channel);
		String soFileSdPath = gameResPath + SO_FILE_NAME;  
		
		File oldfile = new File(soFileSdPath);
		// A downloaded .so is copied over the library path and loaded by its absolute path, and
		// the resource directory is passed on through KEY_RESOURCE. Without that file, the bundled
		// library is used instead.
		if(oldfile.exists()) {
			AppHelper.copyFile(soFileSdPath, soFileLibPath);
			Log.d("step2: ", "copy success!!!!");
	    	System.load(soFileLibPath);
	    	Log.d("step3: ", "load success!!!!");
	    	Intent intent = new Intent();
	        intent.setClass(this, AppActivity.class);
	        intent.putExtra(KEY_RESOURCE, gameResPath);
			startActivity(intent);
			finish();
		}
		else {
			enterGame();
		}
    }
    
    public void stepCallback(int success_step) {
    	// Unknown step values fall through and stop the chain. For example, 4 runs
    	// checkApkVersion, and that method's success passes 5.
    	switch(success_step) {
    	case STEP_NET_AVIBALE:
    		if(test) {
    			checkVersionFile();
    		}
    		else {
    			checkNetWorkType();
    		}
    		break;
    	case STEP_NET_TYPE:
    		checkVersionFile();
    		break;
    	case STEP_VERSION_FILE:
    		checkApkVersion();
    		break;
    	case STEP_APK_VERSION:
    		if(test) {
    			enterGame();
    		}
    		else {
    			checkVersionJumpToDownUzip();
    		}
    		break;
    	case STEP_DOWNLOAD_UZIP:
    		showEnterGame();
    		break;	
    	}
    }
    
    public static void initActivityInfo(String channel, int version) {
    	// An empty channel is read from the "channel_id" meta-data. If there is no meta-data, or
    	// the package is not found, _channel stays "".
    	if(channel.equals("")) {
    		try {
    			ApplicationInfo appInfo = _instance.getPackageManager()
    					.getApplicationInfo(_instance.getPackageName(), PackageManager.GET_META_DATA);
    			Bundle metaData = appInfo.metaData;
    			if (null != metaData) {
    				_channel = metaData.getString("channel_id");
    			}
    		}
    		catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    	}
    	else {
    		_channel = channel;
    	}
    	
    	// -1 takes versionCode from the installed package.
    	if(version == -1) {
    		PackageInfo pInfo = AppHelper.getPackageInfo(_instance);
    		_version_code = pInfo.versionCode;	
    	}
    	else {
    		_version_code = version;
    	}
    	
    	// This resolves and creates the resource directory for the chosen channel, and shows an
    	// exit-only dialog if that fails.
    	_instance.checkExtendPath();
    }

    protected boolean checkNetWorkAviable() {
    	boolean isAvailable = true;
    	boolean isNetAb = AppHelper.isNetworkConnected(this);
    	if(!isNetAb) {
    		// The retry button runs the check again; on success that call continues the chain
    		// itself, and on failure it shows a new dialog.
    		Builder dialog = showCommonDialg("网络问题", "当前无法连接网络!!!");
        	dialog.setPositiveButton("检测网络", new DialogInterface.OnClickListener() { //确定按钮的响应事件
    	         public void onClick(DialogInterface dialog, int which) {
    	        	 if(checkNetWorkAviable()) {
	    	        	 _instance.showMessage("当前网络环境回复正常!!");
    	        	 }
    	        	 else {
    	        		 _instance.showMessage("当前网络环境有问题!!");
    	        	 }
    	         }
            });
        	dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() { //取消按钮的响应事件
       	         public void onClick(DialogInterface dialog, int which) {
       	        	exitGame();
       	         }
            });
        	dialog.show();
        	isAvailable = false;
    	}
    	else {
    		// Success moves on immediately; the return value only tells a retry handler which
    		// toast to show.
    		stepCallback(STEP_NET_AVIBALE);
    	}
    	return isAvailable;
    }
    
    protected boolean checkNetWorkType() {
    	boolean successfull = true;
    	int nType = AppHelper.getNetworkType(this);
    	// A network type of 0 is treated as a failure to read the network information.
    	if(nType == 0) {
    		Builder dialog = showCommonDialg("网络问题", "获取网络信息出错!!!");
        	dialog.setPositiveButton("重新获取", new DialogInterface.OnClickListener() { //确定按钮的响应事件
    	         public void onClick(DialogInterface dialog, int which) {
    	        	 // 重新检测
    	        	 if(checkNetWorkType()) {
	    	        	 _instance.showMessage("重新获取网络信息成功!!");
    	        	 }
    	        	 else {
    	        		_instance.showMessage("重新获取网络信息出错!!");
    	        	 }
    	         }
            });
        	dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() { //取消按钮的响应事件
       	         public void onClick(DialogInterface dialog, int which) {
       	        	exitGame();
       	         }
            });
        	dialog.show();
    		successfull = false;
    	}
    	else {
    		stepCallback(STEP_NET_TYPE);
    		successfull = true;
    	}

    	return successfull;
    }

    protected boolean checkExtendPath() {
    	boolean successfull = false;
    	_game_res_path = AppHelper.getGameResourcePath(_channel);
    	// An empty path is treated as storage being unavailable, and the only option is to exit.
    	if(_game_res_path.isEmpty()) {
    		Builder dialog = showCommonDialg("SD目录问题", "获取SD目录出错,检测下SD是否存在或者写保护状态!!!");
        	dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() { //确定按钮的响应事件
    	         public void onClick(DialogInterface dialog, int which) {
    	        	exitGame();
    	         }
            });
        	dialog.show();
    	}
    	else {
    		try {
    			File resourceDir = new File(_game_res_path);
    			if(!resourceDir.exists()) {
    				resourceDir.mkdirs();
    				Log.d("makedir: ", "makedir success!!!!");
    			}
    			successfull = true;
    		}
    		catch (Exception e) {
    			Builder dialog = showCommonDialg("创建失败", "创建游戏目录出错,检测下SD空间足够或者写保护状态!!!");
            	dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() { //确定按钮的响应事件
        	         public void onClick(DialogInterface dialog, int which) {
        	        	exitGame();
        	         }
                });
            	dialog.show();
    		}
    	}
    	return successfull;
    }
    
    /**
     * Wipes and recreates the resource directory, then saves the installed version code as
     * current. Nothing is deleted if the directory does not exist. Any exception is swallowed and
     * the method returns false.
     */
    protected boolean DeleteExtendPath() {
    	boolean successfull = false;
    	_game_res_path = AppHelper.getGameResourcePath(_channel);
    	if(_game_res_path.isEmpty()) {
    		Builder dialog = showCommonDialg("SD目录问题", "获取SD目录出错,检测下SD是否存在或者写保护状态!!!");
        	dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() { //确定按钮的响应事件
    	         public void onClick(DialogInterface dialog, int which) {
    	        	exitGame();
    	         }
            });
        	dialog.show();
    	}
    	else {
    		try {
    			File resourceDir = new File(_game_res_path);
    			if(resourceDir.exists()) {
    				RecursionDeleteFile(resourceDir);
    				boolean state = _instance.checkExtendPath();
    				if(state) {
    					GameVersionFile.getInstance().setCurrVersion(_version_code);
    					GameVersionFile.getInstance().saveGameVersion();
    				} 				
    				Log.d("delete: ", "delete success!!!!");
    			}
    			successfull = true;
    		}
    		catch (Exception e) {
    			
    		}
    	}
    	return successfull;
    }
    
    /**  
     * 递归删除所有文件
     * @param file   要删除的根目录  
     */ 
	public static void RecursionDeleteFile(File file){
        if(file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File f : childFile){
                RecursionDeleteFile(f);
            }
            file.delete();
        }
    }
	
    protected boolean checkVersionFile() {
    	boolean isSuccessfull = true;
    	try {
			// A false result without an exception shows no dialog, so the chain stops at this
			// step.
			isSuccessfull = GameVersionFile.getInstance().requestVersions(_channel);
		} catch (IOException e) {
			e.printStackTrace();
			_instance.showMessage("获取版本信息失败!!");
			
			Builder dialog = showCommonDialg("检测版本出错", "检测版出错， 是否重试?");
			// The positive button exits and the negative button retries; a retry that succeeds
			// continues the chain from inside the retry.
			dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() { //确定按钮的响应事件
    	         public void onClick(DialogInterface dialog, int which) {
    	        	exitGame();
    	         }
            });
			dialog.setNegativeButton("重新检测", new DialogInterface.OnClickListener() { //取消按钮的响应事件
    	         public void onClick(DialogInterface dialog, int which) {
    	        	 if(checkVersionFile()) {
    	        		 _instance.showMessage("重新获取版本信息成功!!");
    	        	 }
    	        	 else {
    	        		 _instance.showMessage("重新获取版本信息失败!!");
    	        	 }
    	         }
            });
			dialog.show();
			// Returning false lets a retry handler show the failure toast.
			return false;
		}
		if(isSuccessfull) {
			stepCallback(STEP_VERSION_FILE);
		}
		return isSuccessfull;
    }

    public boolean checkApkVersion() {
    	boolean successful = true;
    	VersionData ver = GameVersionFile.getInstance().getApkInfo();
    	// An update is offered when the server's order is greater than the installed version code.
    	// For example, order 15 against 12 prompts; if is_jump() is true the update is optional
    	// (type 0), otherwise it is forced (type 1).
    	if(ver.get_order() > _version_code) {
    		int type = ver.is_jump() ? 0 : 1;
    		ApkDownUI.checkApkVersion(ver.get_uri(), ver.get_version_name(), type);
    		// The flow now waits on the ApkDownUI dialog, and only the optional decline path calls
    		// stepCallback again.
    		successful = false;
    	}
    	else {
    		stepCallback(STEP_APK_VERSION);
    		successful = true;
    	}
    	return successful;
    }
    
    public boolean checkDowloadUZipFile() {
    	// This uses _game_res_path, which is set earlier by checkExtendPath, and keeps the
    	// downloader in _dMain.
    	_dMain = new DownloadMain(this, _channel, _game_res_path);
    	_dMain.start();
        return true;
    }
    
    public boolean checkVersionJumpToDownUzip() {
    	// If the resources are already current, a toast is shown and the flow goes straight to
    	// entering the game.
    	if(GameVersionFile.getInstance().isLastVersion()) {
    		this.showMessage("当前游戏为最新版本, 无需更新!!");
    		stepCallback(STEP_DOWNLOAD_UZIP);
    	}
    	else {
	    	Builder dialogRes = showCommonDialg("资源更新", "请更新至最新版本！");
	        dialogRes.setPositiveButton("确定", new DialogInterface.OnClickListener() { //确定按钮的响应事件
    	         public void onClick(DialogInterface dialog1, int which) {
    	        	 // A skippable resource update asks whether to download; otherwise the
    	        	 // download starts at once.
    	        	 if(GameVersionFile.getInstance().isJumpVersion()) {
    	        		 Builder dialog = showCommonDialg("资源更新确认", "本次版本为不强制更新, 是否更新?");
    	        	     dialog.setPositiveButton("是", new DialogInterface.OnClickListener() { //确定按钮的响应事件
    	        	         public void onClick(DialogInterface dialog, int which) {
    	        	        	 checkDowloadUZipFile();
    	        	         }
    	                });
    	        	     dialog.setNegativeButton("否", new DialogInterface.OnClickListener() { //取消按钮的响应事件
    	        	         public void onClick(DialogInterface dialog, int which) {
    	        	        	 // Skipping records the last entry's order as the current version,
    	        	        	 // but only when the list has more than one entry. For example, 3
    	        	        	 // entries use index 2. An IOException is only logged, and the
    	        	        	 // game is entered with the existing resources either way.
    	        	        	 ArrayList<VersionData> versionsList = GameVersionFile.getInstance().getVersionData();
    	        	        	 if(versionsList.size() > 1) {
    	        	        		 int index = versionsList.size() - 1;
    	        	        		 VersionData data = versionsList.get(index);
    	        	        		 try {
										GameVersionFile.getInstance().setCurrVersion(data.get_order());
									} catch (IOException e) {
										e.printStackTrace();
										Log.d("CoverActivity", e.getMessage());
									}
    	        	        	 }
    	        	        	 stepCallback(STEP_DOWNLOAD_UZIP);
    	        	        	 
    	        	         }
    	                });
    	        	     dialog.show();
    	        	 }
    	        	 else {
    	        		 checkDowloadUZipFile();
    	        	 }
    	         }
            });
            dialogRes.show();
    	}
    	// This always returns true; the outcome goes through the dialogs, DownloadMain or
    	// stepCallback.
    	return true;
    }
}
