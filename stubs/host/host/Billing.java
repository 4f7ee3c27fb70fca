/*
 * Stand-in for the Play Store's billing service, which the host binds for the app. It answers
 * unpaid: nothing is owned and a purchase ends unpaid (the purchase screen's answer, carried by
 * the buy intent, is RESPONSE_CODE 1). Only a test's own call to setPaid makes it answer paid.
 */
package host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class Billing extends IInAppBillingService.Stub {

	private final Context context;
	private boolean paid;

	public Billing(Context context) {
		this.context = context;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
		purchase.putExtra("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			purchase.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\"}");
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
				PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> owned = new ArrayList<String>();
		if (paid) {
			owned.add("month_test");
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		// This stub fills only the SKU list; Play's getPurchases also returns
		// INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST, which stay null here.
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
		return answer;
	}
}
