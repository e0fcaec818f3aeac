/*
 * Holds the signed-in user's bound bank cards, the credit switch and whether the last bound-card
 * lookup succeeded, all in static state shared by the pay module. queryBindCards and
 * queryCreditInfo start asynchronous tasks. Their callbacks write the card list and the success
 * flag through setBindCards and setBindSucc before passing results on. queryCreditInfo can re-run
 * its query on a warning and may start a background card reload, but it reports to its
 * QueryCallback without waiting for that reload. Readers get a copy of the card list from
 * getBindCards.
 */
package com.qihoo.gamecenter.sdk.pay.config;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.task.TaskCallbacks.ResultCallback;
import com.qihoo.gamecenter.sdk.pay.bankcard.BindCardsTask;
import com.qihoo.gamecenter.sdk.pay.bankcard.CreditQueryTask;
import com.qihoo.gamecenter.sdk.common.util.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CreditConfig
{

	/**
	 * Shared card list; setBindCards and getBindCards lock on this object, so it is created once
	 * and only cleared or refilled, never replaced.
	 */
	private static LinkedList bindCards;
	
	private static boolean creditSwitch;
	
	private static boolean bindSucc;
	
	static
	{
		bindCards = new LinkedList();
	}
	
	/**
	 * On success (result 0, a non-null result and error code 0) the cached cards are replaced. On
	 * any failure they are left as they were, but the success flag is set false. The caller's
	 * callback, if given, receives the raw task result afterwards in both cases.
	 */
	public static void queryBindCards(Context context, String qid, String payPlatform, String checkUrl, ResultCallback callback)
	{
		DebugLog.debug("CreditConfig", "@CreditConfig: Get bind cards!");
		BindCardsTask task = new BindCardsTask(context, new ResultCallback<BindCardsTask.BindCardsResult>()
		{
			 @Override
			 public void onResult(int result, String mssg, BindCardsTask.BindCardsResult bindCardsResult) 
			 {
			      boolean boolResult = false;
			      if (result == 0 && bindCardsResult != null && bindCardsResult.getErrorCode() == 0) 
			      {
			    	boolResult = true;
			        CreditConfig.setBindCards(bindCardsResult.getCards());
			      }
			      CreditConfig.setBindSucc(boolResult);
			      if (callback != null) 
			      {
			        callback.onResult(result, mssg, bindCardsResult);
			      }
			 }
		});
		
		task.execute(new String[] { qid, payPlatform, checkUrl });
	}
	
	/**
	 * Reports one of three states to cb: 0 when the query succeeds with no warning, and 1 for a
	 * warning other than 11 or 22. State 2 covers warning 22, a non-zero error code, a failed
	 * request and exhausted retries.
	 */
	public static void queryCreditInfo(Context context, String qid, String payPlatform, String checkUrl, QueryCallback cb)
	{
		 ResultCallback<CreditQueryTask.CreditQueryResult> callback = new ResultCallback<CreditQueryTask.CreditQueryResult>()
		 {
			  // Counts results handled by this callback instance; the same instance is passed to
			  // each retry task, so the count carries across retries.
			  private int retryCount = 0;
			  private String pageFlag = "0";

			  @Override
			  public void onResult(int result, String message, CreditQueryTask.CreditQueryResult creditQueryResult)
			  {
				this.retryCount+= 1;
			    DebugLog.debug("CreditConfig", "onResult_retryCount" + this.retryCount);
			    boolean flag = false;
			    if (result == 0 && creditQueryResult != null) 
			    {
			      boolean reloadBindCards = creditQueryResult.isReloadBindCards();
			      int warning = creditQueryResult.getWarning();
			      String text = creditQueryResult.getText();
			      if (creditQueryResult.getErrorCode() == 0)
			      {
			        if (warning == 0)
			        {
			          // With no warning, cards are reloaded if the server asks for it, or if
			          // multi-card refresh is enabled in PayConfig and more than one card is
			          // cached.
			          if (reloadBindCards || (PayConfig.shouldRefreshMultiBind() && CreditConfig.hasMultipleCards())) 
			          {
			            flag = true;
			          }
			          handleResult(flag, 0, text, creditQueryResult);
			          return;
			        }
			        else if (warning == 11)
			        {
			          // query again up to four times, the last one with page flag "1"
			          if (this.retryCount < 5)
			          {
			            // Trace: results 1 to 3 with warning 11 retry with flag "0", result 4
			            // switches the flag to "1" and retries, and a fifth warning 11 falls
			            // through to state 2 below.
			            if (this.retryCount == 4) 
			            {
			              this.pageFlag = "1";
			            }
				        CreditQueryTask retryTask = new CreditQueryTask(context, this);
			            retryTask.execute(new String[] { qid, payPlatform, this.pageFlag });
			            return;
			          }
			        }
			        else 
			        {
			          if (warning == 22)
			          {
				          handleResult(reloadBindCards, 2, text, creditQueryResult);
				          return;
			          }
			          handleResult(reloadBindCards, 1, text, creditQueryResult);
			          return;
			        }
			      }
			      // Reached for a non-zero error code and for warning 11 once the retries are used
			      // up.
			      handleResult(false, 2, text, creditQueryResult);
			      return;
			    }
			    // The task's own message is reported here, since there may be no query result to
			    // take text from.
			    handleResult(false, 2, message, creditQueryResult);
			  }

			  // Starts a card reload without waiting for it, then notifies cb at once, so cb may
			  // run before the cached cards change.
			  private void handleResult(boolean reloadBindCards, int state, String text, CreditQueryTask.CreditQueryResult queryResult)
			  {
			    if (reloadBindCards)
			    {
			      // Uses the same success rule as queryBindCards, but nothing is forwarded to a
			      // caller.
			      BindCardsTask reloadTask = new BindCardsTask(context, new ResultCallback<BindCardsTask.BindCardsResult>()
			      {
			        @Override
			        public void onResult(int result, String mssg, BindCardsTask.BindCardsResult bindCardsResult)
			        {
			          boolean bool = false;
			          if (result == 0 && bindCardsResult != null && bindCardsResult.getErrorCode() == 0)
			          {
			        	bool = true;
			            CreditConfig.setBindCards(bindCardsResult.getCards());
			          }
			          CreditConfig.setBindSucc(bool);
			        }
			      });
			      reloadTask.execute(new String[] { qid, payPlatform, checkUrl });
			    }
			    if (cb != null) 
			    {
			    	cb.onResult(state, text, queryResult);
			    }
			  }
			};
		// The first query uses page flag "0"; only the retry path changes it.
		new CreditQueryTask(context, callback).execute(new String[] { qid, payPlatform, "0" });
	}
	
	/**
	 * Replaces the contents in place under the lock; a null argument leaves the list empty.
	 */
	public static void setBindCards(List bankCards)
	{
		synchronized (bindCards)
		{
			bindCards.clear();
			if (bankCards != null)
			{
				bindCards.addAll(bankCards);
			}
		}
	}
	
	public static void setCreditSwitch(boolean aCreditSwitch)
	{
		creditSwitch = aCreditSwitch;
	}
	
	public static boolean isCreditSwitch()
	{
		return creditSwitch;
	}
	
	public static void reset()
	{
		bindSucc = false;
		bindCards.clear();
	}
	
	public static boolean hasMultipleCards()
	{
		return bindCards.size() > 1;
	}
	
	public static void setBindSucc(boolean aBindSucc)
	{
		bindSucc = aBindSucc;
	}
	
	public static boolean isBindSucc()
	{
		return bindSucc;
	}
	
	/**
	 * Copies under the lock, so callers can iterate over or change the result without touching the
	 * shared list.
	 */
	public static ArrayList getBindCards()
	{
		ArrayList cards = new ArrayList();
		synchronized (bindCards)
		{
			Iterator iterator = bindCards.iterator();
			while (iterator.hasNext())
			{
				Object card = iterator.next();
				cards.add(card);
			}
		}

		return cards;
	}
	/**
	 * Receives the state code 0, 1 or 2 chosen in queryCreditInfo, together with text from the
	 * server or the task.
	 */
	public static abstract interface QueryCallback
	  {
	    public abstract void onResult(int result, String message, CreditQueryTask.CreditQueryResult queryResult);
	  }
}
