package com.qihoo.gamecenter.sdk.common.diagnostic;

/**
 * Settings a caller hands to the diagnoser.
 */
public class DiagnosisOptions {
}
