/*
 * Hosts the image pager on phones: the activity builds a bare frame with the content_frag id and,
 * on a first start only, places PagerImageFragment in it.
 */
package com.gallevo.TtCloud.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.fragments.PagerImageFragment;

/**
 * Phone screen for images: PagerImageFragment in content_frag, where ImageFragment looks it up.
 * It pages over App.showNodes from App.currentShowPosition.
 */
public class ImageActivity extends BaseSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		// The transaction below targets this id, so the frame must carry it before the commit
		// runs.
		frame.setId(R.id.content_frag);
		setContentView(frame);

		// On a restart the fragment manager puts the saved fragment back itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frag, PagerImageFragment.newInstance()).commit();
		}
	}
}
