/*
 * Shows a header with a container's name, creator and cover, and below it that container's updates
 * as a list. Tapping an update asks ProductActivity to show that update's files. onAttach loads
 * the container from local storage, as a Product when "is_url_redirect" is set and otherwise as a
 * Subscription. A Subscription is also fetched from the server, then saved and redrawn. onAttach
 * runs before onCreateView, so the local container is ready when loadProductDetails first fills
 * the views.
 */
package com.daldanor.android.product;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.daldanor.android.R;
import com.daldanor.android.Utils;
import com.daldanor.android.models.GRUpdate;
import com.daldanor.android.models.Product;
import com.daldanor.android.models.Subscription;
import com.daldanor.android.models.UpdateContainer;
import com.daldanor.android.network.DaldanorService;
import com.daldanor.android.network.json.SubscriptionResponse;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdatesListFragment extends Fragment {
    private ProductActivity activity;
    private UpdateListAdapter adapter;
    @InjectView(R.id.update_list_view) ListView listView;
    @InjectView(R.id.product_name_text_view) TextView nameTextView;
    @InjectView(R.id.product_creator_text_view) TextView creatorTextView;
    @InjectView(R.id.product_image_view) ImageView coverImageView;
    @InjectView(R.id.updates_button) Button updatesButton;
    @InjectView(R.id.files_updates_buttons_holder) LinearLayout filesUpdatesButtonsHolder;
    /**
     * Either a Product or a Subscription. The network callback replaces it, and showFiles and
     * loadProductDetails branch on its type.
     */
    private UpdateContainer updateContainer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if any activity other than ProductActivity hosts this fragment.
        this.activity = (ProductActivity) activity;
        // getLong returns 0 when "id" is missing.
        final long updateContainerId = getArguments().getLong("id");
        final boolean isUrlRedirect = getArguments().getBoolean("is_url_redirect", false);

        if (isUrlRedirect) {
            updateContainer = Product.findById(Product.class, updateContainerId);
        } else {
            updateContainer = Subscription.findById(Subscription.class, updateContainerId);

            // The request is asynchronous. Until it succeeds, the locally stored Subscription is
            // what gets drawn.
            DaldanorService.DALDANOR.getSubscription(
                    updateContainer.getExternalId(),
                    new Callback<SubscriptionResponse>() {
                @Override
                public void success(SubscriptionResponse subscriptionResponse,
                                    Response response) {
                    // The saved row is loaded again for the redraws. The response can arrive after
                    // the view is gone. A null getView() then turns both redraws into no-ops.
                    updateContainer = Subscription.findById(Subscription.class,
                            subscriptionResponse.getProductOrSubscriptionJson().save(false));
                    updateCoverImage(getView());
                    loadProductDetails(getView());
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the error is only logged, and the local copy stays on screen.
                    Utils.log("SubscriptionFragment: Failed to sync updateContainer", error);
                }
            });
        }
    }

    /**
     * Fills the header's name, creator and cover from the current container. With a null view it
     * does nothing.
     */
    public void updateCoverImage(View view) {
        if (view != null) {
            nameTextView.setText(updateContainer.getName());
            creatorTextView.setText(updateContainer.getCreatorName());
            Utils.loadCoverImage(updateContainer.getPreviewUrl(), coverImageView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        // A null parent means the header's root layout params are not applied.
        View headerView = inflater.inflate(R.layout.product_activity_header_view, null);
        // listView is looked up by hand so the header can be added before any adapter is set.
        // ButterKnife.inject then assigns the same view again. Passing false makes the header row
        // not selectable.
        listView = (ListView) view.findViewById(R.id.update_list_view);
        listView.addHeaderView(headerView, null, false);

        ButterKnife.inject(this, view);

        loadProductDetails(view);

        return view;
    }

    @OnItemClick(R.id.update_list_view)
    void onUpdateClick(AdapterView<?> parent, View view, int position, long id) {
        // getAdapter returns the header-wrapping adapter, so position counts the header too.
        // getItem maps it straight to the right update with no offset.
        final GRUpdate update = (GRUpdate) parent.getAdapter().getItem(position);
        activity.showUpdate(update.getExternalId());
    }

    @OnClick(R.id.files_button)
    public void showFiles() {
        // Only a Product has a file list to show, so a tap while a Subscription is loaded does
        // nothing.
        if (updateContainer instanceof Product) {
            activity.showFileList((Product)updateContainer);
        }
    }

    private void loadProductDetails(View view) {
        // Called from onCreateView and again from the network callback. Either the container or
        // the view may be missing then, and in that case nothing is drawn.
        if (updateContainer != null && view != null) {
            updateCoverImage(view);

            // The updates are copied into a new list, which the adapter then holds and indexes.
            ArrayList<GRUpdate> updates =
                    new ArrayList<>(updateContainer.getUpdates());

            // For products, the files/updates button pair is shown, with the updates button styled
            // green and its text white.
            if (updateContainer instanceof Product) {
                filesUpdatesButtonsHolder.setVisibility(View.VISIBLE);
                updatesButton.setBackground(
                        ContextCompat.getDrawable(activity,
                                R.drawable.green_rounded_right_corners));
                updatesButton.setTextColor(getResources().getColor(R.color.white));
            }
            // Each call builds a new adapter and replaces the previous one on the list.
            adapter = new UpdateListAdapter(getActivity(), R.layout.list_item_update, updates);
            listView.setAdapter(adapter);
        }
    }
}
