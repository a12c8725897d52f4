/*
 * Shows one fragment in R.id.container: the update list of a product or subscription, or a file
 * list. The Intent extras pick the first fragment in onCreate, and the static builders write those
 * extras: "id", "is_url_redirect", "is_subscription", "external_id" and "is_update". The show*
 * methods swap the fragment, and each one stores the new fragment in the field. Up navigation
 * reads that field to choose its target. Every onCreate, recreation included, also starts a
 * consumption-event sync.
 */
package com.daldanor.android.product;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.daldanor.android.ConsumptionEventIntentService;
import com.daldanor.android.R;
import com.daldanor.android.library.LibraryActivity;
import com.daldanor.android.models.GRUpdate;
import com.daldanor.android.models.Product;
import com.daldanor.android.models.UpdateContainer;

public class ProductActivity extends Activity {

    /**
     * The fragment in the container right now. It is set in onCreate and by each show* method, and
     * onOptionsItemSelected reads it.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every builder below puts at least one extra, so the Bundle comes from those keys.
        final Bundle arguments = getIntent().getExtras();

        setContentView(R.layout.activity_product);

        // Only "is_subscription" picks the update list. For example, getUrlRedirectIntent and
        // getUpdateIntent leave it unset and get a FileListFragment, while getSubscriptionIntent
        // gets an UpdatesListFragment.
        if (arguments.getBoolean("is_subscription", false)) {
            fragment = new UpdatesListFragment();
        } else {
            fragment = new FileListFragment();
        }
        // The whole extras Bundle goes through unchanged, so the fragment reads the same keys the
        // builders wrote.
        fragment.setArguments(arguments);

        // On recreation the fragment manager restores the earlier fragment itself, and the field
        // takes that one. Adding only on first creation keeps a single fragment in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        } else {
            fragment = getFragmentManager().findFragmentById(R.id.container);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This runs on every creation, including after a configuration change.
        ConsumptionEventIntentService.startActionSync(this, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the file list is showing an update, Up goes to the update list of that
                // update's owner, a product or a subscription, instead of the library.
                if (fragment instanceof FileListFragment &&
                        ((FileListFragment) fragment).getFileContainer() instanceof GRUpdate) {
                    Intent intent =
                            new Intent(this, ProductActivity.class);
                    GRUpdate update = (GRUpdate) ((FileListFragment) fragment).getFileContainer();
                    // Unboxing the owner's id throws if it is null. "is_url_redirect" tells
                    // UpdatesListFragment to load the id as a Product rather than a Subscription.
                    intent.putExtra("id", update.getOwner().getId().longValue());
                    intent.putExtra("is_url_redirect", update.isOwnerIsProduct());
                    intent.putExtra("is_subscription", true);
                    navigateUpTo(intent);
                } else {
                    navigateUpTo(new Intent(this, LibraryActivity.class));
                }
                // Up is always reported as handled, whichever branch ran.
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Unboxes the id, so a null Long throws here.
     */
    public static void showUrlRedirect(Activity activity, Long productId) {
        activity.startActivity(getUrlRedirectIntent(activity, productId.longValue()));
    }

    /**
     * The product's row id goes into "id" together with "is_url_redirect". onCreate then shows the
     * file list.
     */
    public static Intent getUrlRedirectIntent(Activity activity, long productId) {
        Intent intent = new Intent(activity, ProductActivity.class);
        intent.putExtra("id", productId);
        intent.putExtra("is_url_redirect", true);
        return intent;
    }

    /**
     * No "is_url_redirect" goes in, so UpdatesListFragment loads the id as a Subscription and also
     * refreshes it from the server.
     */
    public static void showSubscription(Activity activity, long subscriptionId) {
        activity.startActivity(getSubscriptionIntent(activity, subscriptionId));
    }

    public static Intent getSubscriptionIntent(Activity activity, long subscriptionId) {
        Intent intent = new Intent(activity, ProductActivity.class);
        intent.putExtra("id", subscriptionId);
        intent.putExtra("is_subscription", true);
        return intent;
    }

    /**
     * The update is identified by its external id instead of "id". Without "is_subscription",
     * onCreate shows a FileListFragment.
     */
    public static Intent getUpdateIntent(Activity activity, String updateExternalId) {
        Intent intent = new Intent(activity, ProductActivity.class);
        intent.putExtra("external_id", updateExternalId);
        intent.putExtra("is_update", true);
        return intent;
    }

    /**
     * The file list is added to the back stack, so Back goes back to the update list that was
     * showing.
     */
    public void showUpdate(String updateExternalId) {
        final Bundle arguments = new Bundle();
        arguments.putString("external_id", updateExternalId);
        arguments.putBoolean("is_update", true);
        fragment = new FileListFragment();
        fragment.setArguments(arguments);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /**
     * "is_url_redirect" is set, so UpdatesListFragment looks this id up as a Product. Nothing goes
     * on the back stack.
     */
    public void showUpdateList(UpdateContainer updateContainer) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", updateContainer.getId());
        arguments.putBoolean("is_url_redirect", true);
        fragment = new UpdatesListFragment();
        fragment.setArguments(arguments);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).commit();
    }

    /**
     * The fragment is replaced without a back-stack entry, so Back leaves the activity instead of
     * going back to the update list.
     */
    public void showFileList(Product product) {
        final Bundle arguments = new Bundle();
        arguments.putLong("id", product.getId());
        arguments.putBoolean("is_url_redirect", true);
        fragment = new FileListFragment();
        fragment.setArguments(arguments);

        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).commit();
    }
}
