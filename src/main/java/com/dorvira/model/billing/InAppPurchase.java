/*
 * Runs an in-app billing purchase for one track as an RxJava Observable. purchase() creates the
 * IabHelper. Subscribing then runs setup, an inventory query and a product lookup. If the product
 * is already owned it is consumed; if not, the helper is emitted to the caller and the purchase
 * flow is launched, and its result is consumed. ConsumeSubscriber joins both paths: it sends the
 * consumed purchase to the engine, then disposes the helper and completes the caller. mTrack,
 * mHelper and mSubscriber are shared across these callbacks and are replaced on every purchase()
 * call or subscription.
 */
package com.dorvira.model.billing;

import android.app.Activity;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.DorviRaLog;
import com.dorvira.model.data.track.Track;
import com.dorvira.model.data.user.BadLoginException;

import rx.Observable;
import rx.Subscriber;

public class InAppPurchase {

	private Activity                    mActivity;
	private Track						mTrack;
	/**
	 * Set on subscription and used by ConsumeSubscriber, which has no other way to reach the
	 * caller's subscriber.
	 */
	private Subscriber<? super IabHelper> mSubscriber;

	private IabHelper mHelper = null;

	public InAppPurchase(Activity activity) {

		mActivity = activity;
	}

	/**
	 * The helper is built right away, but setup, the inventory query and the purchase run only
	 * once the returned Observable is subscribed. Errors from any stage go to the subscriber's
	 * onError unless it has unsubscribed.
	 */
	public Observable<IabHelper> purchase(Track track) {

		mTrack = track;
		mHelper = new IabHelper(DorviRaEngine.engine().context(), DorviRaEngine.engine().inAppBillingKey());
		mHelper.enableDebugLogging(true);

		logDebug("Starting setup");
		return Observable.create(new Observable.OnSubscribe<IabHelper>() {
			@Override
			public void call(final Subscriber<? super IabHelper> subscriber) {

				// Stored so the nested ConsumeSubscriber can signal completion or errors to this
				// same subscriber.
				mSubscriber = subscriber;
				mHelper.startSetup()
					   .subscribe(new Subscriber<IabResult>() {
						   @Override
						   public void onCompleted() {

						   }

						   @Override
						   public void onError(Throwable e) {

							   logError("Problem setting up in-app billing: " + e.getMessage());
							   if (!subscriber.isUnsubscribed())
								   subscriber.onError(e);
						   }

						   @Override
						   public void onNext(IabResult iabResult) {

							   // IAB is set up. Now, let's get an inventory of stuff we own.
							   logDebug("Setup successful! Querying inventory!");
							   mHelper.queryInventory()
									  .subscribe(new Subscriber<Inventory>() {
										  @Override
										  public void onCompleted() {

										  }

										  @Override
										  public void onError(Throwable e) {

											  logError("Failed to query inventory: " + e.getMessage());
											  if (!subscriber.isUnsubscribed())
												  subscriber.onError(e);

										  }

										  @Override
										  public void onNext(Inventory inventory) {

											  String purchaseString;
											  // The product id is either the track's own id or one
											  // engine-wide purchase string; for example, track id
											  // 42 gives "42" under per-track billing.
											  if(DorviRaEngine.engine().perTrackBilling())
											  {
												  purchaseString = String.format("%d", track.id());
											  }
											  else
											  {
												  purchaseString = DorviRaEngine.engine().purchaseString();
											  }
											  Purchase purchase = inventory.getPurchase(purchaseString);

											  if (purchase != null) {
												  // We already hold the track! So let's just consume it
												  logDebug("We have a track! let's consume it!");
												  // An owned but unconsumed product is consumed first,
												  // without emitting the helper or launching a flow.
												  mHelper.consume(purchase).subscribe(new ConsumeSubscriber());
											  } else {
												  // We don't, so let's purchase it!
												  logDebug("Nope, we don't! Let's launch the flow!");
												  // The helper is emitted only on this path, before
												  // the flow starts, so the caller holds it while the
												  // purchase screen runs.
												  if (!subscriber.isUnsubscribed())
													  subscriber.onNext(mHelper);
												  // The long track id is narrowed to an int request
												  // code, which keeps only its low 32 bits.
												  mHelper.launchPurchaseFlow(mActivity, purchaseString, (int)track.id()).subscribe(new Subscriber<IabHelper.PurchaseResult>() {
													  @Override
													  public void onCompleted() {

													  }

													  @Override
													  public void onError(Throwable e) {

														  logError("Error purchasing: " + e.getMessage());
														  if (!subscriber.isUnsubscribed())
															  subscriber.onError(e);
													  }

													  @Override
													  public void onNext(IabHelper.PurchaseResult purchase) {

														  logDebug("Purchase went fine, Let's consume it");
														  // The new purchase is consumed the same way as an
														  // already owned one, so both paths meet in
														  // ConsumeSubscriber.
														  mHelper.consume(purchase.purchase()).subscribe(new ConsumeSubscriber());

													  }
												  });
											  }
										  }
									  });
						   }
					   });
			}
		});
	}

