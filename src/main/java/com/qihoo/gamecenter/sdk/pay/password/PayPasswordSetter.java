/*
 * Launches the Qcoin flow that sets or resets the mobile payment password for the logged-in user
 * and waits for its result as a broadcast. setPayPassword registers a receiver for an action built
 * from the package name, guarded by a package-scoped permission, and then calls
 * QcoinUtil.setMobilePwd. The receiver handles one broadcast, updates PayConfig and preferences on
 * success, shows toasts for other states and unregisters itself. The listener hears code 65312
 * with 1 after most broadcasts, or with 0 when there is no network.
 */
package com.qihoo.gamecenter.sdk.pay.password;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.account.CurrentUser;
import com.qihoo.gamecenter.sdk.common.util.PrefsUtil;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.utils.LoginModuleUtils;
import com.qihoo.gamecenter.sdk.pay.config.PayConfig;
import com.qihoo.gamecenter.sdk.pay.order.PayCallback;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;
import com.zentero.qcoinpay.QcoinUtil;

public class PayPasswordSetter
{
	private String cookieSecond;
	private String cookieFirst; 
	private Activity activity;
	private PayCallback resultListener;
	private SetResultReceiver receiver;

	/**
	 * The context must be an Activity: it is cast here and later used to register the receiver,
	 * start activities and show toasts.
	 */
	public PayPasswordSetter(Context context)
	{
		this.activity = (Activity)context;
	}

	/**
	 * Registers at most one receiver at a time; if registration throws, the field is reset so a
	 * later call tries again.
	 */
	private void registerReceiver()
	{
		if (this.receiver==null)
		{
			try
			{
				  IntentFilter filter = new IntentFilter(this.activity.getPackageName() + "mg_is_caller");
			      this.receiver = new SetResultReceiver();
			      this.activity.registerReceiver(this.receiver, filter, this.activity.getPackageName() + ".permission.QCOIN_RESULT", null);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				this.receiver=null;
			}
		}
	}

	/**
	 * The field is cleared only after a successful unregister, so a failed attempt can be
	 * repeated.
	 */
	private void unregisterReceiver()
	{
		if(this.receiver!=null)
		{
			try
			{
			    this.activity.unregisterReceiver(this.receiver);
			    this.receiver = null;
			}
			catch(Exception ex)
			{
		  		ex.printStackTrace();				
			}
		}
	}
	
	public void setResultListener(PayCallback resultListener)
	{
		this.resultListener = resultListener;
	}

	/**
	 * Missing cookies or an empty user id only show a toast, and the listener is not called in
	 * those cases.
	 */
	public void setPayPassword(boolean mobilePwdOn)
	{
		Activity toastActivity=null;
		String toastMessage=null;
		String[] cookies = CurrentUser.getCookieArray();
		if (cookies == null)
		{
			DebugLog.debug("SetPayPassWord", "qtCookies is null");
			toastActivity = this.activity;
			toastMessage="信息获取失败";
		}
		else
		{
			// drop the first two characters of each cookie
			if (!TextUtils.isEmpty(cookies[0]))
			{
				this.cookieFirst = cookies[0].substring(2);
			}
			if (!TextUtils.isEmpty(cookies[1]))
			{
				this.cookieSecond = cookies[1].substring(2);
			}
			String qid = CurrentUser.getQid();
			if (!TextUtils.isEmpty(qid))
			{
				if(LoginModuleUtils.isNetworkAvailable(this.activity))
				{
					registerReceiver();
				    // mobilePwdOn is forwarded unchanged; the tag "mg_is_caller" is the same text
				    // the filter's action ends with.
				    QcoinUtil.setMobilePwd(this.activity, qid, this.cookieFirst, this.cookieSecond, mobilePwdOn,"mg_is_caller","");
				}
				else
				{
					ToastUtil.show(this.activity, "网络环境不通");
					if (this.resultListener != null)
					{
						this.resultListener.onResult(65312, null, 0);
					}
				}
			}
			else
			{
				toastActivity = this.activity;
				toastMessage="用户未登录";
			}
		}
	    // Failure messages are gathered here, so each failure path shows at most one toast.
	    if(!TextUtils.isEmpty(toastMessage))
	    {
	    	ToastUtil.show(toastActivity, toastMessage);
	    }
	}
	
	/**
	 * The fields keep the last broadcast's values and are only read inside onReceive.
	 */
	private class SetResultReceiver extends BroadcastReceiver
	{
		private String mErrorMsg;
		private int mManState;
		private String mPCErrorCode;
		private int mSetState;
		private String mUCErrorCode;
		public SetResultReceiver()
	    {
	    	
	    }
	   
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	  	  Bundle extras = intent.getExtras();
	        this.mPCErrorCode = extras.getString("pc_error_code");
	        this.mUCErrorCode = extras.getString("uc_error_code");
	        this.mErrorMsg = extras.getString("error_msg");
	        DebugLog.info("SetPayPassWord", "SetResultReceiver mPCErrorCode " + this.mPCErrorCode);
	        DebugLog.info("SetPayPassWord", "SetResultReceiver mUCErrorCode " + this.mUCErrorCode);
	        DebugLog.info("SetPayPassWord", "SetResultReceiver mErrorMsg " + this.mErrorMsg);
	        // 1008: the Q/T login cookies are no longer valid
	        if ("1008".equals(this.mPCErrorCode))
	        {
				// This branch opens the container activity with an action code and unregisters,
				// but skips the state handling and the listener.
				Intent data = new Intent();
				data.putExtra("action_code", 4009911);
				data.setFlags(536870912);
				data.setClassName(PayPasswordSetter.this.activity, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
				PayPasswordSetter.this.activity.startActivity(data);

				unregisterReceiver();
	          return;
	        }
	        
	        this.mSetState = extras.getInt("set_state");
	        this.mManState = extras.getInt("man_state");
	        DebugLog.debug("SetPayPassWord", "SetPayPawd onReceive-setState:" + this.mSetState);
	        // Only 300 records success, setting PayConfig and the pay_pwd_switch preference to 1.
	        // States 0 and 400 are silent, 500 and 600 show failure toasts, and any other value
	        // shows an unknown-state toast.
	        switch(this.mSetState)
	        {
		        default:
		        	ToastUtil.show(activity, "未知情况");
		          break;
		        case 0:
		          break;
		        case 500:
		        	ToastUtil.show(activity, "设置密码失败");
		          break;
		        case 600:
		        	ToastUtil.show(activity, "重置密码失败");
		          break;
		          
		        case 300:
		        	PayConfig.setHasMobilePwd(1);
		        	PrefsUtil.putInt(context, "pay_pwd_switch", 1);
		          break;
		          
		        case 400:
		        	break;
	        }
	        // man_state is checked on its own, so a second toast can follow the first; 0, 700 and
	        // 800 are silent.
	        switch(this.mManState)
	        {
		        default:
		        	ToastUtil.show(PayPasswordSetter.this.activity, "未知情况");
		        	break;
		        case 0:
		        case 700:
		        case 800:
		        	break;
	        }
	        DebugLog.debug("SetPayPassWord", "PreferenceConsts.PAY_PWD_SWITCH:" + PrefsUtil.getInt(PayPasswordSetter.this.activity,"pay_pwd_switch"));
	        unregisterReceiver();
	        if(resultListener!=null)
	        {
	        	// The listener gets 1 whatever set_state was, so it has to read PayConfig or
	        	// preferences to learn whether a password was set.
	        	resultListener.onResult(65312, null,1);
	        }
	      }
	}
}
