/*
 * Runs as the version-check library's service: it parses the server's JSON reply into VersionInfo,
 * compares the server version with the installed versionCode, and asks the library to show the
 * update dialog only when the server is newer. onBind throws, so the service can only be started,
 * not bound.
 */
package com.velmemex.tiandin.sharehouse.utils.versionUpdate;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.allenliu.versionchecklib.core.AVersionService;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.orhanobut.logger.Logger;
import com.velmemex.tiandin.sharehouse.data.SysConstant;
import com.velmemex.tiandin.sharehouse.entity.VersionInfo;

public class VerionService extends AVersionService {
    public VerionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }



    @Override
    public void onResponses(final AVersionService service, String response) {
        // Is 0 when the package lookup fails, so any positive server version then counts as newer.
        final int clientVersion=getClientVersion();
        Gson gson = new Gson();
        Logger.e("版本信息:"+response);
        VersionInfo versionInfo = null;
        // A parse error leaves versionInfo null, and the null check below then ends the method
        // without prompting.
        try {
            versionInfo = gson.fromJson(response,VersionInfo.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        // 空的或无法解析的版本信息：不提示更新
        if (versionInfo == null) {
            return;
        }
        int serverVersion = versionInfo.getServerVersion();
        String apkPath = versionInfo.getApkPath();
        if(serverVersion>clientVersion){
            // The download address is BASE_IP joined with the server's relative apkPath; the title
            // carries the version name and the message the update notes.
            showVersionDialog(SysConstant.BASE_IP + apkPath, "检测到新版本("+ versionInfo.getVersionName() +")", versionInfo.getUpdContent());
        }

    }

    public int getClientVersion(){
        int clientVersion=0;
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            clientVersion  = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return clientVersion;
    }

}
