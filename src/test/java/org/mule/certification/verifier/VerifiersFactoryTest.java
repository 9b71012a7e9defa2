/*
 * Checks each factory rule directly against files in a temporary folder. The tests cover the
 * passing case where a rule has one, and the ways each rule fails: a missing path, an empty folder
 * or file, no name matching the regex, differing lines, and a missing file that raises an
 * exception instead of returning false.
 */
package org.mule.certification.verifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifiersFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void existsAndNotEmptyFailsMissingPathEmptyFolderAndEmptyFile() throws Exception {
        assertFalse(VerifiersFactory.existsAndNotEmpty(new File(tmp.getRoot(), "missing")).verify());
        // A new folder lists no entries, so the rule fails.
        assertFalse(VerifiersFactory.existsAndNotEmpty(tmp.newFolder()).verify());
        // newFile creates a zero-byte file, and a length of 0 fails the rule.
        assertFalse(VerifiersFactory.existsAndNotEmpty(tmp.newFile()).verify());
    }

    @Test
    public void existsInPathSearchesSubFoldersAndFailsWithoutAMatch() throws Exception {
        // The class sits two folders below main, so the first check passes only because the search
        // goes into sub-folders.
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "main/org/x/XConnector.java"), "x", "UTF-8");
        File main = new File(tmp.getRoot(), "main");
        assertTrue(VerifiersFactory.existsInPath(main, ".+Connector.java", "").verify());
        assertFalse(VerifiersFactory.existsInPath(main, ".*small\\.png", "").verify());
        assertFalse(VerifiersFactory.existsInPath(new File(tmp.getRoot(), "missing"), ".*", "").verify());
    }

    @Test
    public void hasContentComparesEveryLineAndThrowsForAMissingFile() throws Exception {
        File file = tmp.newFile();
        // The trailing newline still reads as two lines, matching the two-line model.
        FileUtils.writeStringToFile(file, "one\ntwo\n", "UTF-8");
        assertTrue(VerifiersFactory.hasContent(file, Arrays.asList("one", "two")).verify());
        assertFalse(VerifiersFactory.hasContent(file, Arrays.asList("one", "three")).verify());
        try {
            // The IOException from readLines escapes verify rather than turning into false.
            VerifiersFactory.hasContent(new File(tmp.getRoot(), "missing"), Arrays.asList("one")).verify();
            fail();
        } catch (IOException expected) {
            // counted as a failed rule by StructureMojo
        }
    }
}
