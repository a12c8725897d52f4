/*
 * Shows the library list of stored products and subscriptions, newest purchase first, with an
 * empty state and, for logged-out users, an add button that leads to login. On view creation it
 * binds its views and runs four one-time migrations of stored files and products, each guarded by
 * a flag in the activity's private preferences, and then installs the adapter. Each resume reloads
 * the list from storage and, when the user is logged in, starts a sync task that is handed this
 * fragment. The hosting activity calls onLoggedOut after logout.
 */
package com.daldanor.android.library;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.daldanor.android.DaldanorApplication;
import com.daldanor.android.LogInActivity;
import com.daldanor.android.R;
import com.daldanor.android.Utils;
import com.daldanor.android.models.File;
import com.daldanor.android.models.LibraryItem;
import com.daldanor.android.models.Product;
import com.daldanor.android.models.Subscription;
import com.daldanor.android.network.SyncUserProductsTask;
import com.daldanor.android.product.ProductActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LibraryFragment extends Fragment {

    @InjectView(R.id.library_list_view) ListView coverListView;

    @InjectView(R.id.empty_state)
    View emptyView;

    @InjectView(R.id.add_product_button)
    TextView addButton;

    private LibraryItemListAdapter libraryItemListAdapter;

    public LibraryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This makes sure the onCreateOptionsMenu method will be called otherwise it won't
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_library, container, false);

        ButterKnife.inject(this, rootView);

        // The add button leads to login, so it is hidden when the user is already logged in.
        if(Utils.isLoggedIn()){
            addButton.setVisibility(View.GONE);
        }

        List<LibraryItem> products = getProducts();

        // One-time migrations of locally stored data
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // All four migrations share one editor, and each apply commits the flags set so far.
        SharedPreferences.Editor editor = preferences.edit();
        // First migration: each file that knows only its product's external id gets that product's
        // unique permalink. The flag is written only after the loop finishes, so an interrupted
        // pass runs again in full.
        if (!preferences.getBoolean("files_switched_to_unique_permalink", false)) {
            Iterator<File> fileIterator = File.findAll(File.class);
            while (fileIterator.hasNext()) {
                File f = fileIterator.next();
                if (f.getProductExternalId() != null) {
                    f.setProductUniquePermalink(Product.findByExternalId(f.getProductExternalId()).getUniquePermalink());
                    f.safeSave();
                }
            }

            editor.putBoolean("files_switched_to_unique_permalink", true);
            editor.apply();
        }

        // Builds on the first migration: a file that has a permalink becomes owned by that
        // product. Every file is saved, including files with no permalink.
        if (!preferences.getBoolean("files_to_update_compatible", false)) {
            Iterator<File> fileIterator = File.findAll(File.class);
            while (fileIterator.hasNext()) {
                File f = fileIterator.next();
                if (f.getProductUniquePermalink() != null) {
                    f.setOwnerIdentifier(f.getProductUniquePermalink());
                    f.setOwnerIsProduct(true);
                }
                f.safeSave();
            }

            editor.putBoolean("files_to_update_compatible", true);
            editor.apply();
        }

        // Moves downloads from the old flat layout; the old path is found through the owner set above.
        if (!preferences.getBoolean("files_moved_to_new_file_name", false)) {
            // Each file moves its own download, and this relies on the owner fields set by the
            // pass above.
            Iterator<File> fileIterator = File.findAll(File.class);
            while (fileIterator.hasNext()) {
                fileIterator.next().moveToNewFileName();
            }

            editor.putBoolean("files_moved_to_new_file_name", true);
            editor.apply();
        }

        // Delete the placeholder products
        if (!preferences.getBoolean("removed_placeholder_products", false)) {
            // Rows with from_User = 0 are deleted once. getProducts separately skips items whose
            // isPlaceholderProduct is true for logged-in users.
            List<Product> placeholderProducts = Product.find(Product.class, "from_User = ?", "0");
            for (Product product : placeholderProducts) {
                product.delete();
            }

            editor.putBoolean("removed_placeholder_products", true);
            editor.apply();
        }


        libraryItemListAdapter = new LibraryItemListAdapter(getActivity(),R.layout.product_cover_image, products);

        coverListView.setAdapter(libraryItemListAdapter);
        // The empty state is only shown here; refreshAdapter both shows and hides it later.
        if (products.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes to storage made while this fragment was
        // paused.
        refreshAdapter();
        syncUsersPurchases();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reads storage again and replaces the adapter's whole content. The empty state is toggled to
     * match, for example visible for 0 items and gone for 3.
     */
    public void refreshAdapter() {
        List<LibraryItem> products = getProducts();
        emptyView.setVisibility(products.size() == 0 ? View.VISIBLE : View.GONE);
        libraryItemListAdapter.setLibraryItems(products);
    }

    @OnClick(R.id.add_product_button)
    public void launchLoginDialog() {
        Intent i = new Intent(getActivity(), LogInActivity.class);
        getActivity().startActivity(i);
    }

    @OnItemClick(R.id.library_list_view)
    public void launchProductActivity(AdapterView<?> parent, View view, int position) {
        // The item comes from the adapter, so the position refers to the list last given to
        // setLibraryItems. A subscription opens the subscription screen; any other item opens by
        // URL redirect with its id.
        LibraryItem selectedItem = (LibraryItem)parent.getAdapter().getItem(position);
        if (selectedItem instanceof Subscription) {
            ProductActivity.showSubscription(getActivity(), selectedItem.getId());
        } else {
            ProductActivity.showUrlRedirect(getActivity(), selectedItem.getId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item reaching the fragment is reported as handled; logout is handled in the
        // activity's own onOptionsItemSelected.
        return true;
    }

    private List<LibraryItem> getProducts() {
        List<LibraryItem> products = new ArrayList<LibraryItem>();
        Iterator<Product> productIterator = Product.findAll(Product.class);
        while (productIterator.hasNext()) {
            LibraryItem p = productIterator.next();
            // Placeholder products are filtered out only while logged in, so logged-out users
            // still see them.
            if (!Utils.isLoggedIn() || !p.isPlaceholderProduct()) {
                products.add(p);
            }
        }

        Iterator<Subscription> subscriptionIterator = Subscription.findAll(Subscription.class);
        while (subscriptionIterator.hasNext()) {
            products.add(subscriptionIterator.next());
        }

        Collections.sort(products, new Comparator<LibraryItem>() {
            @Override
            public int compare(LibraryItem l1, LibraryItem l2) {
                // Negating compareTo sorts in descending order. An item bought yesterday compares
                // greater than one bought last week, so it comes first.
                return -1 * l1.getPurchasedAt().compareTo(l2.getPurchasedAt());
            }
        });

        return products;
    }

    private void syncUsersPurchases() {
        if (Utils.isLoggedIn()) {
            // Logged-out users get no sync at all.
            new SyncUserProductsTask(this).execute();
        }
    }

    public void onLoggedOut() {
        refreshAdapter();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DaldanorApplication.getInstance());
        SharedPreferences.Editor editor = preferences.edit();
        // Resetting this flag sends the user to login the next time the activity is created,
        // because the seeding check there has already run and will not set it again.
        editor.putBoolean("deeplink_added", false);
        editor.apply();
        addButton.setVisibility(View.VISIBLE);
    }

}
