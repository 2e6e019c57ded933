/*
 * Stand-in for the billing SDK's launch check. It is not the SDK: it answers unpaid, so the
 * MIDlet closes at launch as it would on a phone that has not paid. Only a test's own call may
 * set paid.
 */
package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;

public class TrialOnLaunches {

    public static boolean paid = false;

    public static boolean checkOnLaunchesBilling(MIDlet midlet) {
        return paid;
    }
}
