/*
 * Shows the files of one container as list rows, each with a name, a media-type icon, a downloaded
 * marker and a loading wheel that also works as a cancel control. getView binds a File to a
 * recycled row through a ViewHolder kept in the row's tag. While binding, it tells the owning
 * FileListFragment whether any download is running, so the fragment can switch its offline label.
 * Tapping the wheel stops that file's download through the fragment and redraws the list.
 */
package com.daldanor.android.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.daldanor.android.R;
import com.daldanor.android.models.File;

import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<File>
{
    private       int        resource;
    private final FileListFragment fileListFragment;

    /**
     * Rows are read from this list by position; the constructor and setFiles keep the
     * ArrayAdapter's own storage holding the same files.
     */
    private ArrayList<File> files;

    public void setFiles(ArrayList<File> files)
    {
        this.files = files;
        clear();
        addAll(files);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Starts a fresh pass: getView sets the flag again for any downloading row it binds after
        // this.
        filesDownloading = false;
        super.notifyDataSetChanged();
    }

    /**
     * True once any row bound since the last notifyDataSetChanged was downloading; each later bind
     * passes it on to the fragment.
     */
    private boolean filesDownloading;

    public FileListAdapter(Context context, int resource, ArrayList<File> files, FileListFragment fileListFragment)
    {
        super(context, resource, files);
        this.resource = resource;
        this.files    = files;
        this.fileListFragment = fileListFragment;
    }

    public ArrayList<File> getFiles() {
        return this.files;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        File file   = files.get(position);

        if(convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(this.resource, null);

            viewHolder = new ViewHolder(convertView);

            // The holder is stored under a resource-id key so the row can carry a second keyed
            // tag, the bound File, beside it.
            convertView.setTag(R.string.view_holder, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.string.view_holder);
        }

        convertView.setTag(R.string.data, file);

        if (file != null) {
            viewHolder.nameTv.setText(file.getDisplayName());

            if(file.isDownloaded()) {
                viewHolder.downloadIndicator.setVisibility(View.VISIBLE);
            } else {
                viewHolder.downloadIndicator.setVisibility(View.INVISIBLE);
            }

            // PDF and EPUB share the read icon; any other media type leaves the icon as it was.
            switch (file.getMediaType()) {
                case MUSIC:
                    viewHolder.typeIndicator.setImageResource(R.drawable.listen_icon);
                    break;
                case VIDEO:
                    viewHolder.typeIndicator.setImageResource(R.drawable.watch_icon);
                    break;
                case PDF:
                    viewHolder.typeIndicator.setImageResource(R.drawable.read_icon);
                    break;
                case EPUB:
                    viewHolder.typeIndicator.setImageResource(R.drawable.read_icon);
            }

            if (file.isDownloading()) {
                filesDownloading = true;
                viewHolder.loadingWheel.setVisibility(View.VISIBLE);
                viewHolder.loadingWheel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fileListFragment.stopDownload(file);
                        // Redraws so the wheel hides and the downloading flag is worked out again
                        // from scratch.
                        FileListAdapter.this.notifyDataSetChanged();
                    }
                });
                viewHolder.typeIndicator.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.loadingWheel.setVisibility(View.INVISIBLE);
                viewHolder.typeIndicator.setVisibility(View.VISIBLE);
            }
            // Example: with row A (idle) bound before row B (downloading), A reports false and B
            // reports true, so the label ends on downloading.
            fileListFragment.refreshAvailableOfflineLabel(filesDownloading);
        }

        return convertView;
    }

    static public class ViewHolder
    {
        @InjectView(R.id.loading_wheel) View loadingWheel;

        @InjectView(R.id.list_item_file_text)
        TextView  nameTv;

        @InjectView(R.id.file_type_indicator_image)
        ImageView typeIndicator;

        @InjectView(R.id.file_downloaded_indicator)
        View      downloadIndicator;

        public ViewHolder(View view)
        {
            ButterKnife.inject(this, view);
        }
    }
}
