/*
 * Voting screen: candidates arrive as a "candidates" Parcelable array in the launching intent and
 * are laid out as grid cells, each showing a name and a grayscale-masked photo. Tapping a cell
 * makes it the single selection and sends MsgVote messages to the teacher, ACTION_MINUS for the
 * ticket given up and ACTION_ADD for the new one. The back key is ignored. A new intent replaces
 * the whole candidate set and resets the selection.
 */
package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.bdwmzz.student.R;
import com.rentevio.common.bitmap.GrayscaleMaskTransformation;
import com.rentevio.smartclass.msg.MsgVote;

public class VoteActivity extends BaseActivity implements View.OnClickListener {

    private GridLayout candidateGrid;
    private View selectedView;

    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    private void populateCandidates(Intent intent) {
        // The selection is cleared together with the views, so onClick never sends MINUS for a
        // candidate that is no longer shown.
        candidateGrid.removeAllViews();
        selectedView = null;

        Parcelable[] parcels = intent.getParcelableArrayExtra("candidates");
        if (parcels != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int candidateWidth, candidateHeight;
            int itemSpan, padding;

            final int width = metrics.widthPixels;
            // The title bar's height is subtracted before the screen height is split.
            final int height = metrics.heightPixels - getResources().getDimensionPixelSize(R.dimen.vote_title_height);
            itemSpan = getResources().getDimensionPixelSize(R.dimen.vote_item_margin);
            padding = itemSpan;
            // Each cell gets half the usable width and half the usable height after a margin on
            // each side; e.g. 1080 px wide with a 20 px margin gives (1080 - 20 - 20) / 2 = 520 px
            // per cell.
            candidateWidth = (width - padding - padding) / 2;
            candidateHeight = (height - padding - padding) / 2;
            LayoutInflater inflater = getLayoutInflater();
            for (Parcelable parcel : parcels) {
                // Each element must be a MsgVote.Candidate; any other Parcelable throws
                // ClassCastException here.
                MsgVote.Candidate candidate = (MsgVote.Candidate) parcel;
                View item = inflater.inflate(R.layout.vote_item, candidateGrid, false);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = candidateWidth;
                params.height = candidateHeight;
                candidateGrid.addView(item, params);

                // The candidate rides on the view's tag so onClick can read its uniqueId.
                item.setTag(candidate);
                item.setOnClickListener(this);

                TextView nameView = item.findViewById(R.id.name);
                nameView.setText(candidate.name);

                ImageView imageView = item.findViewById(R.id.icon);
                // The same default photo serves as placeholder, as load-error image and for
                // candidates without an icon.
                if (candidate.icon != null) {
                    RequestOptions options = new RequestOptions()
                            .centerCrop()
                            .placeholder(R.mipmap.ic_user_photo_online)
                            .error(R.mipmap.ic_user_photo_online)
                            .transform(new GrayscaleMaskTransformation(this, R.mipmap.ic_user_photo_mask, false));
                    Glide.with(this)
                            .load(candidate.icon)
                            .apply(options)
                            .into(imageView);
                } else {
                    imageView.setImageResource(R.mipmap.ic_user_photo_online);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof MsgVote.Candidate) {
            // 如果 selectedView 不为空，先取消选择
            if (selectedView != null) {
                // An existing choice is always withdrawn first, even when the same cell is tapped
                // again. Example: tap A sends ADD A; tap B sends MINUS A then ADD B; tap B again
                // sends MINUS B and leaves nothing selected.
                selectedView.setActivated(false);
                MsgVote msgVote = new MsgVote();
                msgVote.action = MsgVote.ACTION_MINUS;
                msgVote.tickets = new String[]{((MsgVote.Candidate) selectedView.getTag()).uniqueId};
                sendToTeacher(msgVote);
            }
            // 选择新 item
            if (selectedView != v) {
                selectedView = v;
                selectedView.setActivated(true);
                // 选择候选者
                MsgVote msgVote = new MsgVote();
                msgVote.action = MsgVote.ACTION_ADD;
                msgVote.tickets = new String[]{((MsgVote.Candidate) selectedView.getTag()).uniqueId};
                sendToTeacher(msgVote);
            } else {
                // Tapping the selected cell only withdraws it, leaving no selection.
                selectedView = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_vote);
        candidateGrid = findViewById(R.id.gridLayout);
        populateCandidates(getIntent());

        String currentLocalCountry = getResources().getConfiguration().locale.getCountry();
        // A country code of "cn", in any letter case, keeps the image title; every other locale
        // keeps the text title.
        if (currentLocalCountry.equalsIgnoreCase("cn")) {
            findViewById(R.id.textTitle).setVisibility(View.GONE);
        } else {
            findViewById(R.id.imageTitle).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return the newest candidate list.
        setIntent(intent);
        populateCandidates(intent);
    }
}
