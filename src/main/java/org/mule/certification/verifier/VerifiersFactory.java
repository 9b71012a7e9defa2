/*
 * Builds rules over the file system as anonymous Verifier objects that capture their arguments.
 * Each verify call reads the disk again, so one rule can be checked again after files change.
 * verify says whether the rule holds, and ruleMessage gives the rule's text; neither keeps any
 * state between calls. Mismatches are only logged at debug level, never reported by this class.
 */
package org.mule.certification.verifier;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.log4j.Logger;

public final class VerifiersFactory {

    private static final Logger LOGGER = Logger.getLogger(VerifiersFactory.class);

    private VerifiersFactory() {
    }

    /**
     * A folder needs at least one entry, a file at least one byte.
     */
    public static Verifier existsAndNotEmpty(final File path) {
        return new Verifier() {
            public Boolean verify() {
                // list() returns null for a missing path or a plain file, so those cases fall
                // through to length(). length() is 0 for a missing file, so a missing path fails
                // either way.
                String[] entries = path.list();
                return entries != null ? entries.length > 0 : path.length() > 0;
            }

            public String ruleMessage() {
                return String.format("%s must exist and not be empty", path.getPath());
            }
        };
    }

    /**
     * Searches sub-folders too. A missing folder fails the rule.
     */
    public static Verifier existsInPath(final File folder, final String regex, final String description) {
        return new Verifier() {
            public Boolean verify() {
                if (!folder.isDirectory()) {
                    LOGGER.debug(String.format("%s is not a folder", folder.getPath()));
                    return false;
                }
                // The TrueFileFilter makes the search go into every sub-folder, while the regex is
                // matched against the file name only, not the path. For example, .+Connector.java
                // matches XConnector.java two folders down.
                Collection<File> found = FileUtils.listFiles(folder, new RegexFileFilter(regex), TrueFileFilter.INSTANCE);
                if (found.isEmpty()) {
                    return false;
                }
                // Only the first match is logged, and which file comes first depends on the
                // listing order.
                LOGGER.debug(String.format("Found %s", found.iterator().next().getPath()));
                return true;
            }

            public String ruleMessage() {
                return String.format("%s must hold a file %s", folder.getPath(), description);
            }
        };
    }

    /**
     * A missing file throws IOException.
     */
    public static Verifier hasContent(final File file, final List<String> lines) {
        return new Verifier() {
            public Boolean verify() throws IOException {
                // readLines drops line terminators, so a trailing newline adds no empty last line:
                // "one\ntwo\n" reads as [one, two].
                List<String> actual = FileUtils.readLines(file, "UTF-8");
                int i = 0;
                // i stops at the first unequal pair or at the end of the shorter list.
                while (i < actual.size() && i < lines.size() && actual.get(i).equals(lines.get(i))) {
                    i++;
                }
                if (i < actual.size() || i < lines.size()) {
                    LOGGER.debug(String.format("%s differs from the model at line %d", file.getPath(), i + 1));
                    return false;
                }
                return true;
            }

            public String ruleMessage() {
                return String.format("%s must match the model text line for line", file.getPath());
            }
        };
    }
}
