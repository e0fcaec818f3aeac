/*
 * Single, eagerly created entry point for network diagnosis that forwards each diagnose call to a
 * NetDiagnoser installed through setDiagnoser. setDiagnoser must run before diagnose has any
 * effect.
 */
package com.qihoo.gamecenter.sdk.common.diagnostic;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.util.ToastUtil;

/**
 * 网络诊断管理器
 */
public class NetDiagnosticManager implements NetDiagnoser{

    private static NetDiagnosticManager INSTANCE = new NetDiagnosticManager();

    private NetDiagnoser diagnoser;

    private NetDiagnosticManager(){
        super();
    }

    public static NetDiagnosticManager getInstance(){
        return INSTANCE;
    }

    /**
     * 开始诊断
     * @param activity
     * @param callback
     * @param options
     */
    @Override
    public void diagnose(Activity activity, Diagnosis.Callback callback, DiagnosisOptions options) {
        // Without an installed diagnoser the user only sees a toast, and the callback is never
        // invoked.
        if(diagnoser == null){
            ToastUtil.show(activity, "网络诊断工具未初始化！");
            return;
        }
        diagnoser.diagnose(activity, callback, options);
    }

    public void setDiagnoser(NetDiagnoser diagnoser){
        this.diagnoser = diagnoser;
    }

}
