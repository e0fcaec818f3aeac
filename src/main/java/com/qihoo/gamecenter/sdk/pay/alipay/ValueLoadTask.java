package com.qihoo.gamecenter.sdk.pay.alipay;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.http.HttpCallback;
import com.qihoo.gamecenter.sdk.common.net.NetClient;

/**
 * Runs the network request on a worker thread and hands the raw response to the callback on the
 * thread that runs onPostExecute, normally the main thread.
 */
public class ValueLoadTask extends AsyncTask<String, Void, String> {
	/** 上下文 */
	private Context context;
	/** 回调接口 */
	private HttpCallback callback;

	/**
	 * 构造方法
	 * @param context 上下文
	 * @param callback 回调接口
	 */
	public ValueLoadTask(Context context, HttpCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * 加载数据
	 * @param params 参数
	 * @return 数据
	 */
	protected String loadValue(String... params) {
		// Only the first parameter is used as the request URL. An empty parameter array throws.
		String url = params[0];
		return NetClient.getInstance(context).request(url);
	}
	/**
	 * 执行返回逻辑
	 * @param result 结果
	 */
	protected void deliverResult(String result) {
		callback.handleResponse(result, context);
	}

	/**
	 * 执行异步操作
	 * @param params String 参数
	 * @return 数据
	 */
	@Override
	protected String doInBackground(String... params) {
		return loadValue(params);
	}

	/**
	 * 异步操作结束
	 * @param result 结果
	 */
	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}
}
