/*
 * Runs the account's purchase list through a background task that mirrors the server's list into
 * the local database. Each returned item is saved locally and marked as coming from the account.
 * Local account products whose permalink the server no longer returns are then deleted. The
 * library fragment is refreshed afterwards on the main thread.
 */
package com.daldanor.android.network;

import android.os.AsyncTask;

import com.daldanor.android.Utils;
import com.daldanor.android.library.LibraryFragment;
import com.daldanor.android.models.Product;
import com.daldanor.android.network.json.ProductOrSubscriptionJson;
import com.daldanor.android.network.json.UserPurchasesResponse;

import java.util.HashSet;
import java.util.Set;

import retrofit.RetrofitError;

public class SyncUserProductsTask extends AsyncTask<Void, Void, Void> {

    private final LibraryFragment libraryFragment;

    public SyncUserProductsTask(LibraryFragment libraryFragment) {
        this.libraryFragment = libraryFragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // This is a blocking network call, which is why it runs in doInBackground.
            UserPurchasesResponse response = DaldanorService.DALDANOR.getUserPurchases();

            // The set is sized to the array length, and it also collects subscription permalinks
            // since both kinds arrive in one array.
            Set<String> uniquePermalinks = new HashSet<String>(response.products.length);

            for (ProductOrSubscriptionJson json : response.products) {
                json.save(true);
                uniquePermalinks.add(json.uniquePermalink);
            }

            // Example: the server returns A and B, and the local account products are A and C, so
            // C is deleted. When the fetch fails, this loop is skipped entirely and nothing is
            // deleted.
            for (Product product : Product.findAccountProducts()) {
                if (!uniquePermalinks.contains(product.getUniquePermalink())) {
                    product.delete();
                }
            }
        } catch (RetrofitError error) {
            Utils.log("SyncUserProductsTaks: Error syncing products", error);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // This runs even after a logged error, so the list redraws from whatever is stored.
        libraryFragment.refreshAdapter();
    }

}
