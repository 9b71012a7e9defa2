/*
 * Collects pass and fail lines in memory in call order, then writes them all at once into
 * structure-report.txt inside the given target folder. Nothing reaches disk before exportToFile
 * runs. A write error becomes a MojoExecutionException that names the absolute report path.
 */
package org.mule.certification;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * Collects each rule's result and writes them, one a line, into a text file in the build
 * directory.
 */
public class Report {

    public static final String REPORT_NAME = "structure-report.txt";

    private final File reportFile;
    private final List<String> results = new ArrayList<String>();

    public Report(final File target) {
        reportFile = new File(target, REPORT_NAME);
    }

    public void passed(final String rule) {
        results.add("PASSED :: " + rule);
    }

    public void failed(final String rule) {
        results.add("FAILED :: " + rule);
    }

    /**
     * Creates the build directory when it is missing.
     */
    public void exportToFile() throws MojoExecutionException {
        try {
            // writeLines rewrites the whole file from the full list, so calling this again
            // replaces earlier output rather than adding to it.
            FileUtils.writeLines(reportFile, "UTF-8", results);
        } catch (IOException e) {
            throw new MojoExecutionException("Could not write the report " + getFinalReportPath(), e);
        }
    }

    public String getFinalReportPath() {
        return reportFile.getAbsolutePath();
    }
}
