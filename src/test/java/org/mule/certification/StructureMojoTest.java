/*
 * Runs StructureMojo against a small project tree that is laid out afresh for each test, then
 * checks the report file by counting its PASSED and FAILED lines. basedir and target are assigned
 * directly, while the private flags closedProject and checkLicenseContent are set by reflection
 * through set. Each test starts with both flags off and turns them on as it needs them. count
 * reads the report from disk after a run, so it sees whatever that run wrote.
 */
package org.mule.certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StructureMojoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StructureMojo mojo;

    @Before
    public void layOutProject() throws Exception {
        File root = tmp.getRoot();
        // Every file gets the single character x, so presence and not-empty checks pass. Each
        // theme folder holds one small and one large icon.
        for (String path : new String[] {"demo/app.xml", "icons/theme.classic/a-small.png",
                "icons/theme.classic/a-large.png", "icons/theme.light/a-small.png", "icons/theme.light/a-large.png",
                "src/main/java/org/x/XConnector.java", "src/test/java/org/x/XTest.java", "README.md"}) {
            FileUtils.writeStringToFile(new File(root, path), "x", "UTF-8");
        }
        // The license and header are copied from test resources instead of being filled with x, so
        // that their content, not only their presence, can pass once license checking is turned
        // on.
        FileUtils.copyURLToFile(getClass().getResource("/openLicense.txt"), new File(root, "LICENSE.md"));
        FileUtils.copyURLToFile(getClass().getResource("/openHeader.txt"), new File(root, "LICENSE_HEADER.txt"));
        mojo = new StructureMojo();
        mojo.basedir = root;
        // target lies inside the temporary root, so the report is thrown away with it.
        mojo.target = new File(root, "target");
        set("closedProject", false);
        set("checkLicenseContent", false);
    }

    @Test
    public void passesAProjectThatMeetsEveryRule() throws Exception {
        mojo.execute();
        // With both flags off, the full tree gives 13 passed rules.
        assertEquals(13, count("PASSED :: "));
    }

    @Test
    public void failsNamingTheReportWhenRulesAreBroken() throws Exception {
        // Deleting the only connector class and emptying README breaks two rules, so 13 passes
        // become 11 passes and 2 failures, and one failure line starts with README's path.
        FileUtils.forceDelete(new File(tmp.getRoot(), "src/main/java/org/x/XConnector.java"));
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "README.md"), "", "UTF-8");
        try {
            mojo.execute();
            fail();
        } catch (MojoFailureException e) {
            // The failure message must contain the same absolute path that Report builds from
            // target.
            assertTrue(e.getMessage().contains(new File(mojo.target, Report.REPORT_NAME).getAbsolutePath()));
        }
        assertEquals(11, count("PASSED :: "));
        assertEquals(2, count("FAILED :: "));
        assertEquals(1, count("FAILED :: " + new File(tmp.getRoot(), "README.md")));
    }

    @Test
    public void comparesLicenseWithTheModelsThatClosedProjectPicks() throws Exception {
        set("checkLicenseContent", true);
        mojo.execute();
        // License checking adds two rules to the 13, and both pass with the files copied in setup.
        assertEquals(15, count("PASSED :: "));

        set("closedProject", true);
        try {
            mojo.execute();
            fail();
        } catch (MojoFailureException e) {
            // Marking the project as closed makes those same two rules fail against the copied
            // files.
            assertEquals(2, count("FAILED :: "));
        }
    }

    @Test
    public void closesTheModelStreams() throws Exception {
        final int[] closed = {0};
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The wrapping loader counts every close on the streams it hands out. The test expects
        // exactly two streams closed in a run with license checking on.
        Thread.currentThread().setContextClassLoader(new ClassLoader(previous) {
            @Override
            public InputStream getResourceAsStream(final String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public void close() throws IOException {
                        closed[0]++;
                        super.close();
                    }
                };
            }
        });
        set("checkLicenseContent", true);
        try {
            mojo.execute();
        } finally {
            // Restoring the loader in finally keeps a failing run from leaving the counting loader
            // on this thread for later tests.
            Thread.currentThread().setContextClassLoader(previous);
        }
        assertEquals(2, closed[0]);
    }

    private void set(final String field, final Boolean value) throws Exception {
        // getDeclaredField reaches the private flags. A renamed field throws NoSuchFieldException
        // and fails the test.
        Field f = StructureMojo.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(mojo, value);
    }

    private int count(final String prefix) throws IOException {
        int n = 0;
        // Lines are matched by prefix, so a prefix that includes a path counts only the rule lines
        // for that path.
        for (String line : FileUtils.readLines(new File(mojo.target, Report.REPORT_NAME), "UTF-8")) {
            if (line.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }
}
