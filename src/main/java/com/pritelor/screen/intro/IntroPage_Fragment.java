/*
 * A single intro page built from its fragment arguments: type and action text form an Intro that
 * IntroPresenter acts on, while title and text fill the layout. The presenter is created in
 * onCreate with the parent fragment's Nav, so the page must be hosted as a child of an
 * AzimovFragment. The presenter is attached once the view exists and detached with it. The action
 * button hands the page and its Intro to the presenter, skip asks it for the next page, and
 * permission results are passed on to it.
 */
package com.pritelor.screen.intro;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.services.AttendeeApi;

/**
 * One intro page of Intro_Fragment (arguments: a row of table intro): its title and text, the
 * action button of its type and a skip, driven by IntroPresenter.
 */
public class IntroPage_Fragment extends Fragment implements IntroView {

    static final String ARG_TYPE = "type";
    static final String ARG_TITLE = "title";
    static final String ARG_TEXT = "text";
    static final String ARG_ACTION_TEXT = "action_text";

    /** Placeholder in a page title for the signed-in attendee's full name. */
    private static final String USER_FULL_NAME = "{:name:}";

    private Intro mIntro;
    private IntroPresenter mPresenter;
    private TextView mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The type argument must exactly match an Intro.IntroType constant name, or valueOf
        // throws.
        mIntro = new Intro(Intro.IntroType.valueOf(args.getString(ARG_TYPE)), args.getString(ARG_ACTION_TEXT));
        mPresenter = new IntroPresenter(((AzimovFragment) getParentFragment()).getNav(), mIntro);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_page, container, false);
        mTitle = (TextView) view.findViewById(R.id.intro_title);
        ((TextView) view.findViewById(R.id.intro_text)).setText(getArguments().getString(ARG_TEXT));
        TextView action = (TextView) view.findViewById(R.id.intro_action);
        action.setText(mIntro.getActionText());
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.takeAction(IntroPage_Fragment.this, mIntro);
            }
        });
        view.findViewById(R.id.intro_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.skipToNextIntroPage();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        replaceUserFullNameInTitle();
        mPresenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        mPresenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code and grant results are passed on; the permission names are not.
        mPresenter.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void replaceUserFullNameInTitle() {
        String fullName = AttendeeApi.getInstance().getProfile().getFullName();
        // Every "{:name:}" in the title is replaced and the result trimmed; for example, "Hi
        // {:name:}" with an empty name becomes "Hi".
        mTitle.setText(getArguments().getString(ARG_TITLE).replace(USER_FULL_NAME, fullName).trim());
    }
}
