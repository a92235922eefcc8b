/*
 * Uploads one file in the background while a horizontal progress dialog shows progress, then
 * reports the result to the caller. doInBackground sends the file through UploadUtil, parses the
 * JSON reply and keeps the resourceId; onPostExecute builds a small file-info JSON object for the
 * callback and deletes the local file. Pressing back dismisses the dialog and cancels the task,
 * which then ends in onCancelled instead of onPostExecute.
 */
package com.selmedex.mrhelper.common.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.ThumbUtils;
import com.selmedex.mrhelper.common.utils.Tools;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传文件任务
 *
 * */

public class UploadTask extends AsyncTask<String, Integer, Boolean> {

    private ProgressDialog mProgressDialog;
    private Context mCtx;
    private String filePath; //文件路径
    private String mResourceId; //文件存储后的Id
    private String requestURL;
    private UploadTask.CallBack callback;
    /**
     * Set from the reply's "success" field; stays false if parsing fails before it is assigned.
     */
    private boolean success;



    public interface CallBack{
        void success(JSONObject result);
    }

    public UploadTask(Context ctx, String filePath, String requestURL, CallBack callback){
        this.mCtx = ctx;
        this.filePath = filePath;
        this.requestURL = requestURL;
        this.callback = callback;
        LogUtil.debug("requestURL", requestURL);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mCtx, ProgressDialog.THEME_HOLO_LIGHT);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage("正在上传，请稍后...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.show();

        // Returning false lets the key event continue to default handling after the dialog is
        // dismissed and the task cancelled.
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mProgressDialog.dismiss();
                    UploadTask.this.cancel(true);
                }
                return false;
            }
        });
    }

    @Override
    protected Boolean doInBackground(String... params) {


        try {
            String response = UploadUtil.getInstance()
                    .uploadFile(filePath, requestURL, new
                            UploadUtil.OnProgressUpdateListener() {
                                @Override
                                public void onUpdate(int progress) {
                                    // Progress values from the upload listener go straight to the
                                    // dialog, whose maximum was set to 100.
                                    mProgressDialog.setProgress(progress);
                                }
                            });
            // The reply must be JSON whose "success" field reads exactly "true"; any other value
            // makes the task report failure.
            success = Tools.getJsonString(new JSONObject(response),"success").equals("true") ;
            if(success){
                // The resource id is read from the nested "data" value, which is parsed again from
                // its string form.
                mResourceId = Tools.getJsonString(new JSONObject(Tools.getJsonString(new JSONObject(response), "data")), "resourceId");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a malformed reply, returns false, so onPostExecute shows
            // the failure tip.
            return false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mProgressDialog.dismiss();
        if(result){
            InfoTip.show(mCtx, "上传成功！");
            JSONObject fileInfo = new JSONObject();
            try {
                fileInfo.put("name", new File(filePath).getName());
                // Size in megabytes as a float, e.g. 3145728 bytes gives 3.0, stored as "3.0MB".
                float length = new File(filePath).length()/(1024f*1024f);
                fileInfo.put("length", length+"MB");
                fileInfo.put("resourceId", mResourceId);
                // The thumbnail is a file URI built from the path ThumbUtils returns for this
                // file.
                fileInfo.put("thumbnail", "file://"+ ThumbUtils.getThumPath(filePath));
                LogUtil.debug("上传成功",fileInfo.toString()+ "---" +new File(filePath).length());
                // The callback runs before the local file is deleted, so the file still exists
                // during the call.
                callback.success(fileInfo);

                //上传成功，删除本地文件
                new File(filePath).delete();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            InfoTip.show(mCtx, "上传失败！");
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Runs after a back-press cancel; AsyncTask skips onPostExecute in this case, so no
        // success or failure tip appears.
        InfoTip.show(mCtx, "您取消了上传！");
    }
}
