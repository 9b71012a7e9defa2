/*
 * One rule to check: a pass/fail test and its message.
 */
package org.mule.certification.verifier;

import java.io.IOException;

public interface Verifier {

    /**
     * StructureMojo treats a thrown IOException as a failed rule.
     */
    Boolean verify() throws IOException;

    String ruleMessage();
}
