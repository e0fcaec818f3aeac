/*
 * Checks the user's mobile payment password through an asynchronous QcoinUtil call and turns the
 * outcome into PayFlow statuses. verify reads the password and the user id from the intent and the
 * login cookies from CurrentUser. It then signals onStart and hands responseHandler to the
 * request. The handler's callbacks report through the callback stored by the latest verify call.
 */
package com.qihoo.gamecenter.sdk.pay.password;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.pay.PayFlow;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.zentero.qcoinpay.QcoinBaseResponseHandler;
import com.zentero.qcoinpay.QcoinUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePwdVerifier
{
	private Context context;
	private String payPwd;
	private String cookieFirst;
	private String cookieSecond;
	private Intent intent;
	private PayFlow.StatusCallback callback;
	
	public MobilePwdVerifier(Context context)
	{
		this.context = context;
	}
	
	/**
	 * A null intent, an empty password or an empty user id ends the call before onStart and sends
	 * no status; only missing cookies report LOCERROR.
	 */
	public void verify(Intent intent, PayFlow.StatusCallback cb)
	{
		this.intent = intent;
		this.callback = cb;
		if (this.intent == null)
		{
			DebugLog.info("VerifyMobilePwd", "Intent is null!");
			return ;
		}
				
		this.payPwd = this.intent.getStringExtra("pay_pwd");
		if (TextUtils.isEmpty(this.payPwd))
		{
			DebugLog.info("VerifyMobilePwd", "payPwd is null!");
			return ;
		}
				
		String qid = this.intent.getStringExtra("qihoo_user_id");
		if (TextUtils.isEmpty(qid))
		{
			DebugLog.info("VerifyMobilePwd", "Qid is null!");
			return ;
		}
		
		String[] cookies = CurrentUser.getCookieArray();
		if (cookies == null)
		{
			DebugLog.info("VerifyMobilePwd", "qtCookies is null!");
			this.callback.onStatus(PayFlow.PayStatus.LOCERROR, null, "信息获取失败");
			return ;
		}
		// drop the first two characters of each cookie
	    if (!TextUtils.isEmpty(cookies[0]))
	    {
	      // If a cookie is empty, its field keeps whatever an earlier call on this instance
	      // stored.
	      this.cookieFirst = cookies[0].substring(2);
	    }
	    if (!TextUtils.isEmpty(cookies[1]))
	    {
	      this.cookieSecond = cookies[1].substring(2);
	    }
	    
	    this.callback.onStart();
	    QcoinUtil.verifyQCoinMobilePwdAsync(this.context, responseHandler, this.payPwd, qid, cookieFirst, cookieSecond);
	}
	
	/**
	 * Created along with the instance, so every verify call shares one handler, which reads the
	 * callback field only when a response arrives.
	 */
	private QcoinBaseResponseHandler responseHandler = new QcoinBaseResponseHandler()
	{
		@Override
		public void onSuccess(Header[] headers, Object o) {
			super.onSuccess(headers, (JSONObject) o);
		}

		@Override
		public void onFailed(String error_code, String pcerror_code_ex, String msg)
		{
			// Codes not matched below stay LOCERROR, except 1011 and 2506, which return without
			// any status.
			PayFlow.PayStatus status = PayFlow.PayStatus.LOCERROR;
			if ("1008".equals(error_code))
			{
				status = PayFlow.PayStatus.QT_INVALID;
			}
		    else if("2537".equals(error_code))
		    {
		    	status=PayFlow.PayStatus.NO_MOBILE_PAY_PWD;
		    }
		    else if("2545".equals(error_code))
		    {
		    	status = PayFlow.PayStatus.MOBILE_PAY_PWD_ERROR;
		    }
		    else if("2544".equals(error_code))
		    {
		    	status = PayFlow.PayStatus.MOBILE_PAY_PWD_ERROR_LOCK;
		    }
			else
			{
	        	// these codes are not reported to the callback
	        	if("1011".equals(error_code) || "2506".equals(error_code))
	        	{
					return;
	        	}
			}
		    MobilePwdVerifier.this.callback.onStatus(status, null, msg);
		}

		@Override
		public void onNetWorkError(int errorCode, String msg)
		{
		    ToastUtil.show(MobilePwdVerifier.this.context, "网络环境不通");
		    // A network error both shows a toast and reports LOCERROR with the handler's message.
		    MobilePwdVerifier.this.callback.onStatus(PayFlow.PayStatus.LOCERROR, null, msg);
		}

		@Override
		public void onSuccessed(JSONObject jsObj)
		{
		    try
		    {
		      String token = jsObj.getString("token");
		      DebugLog.debug("VerifyMobilePwd", "token received");
		      // The token travels in the message argument of onStatus. A response without a token
		      // only prints the exception and sends no status.
		      MobilePwdVerifier.this.callback.onStatus(PayFlow.PayStatus.VERIFY_MOBILE_PAY_PWD_SUCCESS, null, token);
		    }
		    catch (JSONException e)
		    {
		    	e.printStackTrace();
		    }
		}
	};
}
