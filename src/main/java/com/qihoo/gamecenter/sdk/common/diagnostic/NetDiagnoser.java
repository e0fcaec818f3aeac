package com.qihoo.gamecenter.sdk.common.diagnostic;

import android.app.Activity;

/**
 * A network diagnosis tool (a plug-in sets one on NetDiagnosticManager).
 */
public interface NetDiagnoser {
    void diagnose(Activity activity, Diagnosis.Callback callback, DiagnosisOptions options);
}
