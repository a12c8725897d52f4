/*
 * Binds the layout's video view into VideoPlayerActivity.videoView when ButterKnife.inject runs,
 * and clears it again on reset.
 */
package com.daldanor.android.video;

import android.view.View;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.daldanor.android.R;

public class VideoPlayerActivity$$ViewInjector<T extends VideoPlayerActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The layout must contain this id, or the lookup fails; the quoted field name only appears in
    // that error message.
    view = finder.findRequiredView(source, R.id.video_view, "field 'videoView'");
    target.videoView = finder.castView(view, R.id.video_view, "field 'videoView'");
  }

  @Override public void reset(T target) {
    target.videoView = null;
  }
}
