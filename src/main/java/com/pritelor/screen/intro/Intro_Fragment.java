package com.pritelor.screen.intro;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.SqliteDB;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Intro screen (Nav "/intro"): the event's intro pages (table intro), one IntroPage_Fragment after
 * another, moving on at each OnNextIntroPage and closing after the last. Shown once over the whole
 * main screen at the event's first start; the Nav shows it again over the current screen. Either
 * way it is on the back stack, which back and closing pop.
 */
public class Intro_Fragment extends AzimovFragmentImpl {

    private static final String PATH = "/intro";
    /**
     * Set as soon as the intro is shown, not when it finishes, so leaving early still counts as
     * shown.
     */
    private static final String PREF_SHOWN = "intro_shown";
    /**
     * Saved page index, so that a re-created fragment resumes at the same page.
     */
    private static final String KEY_PAGE = "intro_page";

    private List<Bundle> mPages;
    private int mPage;

    /** Shows the event's intro pages over the activity, if it has any and they were not shown yet. */
    public static void showOnce(FragmentActivity activity) {
        Prefs prefs = Prefs.getInstance();
        // The pages are read here only to check that there are any; onCreate reads them again.
        if (!prefs.get(PREF_SHOWN, false) && !readPages().isEmpty()) {
            prefs.put(PREF_SHOWN, true);
            Intro_Fragment fragment = new Intro_Fragment();
            Bundle args = new Bundle();
            NavUtil.insertNavToBundle(new Nav(PATH), args);
            fragment.setArguments(args);
            // Added over android.R.id.content, tagged with the path, and put on the back stack so
            // that back and the close after the last page pop it.
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, PATH).addToBackStack(null).commit();
        }
    }

    /** The arguments of each page, in sort_order. */
    private static List<Bundle> readPages() {
        List<Bundle> pages = new ArrayList<>();
        SqliteDB db = Database.getDB();
        // An event without an intro table has no pages, and querying a missing table would fail.
        if (!SqliteDB.tableExists(db, "intro")) {
            return pages;
        }
        Cursor cursor = db.query("SELECT type, title, text, action_text FROM intro ORDER BY sort_order");
        while (cursor.moveToNext()) {
            Bundle page = new Bundle();
            page.putString(IntroPage_Fragment.ARG_TYPE, cursor.getString(0));
            page.putString(IntroPage_Fragment.ARG_TITLE, cursor.getString(1));
            page.putString(IntroPage_Fragment.ARG_TEXT, cursor.getString(2));
            page.putString(IntroPage_Fragment.ARG_ACTION_TEXT, cursor.getString(3));
            pages.add(page);
        }
        cursor.close();
        return pages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPages = readPages();
        // mPages and mPage are set before registering, so a bus event never sees them unset. The
        // fragment stays registered until onDestroy, not just while its view exists.
        mPage = savedInstanceState == null ? 0 : savedInstanceState.getInt(KEY_PAGE);
        BusProvider.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a re-creation the child fragment manager restores the shown page.
        if (savedInstanceState == null && !mPages.isEmpty()) {
            showPage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGE, mPage);
    }

    @Override
    public void onDestroy() {
        BusProvider.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onNextIntroPage(OnNextIntroPage next) {
        // Every event advances one page. After the last page, the whole intro pops itself off the
        // back stack.
        mPage++;
        if (mPage < mPages.size()) {
            showPage();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    private void showPage() {
        IntroPage_Fragment page = new IntroPage_Fragment();
        page.setArguments(mPages.get(mPage));
        // The bus event can arrive after the state was saved, when a plain commit would throw.
        getChildFragmentManager().beginTransaction().replace(R.id.intro_page, page).commitAllowingStateLoss();
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.SLAVE;
    }
}
