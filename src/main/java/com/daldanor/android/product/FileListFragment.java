/*
 * Shows one file container as a header with cover, titles and tabs above a list of its files. The
 * container is a Product looked up by id when the is_url_redirect argument is set, otherwise a
 * GRUpdate looked up by external id. onAttach picks the container, asks the service to resync a
 * product, and registers two download receivers that onDestroy unregisters. onCreateView inflates
 * the layout, injects views and fills them through loadProductDetails. Downloads go through the
 * system DownloadManager: downloadFile queues a request in a background task and stores its id on
 * the File, and the completion receiver marks the matching adapter item as downloaded. The offline
 * switch downloads or deletes every file and saves the choice on the container.
 */
package com.daldanor.android.product;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.crashlytics.android.Crashlytics;
import com.daldanor.android.R;
import com.daldanor.android.Utils;
import com.daldanor.android.ViewMessageDialogFragment;
import com.daldanor.android.library.LibraryActivity;
import com.daldanor.android.models.File;
import com.daldanor.android.models.FileContainer;
import com.daldanor.android.models.GRUpdate;
import com.daldanor.android.models.Product;
import com.daldanor.android.network.DaldanorService;
import com.daldanor.android.network.json.ProductResponse;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FileListFragment extends Fragment
{
    // References to ButterKnife views for this fragment.
    @InjectView(R.id.file_list_view)
    ListView      listView;
    @InjectView(R.id.product_name_text_view)
    TextView      nameTextView;
    @InjectView(R.id.product_creator_text_view)
    TextView      creatorTextView;
    @InjectView(R.id.available_offline_label)
    TextView      offlineTextView;
    @InjectView(R.id.product_image_view)
    ImageView     coverImageView;
    @InjectView(R.id.view_message_button)
    Button        viewMessageButton;
    @InjectView(R.id.no_files_text)
    TextView      noFilesTextView;

    /**
     * May be null: onAttach stores whatever its lookup returned, and loadProductDetails and the
     * completion receiver check for that.
     */
    public FileContainer getFileContainer() {
        return fileContainer;
    }

    private FileContainer fileContainer;
    /**
     * The attached activity cast to ProductActivity; attaching to any other activity type throws
     * ClassCastException.
     */
    private ProductActivity activity;

    //used for files/updates tabs
    @InjectView(R.id.files_updates_buttons_holder)
    LinearLayout  filesUpdatesButtonsHolder;
    @InjectView(R.id.files_button)
    Button        filesButton;
    @InjectView(R.id.updates_button)
    Button        updatesButton;

    //used for updates
    @InjectView(R.id.update_title)
    TextView      updateTitleTextView;
    @InjectView(R.id.update_date)
    TextView      updateDateTextView;

    /**
     * Created in loadProductDetails, so it is still null before the view exists or when no
     * container was found.
     */
    private FileListAdapter adapter;
    private DownloadManager        downloadManager;
    private BroadcastReceiver      downloadCompleteReceiver;
    private BroadcastReceiver      notificationReceiver;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        this.activity = (ProductActivity)activity;

        // Arguments must be set before attach; this flag selects which lookup fills fileContainer.
        if (getArguments().getBoolean("is_url_redirect", false)) {
            final Product product = Product.findById(Product.class, getArguments().getLong("id", -1));
            Crashlytics.log("Product Fragment: Loaded " + product);

            if (product != null && product.getUrlRedirectExternalId() != null) {
                // The request runs asynchronously, and fileContainer is assigned below right away,
                // so the screen first shows the stored product and is refreshed when the reply
                // arrives.
                DaldanorService.DALDANOR.getUrlRedirect(product.getUrlRedirectExternalId(), new Callback<ProductResponse>()
                {
                    @Override
                    public void success(ProductResponse r, Response response)
                    {
                        // A purchase that is no longer valid removes the product locally, shows a
                        // message and returns to the library.
                        if (!r.isPurchaseValid()) {
                            product.delete();
                            Toast.makeText(activity,
                                getResources().getString(R.string.purchase_is_no_longer_valid), Toast.LENGTH_LONG).show();
                            activity.navigateUpTo(new Intent(activity, LibraryActivity.class));
                        } else {
                            product.sync(r.getProduct());
                            // getView() is null if the fragment's view does not exist yet, and
                            // updateCoverImage then does nothing.
                            updateCoverImage(getView());
                            refreshAdapter();
                            if (product.isAvailableOffline()) {
                                downloadAllFiles();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError)
                    {
                        Utils.log("ProductFragment: Failed to sync fileContainer", retrofitError);
                    }
                });
            }

            fileContainer = product;
        } else {
            String externalId = getArguments().getString("external_id");
            fileContainer = GRUpdate.findByExternalId(externalId);
        }

        // Both receivers are registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        downloadManager = (DownloadManager)getActivity().getSystemService(Activity.DOWNLOAD_SERVICE);
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clicks on download notifications are ignored.
            }
        };
        getActivity().registerReceiver(notificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        // Marks files of this container as downloaded when their download completes.
        downloadCompleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to -1 when the intent carries no id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

                File f = File.findByDownloadId(downloadId);

                // ACTION_DOWNLOAD_COMPLETE arrives for every download on the device. Only files
                // whose owner matches this container's identifier or external id are handled.
                if (f == null || fileContainer == null ||
                        !(f.getOwnerIdentifier().equals(fileContainer.getIdentifier()) ||
                          f.getOwnerIdentifier().equals(fileContainer.getExternalId()))) {
                    Utils.log("Problem downloading file", "No file found for download id", downloadId);
                    return;
                }

                // The completion broadcast also fires for failed downloads, so the status is read
                // from DownloadManager's row for this id.
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);

                if (!c.moveToFirst()) {
                    Utils.log("Problem downloading file", "Empty row");
                    c.close();
                    return;
                }

                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (DownloadManager.STATUS_SUCCESSFUL == status) {

                    // The change is made on the adapter's item at the file's stored position, the
                    // object its rows render from; notifyDataSetChanged then redraws the row and
                    // resets the downloading flag.
                    File file = adapter.getItem(f.getPosition());
                    file.setDownloaded(true);
                    file.setDownloadId(null);
                    adapter.notifyDataSetChanged();
                } else {
                    // Logs the status with DownloadManager's reason code; the file's download id
                    // is not touched on this path.
                    Utils.log("Download Failed", status, c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                    Crashlytics.log("Product Fragment: Download failed for " + f);
                }
                c.close();
            }
        };
        getActivity().registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(notificationReceiver);
        getActivity().unregisterReceiver(downloadCompleteReceiver);
        super.onDestroy();
    }

    public void updateCoverImage(View view) {
        // getView() is null before onCreateView has run, so callers pass it and the injected
        // fields are only touched once they exist.
        if (view == null) return;

        nameTextView.setText(fileContainer.getTitle());
        creatorTextView.setText(fileContainer.getCreatorName());
        Utils.loadCoverImage(fileContainer.getPreviewUrl(), coverImageView);
    }

    /**
     * Footer under the files; it stays only when the container has no files.
     */
    View emptyStateView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_product, container, false);

        // Inflated without a parent because the ListView lays out its header and footer itself.
        final View headerView = inflater.inflate(R.layout.product_activity_header_view, null);
        emptyStateView = inflater.inflate(R.layout.no_files_view, null);

        // Header and footer are added before inject because ListView's view lookup also searches
        // them, and before setAdapter in loadProductDetails.
        listView = (ListView) rootView.findViewById(R.id.file_list_view);
        // isSelectable false keeps taps on the header from reaching fileClicked.
        listView.addHeaderView(headerView, null, false);
        // The footer is selectable with null data, so a tap on it reaches fileClicked as a null
        // item and is skipped there.
        listView.addFooterView(emptyStateView);

        // Set custom views with views from ButterKnife
        ButterKnife.inject(this, rootView);

        // Load content
        loadProductDetails(rootView);

        // Set after loadProductDetails, so its setChecked call restores the saved state without
        // starting downloads or deletions.
        availableOfflineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    downloadAllFiles();
                } else {
                    deleteAllFiles();
                }
                // The choice is saved once the download or delete work has been started, not when
                // it finishes.
                fileContainer.setAvailableOffline(isChecked);
                fileContainer.save();
            }
        });

        return rootView;
    }

    @InjectView(R.id.offline_switch)
    Switch availableOfflineSwitch;

    @OnItemClick(R.id.file_list_view)
    public void fileClicked(AdapterView<?> adapterView, View view, int i, long l) {
        Object item = adapterView.getAdapter().getItem(i);
        if (item == null)
            return;

        File f = (File)item;
        // Opens the file when it is already downloaded or streamable, otherwise queues its
        // download.
        downloadFile(f, true);
    }

    @OnClick(R.id.view_message_button)
    public void viewMessageClicked() {
        // The cast assumes an update; loadProductDetails makes this button visible only in the
        // GRUpdate branch.
        GRUpdate update = (GRUpdate) fileContainer;
        DialogFragment newFragment = ViewMessageDialogFragment
                .newInstance(update);
        newFragment.show(getFragmentManager(), "view_message");
    }

    @OnClick(R.id.updates_button)
    public void showUpdates() {
        // Only containers with updates open the update list, and the container is passed on as a
        // Product.
        if (fileContainer.hasUpdates()) {
            activity.showUpdateList((Product) fileContainer);
        }
    }

    @OnClick(R.id.files_button)
    public void showFiles() {
        // Only an update owned by a product has a product file list to go to.
        if (!(fileContainer instanceof GRUpdate) || !((GRUpdate) fileContainer).isOwnerIsProduct()) return;
        // Pops the top back-stack entry before showing the owning product's file list.
        getFragmentManager().popBackStack();
        activity.showFileList((Product) ((GRUpdate) fileContainer).getOwner());
    }

    @InjectView(R.id.available_offline_holder) View availableOfflineHolder;

    private void loadProductDetails(View v)
    {
        // Leaves the inflated views unfilled when onAttach found no container.
        if (fileContainer == null) return;

        updateCoverImage(v);

        boolean fileContainerIsUpdate = fileContainer instanceof GRUpdate;
        if (fileContainerIsUpdate) {
            GRUpdate update = (GRUpdate) fileContainer;
            // Max and min height are the same value: if getScreenWidth() returns 1080 and
            // dpToPx(100) returns 300, both are 780.
            coverImageView.setMaxHeight(Utils.getScreenWidth() - Utils.dpToPx(100));
            coverImageView.setMinimumHeight(Utils.getScreenWidth() - Utils.dpToPx(100));
            updateTitleTextView.setText(update.getName());
            updateDateTextView.setText(update.getDateString());
            updateTitleTextView.setVisibility(View.VISIBLE);
            updateDateTextView.setVisibility(View.VISIBLE);
            viewMessageButton.setVisibility(View.VISIBLE);

            // Tabs appear for an update only when a product owns it; the updates tab gets the
            // highlighted background and white text.
            if (update.isOwnerIsProduct()) {
                filesUpdatesButtonsHolder.setVisibility(View.VISIBLE);
                updatesButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.green_rounded_right_corners));
                updatesButton.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            updateTitleTextView.setVisibility(View.GONE);
            // For a product, tabs appear only when it has updates, with the files tab highlighted.
            if (fileContainer.hasUpdates()) {
                filesUpdatesButtonsHolder.setVisibility(View.VISIBLE);
                filesButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.green_rounded_left_corners));
                filesButton.setTextColor(getResources().getColor(R.color.white));
            }
        }

        // The adapter works on its own copy, so setFiles and clear leave the container's list
        // alone.
        ArrayList<File> files = new ArrayList<File>(fileContainer.getFiles());
        adapter = new FileListAdapter(getActivity(), R.layout.list_item_file, files, this);
        listView.setAdapter(adapter);

        availableOfflineSwitch.setChecked(fileContainer.isAvailableOffline());

        // With no files the offline controls are hidden and the footer text names either an update
        // or a product.
        if (files.size() == 0) {
            availableOfflineHolder.setVisibility(View.GONE);
            Resources res = getResources();
            noFilesTextView.setText(
                    String.format(res.getString(R.string.no_files_body),
                            fileContainerIsUpdate ? res.getString(R.string.update_lower) : res.getString(R.string.product)));
        } else {
            availableOfflineHolder.setVisibility(View.VISIBLE);
            // The footer added in onCreateView is dropped once there are files.
            listView.removeFooterView(emptyStateView);
        }

        // Reopening a container saved as available offline queues any file not yet downloaded or
        // downloading.
        if (fileContainer.isAvailableOffline()) {
            downloadAllFiles();
        }
    }

    private void downloadFile(final File f, boolean openNonDownloadable) {
        // openNonDownloadable is true only for a tap from fileClicked; downloadAllFiles passes
        // false, so bulk downloads never open a file.
        if (openNonDownloadable && (f.isDownloaded() || f.isStreamable())) {
            f.open(getActivity(), false);
        } else {
            AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Checked again in the background so a file that is downloaded or in progress
                    // is not queued twice.
                    if (!f.isDownloaded() && !f.isDownloading()) {
                        String url = f.getDownloadUrl();
                        String fullPath = f.getFileDirectoryFromRoot();

                        if (url != null && fullPath != null) {

                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            // The target directory must exist before DownloadManager writes into
                            // it.
                            new java.io.File(fullPath).mkdirs(); // create directory if needed
                            // The destination is the app's external files directory plus the
                            // file's relative directory and name, so directory media and name
                            // a.pdf give media/a.pdf under it.
                            request.setDestinationInExternalFilesDir(getActivity(), null, f.getRelativeFileDirectory() + '/' + f.getFileName());
                            request.setTitle(f.getName() + " - " + fileContainer.getName());
                            request.setVisibleInDownloadsUi(false);

                            // The completion receiver later finds this File by the returned id.
                            long downloadId = downloadManager.enqueue(request);

                            f.setDownloadId(downloadId);
                            f.save();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread after the background work, so the row can switch to
                    // its loading wheel.
                    adapter.notifyDataSetChanged();
                }
            };
            task.execute();
        }
    }

    public void downloadAllFiles() {
        // Each file gets its own background task.
        for(File f : adapter.getFiles()) {
            downloadFile(f, false);
        }
    }

    public void deleteFile(File f, boolean deleteFromDb) {
        // Cancels any running download before the file is deleted.
        stopDownload(f);
        f.deleteFile(deleteFromDb, this);
    }

    public void deleteAllFiles() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread; each file's download is stopped before its data is
                // deleted, with deleteFromDb false.
                for (File f : adapter.getFiles()) {
                    deleteFile(f, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                adapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }

    void stopDownload(File f) {
        // Only a file with a running download has an id to remove; DownloadManager.remove also
        // cancels the transfer.
        if (f.isDownloading()) {
            downloadManager.remove(f.getDownloadId());
            f.setDownloadId(null);
            f.save();
        }
    }

    public void refreshAdapter() {
        // Rebuilds the rows from the container's current files, as the product resync in onAttach
        // needs.
        adapter.setFiles(new ArrayList<>(fileContainer.getFiles()));
        adapter.notifyDataSetChanged();
    }

    public void refreshAvailableOfflineLabel(boolean isDownloading) {
        View view = getView();
        // Ignored when the fragment has no view.
        if (view == null) return;
        offlineTextView.setText(isDownloading ? R.string.downloading : R.string.available_offline);
    }
}
