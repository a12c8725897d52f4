/*
 * Represents one item from the API that is either a product or a subscription, depending on
 * whether subscriptionData is present. save writes it into the matching local model: it looks up
 * an existing record, creates one if none exists, copies the API fields, syncs updates (and files
 * for products), and returns the local id.
 */
package com.daldanor.android.network.json;

import com.google.gson.annotations.Expose;
import com.daldanor.android.models.File;
import com.daldanor.android.models.FileContainerUtils;
import com.daldanor.android.models.Product;
import com.daldanor.android.models.Subscription;

import java.util.Date;

public class ProductOrSubscriptionJson {

    @Expose
    public String name;

    @Expose
    public String description;

    @Expose
    public String previewUrl;

    @Expose
    public String uniquePermalink;

    @Expose
    public String creatorName;

    @Expose
    public String urlRedirectExternalId;

    @Expose
    public Date updatedAt;

    @Expose
    public Date createdAt;

    @Expose
    public UpdateJson[] updatesData;

    @Expose
    public UpdateJson[] productUpdatesData;

    @Expose
    public File fileData[];

    @Expose
    public SubscriptionData subscriptionData;

    @Expose
    public Date purchasedAt;

    /**
     * Not exposed, so the JSON never fills it. save sets it only when it creates a new local
     * record, and nothing here resets it to false.
     */
    public boolean isNewProduct;

    public boolean isProduct() {
        return subscriptionData == null;
    }

    public boolean isSubscription() {
        return !isProduct();
    }

    /**
     * Products are matched by URL-redirect id when one is present, otherwise by permalink.
     * Subscriptions are always matched by permalink.
     */
    public long save(boolean setFromAccount) {
        if (isProduct()) {
            Product product = null;

            if (urlRedirectExternalId == null) {
                // Without a URL redirect id, fall back to matching by permalink
                product = Product.findByUniquePermalink(this.uniquePermalink);
            } else {
                product = Product.findByExternalId(urlRedirectExternalId);
            }

            if (product == null) {
                product = new Product();
                isNewProduct = true;
            }

            product.copyApiPropertiesFrom(this);
            product.setFromUser(true);

            // Only a true argument is applied, so passing false leaves an existing record's
            // account flag as it was.
            if (setFromAccount) product.setFromAccount(setFromAccount);

            // Products read productUpdatesData and sync it before saving. Subscriptions read
            // updatesData and sync it after saving.
            product.syncUpdates(productUpdatesData);
            product.safeSave();

            FileContainerUtils.syncFiles(product, fileData);

            return product.getId();
        } else {
            Subscription subscription = Subscription.findByUniquePermalink(uniquePermalink);

            if (subscription == null) {
                subscription = new Subscription();
                isNewProduct = true;
            }

            subscription.copyApiPropertiesFrom(this);
            subscription.save();

            subscription.syncUpdates(updatesData);

            return subscription.getId();
        }
    }


    public class UpdateJson {
        @Expose
        public String externalId;

        @Expose
        public String urlRedirectExternalId;

        @Expose
        public String name;

        @Expose
        public String message;

        @Expose
        public String installmentType;

        @Expose
        public Date publishedAt;

        @Expose
        public File[] filesData;
    }

    public class SubscriptionData {

        @Expose
        public String externalId;

        @Expose
        public String recurringAmount;

        @Expose
        public Date subscribedAt;
    }
}
