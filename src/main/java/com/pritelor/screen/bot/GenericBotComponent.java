/*
 * Wires together the bot screen's pieces: it hands out the fragment and menu item, builds use
 * cases and factories, and lazily creates the database-backed stores they read from. Some
 * collaborators are cached in fields and some are created fresh on each call. The bot store is
 * rebuilt after each database update and on attendee logout, and the message store is also rebuilt
 * on logout, so later callers of the store getters get the new instances. The config, response use
 * case and compound item factory are registered with Model for database update callbacks.
 */
package com.pritelor.screen.bot;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.Fragment;

import com.pritelor.screen.bot.data.BotApiServiceManager;
import com.pritelor.screen.bot.data.BotMessageStore;
import com.pritelor.screen.bot.data.BotMessageTable;
import com.pritelor.screen.bot.data.BotStore;
import com.pritelor.screen.bot.data.DatabaseBotMessageStore;
import com.pritelor.screen.bot.data.DatabaseBotStore;
import com.pritelor.screen.bot.data.GenericBotApiServiceManager;
import com.pritelor.screen.bot.domain.BotResponseUseCase;
import com.pritelor.screen.bot.domain.BotUseCase;
import com.pritelor.screen.bot.domain.DefaultBotResponseUseCase;
import com.pritelor.screen.bot.domain.DefaultBotUseCase;
import com.pritelor.screen.bot.domain.DefaultDomainBotMessageFactory;
import com.pritelor.screen.bot.domain.DefaultMessageBotUseCase;
import com.pritelor.screen.bot.domain.DefaultQueryBotUseCase;
import com.pritelor.screen.bot.domain.DomainBotMessageFactory;
import com.pritelor.screen.bot.domain.MessageBotUseCase;
import com.pritelor.screen.bot.domain.QueryBotUseCase;
import com.pritelor.screen.bot.domain.compound.CompoundItemFactory;
import com.pritelor.screen.bot.domain.compound.DefaultCompoundItemFactory;
import com.pritelor.screen.bot.view.BotFragment;
import com.pritelor.screen.bot.view.BotMenuItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.database.SQLiteDatabase;

public class GenericBotComponent implements BotComponent, Model.OnDatabaseUpdateCompleteListener {
    private final BotConfig mConfig;
    /**
     * Volatile because onDatabaseUpdateComplete replaces this reference on a worker thread while
     * other threads may read it through getStore.
     */
    private volatile BotStore mBotStore;
    private BotMessageStore mBotMessageStore;
    private BotApiServiceManager mServiceManager;
    private DefaultQueryBotUseCase mQueryBotUseCase;
    private DefaultCompoundItemFactory mCompoundItemFactory;
    private DefaultBotResponseUseCase mBotResponseUseCase;

    /**
     * Registering on the bus lets Otto deliver onAttendeeLogout to this object. The config is
     * created and registered here, so it is non-null for the component's whole life.
     */
    public GenericBotComponent() {
        BusProvider.register(this);
        mConfig = new BotConfig();
        Model.registerOnDatabaseUpdateCompleteListener(mConfig);
    }

    /**
     * Both stores are replaced so that stores built before logout are no longer handed out by
     * getStore and getMessageStore.
     */
    @Subscribe
    public void onAttendeeLogout(AttendeeApi.OnAttendeeLogout event){
        mBotStore = newBotStore();
        mBotMessageStore = newBotMessageStore();
    }

    @Override
    @WorkerThread
    public void onDatabaseUpdateComplete() {
        mBotStore = newBotStore();
    }

    @Override public MenuItemInterface getMenuItem(NavigationItem tab) {
        return new BotMenuItem(tab, this);
    }

    @NonNull
    @Override public Fragment getFragment() {
        return new BotFragment();
    }

    @NonNull
    @Override
    public BotUseCase provideBotUseCase() {
        // A new use case is built on every call, unlike the cached query and response use cases.
        return new DefaultBotUseCase(this);
    }

    @NonNull
    @Override
    public QueryBotUseCase provideQueryBotUseCase() {
        if (mQueryBotUseCase == null) {
            mQueryBotUseCase = new DefaultQueryBotUseCase(this);
        }
        return mQueryBotUseCase;
    }

    @NonNull
    @Override
    public MessageBotUseCase provideMessageBotUseCase() {
        return new DefaultMessageBotUseCase(this);
    }

    @NonNull
    @Override
    public BotResponseUseCase provideBotResponseUseCase() {
        // Caching means the response use case is registered with Model only on the first call, so
        // repeated calls add no duplicate listeners.
        if (mBotResponseUseCase == null) {
            mBotResponseUseCase = new DefaultBotResponseUseCase(this);
            Model.registerOnDatabaseUpdateCompleteListener(mBotResponseUseCase);
        }
        return mBotResponseUseCase;
    }

    @NonNull
    @Override
    public DomainBotMessageFactory getDomainBotMessageFactory() {
        return new DefaultDomainBotMessageFactory(this);
    }

    @NonNull
    @Override
    public CompoundItemFactory getCompoundMessageItemFactory() {
        // Same pattern as the response use case: built once from the shared config, then
        // registered once for database updates.
        if (mCompoundItemFactory == null) {
            mCompoundItemFactory = new DefaultCompoundItemFactory(getConfig());
            Model.registerOnDatabaseUpdateCompleteListener(mCompoundItemFactory);
        }
        return mCompoundItemFactory;
    }

    @Override
    public Config getConfig() {
        return mConfig;
    }

    @NonNull
    @Override
    public BotApiServiceManager getServiceManager() {
        if (mServiceManager == null) {
            mServiceManager = new GenericBotApiServiceManager();
        }
        return mServiceManager;
    }

    @NonNull
    @Override
    @WorkerThread
    public BotStore getStore() {
        // The null check and the assignment are not synchronized; only newBotStore is, so it
        // serializes building a store but not this lazy setup.
        if (mBotStore == null) {
            mBotStore = newBotStore();
        }
        return mBotStore;
    }

    @NonNull
    @Override
    @WorkerThread
    public BotMessageStore getMessageStore() {
        if (mBotMessageStore == null) {
            mBotMessageStore = newBotMessageStore();
        }
        return mBotMessageStore;
    }

    @WorkerThread
    private synchronized BotStore newBotStore() {
        SQLiteDatabase sql = null;
        SqliteDB db = Database.getDB();
        // When Database.getDB returns null, the store is built with a null SQLiteDatabase.
        if (db != null) {
            sql = db.getSQLiteDatabase();
        }
        return new DatabaseBotStore(sql);
    }

    @WorkerThread
    private synchronized BotMessageStore newBotMessageStore() {
        UserData ud = UserData.getInstance();
        // The message table is created before the database handle is taken, so the store is built
        // after the table it uses has been requested.
        ud.createTable(new BotMessageTable());
        SQLiteDatabase sql = ud.getdb();
        return new DatabaseBotMessageStore(sql);
    }
}
