/*
 * Lists the tags of the data object, using a TagsController keyed by the object's serial as a
 * string. initView inflates the layout and sets up navigation to the tag list. For a signed-in
 * attendee it also sets up navigation to tag selection. It then fills the flow layout with active
 * tags and shows either an edit or an add button. onRefresh rebuilds the controller, then reloads
 * the tags and buttons.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritelor.analytics.events.GenericAnalyticEvent;
import com.pritelor.config.SEMANTICS;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.TagsControllerImpl;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagsController;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SectionUtil;
import com.selbero.azimov.view.FlowLayout;
import com.selbero.azimov.view.TagView;

import java.util.Collection;

/**
 * A details section for attendee tags
 */
public class TagsSection extends DetailsSectionImpl {
    private Collection<Tag> tags;
    private ViewGroup mTagHolder;
    private TextView mtxtDescription;
    private View mbtnEditButton;
    private View mbtnAddButton;

    private TagsController tagsController;

    /**
     * Recreated on each refresh so it reads current tags for this serial. The constructor calls it
     * so getStatus works before initView.
     */
    protected void createController() {
        tagsController = new TagsControllerImpl(mDataObject.serial() + "");

    }

    public TagsSection(Cursor sectionInfo, DetailsView detailsView, DataObject dataObject) {
        super(sectionInfo, detailsView, dataObject);
        createController();
    }

    @Override
    protected View initView(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.section_tags, parent, false);
        // The cast requires the layout's tag holder to be a FlowLayout.
        mTagHolder = (FlowLayout) view.findViewById(R.id.layout_tags_holder);
        TextView txtEditButton = (TextView) view.findViewById(R.id.txt_edit_tag);
        TextView txtAddButton = (TextView) view.findViewById(R.id.txt_add_tag);
        mtxtDescription = (TextView) view.findViewById(R.id.txt_description);
        mtxtDescription.setText(SEMANTICS.sectionAddTagDescription());

        mbtnEditButton = view.findViewById(R.id.btn_edit);
        mbtnAddButton = view.findViewById(R.id.btn_add);

        // Any user can tap through to "/tags"; only a signed-in attendee gets the edit and add
        // handlers that go to "/tags_selection".
        view.findViewById(R.id.layout_tags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAnalyticEvent(new GenericAnalyticEvent(mNav, "Show Attendee Tags", null));

                final Nav nav = new Nav("/tags");
                nav.setSerial("" + mDataObject.serial());
                ReplaceInfoUtil.post(nav);

            }
        });

        // Other users get no listeners on edit or add, and updateButtons hides both.
        if (SectionUtil.isAttendeeSignedInUser(mDataObject)) {
            txtEditButton.setText(SEMANTICS.sectionEditTags());
            txtAddButton.setText(SEMANTICS.sectionAddTagButton());

            mbtnEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnalyticEvent(new GenericAnalyticEvent(mNav, "Edit Tags Opened", null));

                    final Nav nav = new Nav("/tags_selection");
                    nav.setSerial("" + mDataObject.serial());

                    ReplaceInfoUtil.post(nav);
                }
            });

            mbtnAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnalyticEvent(new GenericAnalyticEvent(mNav, "Edit Tags Opened", null));

                    final Nav nav = new Nav("/tags_selection");
                    nav.setSerial("" + mDataObject.serial());

                    ReplaceInfoUtil.post(nav);
                }
            });
        }

        getTags();

        updateButtons();

        return view;
    }

    private void updateButtons() {
        if (SectionUtil.isAttendeeSignedInUser(mDataObject)) {
            // Exactly one of edit and add shows: edit when tags exist, add otherwise. The
            // description follows the add button's visibility.
            final boolean hasTags = tagsController.hasTags();
            mbtnEditButton.setVisibility(hasTags ? View.VISIBLE : View.GONE);
            mbtnAddButton.setVisibility(!hasTags ? View.VISIBLE : View.GONE);
            mtxtDescription.setVisibility(mbtnAddButton.getVisibility());
        } else {
            mbtnEditButton.setVisibility(View.GONE);
            mbtnAddButton.setVisibility(View.GONE);
            mtxtDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        createController();
        // Tags are re-added only when the holder exists and the section is visible. removeAllViews
        // comes first because addTagsToHolder appends.
        if (mTagHolder != null && getStatus() == Status.VISIBLE) {
            mTagHolder.removeAllViews();
            getTags();
        }

        if (mView != null) {
            updateButtons();
        }
        // The base refresh runs after this section's own state has been rebuilt.
        super.onRefresh();
    }

    private void getTags() {
        // Only active tags are drawn, while getStatus checks getTags.
        tags = tagsController.getActiveTags();
        addTagsToHolder();
    }

    @Override
    public Status getStatus() {
        // For example, a signed-in attendee with no tags gets VISIBLE, showing the add button,
        // while any other user with no tags gets HIDDEN.
        return (SectionUtil.isAttendeeSignedInUser(mDataObject) || !tagsController.getTags().isEmpty())
                ? Status.VISIBLE
                : Status.HIDDEN;
    }

    private void addTagsToHolder() {
        for (Tag tag : tags) {
            final TagView tagView = new TagView(tag, mNav, mTagHolder);
            // Tag views only display here; each is made non-clickable.
            tagView.setClickable(false);

            mTagHolder.addView(tagView);
        }
    }
}
