/*
 * Subclasses the version-check library's dialog activity and, in onCreate, registers itself for
 * download progress, confirm clicks and dialog dismissal. Static flags choose between the
 * library's default dialogs and custom layouts for the update prompt and the download progress;
 * both branches of the fail dialog use the library's version. The custom prompt starts the APK
 * download through the base class, and if isForceUpdate is set, dismissing the prompt also
 * finishes the main web activity.
 */
package com.velmemex.tiandin.sharehouse.utils.versionUpdate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.callback.CommitClickListener;
import com.allenliu.versionchecklib.callback.DialogDismissListener;
import com.allenliu.versionchecklib.core.VersionDialogActivity;
import com.orhanobut.logger.Logger;
import com.velmemex.tiandin.sharehouse.R;
import com.velmemex.tiandin.sharehouse.main.WebActivity;

import java.io.File;

/**
 * 描述：自定义升级页面
 */
public class CustomVersionDialogActivity extends VersionDialogActivity implements CommitClickListener, DialogDismissListener, APKDownloadListener {
    /**
     * 自定义更新弹窗
     * 是否使用自定义 弹出框 默认为false
     */
    public static boolean isUseCustomVersionDialog = false;

    /**
     * 自定义loading下载弹窗
     */
    public static boolean isUseCustomDownloadDialog = false;

    /**
     * 自定义失败下载弹窗，目前没实现，无任何效果
     */
    public static boolean isUseCustomFailDialog = false;
    /**
     * These static flags are shared by every instance, so they need to be set before the activity
     * shows its dialogs.
     */
    public static boolean isForceUpdate = false;//是否强制更新
    View loadingView;

    /**
     * global config in onCreate
     * <br/>
     * <br/>
     * 在onCreate方法下做全局的设置
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //注册回调监听

        setApkDownloadListener(this);
        setCommitClickListener(this);
        setDialogDimissListener(this);

    }

    /**
     * 文件下载成功后回调
     *
     * @param file
     */
    @Override
    public void onDownloadSuccess(File file) {
        Logger.e("文件下载成功回调");
    }

    /**
     * 文件下载失败回调
     */
    @Override
    public void onDownloadFail() {
    }

    @Override
    public void onDownloading(int progress) {
        Logger.e("正在下载中回调...");
    }

    /**
     * 确认按钮点击回调
     */
    @Override
    public void onCommitClick() {
        Logger.e("确认按钮点击回调");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.e("我已经被kill了(┬＿┬)");
    }

    @Override
    public void showVersionDialog() {

        if (!isUseCustomVersionDialog) {
            super.showVersionDialog();
        } else {
            customVersionDialog();
        }
    }

    private void customVersionDialog() {
        //display custom versionDialog;显示自定义的更新弹框
        versionDialog = new BaseDialog(this, R.style.BaseDialog, R.layout.activity_custom_dialog);
        TextView tvTitle = versionDialog.findViewById(R.id.tv_title);
        TextView tvMsg = versionDialog.findViewById(R.id.tv_msg);
        Button btnUpdate = versionDialog.findViewById(R.id.btn_update);
        versionDialog.setOnDismissListener(this);
        tvTitle.setText(getVersionTitle());
        tvMsg.setText(getVersionUpdateMsg());
        getVersionParamBundle();


        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the base class dealAPK explicitly to begin the download, and only then
                // dismisses the prompt.
                CustomVersionDialogActivity.super.dealAPK();//开始下载apk
                versionDialog.dismiss();
            }
        });

        versionDialog.show();
    }

    @Override
    public void showFailDialog() {

        if (!isUseCustomFailDialog) {
            super.showFailDialog();
        } else {
            super.showFailDialog();
        }
    }

    /**
     * 自定义下载进度条弹框显示
     *
     * @param currentProgress
     */
    @Override
    public void showLoadingDialog(int currentProgress) {
        if (!isUseCustomDownloadDialog) {
            super.showLoadingDialog(currentProgress);
        } else {
            //如果不想用默认的下载弹框，自定义下载弹框样式
            if (loadingDialog == null) {
                loadingView = LayoutInflater.from(this).inflate(R.layout.custom_download_layout, null);
                loadingDialog = new AlertDialog.Builder(this).setTitle("").setView(loadingView).create();
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }
            ProgressBar pb = loadingView.findViewById(R.id.pb);
            TextView tvProgress = loadingView.findViewById(R.id.tv_progress);
            // The library's progress string is filled with the current percentage, the same value
            // given to the ProgressBar.
            tvProgress.setText(String.format(getString(R.string.versionchecklib_progress), currentProgress));
            pb.setProgress(currentProgress);

            loadingDialog.show();

        }


    }

    /**
     * versionDialog 消失后的回调
     */
    @Override
    public void dialogDismiss(DialogInterface dialog) {
        // Relies on the static WebActivity.mainActivity reference, so with a forced update,
        // closing the prompt also closes the main screen.
        if(isForceUpdate){
            WebActivity.mainActivity.finish();
        }
    }

}
