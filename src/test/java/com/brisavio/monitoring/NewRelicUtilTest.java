/*
 * Runs NewRelicUtil in the test JVM, where it reports itself disabled, and checks that it hands
 * out DummySegment instances and accepts every reporting call, even with null arguments, without
 * throwing or becoming enabled.
 */
package com.brisavio.monitoring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class NewRelicUtilTest {

    @Test
    public void withoutTheAgentPropertyCallsGoNowhereAndSegmentsAreDummies() {
        assertFalse(NewRelicUtil.isNewRelicEnabled());
        assertTrue(NewRelicUtil.startSegment("checkout") instanceof NewRelicUtil.DummySegment);
        NewRelicUtil.error(new IllegalStateException("not sent"));
        NewRelicUtil.error("not sent", Collections.singletonMap("order", "1"));
        NewRelicUtil.recordMetric("Custom/orders", 1f);
        NewRelicUtil.logDatabaseTransaction(null, null, null, null, null, null);
        assertFalse(NewRelicUtil.isNewRelicEnabled());
    }
}
