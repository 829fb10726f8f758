/*
 * Manages in-app purchases for an activity: it binds the billing service, sets up an IabHelper
 * with PUBLIC_KEY, looks up prices, runs purchase and consume flows, and reports results to the
 * server through UserClient. Each completed purchase is serialized to private storage as a
 * receipt. The path is filesDir/receipt_1/<uid>/<sku>, with a marker per order id under
 * receipt_1/orderid/. Receipts not yet flagged as registered are resent to the server until
 * registReceiptPurchase flags them. Two user ids are used: the static UID set by setPP, and the
 * "uid" value in the "user_info" preferences, which the storage and receipt code reads.
 */
package com.fensavio.plan.a;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.fensavio.client.CallBackInterface;
import com.fensavio.client.UserClient;
import com.fensavio.main.ActivitiesManagerActivity;
import com.fensavio.main.GenreEnum;
import com.fensavio.plan.BuyItemManager;
import com.fensavio.plan.a.IabHelper.IabAsyncInProgressException;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager {
	private ActivitiesManagerActivity context;
	private IabHelper iabHelper;
	/**
	 * Passed to the IabHelper built in init, so setPP must run before inAppReady.
	 */
	public static String PUBLIC_KEY;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	private ProgressDialog currentProgressDialog;
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	/**
	 * Process-wide user id read by moveToLibrary, saveIapItems and the subscription branch of
	 * purchaseRestoreSaveIapItmes, separate from the "uid" preference.
	 */
	private static int UID;
	private static String USER_EMAIL;
	private static String U_PW;

	public static void setPP(int uid, String public_key, String user_email, String u_pw) {
		UID = uid;
		PUBLIC_KEY = public_key;
		USER_EMAIL = user_email;
		U_PW = u_pw;
	}

	public static int getUID() {
		return UID;
	}

	public static String getUserEmail() {
		return USER_EMAIL;
	}

	public static String getuPw() {
		return U_PW;
	}

	public IAPManager(ActivitiesManagerActivity context) {
		this.context = context;
	}

	/**
	 * Saves the inventory's purchase for sk only when no receipt for that sku is stored yet, so a
	 * receipt already flagged as registered is not replaced by a fresh unflagged copy.
	 */
	private void savePurchaseInInventory(Inventory inv, String sk) {
		Purchase purchase;
		purchase = inv.getPurchase(sk);
		if (purchase != null) {
			Purchase subPurchase = getSavedReceiptPurchase(purchase.getSku());
			if (subPurchase == null) {
				savePurchaseToken(purchase, purchase.getSku());
			}
		}
	}

	/**
	 * Passes false as loginFlag, so a failed billing setup does not move to the library screen
	 * here.
	 */
	public void inAppReady(final GetPrice getPrice) {
		init(false, getPrice);

		// Assigned after init returns; init's setup callback reads this field only when setup
		// finishes and passes it to queryInventoryAsync at that point.
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// A null helper means billing was never set up, so the inventory result is
				// ignored.
				if (iabHelper == null)
					return;

				if (result.isFailure()) {
					Toast.makeText(context, "result failed", Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (inv != null) {
						if (inv.mPurchaseMap != null) {
							// Stores any owned genre, pro, expert and MIDI pack purchases found,
							// then always falls through to resend unregistered receipts to the
							// server.
							if (inv.mPurchaseMap.size() > 0) {
								GenreEnum[] genres = BuyItemManager.avaiableToBuyGenre();
								for (GenreEnum g : genres) {
									savePurchaseInInventory(inv, g.getPurchaseGnereName());
								}
								savePurchaseInInventory(inv, "function_pro");
								savePurchaseInInventory(inv, "function_expert");

								String[] skus = BuyItemManager.avaiableToBuyMidiPackItems();
								for (String sk : skus) {
									savePurchaseInInventory(inv, sk);
								}

							}
						}
					}
				}
				checkPurchasedNotAppliedToServer();
			}
		};
	}

	/**
	 * Returns 1 if at least one stored MIDI pack receipt is unregistered, and starts a restore
	 * request for each such receipt; otherwise returns 2.
	 */
	public int isAlreadyBoughtPackMidiItem() {
		int result = 2;
		String[] skus = BuyItemManager.avaiableToBuyMidiPackItems();
		for (String sk : skus) {
			Purchase r = getSavedReceiptPurchase(sk);
			if (r != null) {
				if (!r.isAlreadyRegisterd()) {
					purchaseRestoreSaveIapItmes(r);
					result = 1;
				}
			}
		}
		return result;
	}

	/**
	 * Returns 3 when a server check for a pending receipt was started and 2 when nothing was
	 * pending.
	 */
	public int isAlreadyBoughtItem(String itemId) {
		int result = 3;
		if (!checkPurchasedNotAppliedToServer()) {
			result = 2;
		}
		return result;
	}

	/**
	 * Scans stored receipts in a fixed order: each genre, then "function_pro", then
	 * "function_expert". It sends one receipt-exists request for the first unregistered receipt it
	 * finds and returns true at once. MIDI packs are not scanned here. Without a positive "uid"
	 * preference it does nothing and returns false.
	 */
	private boolean checkPurchasedNotAppliedToServer() {
		boolean retVal = false;
		SharedPreferences info = context.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		int uid = info.getInt("uid", -1);

		if (uid > 0) {
			try {
				GenreEnum[] genres = BuyItemManager.avaiableToBuyGenre();
				Purchase r = null;
				for (GenreEnum g : genres) {
					r = getSavedReceiptPurchase(g.getPurchaseGnereName());
					if (r != null) {
						if (!r.isAlreadyRegisterd()) {
							UserClient.checkReceiptExistRequest(uid, r, this, context);
							return true;
						}
					}
				}
				r = getSavedReceiptPurchase("function_pro");
				if (r != null) {
					if (!r.isAlreadyRegisterd()) {
						UserClient.checkReceiptExistRequest(uid, r, this, context);
						return true;
					}
				}
				r = getSavedReceiptPurchase("function_expert");
				if (r != null) {
					if (!r.isAlreadyRegisterd()) {
						UserClient.checkReceiptExistRequest(uid, r, this, context);
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Consumes synchronously and calls restoreDone whether consume succeeds or throws
	 * IabException; if no helper exists, neither happens.
	 */
	public void restoreConsumeItem(Purchase purchase, final RestoreSucceedIf listener) {
		if (iabHelper != null) {
			try {
				iabHelper.consume(purchase);
				listener.restoreDone();
			} catch (IabException e) {
				e.printStackTrace();
				listener.restoreDone();
			}
		}
	}

	public interface RestoreSucceedIf {
		public void restoreDone();
	}

	public interface GetPrice {
		public void setPrice();
	}

	/**
	 * Amounts are in micros, millionths of the currency unit, so a price_amount_micros of 1990000
	 * means 1.99.
	 */
	public class PriceInfo {
		public String productIdStr;
		public String priceWithCurrency;
		public long priceAmountMicro;
		public String discountPriceWithCurrency;
		public long discountPriceAmountMicro;

		public PriceInfo(String productIdStr, String priceWithCurrency, long priceAmountMicro, String discountPriceWithCurrency, long discountPriceAmountMicro) {
			this.productIdStr = productIdStr;
			this.priceWithCurrency = priceWithCurrency;
			this.priceAmountMicro = priceAmountMicro;
			this.discountPriceWithCurrency = discountPriceWithCurrency;
			this.discountPriceAmountMicro = discountPriceAmountMicro;
		}
	}

	/**
	 * Queries details for a single product of the given type ("inapp" or "subs") and returns its
	 * PriceInfo, or null when the service call fails or the response code is not 0. Version 3 of
	 * the billing API is requested. Before onServiceConnected, mService is null and the resulting
	 * exception falls into the generic catch, so null is returned. Discount fields are always ""
	 * and 0.
	 */
	public PriceInfo getPriceFunction(String productId, String itemType) {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(productId);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			String responseProductIdStr = "";
			String responsePriceWithCurrency = "";
			long responsePriceAmountMicro = 0;

			Map<String, PriceInfo> priceMap = new HashMap<String, IAPManager.PriceInfo>();
			Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), itemType, querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				JSONObject object;
				for (String thisResponse : responseList) {
					responseProductIdStr = "";
					responsePriceWithCurrency = "";
					responsePriceAmountMicro = 0;
					try {
						object = new JSONObject(thisResponse);
						responseProductIdStr = object.getString("productId");
						responsePriceWithCurrency = object.getString("price");
						responsePriceAmountMicro = object.getLong("price_amount_micros");

					} catch (JSONException e) {
						e.printStackTrace();
					}
					priceMap.put(responseProductIdStr, new PriceInfo(responseProductIdStr, responsePriceWithCurrency, responsePriceAmountMicro, "", 0));
				}
				// Null when the requested product was not in DETAILS_LIST.
				return priceMap.get(productId);
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Queries one fixed batch of "inapp" products: "function_pro", the two MIDI packs and every
	 * buyable genre. It returns only the entry for productId, so a productId outside that batch
	 * yields null. Discount fields stay "" and 0 because nothing in the loop sets them.
	 */
	public PriceInfo getPrice(String productId) {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add("function_pro");
		skuList.add("pack_midi_5");
		skuList.add("pack_midi_10");
		GenreEnum[] genres = BuyItemManager.avaiableToBuyGenre();
		for (GenreEnum g : genres) {
			skuList.add(g.getPurchaseGnereName());
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {

			Map<String, PriceInfo> priceMap = new HashMap<String, IAPManager.PriceInfo>();
			Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");

			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				JSONObject object;
				String responseProductIdStr = "";
				String responsePriceWithCurrency = "";
				long responsePriceAmountMicro = 0;
				String responseDiscountPriceWithCurrency = "";
				long responseDiscountPriceAmountMicro = 0;
				for (String thisResponse : responseList) {
					responseProductIdStr = "";
					responsePriceWithCurrency = "";
					responsePriceAmountMicro = 0;
					responseDiscountPriceWithCurrency = "";
					try {
						object = new JSONObject(thisResponse);
						responseProductIdStr = object.getString("productId");
						responsePriceWithCurrency = object.getString("price");
						responsePriceAmountMicro = object.getLong("price_amount_micros");

					} catch (JSONException e) {
						e.printStackTrace();
					}

					priceMap.put(responseProductIdStr, new PriceInfo(responseProductIdStr, responsePriceWithCurrency, responsePriceAmountMicro, responseDiscountPriceWithCurrency, responseDiscountPriceAmountMicro));
				}
				return priceMap.get(productId);

			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Binds the billing service and creates the IabHelper. It also builds the purchase and consume
	 * listeners that the purchase methods rely on. mService becomes usable only in
	 * onServiceConnected, which is also when getPrice.setPrice fires, so price lookups belong
	 * inside that callback.
	 */
	private void init(final boolean loginFlag, final GetPrice getPrice) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (getPrice != null)
					getPrice.setPrice();
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		try {
			context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		iabHelper = new IabHelper(context, PUBLIC_KEY);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Inventory is queried only after setup succeeds; on failure with loginFlag
					// set, the user is sent on to the library.
					Utils.sendCrashToFabric("result failed:Error checking for billing v3 support. (response: 3:Billing Unavailable) \uc5d0\ub7ec??");
					if (loginFlag)
						moveToLibrary();
				} else if (iabHelper != null) {
					try {
						iabHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
						Utils.sendCrashToFabric(e.getMessage());
					}
				}
			}
		});

		// Consumes an "inapp" purchase; on success the item goes to saveIapItems, on failure only
		// the progress dialog is closed.
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if (iabHelper == null)
					return;

				if (result.isSuccess()) {
					saveIapItems(purchase);
				} else {
					if (currentProgressDialog != null) {
						currentProgressDialog.dismiss();
					}
				}
			}
		};

		// Flow after a purchase: null purchase or failed result closes the dialog and stops.
		// Otherwise the receipt is saved first, then "inapp" items are consumed and "subs" items
		// go straight to saveIapItems. Any other type closes the dialog and shows the purchase
		// error dialog.
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (iabHelper == null)
					return;

				if (purchase == null) {
					if (currentProgressDialog != null) {
						currentProgressDialog.dismiss();
					}
					return;
				} else if (result.isFailure()) {
					if (currentProgressDialog != null) {
						currentProgressDialog.dismiss();
					}
					return;
				}

				savePurchaseToken(purchase, purchase.getSku());
				if ("inapp".equals(purchase.getItemType())) {
					try {
						iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
					} catch (IabAsyncInProgressException e) {
						e.printStackTrace();
						if (currentProgressDialog != null) {
							currentProgressDialog.dismiss();
						}
						Utils.showErrorPurchaseDialog(context);
					}
				} else if ("subs".equals(purchase.getItemType())) {
					saveIapItems(purchase);
				} else {
					if (currentProgressDialog != null) {
						currentProgressDialog.dismiss();
					}
					if (purchase != null)
						Utils.showErrorPurchaseDialog(context);
				}
			}
		};
	}

	private void mkFolder(String f) {
		File folder = new File(f);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
	}

	/**
	 * Writes the receipt twice, once under <uid>/<sku> and once under orderid/<orderId>. An
	 * existing order-id file makes the call return early, so the same order is never saved twice.
	 * The check runs before the uid test, and nothing is written when the "uid" preference is not
	 * positive. The uid is stamped on the purchase before it is serialized.
	 */
	private void savePurchaseToken(final Purchase purchase, String sku) {
		if (sku == null || "".equals(sku))
			return;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		String root = context.getFilesDir().getPath() + "/receipt_1/";
		mkFolder(root);
		root += "orderid/";
		mkFolder(root);
		File f;
		f = new File(root + purchase.getOrderId());
		if (f.exists()) {
			return;
		}

		SharedPreferences info = context.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		int uid = info.getInt("uid", -1);
		if (uid > 0) {
			purchase.setUid(uid);
			root = context.getFilesDir().getPath() + "/receipt_1/";
			root += (uid + "/");
			mkFolder(root);
			f = new File(root + sku);
			try {
				fos = new FileOutputStream(f);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(purchase);
				oos.close();
				fos.close();
				f = new File(context.getFilesDir().getPath() + "/receipt_1/orderid/" + purchase.getOrderId());
				fos = new FileOutputStream(f);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(purchase);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (oos != null)
						oos.close();
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rewrites only the <uid>/<sku> file, with no order-id check or marker, so an already stored
	 * receipt can be updated.
	 */
	private void overWritePurchaseToken(final Purchase purchase, String sku) {
		if (sku == null || "".equals(sku))
			return;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		String root = context.getFilesDir().getPath() + "/receipt_1/";
		mkFolder(root);
		File f;

		SharedPreferences info = context.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		int uid = info.getInt("uid", -1);
		if (uid > 0) {
			purchase.setUid(uid);
			root = context.getFilesDir().getPath() + "/receipt_1/";
			root += (uid + "/");
			mkFolder(root);
			f = new File(root + sku);
			try {
				fos = new FileOutputStream(f);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(purchase);
				oos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (oos != null)
						oos.close();
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null when the "uid" preference is not positive, the file is missing, or the object
	 * cannot be read.
	 */
	private Purchase getSavedReceiptPurchase(final String sku) {

		Purchase receipt = null;
		File f;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		SharedPreferences info = context.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		int uid = info.getInt("uid", -1);
		if (uid > 0) {
			String root = context.getFilesDir().getPath() + "/receipt_1/";
			root += (uid + "/");
			root += sku;
			try {
				f = new File(root);
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
				receipt = (Purchase) ois.readObject();
				ois.close();
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null)
						ois.close();
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return receipt;
	}

	/**
	 * Marks the stored receipt for sku as registered so checkPurchasedNotAppliedToServer and
	 * isAlreadyBoughtPackMidiItem stop resending it.
	 */
	public void registReceiptPurchase(final String sku) {
		SharedPreferences info = context.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		int uid = info.getInt("uid", -1);
		if (uid > 0) {
			Purchase r = getSavedReceiptPurchase(sku);
			if (r != null) {
				r.setAlreadyRegisterd(true);
				overWritePurchaseToken(r, sku);
			}
		}
	}

	/**
	 * Uses the static UID rather than the preference; unbinds the service before requesting the
	 * album list.
	 */
	private void moveToLibrary() {
		if (UID > 0) {
			unbind();
			UserClient.albumListRequest(UID, context);
		}
	}

	/**
	 * getBuyIntent is called only to confirm a buy intent is available. The flow itself runs
	 * through iabHelper with request code 1002, and its result reaches mPurchaseFinishedListener
	 * via iapHelperHandleActivityResult. The dialog is stored so the listeners can close it later.
	 */
	public void purchaseSubscriptionItem(final String userID, String productId, ProgressDialog progressDialog) {
		try {
			this.currentProgressDialog = progressDialog;
			Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), productId, "subs", userID);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if (pendingIntent != null) {
				try {
					iabHelper.launchPurchaseFlow(context, productId, "subs", null, 1002, mPurchaseFinishedListener, userID);
				} catch (IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			} else {
				this.currentProgressDialog.dismiss();
				Toast.makeText(context, "purchase failed1", Toast.LENGTH_SHORT).show();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			this.currentProgressDialog.dismiss();
			Toast.makeText(context, "purchase failed2", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			this.currentProgressDialog.dismiss();
			Toast.makeText(context, "purchase failed3", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same pattern as purchaseSubscriptionItem for an "inapp" item, using request code 1001.
	 */
	public void purchaseConsumableItem(final String userID, String productId, ProgressDialog progressDialog) {
		try {
			this.currentProgressDialog = progressDialog;
			Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), productId, "inapp", userID);

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if (pendingIntent != null) {
				try {
					iabHelper.launchPurchaseFlow(context, productId, 1001, mPurchaseFinishedListener, userID);
				} catch (IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			} else {
				this.currentProgressDialog.dismiss();
				Toast.makeText(context, "failed to buy", Toast.LENGTH_SHORT).show();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			this.currentProgressDialog.dismiss();
		}
	}

	/**
	 * Routes an activity result to the helper; returns true when there is no helper or the helper
	 * throws, and otherwise the helper's own answer.
	 */
	public boolean iapHelperHandleActivityResult(int requestCode, int resultCode, Intent data) {
		if (iabHelper == null)
			return true;
		else
			try {
				return iabHelper.handleActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return true;
	}

	/**
	 * Unbinds only while connected, since onServiceDisconnected clears mService.
	 */
	public void unbind() {
		if (mService != null)
			context.unbindService(mServiceConn);
	}

	/**
	 * The new thread immediately posts to the UI thread, so the request itself runs on the UI
	 * thread. An "inapp" receipt is sent to "iap/buyItem.json", or to "iap/buySubsPackItem.json"
	 * when its sku is a MIDI pack. A "subs" receipt is sent as an upgrade request using the static
	 * UID.
	 */
	private void purchaseRestoreSaveIapItmes(final Purchase info) {
		new Thread() {
			public void run() {
				context.runOnUiThread(new Runnable() {
					public void run() {
						if (info != null) {
							if (info.getUid() > 0) {
								String restoreAddress = "iap/buyItem.json";
								/* always consumable */
								if ("inapp".equals(info.getItemType())) {
									String[] skus = BuyItemManager.avaiableToBuyMidiPackItems();
									for (String target : skus) {
										if (target.equals(info.getSku())) {
											restoreAddress = "iap/buySubsPackItem.json";
											break;
										}
									}
									UserClient.restoreBuyConsumableItemRequest(info.getUid(), info.getSku(), info.getToken(), info.getOriginalJson(), info.getPurchaseState(), info, restoreAddress, context);

								} else if ("subs".equals(info.getItemType())) {
									UserClient.upgradeBuySubsRequest(UID, info.getSku(), info.getToken(), info.getOriginalJson(), info.getPurchaseState(), context);
								}
							}
						}
					}
				});
			};
		}.start();
	}

	/**
	 * Runs on the UI thread through the same thread-then-post pattern. It does nothing unless the
	 * static UID is positive, and only a "subs" purchase leads to an upgrade request.
	 */
	private void saveIapItems(final Purchase info) {
		new Thread() {
			public void run() {
				context.runOnUiThread(new Runnable() {
					public void run() {
						if (UID > 0) {

							/* always consumable */
							if ("inapp".equals(info.getItemType())) {
								String[] skus = BuyItemManager.avaiableToBuyMidiPackItems();
								for (String target : skus) {
									if (target.equals(info.getSku())) {
										break;
									}
								}
							} else if ("subs".equals(info.getItemType())) {
								UserClient.upgradeBuySubsRequest(UID, info.getSku(), info.getToken(), info.getOriginalJson(), info.getPurchaseState(), context);
							}
						}
					}
				});
			};
		}.start();

	}

	/**
	 * Reports a purchase made through BillingProcessor to url, but only when the "uid" preference
	 * is positive and the purchase state is PurchasedSuccessfully.
	 */
	public static void purchaseItemV3(final ActivitiesManagerActivity activitiesManagerActivity, final TransactionDetails lastPurchase, final String productId, final String url, final CallBackInterface.RestoreIf restoreIf) {
		new Thread() {
			public void run() {
				activitiesManagerActivity.runOnUiThread(new Runnable() {
					public void run() {
						SharedPreferences info = activitiesManagerActivity.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
						int uid = info.getInt("uid", -1);
						if (uid > 0) {
							PurchaseData purchaseData = lastPurchase.purchaseInfo.purchaseData;
							String receiptData = lastPurchase.purchaseInfo.responseData;
							if (purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
								UserClient.buyConsumableItemRequest(uid, productId, purchaseData.purchaseToken, receiptData, 0, url, restoreIf, activitiesManagerActivity);
							}
						}
					}
				});
			};
		}.start();

	}

	/**
	 * Looks up the stored transaction for itemId in bp. When the user and purchase state are
	 * valid, it shows the progress dialog before sending the restore request.
	 */
	public static void restorePurchaseItemV3(final ActivitiesManagerActivity activitiesManagerActivity, final BillingProcessor bp, final String itemId, final String url) {
		new Thread() {
			public void run() {
				activitiesManagerActivity.runOnUiThread(new Runnable() {
					public void run() {
						TransactionDetails lastPurchase = bp.getPurchaseTransactionDetails(itemId);
						PurchaseData purchaseData = lastPurchase.purchaseInfo.purchaseData;
						SharedPreferences info = activitiesManagerActivity.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
						int uid = info.getInt("uid", -1);
						if (uid > 0) {
							if (purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
								activitiesManagerActivity.showProgressDialog();
								String receiptData = lastPurchase.purchaseInfo.responseData;
								UserClient.restoreBuyConsumableItemRequest(uid, itemId, purchaseData.purchaseToken, receiptData, 0, null, url, activitiesManagerActivity);
							}
						}
					}
				});
			};
		}.start();
	}

}
