package com.dorrerex.axon;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the AWS SDK's Apache httpclient: android-all's older org.apache.http classes
 * would shadow it inside the sandbox. Every Robolectric class uses this runner, since one sandbox
 * serves the whole run.
 */
public class AxonTestRunner extends RobolectricTestRunner {

	public AxonTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
