/*
 * Runs as a Maven goal that checks a project's layout and optional license text, then fails the
 * build if any rule fails. execute resolves eight required paths under basedir into an enum-keyed
 * map, and setupVerifiers turns them into a list of Verifier rules. runVerifiers runs every rule
 * and records each result in the shared Report before the report is written out. initialize must
 * run first, because report is null until it does and every logSuccess or logFailure call writes
 * to it.
 */
package org.mule.certification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.mule.certification.verifier.Verifier;
import org.mule.certification.verifier.VerifiersFactory;

@Mojo(name = "validate")
@Execute(goal = "validate")
public class StructureMojo extends AbstractMojo {

    /**
     * Classpath resource names for the expected license and header text; closedProject picks the
     * closed or open pair.
     */
    public static final String CLOSED_HEADER_MODEL = "closedHeader.txt";
    public static final String OPEN_HEADER_MODEL = "openHeader.txt";
    public static final String CLOSED_LICENSE_MODEL = "closedLicense.txt";
    public static final String OPEN_LICENSE_MODEL = "openLicense.txt";

    @Parameter(defaultValue = "${project.basedir}", readonly = true)
    protected File basedir;
    @Parameter(defaultValue = "${project.build.directory}", readonly = true)
    protected File target;
    /**
     * Unboxed directly in a ternary and an if, so it relies on the "false" default never leaving
     * it null.
     */
    @Parameter(property = "closedProject", defaultValue = "false", readonly = true)
    private Boolean closedProject;
    @Parameter(property = "checkLicenseContent", defaultValue = "false", readonly = true)
    private Boolean checkLicenseContent;

    private Report report;

    private enum RequiredKey {
        DEMO, CLASSIC_THEME, LIGHT_THEME, MAIN, TEST, HEADER, LICENSE_MD, README_MD
    }

    public void execute() throws MojoExecutionException, MojoFailureException {
        initialize();

        // Keyed by enum so setupVerifiers can fetch specific paths later; values() of a HashMap
        // has no fixed order, so the existence rules run and are reported in hash order.
        Map<RequiredKey, File> requiredResources = new HashMap<RequiredKey, File>() {{
            put(RequiredKey.DEMO, getRelativeFile("demo"));
            put(RequiredKey.CLASSIC_THEME, getRelativeFile("icons/theme.classic"));
            put(RequiredKey.LIGHT_THEME, getRelativeFile("icons/theme.light"));
            put(RequiredKey.MAIN, getRelativeFile("src/main/java"));
            put(RequiredKey.TEST, getRelativeFile("src/test/java"));
            put(RequiredKey.README_MD, getRelativeFile("README.md"));
            put(RequiredKey.LICENSE_MD, getRelativeFile("LICENSE.md"));
            put(RequiredKey.HEADER, getRelativeFile("LICENSE_HEADER.txt"));
        }};

        List<Verifier> verifiers = setupVerifiers(requiredResources);

        // Every verifier runs even after one fails, so the report lists all rule results, not just
        // the first failure.
        boolean failed = runVerifiers(verifiers);

        // Exported before the failure is thrown so the path named in the exception message already
        // holds the results.
        report.exportToFile();

        if (failed) {
            throw new MojoFailureException(String.format("Failed to verify some rules, " +
                    "please check the full results in %s", report.getFinalReportPath()));
        } else {
            getLog().info("------------------------------------------------------------------------");
            getLog().info("All Project structure validations passed!");
            getLog().info(String.format("For further details check the full results in %s", report.getFinalReportPath()));
            getLog().info("------------------------------------------------------------------------");
        }
    }

    /**
     * Resolves against the project base directory, e.g. "icons/theme.classic" gives
     * basedir/icons/theme.classic.
     */
    File getRelativeFile(final String relativePath) {
        return new File(basedir, relativePath);
    }

    private boolean runVerifiers(final List<Verifier> verifiers) {
        boolean failed = false;
        for (Verifier v : verifiers) {
            try {
                if (!v.verify()) {
                    logFailure(v);
                    failed = true;
                } else {
                    logSuccess(v);
                }
            } catch (IOException e) {
                getLog().debug(e.getMessage());
                logFailure(v);
                failed = true;
            }
        }
        return failed;
    }

    private List<Verifier> setupVerifiers(final Map<RequiredKey, File> requiredResources) {
        List<Verifier> verifiers = new LinkedList<Verifier>();
        for (File required : requiredResources.values()) {
            verifiers.add(VerifiersFactory.existsAndNotEmpty(required));
        }

        // The pattern requires the suffix "small.png", so "logo-small.png" matches but "small.jpg"
        // does not.
        verifiers.add(VerifiersFactory.existsInPath(requiredResources.get(RequiredKey.CLASSIC_THEME), ".*small\\.png", "ending with 'small.png'"));
        verifiers.add(VerifiersFactory.existsInPath(requiredResources.get(RequiredKey.CLASSIC_THEME), ".*large\\.png", "ending with 'large.png'"));
        verifiers.add(VerifiersFactory.existsInPath(requiredResources.get(RequiredKey.LIGHT_THEME), ".*small\\.png", "ending with 'small.png'"));
        verifiers.add(VerifiersFactory.existsInPath(requiredResources.get(RequiredKey.LIGHT_THEME), ".*large\\.png", "ending with 'large.png'"));

        // ".+" needs at least one character before "Connector", so "MyConnector.java" matches
        // while a file named just "Connector.java" does not.
        verifiers.add(VerifiersFactory.existsInPath(requiredResources.get(RequiredKey.MAIN), ".+Connector.java", "ending with 'Connector.java'"));

        // Template text is read here at setup time, and only when content checking is enabled.
        if (checkLicenseContent) {
            verifiers.add(VerifiersFactory.hasContent(requiredResources.get(RequiredKey.LICENSE_MD), getLicenseContent()));
            verifiers.add(VerifiersFactory.hasContent(requiredResources.get(RequiredKey.HEADER), getHeaderContent()));
        }
        return verifiers;
    }

    private void logSuccess(final Verifier v) {
        getLog().debug("Verified rule :: " + v.ruleMessage());
        report.passed(v.ruleMessage());
    }

    private void logFailure(final Verifier v) {
        getLog().error("Failed to verify rule :: " + v.ruleMessage());
        report.failed(v.ruleMessage());
    }

    private List<String> getHeaderContent() {
        String name = closedProject ? CLOSED_HEADER_MODEL : OPEN_HEADER_MODEL;
        // The context class loader supplies the template; on IOException an empty list is
        // returned, so hasContent is handed no expected lines.
        try (InputStream model = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            return IOUtils.readLines(model);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<String>();
        }
    }

    private List<String> getLicenseContent() {
        String name = closedProject ? CLOSED_LICENSE_MODEL : OPEN_LICENSE_MODEL;
        try (InputStream model = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            return IOUtils.readLines(model);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<String>();
        }
    }

    /**
     * Carries Maven's debug switch (-X) over to the log4j root logger, which otherwise keeps its
     * configured level.
     */
    private void setLogLevel() {
        if (getLog().isDebugEnabled()) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        }
    }

    private void initialize() {
        report = new Report(target);
        setLogLevel();
    }
}