	/** Always accepts the developer payload of a purchase. */
	private boolean verifyPayload(Purchase p) {

		return true;
	}

	static protected void logDebug(String msg) {

		DorviRaLog.i(2, msg);
	}

	static public void logError(String errorString) {

		DorviRaLog.e(2, "InAppPurchase error: " + errorString);
	}

	protected void logWarn(String warning) {

		DorviRaLog.w(2, "InAppPurchase warning: " + warning);
	}

	/**
	 * Finishes both paths. A successful consume is passed on to the engine, and a failed consume
	 * is printed, logged and sent to mSubscriber.
	 */
	private class ConsumeSubscriber extends Subscriber<IabHelper.PurchaseResult>
	{
		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable throwable) {

			throwable.printStackTrace();
			logError("Error consuming: " + throwable.toString());
			if (!mSubscriber.isUnsubscribed())
				mSubscriber.onError(throwable);
		}

		@Override
		public void onNext(IabHelper.PurchaseResult purchaseResult) {

			logDebug("Consumption successful. Provisioning...");
			logDebug("Signature: " + purchaseResult.purchase().getSignature() +
					", Original JSON:" + purchaseResult.purchase().getOriginalJson() +
					", SKU: " + purchaseResult.purchase().getOriginalJson());
			// The server step uses the purchase carried in the consume result, not the one from
			// inventory or the flow.
			continuePurchase(purchaseResult.purchase());
		}

		public void continuePurchase(Purchase purchase)
		{
			try {
				logDebug("track is "+mTrack);
				// The engine's purchase call can throw BadLoginException right away, before any
				// Observable is returned; the catch below turns that into an onError.
				DorviRaEngine.engine()
							  .purchase(mActivity, mTrack, purchase)
							  .subscribe(new Subscriber<Track>() {
								  @Override
								  public void onCompleted() {

									  // The helper is disposed here, after the engine's purchase
									  // Observable completes.
									  mHelper.dispose();
									  if (!mSubscriber.isUnsubscribed())
										  mSubscriber.onCompleted();
								  }

								  @Override
								  public void onError(Throwable throwable) {

									  logError("Error sending purchase to server: " + throwable.getMessage());
									  if (!mSubscriber.isUnsubscribed())
										  mSubscriber.onError(throwable);
								  }

								  // The Track emitted by the engine is ignored; only completion or
								  // error is passed on.
								  @Override
								  public void onNext(Track purchaseResult) {

								  }
							  });
			} catch (BadLoginException e) {
				e.printStackTrace();
				logError("Error sending purchase to server: " + e.getMessage());
				if (!mSubscriber.isUnsubscribed())
					mSubscriber.onError(e);
			}
		}
	}
}
