/*
 * Tests the launcher Loader. On first start the packaged animeexpo.sqlite is renamed to a file
 * with a numeric version suffix and opened. After that file is overwritten with text, the next
 * start installs a valid database under a different path, and the drawer still lists Schedule.
 */
package com.selbero.azimov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selbero.azimov.model.Database;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 2: the launcher copies the packaged event database, validates and opens it, and starts the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @After
    public void tearDown() {
        StartedApp.finish();
    }

    @Test
    public void launcherOpensThePackagedDatabaseAndStartsTheMainScreen() throws Exception {
        DualPanelActivity main = StartedApp.start();

        File db = Database.getDatabasePathFile();
        assertTrue(db.exists());
        // The name must be animeexpo.sqlite_ followed by digits, for example animeexpo.sqlite_3.
        // The name itself serves as the failure message.
        assertTrue(db.getName(), db.getName().matches("animeexpo\\.sqlite_\\d+"));
        assertTrue(Database.getDatabaseVersion() >= 1);
        // The packaged file itself was renamed to the versioned one.
        assertTrue(!new File(db.getParentFile(), "animeexpo.sqlite").exists());
        assertEquals("Schedule", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aCorruptDatabaseIsReplacedByThePackagedOneOnTheNextStart() throws Exception {
        StartedApp.start();
        File broken = Database.getDatabasePathFile();
        // Finishing first means the next start runs the launcher again, which must notice the
        // broken file.
        StartedApp.finish();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a database".getBytes("UTF-8"));
        }

        DualPanelActivity main = StartedApp.start();

        File db = Database.getDatabasePathFile();
        // A different path shows the broken file was not reused.
        assertNotEquals(broken, db);
        assertTrue(Database.isDbValid(db));
        assertTrue(Database.getDatabaseVersion() >= 1);
        assertTrue(StartedApp.texts(main.findViewById(R.id.navigation_items_layout)).contains("Schedule"));
    }
}
