/*
 * Small replacement for android.test.InstrumentationTestCase (android.test.base is not served as a
 * usable jar): a JUnit TestCase whose getInstrumentation() hands on Robolectric's instrumentation.
 */
package android.test;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import junit.framework.TestCase;

public abstract class InstrumentationTestCase extends TestCase {

    public Instrumentation getInstrumentation() {
        return InstrumentationRegistry.getInstrumentation();
    }
}
