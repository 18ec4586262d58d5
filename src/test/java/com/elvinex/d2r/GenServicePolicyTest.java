/*
 * Walks GenServicePolicy through events. STARTED from idle gives START; FAILED, CANCELLED or
 * FINISHED while running gives STOP; repeats, null and ends while idle give NONE.
 */
package com.elvinex.d2r;

import static com.elvinex.d2r.GenServicePolicy.Action.*;
import static com.elvinex.d2r.GenServicePolicy.Event.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class GenServicePolicyTest {
  @Test public void startsAndStopsStayPaired() {
    GenServicePolicy p = new GenServicePolicy();
    assertEquals(NONE, p.apply(FINISHED));
    assertEquals(START, p.apply(STARTED));
    assertEquals(NONE, p.apply(STARTED));
    assertEquals(NONE, p.apply(null));
    assertEquals(STOP, p.apply(FAILED));
    assertEquals(NONE, p.apply(CANCELLED));
    assertEquals(START, p.apply(STARTED));
    assertEquals(STOP, p.apply(CANCELLED));
    assertEquals(START, p.apply(STARTED));
    assertEquals(STOP, p.apply(FINISHED));
  }
}
